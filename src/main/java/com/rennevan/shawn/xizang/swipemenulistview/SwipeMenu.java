package com.rennevan.shawn.xizang.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu shown behind one row: its items, and the adapter view type of that row.
 */
public class SwipeMenu {

    private Context mContext = null;
    private List<SwipeMenuItem> mItems = new ArrayList<>();
    private int mViewType = 0;

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }

    public int getViewType() {
        return mViewType;
    }

    public void setViewType(int viewType) {
        mViewType = viewType;
    }
}
