/*
 * Binds a list of ColumnData to a grid, one cell per entry showing its name. Cells are recycled
 * through a ViewHolder kept in each view's tag.
 */
package com.rennevan.shawn.xizang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.ColumnData;

import java.util.List;

/**
 * 菜单栏目: one grid cell per child column, showing its name.
 */
public class MainAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    /**
     * This holds the caller's list itself, not a copy. After changing that list, the caller calls
     * notifyDataSetChanged to redraw the cells.
     */
    private List<ColumnData> mArrayList = null;

    private final class ViewHolder {
        TextView tvName;
    }

    public MainAdapter(Context context, List<ColumnData> mArrayList) {
        this.mArrayList = mArrayList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not follow an entry when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder = null;
        // A null convertView means no cell can be reused, so one is inflated and its TextView is
        // cached in the tag. Otherwise the tag already holds that cell's holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_main, null);
            mHolder = new ViewHolder();
            mHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        ColumnData dto = mArrayList.get(position);
        mHolder.tvName.setText(dto.name);
        return convertView;
    }
}
