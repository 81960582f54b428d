/*
 * A ViewPager whose swipe paging can be turned off at run time. While isSlipping is false, both
 * touch hooks return false, so the pager neither intercepts nor handles touches, and child views
 * receive them.
 */
package com.rennevan.shawn.xizang.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MainViewPager extends ViewPager {
	
	/**
	 * Starts true, so the pager swipes like a plain ViewPager until setSlipping(false) is called.
	 */
	private boolean isSlipping = true;

	public MainViewPager(Context context) {
		super(context);
	}
	
	public MainViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isSlipping) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isSlipping) {
			return false;
		}
		return super.onTouchEvent(event);
	}
	
	public void setSlipping(boolean isSlipping) {
		this.isSlipping = isSlipping;
	}
}
