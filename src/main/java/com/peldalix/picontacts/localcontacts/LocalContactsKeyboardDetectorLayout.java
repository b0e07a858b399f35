/*
 * A RelativeLayout usable from XML through its two-argument constructor; measuring passes straight
 * to RelativeLayout, so it sizes children as RelativeLayout does.
 */
package com.peldalix.picontacts.localcontacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class LocalContactsKeyboardDetectorLayout extends RelativeLayout {
	
	public LocalContactsKeyboardDetectorLayout(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}
	
}
