package com.rennevan.shawn.xizang.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid with sticky section headers, under the name the layouts and activities use. Item clicks
 * already report the data position, not the grid cell.
 */
public class StickyGridHeadersGridView extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView {

	/**
	 * Only this XML constructor exists, so the view can come from layouts but not from new with
	 * just a context.
	 */
	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
