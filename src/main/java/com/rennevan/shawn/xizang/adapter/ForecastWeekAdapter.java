/*
 * Binds one WeatherDto per forecast day to a recycled row. Each row gets a week label, the date
 * reformatted from yyyyMMdd to MM/dd, and day and night icons chosen by level. It also gets the
 * weather text, the high/low temperature and the wind. The public isZangyu flag switches the
 * weather and wind text to lookups in CONST tables keyed by code, and it blanks the week label. It
 * takes effect on rows bound after it is set, so changing it later needs notifyDataSetChanged.
 */
package com.rennevan.shawn.xizang.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.dto.WeatherDto;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 7天预报列表：one row per day with its week day, date, day and night weather, temperatures and wind.
 * With isZangyu set, the weather and wind are shown from the Tibetan tables.
 */
@SuppressLint("SimpleDateFormat")
public class ForecastWeekAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private List<WeatherDto> mArrayList = null;
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd");
	public boolean isZangyu = false;

	private final class ViewHolder {
		TextView tvWeek;
		TextView tvDate;
		ImageView ivHighPhe;
		ImageView ivLowPhe;
		TextView tvPhe;
		TextView tvTemp;
		TextView tvWind;
	}

	private ViewHolder mHolder = null;

	public ForecastWeekAdapter(Context context, List<WeatherDto> mArrayList) {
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
			convertView = mInflater.inflate(R.layout.adapter_forecast_week, null);
			mHolder = new ViewHolder();
			mHolder.tvWeek = (TextView) convertView.findViewById(R.id.tvWeek);
			mHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			mHolder.ivHighPhe = (ImageView) convertView.findViewById(R.id.ivHighPhe);
			mHolder.ivLowPhe = (ImageView) convertView.findViewById(R.id.ivLowPhe);
			mHolder.tvPhe = (TextView) convertView.findViewById(R.id.tvPhe);
			mHolder.tvTemp = (TextView) convertView.findViewById(R.id.tvTemp);
			mHolder.tvWind = (TextView) convertView.findViewById(R.id.tvWind);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		WeatherDto dto = mArrayList.get(position);

		// 第一行是今天；藏语没有星期的对照，只显示日期
		if (isZangyu) {
			mHolder.tvWeek.setText("");
		} else if (position == 0) {
			mHolder.tvWeek.setText(mContext.getString(R.string.today));
		} else if (dto.week != null && dto.week.length() > 0) {
			// Only the last character of week is kept and added after the week prefix. A week text
			// ending in 三 therefore shows the prefix followed by 三.
			mHolder.tvWeek.setText(mContext.getString(R.string.week) + dto.week.substring(dto.week.length() - 1));
		}
		try {
			// If the date does not parse, the exception is only logged and tvDate is not set.
			mHolder.tvDate.setText(sdf2.format(sdf1.parse(dto.date)));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		mHolder.ivHighPhe.setImageResource(R.drawable.phenomenon_drawable);
		// Day and night use separate drawables, and the weather code selects the level in each.
		mHolder.ivHighPhe.setImageLevel(dto.highPheCode);
		mHolder.ivLowPhe.setImageResource(R.drawable.phenomenon_drawable_night);
		mHolder.ivLowPhe.setImageLevel(dto.lowPheCode);

		// 天气现象：白天与夜间不同时显示"转"
		String highPhe = dto.highPhe;
		String lowPhe = dto.lowPhe;
		String turn = "转";
		if (isZangyu) {
			// The Tibetan weather table is keyed by two-digit strings, so each code goes through
			// twoDigits first.
			highPhe = CommonUtil.getZangyuById(twoDigits(dto.highPheCode), CONST.zangyuPhenomena);
			lowPhe = CommonUtil.getZangyuById(twoDigits(dto.lowPheCode), CONST.zangyuPhenomena);
			turn = " / ";
		}
		// Codes are compared rather than text. Equal codes print the day text once; codes 1 and 7
		// print the day text, the joiner, then the night text.
		if (dto.highPheCode == dto.lowPheCode) {
			mHolder.tvPhe.setText(highPhe);
		} else {
			mHolder.tvPhe.setText(highPhe + turn + lowPhe);
		}
		// A high of 20 and a low of 5 read 20/5 followed by the degree unit.
		mHolder.tvTemp.setText(dto.highTemp + "/" + dto.lowTemp + mContext.getString(R.string.unit_degree));

		if (isZangyu) {
			// The wind direction is looked up by its plain number, not padded like the weather
			// codes. The force is shown as its raw value after the fixed text.
			mHolder.tvWind.setText(CommonUtil.getZangyuById(String.valueOf(dto.windDir), CONST.zangyuWindDirections)
					+ " \u0f62\u0f72\u0f58\u0f0b\u0f54 " + dto.windForce);
		} else {
			// In Chinese, the direction comes from a string resource and WeatherUtil turns the
			// force into text.
			mHolder.tvWind.setText(mContext.getString(WeatherUtil.getWindDirection(dto.windDir))
					+ " " + WeatherUtil.getDayWindForce(dto.windForce));
		}

		return convertView;
	}

	/**
	 * 藏语天气现象表以两位编号为键，如 7 为 "07"
	 */
	private String twoDigits(int code) {
		// Codes of 10 and above pass through unchanged, so 12 stays "12".
		return code < 10 ? "0" + code : String.valueOf(code);
	}
}
