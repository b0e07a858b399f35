/*
 * Inflates the move-contacts screen into this layout, then on each measure hides three of its
 * controls whenever the offered height is below the tallest height the layout has had, and shows
 * them again once it is not.
 */
package com.peldalix.picontacts.movecontacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peldalix.picontacts.R;

public class MoveContactsKeyboardDetectorLayout extends RelativeLayout {

	Button startMovingButton;
	RelativeLayout moveToSectionRelativeLayout;
	Button selectAllButton;
	/**
	 * Tallest laid-out height seen so far; it starts at 0 and only grows, so any shrink is judged
	 * against it.
	 */
	private int largestHeight;

	public MoveContactsKeyboardDetectorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.activity_move_contacts_between_accounts, this);

		startMovingButton = (Button) inflatedView.findViewById(R.id.amcba_move_contacts_button);
		moveToSectionRelativeLayout = (RelativeLayout) inflatedView.findViewById(R.id.amcba_move_to_section);
		selectAllButton = (Button) inflatedView.findViewById(R.id.amcba_select_all_button);
	}

	// Detects the soft keyboard from the shrinking measured height
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		// getHeight() is the size from the previous layout and is 0 before the first one, so the
		// first pass never hides anything; after a layout at 1200 px, an offer of 700 px hides the
		// controls.
		largestHeight = Math.max(largestHeight, getHeight());

		if (largestHeight > proposedheight) {
			// Keyboard is shown
			startMovingButton.setVisibility(View.GONE);
			moveToSectionRelativeLayout.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.GONE);
		} else {
			startMovingButton.setVisibility(View.VISIBLE);
			moveToSectionRelativeLayout.setVisibility(View.VISIBLE);
			selectAllButton.setVisibility(View.VISIBLE);
		}
		// Runs after the visibility changes so that this measure pass already leaves the GONE
		// views out.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
