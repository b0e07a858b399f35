/*
 * Inflates the delete-contacts layout into itself and, on every measure pass, hides the delete
 * button, select-all button and filter options section when the offered height is below the
 * tallest height seen so far, showing them again otherwise. DeleteContactsFragment uses it as its
 * root view.
 */
package com.peldalix.picontacts.deletecontacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peldalix.picontacts.R;

public class DeleteContactsKeyboardDetectorLayout extends RelativeLayout
{
	/**
	 * Only ever grows, starting at 0, so the comparison is against the tallest height this view
	 * has had.
	 */
	private int largestHeight;
	Button deleteAllButton;
	RelativeLayout optionsSectionRelativeLayout;
	Button selectAllButton;

	public DeleteContactsKeyboardDetectorLayout(Context context,
			AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(R.layout.delete_contacts_fragment, this);
		deleteAllButton = (Button) convertView.findViewById(R.id.dcf_delete_all_button);
		optionsSectionRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.dcf_select_options_rl);
		selectAllButton = (Button) convertView.findViewById(R.id.dcf_select_all_button);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		// The last laid-out height, which is 0 before the first layout.
		final int actualHeight = getHeight();
		
		largestHeight=Math.max(largestHeight, actualHeight);
		
		// a proposed height below the largest seen height means the soft keyboard is shown
		if ( largestHeight > proposedheight)
		{
			// For example, with largestHeight 1200 and a keyboard leaving 700, the three views are
			// hidden; once 1200 is offered again they come back.
			deleteAllButton.setVisibility(View.GONE);
			optionsSectionRelativeLayout.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.GONE);

		}
		else
		{
			deleteAllButton.setVisibility(View.VISIBLE);
			optionsSectionRelativeLayout.setVisibility(View.VISIBLE);
			selectAllButton.setVisibility(View.VISIBLE);
		}

		// Called after the visibility changes so this measure pass already accounts for the hidden
		// views, and super records the measured size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
