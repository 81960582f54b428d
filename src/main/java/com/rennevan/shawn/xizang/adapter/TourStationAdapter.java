/*
 * Feeds a sticky-header grid with tour spots grouped by city. getView shows a spot's name, and
 * getHeaderView shows the city name of the entry at the given position. Both read the same list,
 * and a header is shared through getHeaderId, so entries of one city should sit next to each other
 * in the list.
 */
package com.rennevan.shawn.xizang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.dto.TravelDto;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

/**
 * 景点站点：按城市分组，头部为城市名，条目为景点名
 */
public class TourStationAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	private LayoutInflater mInflater = null;
	private List<TravelDto> mArrayList = null;

	private final class HeaderViewHolder {
		TextView tvName;
	}

	private final class ViewHolder {
		TextView tvName;
	}

	public TourStationAdapter(Context context, List<TravelDto> mArrayList) {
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

	/**
	 * Entries with the same section (city) share one header.
	 */
	@Override
	public long getHeaderId(int position) {
		// The section number itself is the header id and cityName is not compared, so each city's
		// entries need a section value that differs from other cities'.
		return mArrayList.get(position).section;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder mHeaderHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_tour_station_header, null);
			mHeaderHolder = new HeaderViewHolder();
			mHeaderHolder.tvName = convertView.findViewById(R.id.tvName);
			convertView.setTag(mHeaderHolder);
		} else {
			mHeaderHolder = (HeaderViewHolder) convertView.getTag();
		}
		// The position is an entry position, so the header text is the cityName of that entry.
		mHeaderHolder.tvName.setText(mArrayList.get(position).cityName);
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_tour_station, null);
			mHolder = new ViewHolder();
			mHolder.tvName = convertView.findViewById(R.id.tvName);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.tvName.setText(mArrayList.get(position).tourName);
		return convertView;
	}

}
