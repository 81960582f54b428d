package com.rennevan.shawn.xizang.swipemenulistview;

/**
 * Fills the menu of one row; called once for each row the list builds.
 */
public interface SwipeMenuCreator {

    /**
     * Runs only for newly built row views. Recycled rows keep the menu already built for them, and
     * getViewType tells which kind of row this is.
     */
    void create(SwipeMenu menu);
}
