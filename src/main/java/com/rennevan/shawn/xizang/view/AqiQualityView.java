package com.rennevan.shawn.xizang.view;

import android.content.Context;

import com.rennevan.shawn.xizang.dto.AqiDto;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * 24小时空气质量曲线: HourAqiView's curve, its points labelled with the hours counted from reqTime
 * (the forecast's time, "yyyy-MM-dd HH:mm:ss"; the current time when it is missing).
 */
public class AqiQualityView extends HourAqiView {

	public AqiQualityView(Context context) {
		super(context);
	}

	public void setData(List<AqiDto> list, String reqTime) {
		Calendar calendar = Calendar.getInstance();
		try {
			// If parsing fails, including for a null reqTime, the calendar keeps the current time.
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(reqTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (AqiDto dto : list) {
			// Each entry gets the two-digit hour one hour after the previous one. A start of 23:00
			// gives "23", "00", "01".
			dto.date = new SimpleDateFormat("HH").format(calendar.getTime());
			calendar.add(Calendar.HOUR_OF_DAY, 1);
		}
		setData(list, 0);
	}
}
