/*
 * Lets one outside listener follow this view's scroll offsets. A later setScrollListener call
 * replaces the earlier listener, and null stops the reports.
 */
package com.rennevan.shawn.xizang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports each scroll change to its ScrollListener.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private ScrollListener scrollListener = null;


	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		// The base class runs first, so the view's own scroll handling is done before the listener
		// gets the new and old offsets.
		super.onScrollChanged(x, y, oldX, oldY);
		if (scrollListener != null) {
			scrollListener.onScrollChanged(this, x, y, oldX, oldY);
		}
	}

	public interface ScrollListener {
		void onScrollChanged(MyHorizontalScrollView hScrollView, int x, int y, int oldX, int oldY);
	}
}
