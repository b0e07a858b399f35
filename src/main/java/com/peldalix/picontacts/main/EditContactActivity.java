/*
 * Lets the user edit an existing contact's name, phone numbers, email addresses and postal
 * addresses, then writes the changes to the Android contacts provider in one batch. On creation it
 * reads the contact id from the launching intent. For each item in the shared AppManager's
 * contactDetails lists it builds a row of a delete button, a type spinner and a text field. Each
 * view gets a sequential id, and that id is stored back on the item's ValueAndType. Those stored
 * ids link screen and data: the delete handler and the save path both find a row's views through
 * them, and each item's DataItemStates value decides whether saving inserts, deletes or updates
 * its provider row. Save, cancel and Back all finish with RESULT_OK and a "refreshContactData"
 * flag that says whether the contact was written.
 */
package com.peldalix.picontacts.main;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.helper.DataItemStates;
import com.peldalix.picontacts.helper.ValueAndType;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Serves as the item-selected listener for every type spinner it creates and as the click listener
 * for every delete button; the Add New buttons use their own anonymous listeners instead.
 */
public class EditContactActivity extends ActionBarActivity implements 
OnItemSelectedListener, OnClickListener {

	private static final String TAG = "EditContactActivity";
	private AppManager myAppManager;
	/**
	 * Contact id taken from the "contactID" intent extra; -1 means none was passed, and in that
	 * case saving builds and applies nothing.
	 */
	private long contactId;
	/**
	 * These prefixes start each delete button's tag; onClick splits the tag at ':' and compares
	 * the first part with them to choose the list the row belongs to.
	 */
	private static final String PHONE_TAG = "phone";
	private static final String EMAIL_TAG = "email";
	private static final String ADDRESS_TAG = "address";
	private ImageView profileImageView;
	private EditText nameET;
	/**
	 * Source of ids for every view created at run time. It is reset to 0 in onCreate and
	 * incremented before each use, so ids start at 1 and never repeat within one activity
	 * instance.
	 */
	int viewIdCounter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_contact);
		
		// The contact being edited must already be loaded into the singleton's contactDetails;
		// this activity reads those lists and also changes them in place, adding items and
		// changing their states.
		myAppManager = AppManager.getInstance();
		
		// Hides the action bar's title and home icon, so the bar shows only the cancel and save
		// actions from the menu.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		// Falls back to -1 when the extra is missing, which updateContact checks before doing any
		// work.
		contactId = getIntent().getLongExtra("contactID", -1);
		
		profileImageView = (ImageView) findViewById(R.id.editcon_image_iv_id);
		nameET = (EditText) findViewById(R.id.editcon_name_et_id);
		// Must be reset before populateContactsData, which numbers every created view starting
		// from this counter.
		viewIdCounter = 0;
		
		// Runs after the name and image views are looked up, because it writes the loaded
		// contact's values into them.
		populateContactsData();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_contact_actions, menu);
		// Returning true makes the inflated cancel and save actions appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the two actions handled here; any other item is passed to the superclass
		// and its answer is returned.
		boolean returnValue = true;
		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.editcon_action_cancel: 
			// Finishes without writing anything, reporting to the caller that no refresh is
			// needed.
			cancelButtonPress();
			break;
		case R.id.editcon_action_save:
			// The activity finishes only if the batch is applied; on failure a toast is shown and
			// the screen stays open with its edits.
			updateContact();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		
		return returnValue;
	}
	
	
	/**
	 * Scales dp by the display density and rounds to the nearest pixel by adding 0.5 before the
	 * int cast truncates: 96 dp at density 1.5 gives 144.5, so 144 pixels; at density 2.0 it gives
	 * 192.5, so 192.
	 */
	int conversionDpToPixels(float sizeInDp) {
		final float scale = getResources().getDisplayMetrics().density;
		int converedPixels = (int) (sizeInDp * scale + 0.5f);
		return converedPixels;
	}

  
  
	/**
	 * Builds one editable row per phone number, email address and postal address. Each list's
	 * section is made visible and gets an Add New button only when the list has at least one item.
	 * A section with an empty list is not touched here, so nothing can be added to it on this
	 * screen.
	 */
	private void populateContactsData() {
		
		// The name field is filled only when the loaded name is non-empty.
		if (!myAppManager.contactDetails.name.equals("")) {
			nameET.setText(myAppManager.contactDetails.name);
		}
		
		if (myAppManager.contactDetails.image != null) {
			profileImageView.setImageBitmap(myAppManager.contactDetails.image);
		}
		
		// The phone section becomes visible only when at least one number exists; the loop and the
		// Add New button below both depend on that.
		if (myAppManager.contactDetails.phoneNumbers.size() != 0) {
			RelativeLayout phoneSectionRL = (RelativeLayout) findViewById(R.id.editcon_phone_section_rl); 
			phoneSectionRL.setVisibility(View.VISIBLE );
			
			
			// Each row sits in the section's RelativeLayout: delete button at the right edge, type
			// spinner to its left, text field from the left edge up to the spinner. Every row
			// after the first is placed below the matching view of the previous row, using the ids
			// stored on the previous item.
			for (int i = 0; i < myAppManager.contactDetails.phoneNumbers.size();i++) {
				
				ValueAndType myVaT = myAppManager.contactDetails.phoneNumbers.get(i);
				
				ImageButton deleteButton = new ImageButton(this);

				// Ids are taken in the order button, spinner, text field, so the first number's
				// row gets 1, 2, 3 and the second gets 4, 5, 6.
				viewIdCounter++;
				deleteButton.setId(viewIdCounter);
				// Storing the id on the item is how onClick and updateContact find this row's
				// views later.
				myVaT.buttonId = viewIdCounter;
				
				RelativeLayout.LayoutParams layoutParams = 
						new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// -1 is RelativeLayout.TRUE, which switches on a rule that needs no anchor view.
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				
				// The first row has no BELOW rule and therefore sits at the top of the section.
				if (i != 0) {
					layoutParams.addRule(RelativeLayout.BELOW, myAppManager.contactDetails.phoneNumbers.get(i-1).buttonId);
				}

				deleteButton.setLayoutParams(layoutParams);
				
				deleteButton.setImageResource(R.drawable.ic_cross);
				deleteButton.setOnClickListener(this);
				// The tag holds the item's list index, e.g. "phone:1" for the second number.
				// Indices stay valid because deleted items remain in the list, marked DELETED, and
				// new items are only appended.
				deleteButton.setTag(PHONE_TAG + ":" + i);
				phoneSectionRL.addView(deleteButton);
				
				Spinner phoneTypeSpinner = new Spinner(this);

				RelativeLayout.LayoutParams layoutParams1 = 
						new RelativeLayout.LayoutParams(conversionDpToPixels(96), LayoutParams.WRAP_CONTENT);
				// The spinner is a fixed 96 dp wide and sits directly left of this row's delete
				// button.
				layoutParams1.addRule(RelativeLayout.LEFT_OF, deleteButton.getId());
				if (i != 0) {
					layoutParams1.addRule(RelativeLayout.BELOW, myAppManager.contactDetails.phoneNumbers.get(i-1).SpinnerId);
				}
				
				phoneTypeSpinner.setLayoutParams(layoutParams1);

				viewIdCounter++;
				phoneTypeSpinner.setId(viewIdCounter);
				myVaT.SpinnerId = viewIdCounter;
				
				phoneSectionRL.addView(phoneTypeSpinner);



				EditText phoneNumberET = new EditText(this);
				
				viewIdCounter++;
				phoneNumberET.setId(viewIdCounter);
				myVaT.editTextId = viewIdCounter;

				RelativeLayout.LayoutParams layoutParams2 = 
						new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
				// The text field stretches from the left edge to the spinner. Aligning its bottom
				// with the spinner's keeps both views on the same row.
				layoutParams2.addRule(RelativeLayout.LEFT_OF, phoneTypeSpinner.getId());
				layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, phoneTypeSpinner.getId());

				if (i != 0) {
					layoutParams2.addRule(RelativeLayout.BELOW, myAppManager.contactDetails.phoneNumbers.get(i-1).editTextId);
				}

				phoneNumberET.setLayoutParams(layoutParams2);
				phoneNumberET.setHint(getString(R.string.ecos_phone_hint));
				phoneNumberET.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
				// Shows the number as loaded; updateContact compares the field's text against this
				// same value to decide whether an update is needed.
				phoneNumberET.setText(myVaT.value);
				phoneSectionRL.addView(phoneNumberET);

				
				// Labels are added in the iteration order of mContactPhoneTypes, so spinner
				// position i stands for mContactPhoneTypes.get(i). updateContact relies on this to
				// turn the selected position back into a type code.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Iterator iter = myAppManager.mContactPhoneTypes.iterator();
				while (iter.hasNext()) { 
					// Phone.getTypeLabel turns each type code into a display string, with the
					// undefined-type string passed as its label argument.
					adapter.add(Phone.getTypeLabel(getResources(), 
							(Integer)iter.next(), 
							getString(R.string.undefinedTypeLabel)).toString());
				} 

				phoneTypeSpinner.setAdapter(adapter);
				phoneTypeSpinner.setPrompt(getString(R.string.selectLabel));

				// The listener does nothing; the chosen type is read from the spinner only when
				// saving.
				phoneTypeSpinner.setOnItemSelectedListener(this); 

				// Preselects the position whose type code equals the item's stored intType.
				int spinnerPosition = myAppManager.mContactPhoneTypes.indexOf(myVaT.intType);
				//set the default according to value
				phoneTypeSpinner.setSelection(spinnerPosition);


			}// end of loop loading contacts phone


			// One Add New button per section, placed below the last row's text field.
			Button addNewBtn = new Button(this);
			
			RelativeLayout.LayoutParams layoutParams = 
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			
			// The list is non-empty here because of the section check above, so size()-1 is a
			// valid index.
			ValueAndType myVaT = myAppManager.contactDetails.phoneNumbers.get(myAppManager.contactDetails.phoneNumbers.size()-1);
			layoutParams.addRule(RelativeLayout.BELOW, myVaT.editTextId);
			
			
			addNewBtn.setLayoutParams(layoutParams);


			addNewBtn.setText(getString(R.string.add_new));
			// Each click appends a new ADDED item and builds its spinner and text field below the
			// current last row. No delete button is created, so an added row cannot be removed
			// before saving.
			addNewBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {



					RelativeLayout phoneSectionRL = (RelativeLayout) findViewById(R.id.editcon_phone_section_rl);
					
					ValueAndType myVaT = new ValueAndType(); 
					myVaT.myDataItemState = DataItemStates.ADDED;
					
					// The last item is read before the new one is appended, so the new row anchors
					// below it. After the append at the end of this method, the next click anchors
					// below this new row.
					ValueAndType lastAddedVaT = 
							myAppManager.contactDetails.phoneNumbers.get(myAppManager.contactDetails.phoneNumbers.size()-1);


					Spinner phoneTypeSpinner = new Spinner(EditContactActivity.this);

					int conversionDpToPixels = conversionDpToPixels(96);
					RelativeLayout.LayoutParams layoutParams = 
							new RelativeLayout.LayoutParams(conversionDpToPixels, LayoutParams.WRAP_CONTENT);
					// With no delete button in an added row, the spinner takes the right edge
					// itself.
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					layoutParams.addRule(RelativeLayout.BELOW, lastAddedVaT.SpinnerId);

					
					phoneTypeSpinner.setLayoutParams(layoutParams);

					// Only two ids are taken per added row; the item's buttonId is not set.
					viewIdCounter++;
					phoneTypeSpinner.setId(viewIdCounter);
					myVaT.SpinnerId = viewIdCounter;
					phoneSectionRL.addView(phoneTypeSpinner);



					EditText phoneNumberET = new EditText(EditContactActivity.this);
					
					viewIdCounter++;
					phoneNumberET.setId(viewIdCounter);
					myVaT.editTextId = viewIdCounter;

					
					RelativeLayout.LayoutParams layoutParams1 = 
							new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					layoutParams1.addRule(RelativeLayout.LEFT_OF, phoneTypeSpinner.getId());
					layoutParams1.addRule(RelativeLayout.ALIGN_BOTTOM, phoneTypeSpinner.getId());
					layoutParams1.addRule(RelativeLayout.BELOW, lastAddedVaT.editTextId);
					


					phoneNumberET.setLayoutParams(layoutParams1);
					phoneNumberET.setHint(getString(R.string.ecos_phone_hint));
					phoneNumberET.setInputType(android.text.InputType.TYPE_CLASS_PHONE);

					phoneSectionRL.addView(phoneNumberET);
					// Focuses the new field and asks for the soft keyboard, so the user can type
					// the number right away.
					phoneNumberET.requestFocus();
					((InputMethodManager) EditContactActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(phoneNumberET, InputMethodManager.SHOW_IMPLICIT);




					// Same label order as the existing rows, so the position-to-type mapping in
					// updateContact also holds for added rows.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditContactActivity.this,
							android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					Iterator iter = myAppManager.mContactPhoneTypes.iterator();
					while (iter.hasNext()) {
						adapter.add(Phone.getTypeLabel(getResources(), 
								(Integer)iter.next(), 
								getString(R.string.undefinedTypeLabel)).toString());
					}

					phoneTypeSpinner.setAdapter(adapter);
					phoneTypeSpinner.setPrompt(getString(R.string.selectLabel));
					
					phoneTypeSpinner.setOnItemSelectedListener(EditContactActivity.this);
					
					
					
					// Adding the item to the shared list is what makes updateContact insert it
					// when saving.
					myAppManager.contactDetails.phoneNumbers.add(myVaT);
					
					//change the location of add new button
					Button addNewButton = (Button) v;
					// addRule with BELOW replaces the button's earlier anchor, which moves it
					// under the row just created.
					RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)addNewButton.getLayoutParams();
					layoutParams2.addRule(RelativeLayout.BELOW, myVaT.editTextId);
					

				}
			});

			phoneSectionRL.addView(addNewBtn);

		}  // End of Phone numbers 


		// The email section repeats the phone section's structure, with email input types and
		// mContactEmailTypes as the source of type codes and labels.
		if (myAppManager.contactDetails.emailAddresses.size() != 0) {
			
			RelativeLayout emailSectionRL = (RelativeLayout) findViewById(R.id.editcon_email_section_rl); 
			emailSectionRL.setVisibility(View.VISIBLE );

			for (int i = 0; i < myAppManager.contactDetails.emailAddresses.size();i++) {

				ValueAndType myVaT = myAppManager.contactDetails.emailAddresses.get(i);
				
				ImageButton deleteButton = new ImageButton(this);
				viewIdCounter++;
				deleteButton.setId(viewIdCounter);
				myVaT.buttonId = viewIdCounter;
				
				RelativeLayout.LayoutParams layoutParams = 
						new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				
				if (i != 0) {
					layoutParams.addRule(RelativeLayout.BELOW, myAppManager.contactDetails.emailAddresses.get(i-1).buttonId);
				}
				
				deleteButton.setLayoutParams(layoutParams);
				deleteButton.setImageResource(R.drawable.ic_cross);
				deleteButton.setOnClickListener(this);
				// Tag such as "email:0"; the index points into emailAddresses and stays valid for
				// the same reason as the phone tags.
				deleteButton.setTag(EMAIL_TAG+":"+i);
				emailSectionRL.addView(deleteButton);

				Spinner emailTypeSpinner = new Spinner(this);

				RelativeLayout.LayoutParams layoutParams1 = 
						new RelativeLayout.LayoutParams(conversionDpToPixels(96), LayoutParams.WRAP_CONTENT);
				layoutParams1.addRule(RelativeLayout.LEFT_OF, deleteButton.getId());
				
				if (i != 0) {
					layoutParams1.addRule(RelativeLayout.BELOW, myAppManager.contactDetails.emailAddresses.get(i-1).SpinnerId);
				}
				
				emailTypeSpinner.setLayoutParams(layoutParams1);

				viewIdCounter++;
				emailTypeSpinner.setId(viewIdCounter);
				myVaT.SpinnerId = viewIdCounter;
				emailSectionRL.addView(emailTypeSpinner);


				EditText emailET = new EditText(this);
				viewIdCounter++;
				emailET.setId(viewIdCounter);
				myVaT.editTextId = viewIdCounter;
				RelativeLayout.LayoutParams layoutParams2 = 
						new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
				layoutParams2.addRule(RelativeLayout.LEFT_OF, emailTypeSpinner.getId());
				layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, emailTypeSpinner.getId());
				
				if (i != 0) {
					layoutParams2.addRule(RelativeLayout.BELOW, myAppManager.contactDetails.emailAddresses.get(i-1).editTextId);
				}
				
				emailET.setLayoutParams(layoutParams2);
				emailET.setHint(getString(R.string.ecos_email_hint));
				// The email-address variation of the text class lets the keyboard offer
				// email-specific keys.
				emailET.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				emailET.setText(myVaT.value);
				emailSectionRL.addView(emailET);


				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				// Labels follow the order of mContactEmailTypes, which updateContact uses to map
				// the selected position back to a type.
				Iterator iter = myAppManager.mContactEmailTypes.iterator();
				while (iter.hasNext()) {
					adapter.add(Email.getTypeLabel(getResources(), 
							(Integer)iter.next(), 
							getString(R.string.undefinedTypeLabel)).toString());
				}

				emailTypeSpinner.setAdapter(adapter);
				emailTypeSpinner.setPrompt(getString(R.string.selectLabel));

				emailTypeSpinner.setOnItemSelectedListener(this);  

				// Preselects the spinner position matching the address's stored type code.
				int spinnerPosition = myAppManager.mContactEmailTypes.indexOf(myVaT.intType);
				//set the default according to value
				emailTypeSpinner.setSelection(spinnerPosition);


			}// end of loop loading contacts emails


			Button addNewBtn = new Button(this);
			
			RelativeLayout.LayoutParams layoutParams = 
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			
			// Non-empty here because of the section check, so the last index is valid.
			ValueAndType myVaT = myAppManager.contactDetails.emailAddresses.get(myAppManager.contactDetails.emailAddresses.size()-1);
			layoutParams.addRule(RelativeLayout.BELOW, myVaT.editTextId);
			
			addNewBtn.setLayoutParams(layoutParams);


			addNewBtn.setText(getString(R.string.add_new));
			// Appends an ADDED email row without a delete button, anchored below the row that was
			// last when clicked.
			addNewBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {



					RelativeLayout emailSectionRL = (RelativeLayout) findViewById(R.id.editcon_email_section_rl);
					
					ValueAndType myVaT = new ValueAndType();
					myVaT.myDataItemState = DataItemStates.ADDED;
					
					// Read before the append below, so the new row is placed under the previously
					// last row.
					ValueAndType lastAddedVaT = 
							myAppManager.contactDetails.emailAddresses.get(myAppManager.contactDetails.emailAddresses.size()-1);

					Spinner emailTypeSpinner = new Spinner(EditContactActivity.this);

					int conversionDpToPixels = conversionDpToPixels(96);
					RelativeLayout.LayoutParams layoutParams = 
							new RelativeLayout.LayoutParams(conversionDpToPixels, LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					layoutParams.addRule(RelativeLayout.BELOW, lastAddedVaT.SpinnerId);
					
					emailTypeSpinner.setLayoutParams(layoutParams);

					viewIdCounter++;
					emailTypeSpinner.setId(viewIdCounter);
					myVaT.SpinnerId = viewIdCounter;
					emailSectionRL.addView(emailTypeSpinner);



					EditText emailET = new EditText(EditContactActivity.this);
					viewIdCounter++;
					emailET.setId(viewIdCounter);
					myVaT.editTextId = viewIdCounter;
					RelativeLayout.LayoutParams layoutParams1 = 
							new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					layoutParams1.addRule(RelativeLayout.LEFT_OF, emailTypeSpinner.getId());
					layoutParams1.addRule(RelativeLayout.ALIGN_BOTTOM, emailTypeSpinner.getId());
					layoutParams1.addRule(RelativeLayout.BELOW, lastAddedVaT.editTextId);
					
					emailET.setLayoutParams(layoutParams1);
					emailET.setHint(getString(R.string.ecos_email_hint));
					emailET.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailSectionRL.addView(emailET);
					
					// Focuses the new field and requests the soft keyboard for it.
					emailET.requestFocus();
					((InputMethodManager) EditContactActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(emailET, InputMethodManager.SHOW_IMPLICIT);



					ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditContactActivity.this,
							android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					Iterator iter = myAppManager.mContactEmailTypes.iterator();
					while (iter.hasNext()) {
						adapter.add(Email.getTypeLabel(getResources(), 
								(Integer)iter.next(), 
								getString(R.string.undefinedTypeLabel)).toString());
					}

					emailTypeSpinner.setAdapter(adapter);
					emailTypeSpinner.setPrompt(getString(R.string.selectLabel));

					emailTypeSpinner.setOnItemSelectedListener(EditContactActivity.this);
					
					// Appending makes this row part of the insert pass in updateContact.
					myAppManager.contactDetails.emailAddresses.add(myVaT);
					
					//change the location of add new button
					Button addNewButton = (Button) v;
					RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)addNewButton.getLayoutParams();
					// Replaces the button's BELOW anchor so it moves under the new email field.
					layoutParams2.addRule(RelativeLayout.BELOW, myVaT.editTextId);

				}
			});

			emailSectionRL.addView(addNewBtn);

		}

		// Postal addresses use the same row structure as phones, with mContactPostalAddressTypes
		// as the type list and each address held as a single text value.
		if (myAppManager.contactDetails.addresses.size() != 0) {
			
			RelativeLayout addressSectionRL= (RelativeLayout) findViewById(R.id.editcon_address_section_rl); 
			addressSectionRL.setVisibility(View.VISIBLE );

			for (int i = 0; i < myAppManager.contactDetails.addresses.size();i++) {

				ValueAndType myVaT = myAppManager.contactDetails.addresses.get(i);
				
				ImageButton deleteButton = new ImageButton(this);
				viewIdCounter++;
				deleteButton.setId(viewIdCounter);
				myVaT.buttonId = viewIdCounter;
				
				RelativeLayout.LayoutParams layoutParams = 
						new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				
				if (i != 0) {
					layoutParams.addRule(RelativeLayout.BELOW, myAppManager.contactDetails.addresses.get(i-1).buttonId);
				}
				
				deleteButton.setLayoutParams(layoutParams);
				deleteButton.setImageResource(R.drawable.ic_cross);
				deleteButton.setOnClickListener(this);
				// Tag such as "address:2" indexes into the addresses list.
				deleteButton.setTag(ADDRESS_TAG+":"+i);
				addressSectionRL.addView(deleteButton);

				// Despite its name, this spinner lists postal address types, not phone types.
				Spinner phoneTypeSpinner = new Spinner(this);

				RelativeLayout.LayoutParams layoutParams1 = 
						new RelativeLayout.LayoutParams(conversionDpToPixels(96), LayoutParams.WRAP_CONTENT);
				layoutParams1.addRule(RelativeLayout.LEFT_OF, deleteButton.getId());
				if (i != 0) {
					layoutParams1.addRule(RelativeLayout.BELOW, myAppManager.contactDetails.addresses.get(i-1).SpinnerId);
				}
				
				phoneTypeSpinner.setLayoutParams(layoutParams1);

				viewIdCounter++;
				phoneTypeSpinner.setId(viewIdCounter);
				myVaT.SpinnerId = viewIdCounter;
				addressSectionRL.addView(phoneTypeSpinner);


				EditText addressET = new EditText(this);
				viewIdCounter++;
				addressET.setId(viewIdCounter);
				myVaT.editTextId = viewIdCounter;
				
				RelativeLayout.LayoutParams layoutParams2 = 
						new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
				layoutParams2.addRule(RelativeLayout.LEFT_OF, phoneTypeSpinner.getId());
				layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, phoneTypeSpinner.getId());
				if (i != 0) {
					layoutParams2.addRule(RelativeLayout.BELOW, myAppManager.contactDetails.addresses.get(i-1).editTextId);
				}
				
				addressET.setLayoutParams(layoutParams2);
				addressET.setHint(getString(R.string.ecos_address_hint));
				// Plain text input, since the whole address is edited as one string.
				addressET.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
				addressET.setText(myVaT.value);
				addressSectionRL.addView(addressET);


				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				// Label order follows mContactPostalAddressTypes, matching how updateContact turns
				// positions back into types.
				Iterator iter = myAppManager.mContactPostalAddressTypes.iterator();
				while (iter.hasNext()) {
					adapter.add(StructuredPostal.getTypeLabel(getResources(), 
							(Integer)iter.next(), 
							getString(R.string.undefinedTypeLabel)).toString());
				}

				phoneTypeSpinner.setAdapter(adapter);
				phoneTypeSpinner.setPrompt(getString(R.string.selectLabel));

				phoneTypeSpinner.setOnItemSelectedListener(this); 

				// Preselects the position of the address's stored type code.
				int spinnerPosition = myAppManager.mContactPostalAddressTypes.indexOf(myVaT.intType);
				//set the default according to value
				phoneTypeSpinner.setSelection(spinnerPosition);


			}// end of loop loading contacts addresses


			Button addNewBtn = new Button(this);
			
			RelativeLayout.LayoutParams layoutParams = 
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			
			// Non-empty because of the section check, so the last index is valid.
			ValueAndType myVaT = myAppManager.contactDetails.addresses.get(myAppManager.contactDetails.addresses.size()-1);
			layoutParams.addRule(RelativeLayout.BELOW, myVaT.editTextId);
			
			addNewBtn.setLayoutParams(layoutParams);

			addNewBtn.setText(getString(R.string.add_new));
			// Appends an ADDED address row, anchored below the row that was last when clicked,
			// without a delete button.
			addNewBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {



					RelativeLayout addressSectionRL= (RelativeLayout) findViewById(R.id.editcon_address_section_rl);

					ValueAndType myVaT = new ValueAndType();
					myVaT.myDataItemState = DataItemStates.ADDED;
					
					// Taken before the append, so the new row is laid out under it.
					ValueAndType lastAddedVaT = 
							myAppManager.contactDetails.addresses.get(myAppManager.contactDetails.addresses.size()-1);

					Spinner addressTypeSpinner = new Spinner(EditContactActivity.this);

					int conversionDpToPixels = conversionDpToPixels(96);
					
					RelativeLayout.LayoutParams layoutParams = 
							new RelativeLayout.LayoutParams(conversionDpToPixels, LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					layoutParams.addRule(RelativeLayout.BELOW, lastAddedVaT.SpinnerId);
					
					addressTypeSpinner.setLayoutParams(layoutParams);

					viewIdCounter++;
					addressTypeSpinner.setId(viewIdCounter);
					myVaT.SpinnerId = viewIdCounter;
					addressSectionRL.addView(addressTypeSpinner);



					EditText addressET = new EditText(EditContactActivity.this);
					viewIdCounter++;
					addressET.setId(viewIdCounter);
					myVaT.editTextId = viewIdCounter;
					
					RelativeLayout.LayoutParams layoutParams1 = 
							new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					layoutParams1.addRule(RelativeLayout.LEFT_OF, addressTypeSpinner.getId());
					layoutParams1.addRule(RelativeLayout.ALIGN_BOTTOM, addressTypeSpinner.getId());
					layoutParams1.addRule(RelativeLayout.BELOW, lastAddedVaT.editTextId);
					
					addressET.setLayoutParams(layoutParams1);
					addressET.setHint(getString(R.string.ecos_address_hint));
					addressET.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
					addressSectionRL.addView(addressET);
					
					// Focuses the new field and requests the soft keyboard for it.
					addressET.requestFocus();
					((InputMethodManager) EditContactActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(addressET, InputMethodManager.SHOW_IMPLICIT);					



					ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditContactActivity.this,
							android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					Iterator iter = myAppManager.mContactPostalAddressTypes.iterator();
					while (iter.hasNext()) {
						adapter.add(StructuredPostal.getTypeLabel(getResources(), 
								(Integer)iter.next(), 
								getString(R.string.undefinedTypeLabel)).toString());
					}

					addressTypeSpinner.setAdapter(adapter);
					addressTypeSpinner.setPrompt(getString(R.string.selectLabel));

					addressTypeSpinner.setOnItemSelectedListener(EditContactActivity.this);
				
					
					// The new item joins the list and will be inserted on save if its text is
					// non-empty.
					myAppManager.contactDetails.addresses.add(myVaT);
					
					//change the location of add new button
					Button addNewButton = (Button) v;
					RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)addNewButton.getLayoutParams();
					// Replaces the Add New button's BELOW anchor so it moves under the new address
					// field.
					layoutParams2.addRule(RelativeLayout.BELOW, myVaT.editTextId);

				}
			});

			addressSectionRL.addView(addNewBtn);

		}  // Postal Addresses section

	} // end of method populate contacts data

	
	
/**
 * Collects every change into one list of provider operations and applies them with a single
 * applyBatch call. Operations are queued in this order: name, phones, emails, addresses. Each
 * item's state picks insert, delete or update, and text and types are read from the views found
 * through the ids stored during population.
 */
private void updateContact() {
		
	// Without a contact id nothing is built or applied, and the activity stays open.
	if (contactId != -1) { 
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// An empty name field skips the name change entirely rather than clearing the stored name.
		if (nameET.getText().toString().length() != 0) {
			
			if (!nameET.getText().toString().equals(myAppManager.contactDetails.name)) {
	
				// Selects the contact's structured-name data rows by contact id and mime type and
				// sets DISPLAY_NAME on them. The update is queued only when the text differs from
				// the loaded name.
				String selection = ContactsContract.Data.CONTACT_ID + " = ?" + " AND "
						+ ContactsContract.Data.MIMETYPE + " = ?";
				String[] selectionArgs = { Long.toString(contactId),
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
				
				ContentProviderOperation.Builder op = ContentProviderOperation
						.newUpdate(
								android.provider.ContactsContract.Data.CONTENT_URI)
						.withSelection(selection, selectionArgs)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
								nameET.getText().toString());
				ops.add(op.build());
			}
		}
		
		// Start of insert update of deletion of phone/email/addresses
		for ( ValueAndType myVaT: myAppManager.contactDetails.phoneNumbers) {
			
			// Views for ADDED items exist because the Add New handler created them; their text and
			// spinner choice are read now, at save time.
			if (myVaT.myDataItemState == DataItemStates.ADDED) { // Insert request
				
				EditText phoneEditText = (EditText) 
						findViewById(myVaT.editTextId);
				
				Spinner spinner = (Spinner) 
						findViewById(myVaT.SpinnerId);
				
				String phoneNumber = phoneEditText.getText().toString();
				// Position maps back to a type through the same list that filled the adapter:
				// selected position 2 yields mContactPhoneTypes.get(2).
				int phoneType = myAppManager.mContactPhoneTypes.get(spinner.getSelectedItemPosition());
				
				
				// Added rows left empty are skipped, so pressing Add New without typing writes
				// nothing.
				if (phoneNumber.length() != 0) { // empty rows are not inserted
					
					ContentProviderOperation.Builder op1 = ContentProviderOperation
							.newInsert(
									android.provider.ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID, myAppManager.contactDetails.rawContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);
					ops.add(op1.build());
							
					
				}
				
				
			} else if (myVaT.myDataItemState == DataItemStates.DELETED) { // delete request
				
				// Deletion needs only the data row id. This branch looks up no views, since
				// onClick already removed them from the layout.
				String selection = ContactsContract.Data._ID + " = ?";
						
				String[] selectionArgs = { Long.toString(myVaT.id)};
				
				ContentProviderOperation.Builder op1 = ContentProviderOperation
						.newDelete(
								android.provider.ContactsContract.Data.CONTENT_URI)
						.withSelection(selection, selectionArgs);
				ops.add(op1.build());				

			} else if (myVaT.myDataItemState == DataItemStates.UNCHANGED) { // update
				
				EditText phoneEditText = (EditText) 
						findViewById(myVaT.editTextId);
				
				Spinner spinner = (Spinner) 
						findViewById(myVaT.SpinnerId);
				
				String phoneNumber = phoneEditText.getText().toString();
				int phoneType = myAppManager.mContactPhoneTypes.get(spinner.getSelectedItemPosition());
				
				
				// Updates only when the field is non-empty and the number or the type differs from
				// the loaded values. A field the user clears is left as it is in the provider, not
				// deleted.
				if (phoneNumber.length() != 0 && 
						(!phoneNumber.equals(myVaT.value) || phoneType != myVaT.intType) ) { // just update if some value has changed
					
					String selection = ContactsContract.Data._ID + " = ?";
							
					String[] selectionArgs = { Long.toString(myVaT.id)};
					
					ContentProviderOperation.Builder op1 = ContentProviderOperation
							.newUpdate(
									android.provider.ContactsContract.Data.CONTENT_URI)
							.withSelection(selection, selectionArgs)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);
					ops.add(op1.build());		
				}
	
			}
			
		}// end of phone numbers
		
		
		// Email addresses follow the same insert, delete and update rules as phone numbers,
		// writing Email.ADDRESS and Email.TYPE.
		for ( ValueAndType myVaT: myAppManager.contactDetails.emailAddresses) {
			
			if (myVaT.myDataItemState == DataItemStates.ADDED) { // Insert request
				
				EditText emailEditText = (EditText) 
						findViewById(myVaT.editTextId);
				
				Spinner spinner = (Spinner) 
						findViewById(myVaT.SpinnerId);
				
				String emailAddress = emailEditText.getText().toString();
				// Selected spinner position is turned into a type code through mContactEmailTypes,
				// in the same order used to fill the adapter.
				int emailType = myAppManager.mContactEmailTypes.get(spinner.getSelectedItemPosition());
				
				
				// Empty added rows are not inserted.
				if (emailAddress.length() != 0) { // empty rows are not inserted
					
					ContentProviderOperation.Builder op1 = ContentProviderOperation
							.newInsert(
									android.provider.ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID, myAppManager.contactDetails.rawContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddress)
							.withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType);
					ops.add(op1.build());
							
					
				}
				
				
			} else if (myVaT.myDataItemState == DataItemStates.DELETED) { // delete request
				
				// Deletes the email's data row by its id; the removed views are not needed.
				String selection = ContactsContract.Data._ID + " = ?";
						
				String[] selectionArgs = { Long.toString(myVaT.id)};
				
				ContentProviderOperation.Builder op1 = ContentProviderOperation
						.newDelete(
								android.provider.ContactsContract.Data.CONTENT_URI)
						.withSelection(selection, selectionArgs);
				ops.add(op1.build());				

			} else if (myVaT.myDataItemState == DataItemStates.UNCHANGED) { // update
				
				EditText emailEditText = (EditText) 
						findViewById(myVaT.editTextId);
				
				Spinner spinner = (Spinner) 
						findViewById(myVaT.SpinnerId);
				
				String emailAddress = emailEditText.getText().toString();
				int emailType = myAppManager.mContactEmailTypes.get(spinner.getSelectedItemPosition());
				
				
				// Queues an update only for a non-empty field whose text or type changed.
				if (emailAddress.length() != 0 && 
						(!emailAddress.equals(myVaT.value) || emailType != myVaT.intType) ) { // just update if some value has changed
									
					String selection = ContactsContract.Data._ID + " = ?";		
					String[] selectionArgs = { Long.toString(myVaT.id)};
					
					ContentProviderOperation.Builder op1 = ContentProviderOperation
							.newUpdate(
									android.provider.ContactsContract.Data.CONTENT_URI)
							.withSelection(selection, selectionArgs)
							.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddress)
							.withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType);
					ops.add(op1.build());		
				}
	
			}
			
		}// end of email addresses
		
		// start of postal addresses
		for ( ValueAndType myVaT: myAppManager.contactDetails.addresses) {
			
			// Postal addresses are written as a single FORMATTED_ADDRESS value plus a type, under
			// the same insert, delete and update rules.
			if (myVaT.myDataItemState == DataItemStates.ADDED) { // Insert request
				
				EditText addressEditText = (EditText) 
						findViewById(myVaT.editTextId);
				
				Spinner spinner = (Spinner) 
						findViewById(myVaT.SpinnerId);
				
				String postalAddress = addressEditText.getText().toString();
				// Maps the selected position back to a type code through
				// mContactPostalAddressTypes.
				int addressType = myAppManager.mContactPostalAddressTypes.get(spinner.getSelectedItemPosition());
				
				
				// Empty added address rows are skipped.
				if (postalAddress.length() != 0) { // empty rows are not inserted
					
					ContentProviderOperation.Builder op1 = ContentProviderOperation
							.newInsert(
									android.provider.ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID, myAppManager.contactDetails.rawContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(StructuredPostal.FORMATTED_ADDRESS, postalAddress)
							.withValue(StructuredPostal.TYPE, addressType);
					ops.add(op1.build());
							
					
				}
				
				
			} else if (myVaT.myDataItemState == DataItemStates.DELETED) { // delete request
				
				// Deletes the address's data row by its id.
				String selection = ContactsContract.Data._ID + " = ?";
						
				String[] selectionArgs = { Long.toString(myVaT.id)};
				
				ContentProviderOperation.Builder op1 = ContentProviderOperation
						.newDelete(
								android.provider.ContactsContract.Data.CONTENT_URI)
						.withSelection(selection, selectionArgs);
				ops.add(op1.build());				

			} else if (myVaT.myDataItemState == DataItemStates.UNCHANGED) { // update
				
				EditText addressEditText = (EditText) 
						findViewById(myVaT.editTextId);
				
				Spinner spinner = (Spinner) 
						findViewById(myVaT.SpinnerId);
				
				String postalAddress = addressEditText.getText().toString();
				int addressType = myAppManager.mContactPostalAddressTypes.get(spinner.getSelectedItemPosition());
				
				
				// Updates only a non-empty address whose text or type differs from what was
				// loaded.
				if (postalAddress.length() != 0 && 
						(!postalAddress.equals(myVaT.value) || addressType != myVaT.intType) ) { // just update if some value has changed
								
					String selection = ContactsContract.Data._ID + " = ?";
							
					String[] selectionArgs = { Long.toString(myVaT.id) };
					
					ContentProviderOperation.Builder op1 = ContentProviderOperation
							.newUpdate(
									android.provider.ContactsContract.Data.CONTENT_URI)
							.withSelection(selection, selectionArgs)
							.withValue(StructuredPostal.FORMATTED_ADDRESS, postalAddress)
							.withValue(StructuredPostal.TYPE, addressType);
					ops.add(op1.build());		
				}
	
			}
			
		}// end of postal addresses
		
		// All queued operations go to the contacts authority in one call. Any exception is caught
		// below, and the activity stays open with the user's edits still on screen.
		try {
			getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
			
			Toast.makeText(this, getResources().getString(R.string.contact_saved), Toast.LENGTH_SHORT).show();
			// On success the caller is told to refresh its contact data, and the activity
			// finishes.
			setResultBeforeOnActivityResultCalled(true);

		} catch (Exception e) {
			// On failure no result is set and the activity is not finished, so the user can try
			// saving again or cancel.
			Context ctx = getApplicationContext();
            CharSequence txt = getString(R.string.contactCreationFailure);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(ctx, txt, duration);
            toast.show();
		}
	}// end of if (contactId != -1)
}

	
	
	private void cancelButtonPress() {
		// Reports that nothing was saved and finishes.
		setResultBeforeOnActivityResultCalled(false);
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before the superclass handles Back, so the caller receives the refresh
		// flag set to false.
		setResultBeforeOnActivityResultCalled(false);
		super.onBackPressed();

	}
	
	
	/**
	 * Always returns RESULT_OK. The "refreshContactData" boolean tells the caller whether the
	 * contact was written and needs reloading. Finishes the activity once the result is set.
	 */
	private void setResultBeforeOnActivityResultCalled(boolean refreshData) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("refreshContactData", refreshData);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	
	
	/**
	 * Nothing happens on selection; updateContact reads each spinner's current position when
	 * saving.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Only delete buttons use this listener, so the cast and the tag parse apply to them alone.
	 * The row's three views are removed and the item is marked DELETED. The item stays in its
	 * list, so other tags' indices remain valid and saving issues a delete for it.
	 */
	@Override
	public void onClick(View v) {
		
		ImageButton deleteButton = (ImageButton) v;
		// A tag like "email:0" splits into "email" and "0"; the first part picks the list and the
		// second is the item's index in it.
		String[] splitArr = ((String) deleteButton.getTag()).split(":");
		
		// delete removes the row's views and marks the data item as deleted
		if (splitArr[0].equals(this.PHONE_TAG)) {
			int arrIndex = Integer.parseInt(splitArr[1]);
			ValueAndType myVaT = myAppManager.contactDetails.phoneNumbers.get(arrIndex);
			
			RelativeLayout phoneSectionRL = (RelativeLayout) findViewById(R.id.editcon_phone_section_rl);
			
			EditText myEditText = (EditText) findViewById(myVaT.editTextId); 		
			Spinner mySpinner = (Spinner) findViewById(myVaT.SpinnerId);
			
			phoneSectionRL.removeView(myEditText);		
			phoneSectionRL.removeView(mySpinner);
			phoneSectionRL.removeView(deleteButton);
			// Marking the item is what makes updateContact queue a delete by its data row id. Rows
			// created by Add New never reach this point, since they have no delete button.
			myVaT.myDataItemState = DataItemStates.DELETED;
			
			
		} else if (splitArr[0].equals(this.EMAIL_TAG)) {
			
			int arrIndex = Integer.parseInt(splitArr[1]);
			ValueAndType myVaT = myAppManager.contactDetails.emailAddresses.get(arrIndex);
			
			RelativeLayout emailSectionRL = (RelativeLayout) findViewById(R.id.editcon_email_section_rl);
			
			EditText myEditText = (EditText) findViewById(myVaT.editTextId); 		
			Spinner mySpinner = (Spinner) findViewById(myVaT.SpinnerId);
			
			
			emailSectionRL.removeView(myEditText);		
			emailSectionRL.removeView(mySpinner);
			emailSectionRL.removeView(deleteButton);
			// The email item stays in its list with the DELETED state, so saving removes its
			// provider row.
			myVaT.myDataItemState = DataItemStates.DELETED;
			
		} else if (splitArr[0].equals(this.ADDRESS_TAG)) {
			int arrIndex = Integer.parseInt(splitArr[1]);
			ValueAndType myVaT = myAppManager.contactDetails.addresses.get(arrIndex);
			
			RelativeLayout addressSectionRL = (RelativeLayout) findViewById(R.id.editcon_address_section_rl);
			
			EditText myEditText = (EditText) findViewById(myVaT.editTextId); 		
			Spinner mySpinner = (Spinner) findViewById(myVaT.SpinnerId);
			
			addressSectionRL.removeView(myEditText);		
			addressSectionRL.removeView(mySpinner);
			addressSectionRL.removeView(deleteButton);
			// The address item stays in its list marked DELETED, and saving removes its provider
			// row.
			myVaT.myDataItemState = DataItemStates.DELETED;
		}


	}

}
