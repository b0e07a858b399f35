/*
 * Inflates the copy-contacts screen into itself and, on each measure pass, hides the start-copy
 * button, the copy-to section and the select-all button whenever the offered height is smaller
 * than the tallest height the layout has had, showing them again otherwise. The tallest height is
 * remembered across passes, so the check compares against a running maximum rather than the
 * previous pass.
 */
package com.peldalix.picontacts.copycontacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peldalix.picontacts.R;

public class CopyContactsKeyboardDetectorLayout extends RelativeLayout {

	/**
	 * Tallest height this layout has been laid out at; it only grows.
	 */
	private int largestHeight;
	Button startCopyingButton;
	RelativeLayout copyToSectionRelativeLayout;
	Button selectAllButton;

	public CopyContactsKeyboardDetectorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		/**
		 * Get necessary references.
		 */
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(R.layout.activity_copy_contacts_between_accounts, this);
		this.startCopyingButton = (Button) convertView.findViewById(R.id.accba_copy_contacts_button);
		this.copyToSectionRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.accba_copy_to_section);
		this.selectAllButton = (Button) convertView.findViewById(R.id.accba_select_all_button);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		// getHeight() is the height from the last layout, so on the first pass it is 0 and the
		// controls stay visible; with a remembered 1200 and an offered 700 they are hidden, and an
		// offered 1200 shows them again.
		largestHeight = Math.max(largestHeight, getHeight());
		if (largestHeight > proposedheight) {
			/**
			 * Keyboard is shown because height of the layout has been reduced; so
			 * hide layouts.
			 */
			startCopyingButton.setVisibility(View.GONE);
			copyToSectionRelativeLayout.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.GONE);
		} else {
			/**
			 * Keyboard is not shown because height of the layout is not reduced; so
			 * show layouts.
			 */
			startCopyingButton.setVisibility(View.VISIBLE);
			copyToSectionRelativeLayout.setVisibility(View.VISIBLE);
			selectAllButton.setVisibility(View.VISIBLE);
		}

		// Visibility is changed before the parent measures, so the hidden children are skipped
		// within this same pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
