package com.rennevan.shawn.xizang.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu shown behind one row: its items, and the adapter view type of that row.
 */
public class SwipeMenu {

    private List<SwipeMenuItem> mItems = new ArrayList<>();
    private int mViewType = 0;

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    /**
     * Returns the live list, so adding to it changes this menu. A row reads it once, when the row
     * is built.
     */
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
