/*
 * Binds a list of WeatherDto to rows for nearby cities, recycling row views through a ViewHolder
 * kept in each view's tag. Each row shows the city name, a weather icon and the temperature with
 * the degree unit appended. The icon is picked by level from a shared drawable.
 */
package com.rennevan.shawn.xizang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.dto.WeatherDto;

import java.util.List;

/**
 * 周边城市天气：city name, current weather icon and temperature. The current weather arrives in
 * lowPheCode and lowTemp.
 */
public class AroundWeatherAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private List<WeatherDto> mArrayList = null;

	private final class ViewHolder {
		TextView tvCity;
		ImageView ivPhe;
		TextView tvTemp;
	}

	/**
	 * Reused across calls: each getView points it at the holder of the row being bound, so it is
	 * valid only within that call.
	 */
	private ViewHolder mHolder = null;

	public AroundWeatherAdapter(Context context, List<WeatherDto> mArrayList) {
		mContext = context;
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_around_weather, null);
			mHolder = new ViewHolder();
			mHolder.tvCity = (TextView) convertView.findViewById(R.id.tvCity);
			mHolder.ivPhe = (ImageView) convertView.findViewById(R.id.ivPhe);
			mHolder.tvTemp = (TextView) convertView.findViewById(R.id.tvTemp);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		WeatherDto dto = mArrayList.get(position);
		mHolder.tvCity.setText(dto.cityName);
		mHolder.ivPhe.setImageResource(R.drawable.phenomenon_drawable);
		// The weather code is passed as the level that picks the icon inside phenomenon_drawable.
		mHolder.ivPhe.setImageLevel(dto.lowPheCode);
		// A lowTemp of 12 shows 12 followed by the degree unit string.
		mHolder.tvTemp.setText(dto.lowTemp + mContext.getString(R.string.unit_degree));

		return convertView;
	}
}
