/*
 * Shows a dialog that previews how each group of duplicate contacts would look once merged. Each
 * list item can have a name row, followed by one row per email and one per phone number, each row
 * being a bold type label with its value beside it. Callers must set previewMergeContactsDataArray
 * before the list is shown, because the inner adapter reads that field directly for its count and
 * items. The merge button notifies the hosting activity, which must implement
 * PreviewMergeDialogListener, and then dismisses the dialog; cancel only dismisses. All rows are
 * built in code, with dp sizes converted to pixels by conversionDpToPixels.
 */
package com.peldalix.picontacts.findandmergeduplicatecontacts;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.helper.ValueAndType;

import java.util.ArrayList;
import java.util.Locale;

public class PreviewMergeDialog extends DialogFragment {
    
    private View previewMergeDialogView;
    
    //---------Merge previews of the duplicate contacts-----------------
    public ArrayList<FindAndMergeDuplicateContactsFragment.PreviewMergeContactsData> previewMergeContactsDataArray;
    
    /* The activity that creates an instance of this dialog fragment must
    * implement this interface in order to receive event callbacks. */
    public interface PreviewMergeDialogListener {
        /**
         * Called when the user confirms the merge, just before the dialog closes.
         */
        public void onFinishPreviewMergeDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept so onActivityCreated can find the list and buttons inside it.
        previewMergeDialogView=inflater.inflate(R.layout.preview_merge_dialog, container, false);
        return previewMergeDialogView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The dialog and the activity both exist by now, so the title and the adapter are set up
        // here rather than in onCreateView.
        getDialog().setTitle(getResources().getString(R.string.merge_preview_dialog_title));
        
        ListView mergePreviewListView=(ListView)previewMergeDialogView.findViewById(R.id.pmd_listview);
        
        final PreviewMergeAdapter myPMDAdapter=new PreviewMergeAdapter();
        mergePreviewListView.setAdapter(myPMDAdapter);
        
        Button mergeBtn=(Button)previewMergeDialogView.findViewById(R.id.pmd_merge_btn);
		mergeBtn.setOnClickListener(new View.OnClickListener() {                    	
			@Override
			public void onClick(View v) {
	            // A host activity that does not implement the listener makes this cast throw
	            // ClassCastException when merge is tapped.
	            PreviewMergeDialogListener activity = (PreviewMergeDialogListener) getActivity();
	            activity.onFinishPreviewMergeDialog();
	            
	            // Dismissal comes after the callback, so the activity is notified while the
	            // fragment is still attached.
	            PreviewMergeDialog.this.dismiss();
            }
        });
		Button cancelBtn=(Button)previewMergeDialogView.findViewById(R.id.pmd_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {                    	
			@Override
			public void onClick(View v) {

				PreviewMergeDialog.this.dismiss();
            }
        });
    }
    
    /**
     * Multiplies dp by the screen density and adds 0.5 so the int cast rounds to the nearest
     * pixel. For example, 4 dp at density 1.33 gives 5.32 + 0.5 = 5.82, which becomes 5 px, and 32
     * dp at density 1.5 gives 48.5, which becomes 48 px.
     */
    int conversionDpToPixels(float sizeInDp){
        float scale = getActivity().getResources().getDisplayMetrics().density;
        return (int) (sizeInDp*scale + 0.5f);
    }
    
    /**
     * Builds each preview item from the outer fragment's data array; it has no list of its own.
     */
    private class PreviewMergeAdapter extends BaseAdapter{
                
        public int getCount()
        {
            // Reads the outer field on every call, so it must not be null once the list is
            // attached.
            return previewMergeContactsDataArray.size();
        }
         
        public Object getItem(int position)
        {
            return previewMergeContactsDataArray.get(position);
        }
         
        public long getItemId(int position)
        {
            return position;
        }
 
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater li=getActivity().getLayoutInflater();
            // A fresh view is inflated on every call and convertView is ignored, so rows added to
            // the container below never pile up on a recycled view.
            View view=li.inflate(R.layout.linearlayout_vertical_orientation, parent, false);

            FindAndMergeDuplicateContactsFragment.PreviewMergeContactsData myPreviewMergeContactsData=
            		(FindAndMergeDuplicateContactsFragment.PreviewMergeContactsData)getItem(position);         
            
            // Every name, email and phone row is added to this vertical container in that order.
            final LinearLayout containerLL=(LinearLayout)view.findViewById(R.id.llvo_linearlayout);
            
            // Gives each title TextView an id that is unique within this item. The value view next
            // to it refers to that id in its RIGHT_OF and ALIGN_BOTTOM rules, so the counter is
            // pre-incremented before use: the first title gets 1, the next gets 2, and so on.
            int viewIdCounter=0;
            
            //---------name_GP------------------
            if(!myPreviewMergeContactsData.targetPersonContactObj.name.equals("")){            	
            	RelativeLayout nameRelativeLayout=new RelativeLayout(getActivity());
            	RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.MATCH_PARENT, 
            			RelativeLayout.LayoutParams.WRAP_CONTENT);
            	nameRelativeLayout.setLayoutParams(rlp);
            	
            	TextView titleTV=new TextView(getActivity());
            	RelativeLayout.LayoutParams tvLayoutParms=new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.WRAP_CONTENT, 
            			RelativeLayout.LayoutParams.WRAP_CONTENT);
            	// -1 is RelativeLayout.TRUE, so the title hugs the parent's left edge.
            	tvLayoutParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            	// The 32 dp left margin indents the label, and the 4 dp right margin spaces it
            	// from the value placed to its right.
            	tvLayoutParms.setMargins(conversionDpToPixels(32),  //left
            			conversionDpToPixels(4), //top
            			conversionDpToPixels(4), //right
            			conversionDpToPixels(0)); //bottom
            	titleTV.setLayoutParams(tvLayoutParms);         	
            	titleTV.setId(++viewIdCounter);            	
            	titleTV.setText(getString(R.string.name_tv_title));
            	titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            	titleTV.setMaxLines(1);
            	titleTV.setEllipsize(TextUtils.TruncateAt.END);
            	titleTV.setTypeface(titleTV.getTypeface(), Typeface.BOLD);
            	nameRelativeLayout.addView(titleTV);
            	
            	TextView valueTV=new TextView(getActivity());
            	RelativeLayout.LayoutParams tvLayoutParms1=new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.WRAP_CONTENT, 
            			RelativeLayout.LayoutParams.WRAP_CONTENT);
            	// Puts the value to the right of the title just created and aligns their bottoms.
            	// This works because viewIdCounter still holds that title's id.
            	tvLayoutParms1.addRule(RelativeLayout.RIGHT_OF, viewIdCounter); //titleTV.getId()
            	tvLayoutParms1.addRule(RelativeLayout.ALIGN_BOTTOM, viewIdCounter); //titleTV.getId()
            	valueTV.setLayoutParams(tvLayoutParms1);            	
            	valueTV.setText(myPreviewMergeContactsData.targetPersonContactObj.name);
            	valueTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            	valueTV.setMaxLines(1);
            	valueTV.setEllipsize(TextUtils.TruncateAt.END);
            	// Takes the typeface from the title, which is already bold, so the label and the
            	// value render alike.
            	valueTV.setTypeface(titleTV.getTypeface(), Typeface.BOLD);
            	nameRelativeLayout.addView(valueTV);
            	
            	containerLL.addView(nameRelativeLayout);             
            }
            
            //---------emails------------------
            for(ValueAndType myValAndType:myPreviewMergeContactsData.targetPersonContactObj.emailAddresses){
            	RelativeLayout nameRelativeLayout=new RelativeLayout(getActivity());
            	RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.MATCH_PARENT, 
            			RelativeLayout.LayoutParams.WRAP_CONTENT);
            	nameRelativeLayout.setLayoutParams(rlp);
            	
            	TextView titleTV=new TextView(getActivity());
            	RelativeLayout.LayoutParams tvLayoutParms=new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.WRAP_CONTENT, 
            			RelativeLayout.LayoutParams.WRAP_CONTENT);
            	tvLayoutParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            	tvLayoutParms.setMargins(conversionDpToPixels(32),  //left
            			conversionDpToPixels(4), //top
            			conversionDpToPixels(4), //right
            			conversionDpToPixels(0)); //bottom
            	titleTV.setLayoutParams(tvLayoutParms);         	
            	titleTV.setId(++viewIdCounter);
            	// Capitalizes the type for display, so "HOME" and "home" both become "Home".
            	// substring(0, 1) needs a type of at least one character.
            	String output = myValAndType.type.substring(0, 1).toUpperCase(Locale.US) + myValAndType.type.substring(1).toLowerCase(Locale.US);
            	titleTV.setText(output+" "+getString(R.string.email));
            	titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            	titleTV.setMaxLines(1);
            	titleTV.setEllipsize(TextUtils.TruncateAt.END);
            	titleTV.setTypeface(titleTV.getTypeface(), Typeface.BOLD);
            	nameRelativeLayout.addView(titleTV);
            	
            	TextView valueTV=new TextView(getActivity());
            	RelativeLayout.LayoutParams tvLayoutParms1=new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.WRAP_CONTENT, 
            			RelativeLayout.LayoutParams.WRAP_CONTENT);
            	tvLayoutParms1.addRule(RelativeLayout.RIGHT_OF, viewIdCounter); //titleTV.getId()
            	tvLayoutParms1.addRule(RelativeLayout.ALIGN_BOTTOM, viewIdCounter); //titleTV.getId()
            	valueTV.setLayoutParams(tvLayoutParms1);            	
            	valueTV.setText(myValAndType.value);
            	valueTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            	valueTV.setMaxLines(1);
            	valueTV.setEllipsize(TextUtils.TruncateAt.END);
            	valueTV.setTypeface(titleTV.getTypeface(), Typeface.BOLD);
            	nameRelativeLayout.addView(valueTV);   
            	
            	containerLL.addView(nameRelativeLayout); 
            }
            
            // Phone rows use the same layout as the email rows, differing only in the source list
            // and the label string.
            for(ValueAndType myValAndType:myPreviewMergeContactsData.targetPersonContactObj.phoneNumbers){
            	RelativeLayout nameRelativeLayout=new RelativeLayout(getActivity());
            	RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.MATCH_PARENT, 
            			RelativeLayout.LayoutParams.WRAP_CONTENT);
            	nameRelativeLayout.setLayoutParams(rlp);
            	
            	TextView titleTV=new TextView(getActivity());
            	RelativeLayout.LayoutParams tvLayoutParms=new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.WRAP_CONTENT, 
            			RelativeLayout.LayoutParams.WRAP_CONTENT);
            	tvLayoutParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            	tvLayoutParms.setMargins(conversionDpToPixels(32),  //left
            			conversionDpToPixels(4), //top
            			conversionDpToPixels(4), //right
            			conversionDpToPixels(0)); //bottom
            	titleTV.setLayoutParams(tvLayoutParms);         	
            	titleTV.setId(++viewIdCounter);
            	String output = myValAndType.type.substring(0, 1).toUpperCase(Locale.US) + myValAndType.type.substring(1).toLowerCase(Locale.US);
            	titleTV.setText(output+" "+getString(R.string.phone_tv_title));
            	titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            	titleTV.setMaxLines(1);
            	titleTV.setEllipsize(TextUtils.TruncateAt.END);
            	titleTV.setTypeface(titleTV.getTypeface(), Typeface.BOLD);
            	nameRelativeLayout.addView(titleTV);
            	
            	TextView valueTV=new TextView(getActivity());
            	RelativeLayout.LayoutParams tvLayoutParms1=new RelativeLayout.LayoutParams(
            			RelativeLayout.LayoutParams.WRAP_CONTENT, 
            			RelativeLayout.LayoutParams.WRAP_CONTENT);
            	tvLayoutParms1.addRule(RelativeLayout.RIGHT_OF, viewIdCounter); //titleTV.getId()
            	tvLayoutParms1.addRule(RelativeLayout.ALIGN_BOTTOM, viewIdCounter); //titleTV.getId()
            	valueTV.setLayoutParams(tvLayoutParms1);            	
            	valueTV.setText(myValAndType.value);
            	valueTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            	valueTV.setMaxLines(1);
            	valueTV.setEllipsize(TextUtils.TruncateAt.END);
            	valueTV.setTypeface(titleTV.getTypeface(), Typeface.BOLD);
            	nameRelativeLayout.addView(valueTV);   
            	
            	containerLL.addView(nameRelativeLayout); 	
            }
            
            // The item now holds a name row if a name is present, plus one row per email and one
            // per phone number.
            return view;
        }
    }
}
