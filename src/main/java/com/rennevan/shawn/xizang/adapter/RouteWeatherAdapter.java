/*
 * Binds roadside weather points to list rows showing place, time, a weather icon and name from the
 * phenomenon code, and temperature, humidity, pressure, wind speed, rain and visibility with their
 * units. The point's time picks a day or a night icon set, and visibility switches from metres to
 * kilometres above 1000. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.rennevan.shawn.xizang.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.dto.RouteWeatherDto;
import com.rennevan.shawn.xizang.utils.WeatherUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 路况气象：每行一个公路沿线点
 */
public class RouteWeatherAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private List<RouteWeatherDto> mArrayList = null;
	/**
	 * sdf1 parses each point's yyyyMMddHHmm time. sdf2 formats it as the HH:mm shown in the row,
	 * and sdf3 as the bare hour that picks the icon set.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmm");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat sdf3 = new SimpleDateFormat("HH");

	private final class ViewHolder {
		TextView tvPosition, tvTime, tvPhe, tvTemp, tvVisible, tvHumidity, tvPressure, tvWindSpeed, tvRain;
		ImageView ivPhe;
	}

	public RouteWeatherAdapter(Context context, List<RouteWeatherDto> mArrayList) {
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
		ViewHolder mHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_route_weather, null);
			mHolder = new ViewHolder();
			mHolder.tvPosition = convertView.findViewById(R.id.tvPosition);
			mHolder.tvTime = convertView.findViewById(R.id.tvTime);
			mHolder.ivPhe = convertView.findViewById(R.id.ivPhe);
			mHolder.tvPhe = convertView.findViewById(R.id.tvPhe);
			mHolder.tvTemp = convertView.findViewById(R.id.tvTemp);
			mHolder.tvVisible = convertView.findViewById(R.id.tvVisible);
			mHolder.tvHumidity = convertView.findViewById(R.id.tvHumidity);
			mHolder.tvPressure = convertView.findViewById(R.id.tvPressure);
			mHolder.tvWindSpeed = convertView.findViewById(R.id.tvWindSpeed);
			mHolder.tvRain = convertView.findViewById(R.id.tvRain);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		RouteWeatherDto dto = mArrayList.get(position);
		mHolder.tvPosition.setText(dto.position);

		// 白天(5时至18时)用白天图标，其余用夜间图标
		Drawable drawable = mContext.getResources().getDrawable(R.drawable.phenomenon_drawable);
		try {
			// Example: a time ending in 1930 gives hour 19, which is 18 or later, so the night set
			// is used. A time ending in 0530 gives hour 5 and keeps the day set.
			int hour = Integer.valueOf(sdf3.format(sdf1.parse(dto.time)));
			mHolder.tvTime.setText(sdf2.format(sdf1.parse(dto.time)));
			if (hour < 5 || hour >= 18) {
				drawable = mContext.getResources().getDrawable(R.drawable.phenomenon_drawable_night);
			}
		} catch (ParseException e) {
			// If the time does not parse, the day icon stays and tvTime is not set, so a recycled
			// row keeps the time it showed before.
			e.printStackTrace();
		}
		// The code becomes the drawable's level, which selects the icon, and is also mapped to a
		// string resource for the name. An empty code leaves both as the recycled row last had
		// them.
		if (!TextUtils.isEmpty(dto.code)) {
			drawable.setLevel(Integer.valueOf(dto.code));
			mHolder.ivPhe.setBackground(drawable);
			mHolder.tvPhe.setText(mContext.getString(WeatherUtil.getWeatherId(Integer.valueOf(dto.code))));
		}

		mHolder.tvTemp.setText(dto.temp + mContext.getString(R.string.unit_degree));
		mHolder.tvHumidity.setText("湿度 " + dto.humidity + mContext.getString(R.string.unit_percent));
		mHolder.tvPressure.setText("气压 " + dto.pressure + mContext.getString(R.string.unit_hPa));
		mHolder.tvWindSpeed.setText("风速 " + dto.windSpeed + "m/s");
		mHolder.tvRain.setText("降水 " + dto.rain + "mm");
		// 大于1000显示单位为km，保留1位小数
		if (!TextUtils.isEmpty(dto.visible) && Float.valueOf(dto.visible) > 1000) {
			// Example: visible "12345" is 12.345 km, rounded half up to 12.3. A value of "1000" or
			// "800" is not above 1000, so it shows as the raw string in metres.
			BigDecimal bd = new BigDecimal(Float.valueOf(dto.visible) / 1000f);
			bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
			// floatValue is printed through Float.toString, so whole kilometres keep one decimal;
			// 2000 shows as 2.0.
			mHolder.tvVisible.setText("能见度 " + bd.floatValue() + mContext.getString(R.string.unit_km));
		} else {
			mHolder.tvVisible.setText("能见度 " + dto.visible + mContext.getString(R.string.unit_m));
		}
		return convertView;
	}

}
