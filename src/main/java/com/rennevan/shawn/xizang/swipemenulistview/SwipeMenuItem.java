/*
 * Describes one button of a row's menu. SwipeMenuListView turns it into an ImageView with this
 * background and a centred icon, width pixels wide and as tall as the row.
 */
package com.rennevan.shawn.xizang.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's menu: a background, an icon and a width in pixels.
 */
public class SwipeMenuItem {

    private Context mContext = null;
    private Drawable background = null;
    private Drawable icon = null;
    private int width = 0;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public Drawable getBackground() {
        return background;
    }

    /**
     * The drawable is loaded at once through the constructor's Context, so resId must name a
     * drawable resource.
     */
    public void setIcon(int resId) {
        this.icon = mContext.getResources().getDrawable(resId);
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}
