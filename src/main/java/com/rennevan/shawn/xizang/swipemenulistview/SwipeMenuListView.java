/*
 * Wraps each adapter row in a SwipeMenuLayout that holds the adapter's view with a strip of menu
 * buttons to its right. setAdapter installs MenuAdapter, which asks the SwipeMenuCreator once per
 * new row view, passing the row's view type, and reuses that menu when the view is recycled.
 * onTouchEvent drags the touched row's offset and, on release, snaps the row fully open or closed.
 * Touching another row closes the one left open.
 */
package com.rennevan.shawn.xizang.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows slide left to show a menu built by the SwipeMenuCreator. A tap on a menu item
 * calls the OnMenuItemClickListener with the row position; a tap on the row is a plain item click.
 */
public class SwipeMenuListView extends ListView {

    private SwipeMenuCreator mMenuCreator = null;
    private OnMenuItemClickListener mOnMenuItemClickListener = null;
    /**
     * mTouchView is the row under the current gesture's down event, or null when the touch hit no
     * row. mOpenView is the row the last swipe left open.
     */
    private SwipeMenuLayout mTouchView = null;
    private SwipeMenuLayout mOpenView = null;
    private float mDownX = 0, mDownY = 0;
    /**
     * The touched row's offset when the swipe began, so dragging an already open row continues
     * from where it is.
     */
    private int mStartOffset = 0;
    private boolean isSwiping = false;
    private int mTouchSlop = 0;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The ListView sees only the wrapper, so getAdapter no longer returns the adapter passed
        // in.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                isSwiping = false;
                // pointToPosition gives an adapter position; subtracting the first visible
                // position turns it into a child index. A touch below the last row gives
                // INVALID_POSITION, the index falls outside the children, getChildAt returns null,
                // and no row is tracked.
                View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
                mTouchView = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                // Only a row other than the touched one is closed, so the open row itself can
                // still be dragged shut or have its buttons tapped.
                if (mOpenView != null && mOpenView != mTouchView) {
                    mOpenView.setOffset(0);
                    mOpenView = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // dx is positive when the finger moves left, which reveals the menu. Example: down
                // at x 500 and now at 380 gives dx 120.
                float dx = mDownX - ev.getX();
                // A swipe starts only on a tracked row, and only once the horizontal move passes
                // the touch slop and is larger than the vertical move. A mostly vertical drag is
                // left to the list to scroll.
                if (!isSwiping && mTouchView != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    // 横向滑动: the list no longer scrolls or clicks for this gesture; a row without menu stays
                    isSwiping = true;
                    mStartOffset = mTouchView.getOffset();
                    // The cancel is sent on a copy so the original event keeps its action. recycle
                    // returns the copy to the event pool.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (isSwiping) {
                    // Example: a row open at 300 with the finger moved 100 to the right (dx -100)
                    // goes to 200. setOffset keeps the result between 0 and the menu width.
                    mTouchView.setOffset((int) (mStartOffset + dx));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isSwiping) {
                    isSwiping = false;
                    // more than half of the menu showing opens it, less closes it
                    boolean open = mTouchView.getOffset() > mTouchView.getMenuWidth() / 2;
                    mTouchView.setOffset(open ? mTouchView.getMenuWidth() : 0);
                    mOpenView = open ? mTouchView : null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Wraps each row of the given adapter with its menu.
     */
    private class MenuAdapter extends BaseAdapter {

        private ListAdapter mAdapter = null;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            // The ListView observes only this wrapper, so changes from the inner adapter are
            // relayed. Without this, notifyDataSetChanged on the caller's adapter would not
            // refresh the list.
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            if (convertView instanceof SwipeMenuLayout) {
                // recycled rows share the view type, so the menu built for it still fits
                layout = (SwipeMenuLayout) convertView;
                // The inner adapter gets its own earlier view back as convertView, so its
                // ViewHolder reuse keeps working. setContent swaps children only when a different
                // view comes back.
                layout.setContent(mAdapter.getView(position, layout.mContent, parent));
                // A recycled row may have been left open, so it is closed before it shows new
                // data.
                layout.setOffset(0);
            } else {
                // With no creator, or a creator that adds nothing, the menu is empty, its width is
                // 0, and setOffset keeps the row from sliding.
                SwipeMenu menu = new SwipeMenu();
                menu.setViewType(mAdapter.getItemViewType(position));
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                layout = new SwipeMenuLayout(getContext(), menu);
                layout.setContent(mAdapter.getView(position, null, parent));
            }
            // Set on every bind, so a menu click reports the row's current position rather than
            // the one it was created for.
            layout.mPosition = position;
            return layout;
        }
    }

    /**
     * A row: the adapter's view, with the menu laid out to its right and slid in by the offset.
     */
    private class SwipeMenuLayout extends ViewGroup {

        /**
         * mContent is the adapter's view and always child 0. mMenuView holds one ImageView per
         * menu item. mOffset, between 0 and the menu width, is how far the content is slid left.
         */
        private View mContent = null;
        private LinearLayout mMenuView = null;
        private int mOffset = 0;
        private int mPosition = 0;

        SwipeMenuLayout(Context context, final SwipeMenu menu) {
            super(context);
            mMenuView = new LinearLayout(context);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                ImageView iv = new ImageView(context);
                iv.setBackground(item.getBackground());
                iv.setImageDrawable(item.getIcon());
                iv.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row closes before the listener runs, and the listener receives the
                        // position from the row's latest bind.
                        setOffset(0);
                        if (mOnMenuItemClickListener != null) {
                            mOnMenuItemClickListener.onMenuItemClick(mPosition, menu, index);
                        }
                    }
                });
                mMenuView.addView(iv, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            addView(mMenuView);
        }

        void setContent(View content) {
            if (content != mContent) {
                if (mContent != null) {
                    removeView(mContent);
                }
                mContent = content;
                addView(mContent, 0);
            }
        }

        /**
         * The sum of the button widths taken from their layout params, so it is known before
         * measuring. Example: two 150 px items give 300.
         */
        int getMenuWidth() {
            int width = 0;
            for (int i = 0; i < mMenuView.getChildCount(); i++) {
                width += mMenuView.getChildAt(i).getLayoutParams().width;
            }
            return width;
        }

        int getOffset() {
            return mOffset;
        }

        void setOffset(int offset) {
            // The offset is clamped between 0 and the menu width, so a drag can neither pull the
            // content right nor slide it past the menu. requestLayout makes onLayout apply the new
            // offset.
            mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // the row's view spans the row, whatever layout params it was inflated with
            LayoutParams lp = mContent.getLayoutParams();
            mContent.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            int height = mContent.getMeasuredHeight();
            mMenuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            // Example: width 1080, menu 300 and offset 300 place the content from -300 to 780 and
            // the menu from 780 to 1080. Offset 0 puts the menu just past the right edge.
            mContent.layout(-mOffset, 0, width - mOffset, b - t);
            mMenuView.layout(width - mOffset, 0, width - mOffset + getMenuWidth(), b - t);
        }
    }
}
