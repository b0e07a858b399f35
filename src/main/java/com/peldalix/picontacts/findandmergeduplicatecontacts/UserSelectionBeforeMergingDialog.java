/*
 * Lets the user choose one name, one profile picture and one note for a merged contact before it
 * is created. The host activity, captured in onAttach, supplies the candidates in
 * userChoiceContactObj and receives each choice in mergedContactData. In onActivityCreated, a
 * category with exactly one candidate is written straight into mergedContactData; a category with
 * more gets a row per candidate with a radio button, and the first row is preselected. Click
 * listeners keep one row per category marked and update the merged data. Done dismisses the dialog
 * and asks the host to start adding the merged contact.
 */
package com.peldalix.picontacts.findandmergeduplicatecontacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.ContactPhoto;
import com.peldalix.picontacts.model.LStructuredName;

import java.util.ArrayList;

public class UserSelectionBeforeMergingDialog extends DialogFragment{
	
	/**
	 * Used only for its dp-to-pixel conversion when padding and sizing the generated views.
	 */
	private AppManager myAppManager = AppManager.getInstance();
	
	private View userSelectionBeforeMergingDialogView;
	
	/**
	 * Running id for generated radio buttons. It is reset only when the names section is built,
	 * then keeps counting through photos and notes. For example, 2 names and 3 photos give ids 1–2
	 * and 3–5.
	 */
	private int viewID = 0;
	
	/**
	 * Set in onAttach; onActivityCreated and every listener read and write the host's candidate
	 * and merged-contact objects through it.
	 */
	private PotentialDuplicatesDetailScreen pdDetailScreen = null;
	
	/**
	 * One entry per generated row in display order, so a list position equals the index stored in
	 * that radio button's tag.
	 */
	private ArrayList<RadioButtonAndSelectionState> nameRadioButtonsArray = new ArrayList<UserSelectionBeforeMergingDialog.RadioButtonAndSelectionState>();
	private ArrayList<RadioButtonAndSelectionState> profilePictureRadioButtonsArray = new ArrayList<UserSelectionBeforeMergingDialog.RadioButtonAndSelectionState>();
	private ArrayList<RadioButtonAndSelectionState> notesRadioButtonsArray = new ArrayList<UserSelectionBeforeMergingDialog.RadioButtonAndSelectionState>();
	
	/**
	 * Fails with a ClassCastException if the hosting activity is not a
	 * PotentialDuplicatesDetailScreen, because every later step depends on that host.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.pdDetailScreen = (PotentialDuplicatesDetailScreen) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException("PotentialDuplicatesDetailScreen exception while casting it in UserSelectionBeforeMergingDialog");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container; the fragment returns the view, and the
		// section builders later look up their containers in it.
		userSelectionBeforeMergingDialogView = inflater.inflate(R.layout.user_selection_before_merging, container, false);
		return userSelectionBeforeMergingDialogView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.getDialog().setTitle( getResources().getString(R.string.prior_to_merging));

		Button doneButton = (Button) this.userSelectionBeforeMergingDialogView.findViewById(R.id.usbm_done_button);
		doneButton.setOnClickListener(doneButtonListener);
		
		// With one candidate no choice is needed, so it is assigned silently. With zero candidates
		// the builder's size check adds nothing and leaves the merged field unassigned.
		if( pdDetailScreen.userChoiceContactObj.names.size() == 1 )
		{
			selectNameAtIndex(0);
		}
		else
		{
			addNamesSelectionSection();
		}
		
		if( pdDetailScreen.userChoiceContactObj.photos.size() == 1 )
		{
			selectPhotoAtIndex(0);
		}
		else
		{
			addProfilePictureSelectionSection();
		}
	
		if( pdDetailScreen.userChoiceContactObj.notes.size() == 1 )
		{
			selectNoteAtIndex(0);
		}
		else
		{
			addNotesSelectionSection();
		}
	}
	
	/**
	 * Runs after the selections have already been written into mergedContactData, so the host
	 * reads the final choices when it starts the add-contact intent.
	 */
	View.OnClickListener doneButtonListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			UserSelectionBeforeMergingDialog.this.dismiss();
			pdDetailScreen.startIntentForAddingMergedContact();
		}
	};
	
	/**
	 * Stores a reference to the chosen list element in the merged data; the index must be within
	 * the names list.
	 */
	private void selectNameAtIndex(int index)
	{
		pdDetailScreen.mergedContactData.structuredNameObj = (pdDetailScreen.userChoiceContactObj.names).get(index);
	}
	
	private void selectPhotoAtIndex(int index)
	{
		pdDetailScreen.mergedContactData.contactPhoto = (pdDetailScreen.userChoiceContactObj.photos).get(index);
	}
	
	private void selectNoteAtIndex(int index)
	{
		pdDetailScreen.mergedContactData.note = (pdDetailScreen.userChoiceContactObj.notes).get(index);
	}
	
	/**
	 * The tag holds the candidate's list index. Clicking an already selected row does nothing.
	 * Otherwise the choice is recorded, the row is marked, and every other row is unmarked by
	 * comparing tags.
	 */
	View.OnClickListener nameRadioButtonListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			
			Integer index = (Integer) v.getTag();
			RadioButtonAndSelectionState cusRadioObj = nameRadioButtonsArray.get(index);

			if( cusRadioObj.isSelected == false )
			{
				selectNameAtIndex(index);
				
				cusRadioObj.setIsSelected(true);
				
				//reset all the except the one clicked.
				for (RadioButtonAndSelectionState radioObj : nameRadioButtonsArray) 
				{
					Integer radioTag = (Integer) radioObj.radioButton.getTag();
					
					// Compares int values because the tags are boxed Integers, and == on the
					// objects would compare references.
					if( radioTag.intValue() != index.intValue() )
					{
						radioObj.setIsSelected(false);
					}
				}
			}
		}
	};
	
	/**
	 * Same single-selection logic as the name listener, applied to photo rows and
	 * mergedContactData.contactPhoto.
	 */
	View.OnClickListener profilePictureRadioButtonListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			
			Integer index = (Integer) v.getTag();
			RadioButtonAndSelectionState cusRadioObj = profilePictureRadioButtonsArray.get(index);

			if( cusRadioObj.isSelected == false )
			{
				selectPhotoAtIndex(index);
				
				cusRadioObj.setIsSelected(true);
				
				//reset all the except the one clicked.
				for (RadioButtonAndSelectionState radioObj : profilePictureRadioButtonsArray) 
				{
					Integer radioTag = (Integer) radioObj.radioButton.getTag();
					
					if( radioTag.intValue() != index.intValue() )
					{
						radioObj.setIsSelected(false);
					}
				}
			}
		}
	};
	
	/**
	 * Same single-selection logic as the name listener, applied to note rows and
	 * mergedContactData.note.
	 */
	View.OnClickListener noteRadioButtonListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			
			Integer index = (Integer) v.getTag();
			RadioButtonAndSelectionState cusRadioObj = notesRadioButtonsArray.get(index);

			if( cusRadioObj.isSelected == false )
			{
				selectNoteAtIndex(index);
				
				cusRadioObj.setIsSelected(true);
				
				//reset all the except the one clicked.
				for (RadioButtonAndSelectionState radioObj : notesRadioButtonsArray) 
				{
					Integer radioTag = (Integer) radioObj.radioButton.getTag();
					
					if( radioTag.intValue() != index.intValue() )
					{
						radioObj.setIsSelected(false);
					}
				}
			}
		}
	};
	
	/**
	 * Multiplies by the screen density, and adding 0.5 before truncating rounds to the nearest
	 * pixel. For example, 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
	 */
	int conversionDpToPixels(float sizeInDp) 
	{
		float scale = getResources().getDisplayMetrics().density;
		return (int) (sizeInDp * scale + 0.5f);
	}
	
	private void addNamesSelectionSection()
	{
		// Starts the id sequence that the photo and note sections continue.
		viewID = 0;
		
		LinearLayout nameContainerLL = (LinearLayout) userSelectionBeforeMergingDialogView.findViewById(R.id.usbm_names_ll);

		// Only more than one name needs a choice. The container becomes visible just in this case.
		if( pdDetailScreen.userChoiceContactObj.names.size() > 1	)
		{			
			nameContainerLL.setVisibility(View.VISIBLE);	

			for (int i = 0; i < pdDetailScreen.userChoiceContactObj.names.size(); i++)
			{
				LStructuredName structureName = (pdDetailScreen.userChoiceContactObj.names).get(i);

			    //create a linear layout for display name/radio button
				LinearLayout nameLinearLayout = new LinearLayout(getActivity());
				// Each candidate is a horizontal row with the radio button on the left and the
				// name text on the right.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				nameLinearLayout.setLayoutParams(layoutParams);
				nameLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
				nameLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
				
				//add radio button to the horizontal linear layout.
				RadioButton nameRB = new RadioButton(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				viewID++;
				nameRB.setId(viewID);
				nameRB.setPadding(myAppManager.conversionDpToPixels(4), myAppManager.conversionDpToPixels(4), myAppManager.conversionDpToPixels(4), myAppManager.conversionDpToPixels(4));
				// The loop index is what the listener uses to find both the wrapper and the
				// candidate.
				nameRB.setTag(i);
				nameRB.setOnClickListener(nameRadioButtonListener);
				nameLinearLayout.addView(nameRB);
				
				RadioButtonAndSelectionState customRadioObj = new RadioButtonAndSelectionState();
				customRadioObj.radioButton = nameRB;  
				// Appended in loop order, which keeps the list position equal to the tag.
				nameRadioButtonsArray.add(customRadioObj);

				//add text view to the horizontal linear layout.
				TextView nameTV = new TextView(getActivity());
				LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				nameTV.setText(structureName.displayName);
				nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				nameTV.setTextColor(getResources().getColor(android.R.color.black));
				nameLinearLayout.addView(nameTV);
				
				nameContainerLL.addView(nameLinearLayout);

				//if 1st then select it by default
				if( i == 0 )
				{
					// Preselects the first name and records it, so pressing Done without touching
					// the list merges the first candidate.
					customRadioObj.setIsSelected(true);
					selectNameAtIndex(i);
				}
			}
		}
	}

	private void addProfilePictureSelectionSection()
	{
		LinearLayout profilePictureContainerLL = (LinearLayout) userSelectionBeforeMergingDialogView.findViewById(R.id.usbm_profile_picture_ll);

		if( pdDetailScreen.userChoiceContactObj.photos.size() > 1	)
		{			
			profilePictureContainerLL.setVisibility(View.VISIBLE);	

			for (int i = 0; i < pdDetailScreen.userChoiceContactObj.photos.size(); i++)
			{
				ContactPhoto contactPhoto = (pdDetailScreen.userChoiceContactObj.photos).get(i);

				//create a linear layout for display picture/radio button
				LinearLayout profilePicturell = new LinearLayout(getActivity());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				profilePicturell.setLayoutParams(layoutParams);
				profilePicturell.setOrientation(LinearLayout.HORIZONTAL);
				profilePicturell.setGravity(Gravity.CENTER_VERTICAL);
				
				//add radio button to the horizontal linear layout.
				RadioButton profilePictureRB = new RadioButton(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				viewID++;
				profilePictureRB.setPadding(myAppManager.conversionDpToPixels(4), myAppManager.conversionDpToPixels(4), myAppManager.conversionDpToPixels(4), myAppManager.conversionDpToPixels(4));
				profilePictureRB.setId(viewID);
				profilePictureRB.setTag(i);
				profilePictureRB.setOnClickListener(profilePictureRadioButtonListener);
				profilePicturell.addView(profilePictureRB);
				
				RadioButtonAndSelectionState customRadioObj = new RadioButtonAndSelectionState();
				customRadioObj.radioButton = profilePictureRB;  
				profilePictureRadioButtonsArray.add(customRadioObj);
				
				//add picture view to the linear layout.
				ImageView profilePictureIV = new ImageView(getActivity());
				// Thumbnails are fixed at 100dp square; FIT_XY stretches the bitmap to fill that
				// box, ignoring aspect ratio.
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(myAppManager.conversionDpToPixels(100), myAppManager.conversionDpToPixels(100));
				profilePictureIV.setScaleType(ScaleType.FIT_XY);

				// Decodes the stored photo bytes into a bitmap, which requires the blob to be
				// non-null.
				final Bitmap thumbnail = BitmapFactory.decodeByteArray(contactPhoto.blob, 0, contactPhoto.blob.length);
				profilePictureIV.setImageBitmap(thumbnail);
				profilePicturell.addView(profilePictureIV, params2);
				
				profilePictureContainerLL.addView(profilePicturell);
				
				//if 1st then select it by default
				if( i == 0 )
				{
					customRadioObj.setIsSelected(true);
					// As with names, the first photo is the default choice.
					selectPhotoAtIndex(i);
				}
			}
		}
	}
	
	private void addNotesSelectionSection()
	{
		LinearLayout notesContainerLL = (LinearLayout) userSelectionBeforeMergingDialogView.findViewById(R.id.usbm_notes_ll);

		if( pdDetailScreen.userChoiceContactObj.notes.size() > 1	)
		{			
			notesContainerLL.setVisibility(View.VISIBLE);	

			for (int i = 0; i < pdDetailScreen.userChoiceContactObj.notes.size(); i++)
			{
				String note = (pdDetailScreen.userChoiceContactObj.notes).get(i);

			    //create a linear layout for note/radio button
				LinearLayout noteLinearLayout = new LinearLayout(getActivity());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				noteLinearLayout.setLayoutParams(layoutParams);
				noteLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
				noteLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
				
				//add radio button to the horizontal linear layout.
				RadioButton noteRB = new RadioButton(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Continues numbering after the name and photo buttons, so ids do not repeat
				// within the dialog.
				viewID++;
				noteRB.setPadding(myAppManager.conversionDpToPixels(4), myAppManager.conversionDpToPixels(4), myAppManager.conversionDpToPixels(4), myAppManager.conversionDpToPixels(4));
				noteRB.setId(viewID);
				noteRB.setTag(i);
				noteRB.setOnClickListener(noteRadioButtonListener);
				noteLinearLayout.addView(noteRB);
				
				RadioButtonAndSelectionState customRadioObj = new RadioButtonAndSelectionState();
				customRadioObj.radioButton = noteRB;  
				notesRadioButtonsArray.add(customRadioObj);
				
				//add text view to the horizontal linear layout.
				TextView noteTV = new TextView(getActivity());
				LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				noteTV.setText(note);
				noteTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				noteTV.setTextColor(getResources().getColor(android.R.color.black));
				noteLinearLayout.addView(noteTV);
				
				notesContainerLL.addView(noteLinearLayout);

				//if 1st then select it by default
				if( i == 0 )
				{
					customRadioObj.setIsSelected(true);
					// The first note becomes the default merged note until the user picks another.
					selectNoteAtIndex(i);
				}
			}
		}
	}
	
	/**
	 * Pairs a radio button with its own selection flag. Listeners test the flag rather than the
	 * button's checked state to decide whether a click changes anything.
	 */
	class RadioButtonAndSelectionState
	{
		RadioButton radioButton;
		boolean isSelected = false;
		
		/**
		 * Updates the flag and the widget together so the two cannot disagree.
		 */
		void setIsSelected(boolean checked) {
			this.isSelected = checked;
			this.radioButton.setChecked(checked);
		}
	}
}
