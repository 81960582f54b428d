package com.rennevan.shawn.xizang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView inside a ScrollView: it measures itself tall enough to show every cell.
 */
public class ScrollviewGridview extends GridView {

	public ScrollviewGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a very large size lets every cell be measured. The shift keeps the size
		// inside MeasureSpec's 30-bit size field.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
