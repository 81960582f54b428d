/*
 * Binds a list of IndexDto to cells, each showing the index name and its level_zh text. Cell views
 * are recycled through a ViewHolder stored in each view's tag.
 */
package com.rennevan.shawn.xizang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.dto.IndexDto;

import java.util.List;

/**
 * 生活指数：one cell per index with its name and level.
 */
public class IndexFragmentAdapter extends BaseAdapter {

	/**
	 * Only the inflater is kept; the context is needed just to obtain it in the constructor.
	 */
	private LayoutInflater mInflater = null;
	private List<IndexDto> mArrayList = null;

	private final class ViewHolder {
		TextView tvName;
		TextView tvLevel;
	}

	/**
	 * Overwritten on every getView call with the holder of the cell being bound.
	 */
	private ViewHolder mHolder = null;

	public IndexFragmentAdapter(Context context, List<IndexDto> mArrayList) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means a new cell: it is inflated and its holder attached. Otherwise
		// the holder is read back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_index, null);
			mHolder = new ViewHolder();
			mHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			mHolder.tvLevel = (TextView) convertView.findViewById(R.id.tvLevel);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		IndexDto dto = mArrayList.get(position);
		mHolder.tvName.setText(dto.name);
		// level_zh is shown as given, with no formatting added.
		mHolder.tvLevel.setText(dto.level_zh);

		return convertView;
	}
}
