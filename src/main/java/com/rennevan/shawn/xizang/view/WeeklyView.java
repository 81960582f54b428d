/*
 * Draws a multi-day forecast as evenly spaced columns: weekday and date, daytime phenomenon text
 * and icon, night icon and text, wind direction and force, plus an orange high-temperature curve
 * and a blue low-temperature curve with dots and value labels. setData copies the entries and
 * finds the greatest high and the smallest low. onDraw turns those into one shared vertical scale,
 * writes each entry's pixel position into its highX/highY/lowX/lowY fields, and then draws
 * everything from those fields. setData must run before drawing, and onDraw reads the first two
 * entries, so it relies on at least two.
 */
package com.rennevan.shawn.xizang.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.dto.WeatherDto;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * DrawAllocation is suppressed because onDraw builds Path objects, label strings and scaled
 * bitmaps on every pass.
 */
@SuppressLint({ "SimpleDateFormat", "DrawAllocation" })
public class WeeklyView extends View {
	private Context mContext = null;
	// Holds the same WeatherDto objects as the list given to setData, so the coordinates that
	// onDraw writes into them are visible to anything else holding those objects.
	private List<WeatherDto> tempList = new ArrayList<WeatherDto>();
	// Greatest highTemp and smallest lowTemp across all entries; both curves are scaled against
	// this one range, so highs and lows share an axis.
	private int maxTemp = 0;
	private int minTemp = 0;
	private Paint lineP = null;
	private Paint textP = null;
	private Paint roundP = null;
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd");

	// Degree span maxTemp - minTemp; onDraw divides the curve area's height by it to get pixels
	// per degree.
	private int totalDivider = 0;
	private int itemDivider = 1;

	public WeeklyView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public WeeklyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public WeeklyView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init();
	}

	private void init() {
		lineP = new Paint();
		lineP.setStyle(Paint.Style.STROKE);
		lineP.setStrokeCap(Paint.Cap.ROUND);
		lineP.setAntiAlias(true);

		textP = new Paint();
		textP.setAntiAlias(true);

		roundP = new Paint();
		roundP.setStyle(Paint.Style.FILL);
		roundP.setStrokeCap(Paint.Cap.ROUND);
		roundP.setAntiAlias(true);
	}

	// An empty list returns early and keeps whatever was set before; otherwise the new entries
	// replace the old ones.
	public void setData(List<WeatherDto> data) {
		if (data.isEmpty()) {
			return;
		}

		tempList.clear();
		tempList.addAll(data);

		// Seeding from the first entry rather than 0 keeps the extremes correct when every
		// temperature is above zero or every one is below it.
		maxTemp = tempList.get(0).highTemp;
		minTemp = tempList.get(0).lowTemp;
		for (int i = 0; i < tempList.size(); i++) {
			if (maxTemp <= tempList.get(i).highTemp) {
				maxTemp = tempList.get(i).highTemp;
			}
			if (minTemp >= tempList.get(i).lowTemp) {
				minTemp = tempList.get(i).lowTemp;
			}
		}

		// Each branch yields maxTemp - minTemp; for example, a max of 8 and a min of -3 give a
		// span of 11.
		if (maxTemp > 0 && minTemp > 0) {
			totalDivider = maxTemp - minTemp;
		} else if (maxTemp >= 0 && minTemp <= 0) {
			totalDivider = maxTemp - minTemp;
		} else if (maxTemp < 0 && minTemp < 0) {
			totalDivider = maxTemp - minTemp;
		}

		// Buckets the span into a step: up to 5 gives 1, 6–15 gives 2, 16–25 gives 3, 26–40 gives
		// 4, and anything wider gives 5, so a span of 11 gives 2.
		if (totalDivider <= 5) {
			itemDivider = 1;
		} else if (totalDivider > 5 && totalDivider <= 15) {
			itemDivider = 2;
		} else if (totalDivider > 15 && totalDivider <= 25) {
			itemDivider = 3;
		} else if (totalDivider > 25 && totalDivider <= 40) {
			itemDivider = 4;
		} else {
			itemDivider = 5;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		float winW = canvas.getWidth();
		float winH = canvas.getHeight();
		// columnsW is the horizontal span for the columns, derived from width; winH1 is the vertical
		// span for the temperature curves, which leaves 280dp for the rows of text and icons.
		float columnsW = winW - CommonUtil.dip2px(mContext, 40);
		float winH1 = winH - CommonUtil.dip2px(mContext, 280);

		float littleUnitW = CommonUtil.dip2px(mContext, 20);
		float littleUnitH = CommonUtil.dip2px(mContext, 20);
		float initTop = CommonUtil.dip2px(mContext, 160);

		/**
		 * 计算最高、最低气温各点坐标
		 */
		int wStep = tempList.size();
		// With 7 entries in a 400dp-wide view, columnsW is 360dp, so the column centres fall every
		// 60dp at 20, 80, …, 380dp.
		for (int i = 0; i < wStep; i++) {
			WeatherDto item = tempList.get(i);

			float x = columnsW / (wStep - 1) * i + littleUnitW;

			item.highX = x;
			float temp = tempList.get(i).highTemp;
			// Degrees below maxTemp times pixels per degree, shifted down by initTop. With a max
			// of 20, a min of 10 and a winH1 of 400px, a 20° high lands at initTop and a 10° low
			// lands at initTop + 400px. The lows below use the same reference, so the curves end
			// 120dp above the bottom.
			float y = Math.abs((maxTemp - temp)) * winH1 / totalDivider
					+ initTop;

			Log.e("highTemp", temp + "---" + y);

			item.highY = y;

			item.lowX = x;
			temp = tempList.get(i).lowTemp;
			y = Math.abs((maxTemp - temp)) * winH1 / totalDivider + initTop;

			Log.e("lowTemp", temp + "---" + y);

			item.lowY = y;

			tempList.set(i, item);
		}

		/**
		 * 星期
		 */
		for (int i = 0; i < tempList.size(); i++) {
			WeatherDto item = tempList.get(i);

			// The style is reset on each pass because the temperature and wind labels later in the
			// loop shrink textP to 12dp.
			textP.setColor(getResources().getColor(R.color.white));
			textP.setTextSize(getResources().getDimension(R.dimen.level_5));
			// The label is the week string plus the last character of item.week; the first column
			// reads as today instead.
			String week = mContext.getString(R.string.week)
					+ item.week.substring(item.week.length() - 1,
							item.week.length());

			if (i == 0) {
				week = mContext.getString(R.string.today);
			}

			float weekW = textP.measureText(week);

			canvas.drawText(week, item.highX - weekW / 2,
					CommonUtil.dip2px(mContext, 20), textP);

			try {
				// A date that fails to parse skips only the date label; the rest of the column is
				// still drawn.
				String date = sdf2.format(sdf1.parse(item.date));
				float weekW1 = textP.measureText(date);
				canvas.drawText(date, item.highX - weekW1 / 2,
						CommonUtil.dip2px(mContext, 40), textP);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			/**
			 * 白天天气
			 */
			float pheStrW = textP.measureText(item.highPhe);
			canvas.drawText(item.highPhe, item.highX - pheStrW / 2,
					CommonUtil.dip2px(mContext, 70), textP);

			// Icons are cropped and scaled to a 20dp square, then centred on the column by
			// subtracting half the bitmap width.
			Bitmap pheHigh = ThumbnailUtils.extractThumbnail(
					WeatherUtil.getBitmap(mContext, item.highPheCode),
					(int) CommonUtil.dip2px(mContext, 20),
					(int) CommonUtil.dip2px(mContext, 20));

			canvas.drawBitmap(pheHigh, item.highX - (pheHigh.getWidth() / 2),
					CommonUtil.dip2px(mContext, 80), textP);

			/**
			 * 夜间天气
			 */
			Bitmap pheLow = ThumbnailUtils.extractThumbnail(
					WeatherUtil.getNightBitmap(mContext, item.lowPheCode),
					(int) CommonUtil.dip2px(mContext, 20),
					(int) CommonUtil.dip2px(mContext, 20));

			canvas.drawBitmap(pheLow, item.lowX - (pheLow.getWidth() / 2),
					winH - CommonUtil.dip2px(mContext, 85), textP);

			float pheStrW1 = textP.measureText(item.lowPhe);
			canvas.drawText(item.lowPhe, item.lowX - pheStrW1 / 2,
					winH - CommonUtil.dip2px(mContext, 45), textP);

			// A faint separator is drawn halfway between this column and the next; the last
			// column's outer line is drawn after the loop.
			if (i < tempList.size() - 1) {
				lineP.setColor(0x10FFFFFF);
				lineP.setStrokeWidth(CommonUtil.dip2px(mContext, 0.5f));
				canvas.drawLine(item.highX
						+ ((tempList.get(i + 1).highX - item.highX) / 2),
						CommonUtil.dip2px(mContext, 60), item.highX
								+ ((tempList.get(i + 1).highX - item.highX) / 2),
						winH - CommonUtil.dip2px(mContext, 10), lineP);
			}

			/**
			 * 最低气温描点
			 */
			lineP.setColor(0xFF6194E1);
			// With the round cap, a 6dp-wide point draws as a round dot; the curves drawn after
			// this loop pass over these dots.
			lineP.setStrokeWidth(CommonUtil.dip2px(mContext, 6));
			canvas.drawPoint(item.lowX, item.lowY, lineP);

			/**
			 * 最高气温描点
			 */
			lineP.setColor(0xFFEC8800);
			lineP.setStrokeWidth(CommonUtil.dip2px(mContext, 6));
			canvas.drawPoint(item.highX, item.highY, lineP);

			/**
			 * 高温值
			 */
			textP.setColor(getResources().getColor(R.color.white));
			textP.setTextSize(CommonUtil.dip2px(mContext, 12));

			float temHighW = textP.measureText(tempList.get(i).highTemp + "°");
			// Text grows upward from its baseline, so the high label needs only 10dp above its
			// dot, while the low label below needs 20dp to clear it.
			canvas.drawText(tempList.get(i).highTemp + "°", (item.highX)
					- (temHighW / 2),
					item.highY - CommonUtil.dip2px(mContext, 10), textP);

			/**
			 * 低温值
			 */
			textP.setColor(getResources().getColor(R.color.white));
			textP.setTextSize(CommonUtil.dip2px(mContext, 12));
			float temLowW = textP.measureText(tempList.get(i).lowTemp + "°");
			canvas.drawText(tempList.get(i).lowTemp + "°", (item.lowX)
					- (temLowW / 2),
					item.lowY + CommonUtil.dip2px(mContext, 20), textP);

			/**
			 * 风向/风力
			 */
			textP.setColor(getResources().getColor(R.color.white));
			textP.setTextSize(CommonUtil.dip2px(mContext, 12));
			// getWindDirection returns a string resource id, which is resolved through the
			// context.
			String direction = mContext.getString(WeatherUtil
					.getWindDirection(item.windDir));
			String force = WeatherUtil.getDayWindForce(item.windForce);

			float direW = textP.measureText(direction);
			float forceW = textP.measureText(force);

			canvas.drawText(direction, (item.highX) - (direW / 2),
					winH - CommonUtil.dip2px(mContext, 25), textP);
			canvas.drawText(force, (item.highX) - (forceW / 2),
					winH - CommonUtil.dip2px(mContext, 10), textP);
		}

		/**
		 * 绘制首尾分隔线
		 */
		lineP.setColor(0x10FFFFFF);
		lineP.setStrokeWidth(CommonUtil.dip2px(mContext, 0.5f));
		// The outer lines sit half a column gap outside the first and last columns, using the gap
		// between entries 0 and 1 for both, since the spacing is uniform.
		canvas.drawLine(
				tempList.get(0).highX
						- ((tempList.get(1).highX - tempList.get(0).highX) / 2),
				CommonUtil.dip2px(mContext, 60),
				tempList.get(0).highX
						- ((tempList.get(1).highX - tempList.get(0).highX) / 2),
				winH - CommonUtil.dip2px(mContext, 10), lineP);

		canvas.drawLine(
				tempList.get(tempList.size() - 1).highX
						+ ((tempList.get(1).highX - tempList.get(0).highX) / 2),
				CommonUtil.dip2px(mContext, 60),
				tempList.get(tempList.size() - 1).highX
						+ ((tempList.get(1).highX - tempList.get(0).highX) / 2),
				winH - CommonUtil.dip2px(mContext, 10), lineP);

		/**
		 * 绘制最低气温曲线
		 */
		for (int i = 0; i < tempList.size() - 1; i++) {
			float sx = tempList.get(i).lowX;
			float sy = tempList.get(i).lowY;
			float ex = tempList.get(i + 1).lowX;
			float ey = tempList.get(i + 1).lowY;
			// Both control points use the horizontal midpoint, one at the start height and one at
			// the end height. Each segment therefore leaves and enters its dots flat and stays
			// within the two temperatures it joins.
			float cx1 = (sx + ex) / 2;

			Path path = new Path();
			path.moveTo(sx, sy);
			path.cubicTo(cx1, sy, cx1, ey, ex, ey);
			lineP.setColor(0xFF6194E1);
			// The width is 4 raw pixels, not dp, unlike the 6dp dots.
			lineP.setStrokeWidth(4);
			canvas.drawPath(path, lineP);
		}

		/**
		 * 绘制最高气温曲线
		 */
		for (int i = 0; i < tempList.size() - 1; i++) {
			float sx = tempList.get(i).highX;
			float sy = tempList.get(i).highY;
			float ex = tempList.get(i + 1).highX;
			float ey = tempList.get(i + 1).highY;
			float cx1 = (sx + ex) / 2;

			Path path = new Path();
			path.moveTo(sx, sy);
			path.cubicTo(cx1, sy, cx1, ey, ex, ey);
			lineP.setColor(0xFFEC8800);
			lineP.setStrokeWidth(4);
			canvas.drawPath(path, lineP);
		}
	}
}
