/*
 * Draws an hourly temperature curve and marks one selected hour with its hour label, its
 * temperature and a weather icon. A caller passes readings to setData, which copies them and
 * records the range. onDraw then turns each reading into a point, joins neighbours with curves and
 * labels the reading at index. Scroll offsets sent to handler as MSG_101 messages choose that
 * index, so the highlight follows a surrounding horizontal scroll view, and each message triggers
 * a redraw. Points are written into the x and y fields of the same WeatherDto objects the caller
 * passed in.
 */
package com.rennevan.shawn.xizang.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.dto.WeatherDto;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "SimpleDateFormat", "DrawAllocation", "HandlerLeak" })
public class CubicView extends View {
	
	private Context mContext = null;
	private SimpleDateFormat sdf0 = new SimpleDateFormat("yyyyMMddHHmm");
	private SimpleDateFormat sdf1 = new SimpleDateFormat("HH时");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("HH");
	// Holds the same WeatherDto objects as the list given to setData; onDraw overwrites their x
	// and y on every pass.
	private List<WeatherDto> tempList = new ArrayList<>();
	// Range bounds, each widened by one degree in setData; together they set the vertical scale in
	// onDraw.
	private int maxTemp = 0;
	private int minTemp = 0;
	private Paint lineP = null;
	private Paint textP = null;
	private int hourlyCode = 0;
	private int scrollX = 0;
	// Position in tempList of the highlighted reading; scroll messages set it and setData pulls it
	// back inside a shorter list.
	private int index = 0;
	// Scroll range from setData; handler divides it evenly among the readings to turn a scroll
	// offset into index.
	private int hScrollViewWidth = 0;
	private Bitmap bitmap = null;
	
	public CubicView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public CubicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public CubicView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	private void init() {
		lineP = new Paint();
		lineP.setStyle(Paint.Style.STROKE); //空心
		lineP.setStrokeCap(Paint.Cap.ROUND); //使得下面的梯形为圆弧形
		lineP.setAntiAlias(true); //锯齿不显示
		
		textP = new Paint();
        textP.setAntiAlias(true); //消除锯齿
        
		// Background image, scaled and cropped to 60 by 30 dp when the view is built.
		bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.bg_hourly), (int)CommonUtil.dip2px(mContext, 60), (int)CommonUtil.dip2px(mContext, 30));
	}

	// An empty list changes only the stored width, so the previous data stays on screen; index is
	// clamped because a shorter list could leave it past the end.
	public void setData(List<WeatherDto> list, int hScrollViewWidth) {
		this.hScrollViewWidth = hScrollViewWidth;
		if (!list.isEmpty()) {
			tempList.clear();
			tempList.addAll(list);
			if (index >= tempList.size()) {
				index = tempList.size() - 1;
			}
			// Both bounds start from the first reading. Example: temperatures 3, 7 and 5 end as
			// maxTemp 8 and minTemp 2 after the widening below.
			maxTemp = tempList.get(0).hourlyTemp;
			minTemp = tempList.get(0).hourlyTemp;
			for (int i = 0; i < tempList.size(); i++) {
				if (maxTemp <= tempList.get(i).hourlyTemp) {
					maxTemp = tempList.get(i).hourlyTemp;
				}

				if (minTemp >= tempList.get(i).hourlyTemp) {
					minTemp = tempList.get(i).hourlyTemp;
				}
			}
			maxTemp++;
			minTemp--;
			hourlyCode = tempList.get(0).hourlyCode;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (tempList.isEmpty()) {
			return;
		}
		
		float width = canvas.getWidth();
		float height = canvas.getHeight();
		// Plot area: 30 dp margins left and right, with 35 dp reserved above the curve for the
		// labels.
		float systemWidth = width - CommonUtil.dip2px(mContext, 60);
		float systemHeight = height - CommonUtil.dip2px(mContext, 35);
		float startX = CommonUtil.dip2px(mContext, 30);
		float endX = CommonUtil.dip2px(mContext, 30);
		float startY = CommonUtil.dip2px(mContext, 35);
		float endY = CommonUtil.dip2px(mContext, 0);
		// Example: maxTemp 6 and minTemp -4 give a scale of 10 degrees, so zeroY lies 0.6 of
		// systemHeight below the plot top.
		float zeroY = maxTemp * systemHeight / (Math.abs(maxTemp) + Math.abs(minTemp)); //零度距离顶部
		
		float num = minTemp;
		float common = Math.abs(maxTemp) + Math.abs(minTemp);
		
		int size = tempList.size();
		for (int i = 0; i < size; i++) {
			WeatherDto weatherDto = tempList.get(i);
			// A single reading sits at the left margin.
			weatherDto.x = systemWidth / Math.max(size - 1, 1) * i + startX;
			float temp = tempList.get(i).hourlyTemp;
			// Three cases: mixed signs measure from zeroY, an all non-negative range measures up
			// from the plot bottom, and an all negative range measures down from the plot top.
			// Example with bounds 8 and 2 and a reading of 7: y = systemHeight - 0.7 systemHeight
			// + startY.
			if (temp >= 0) {
				weatherDto.y = zeroY - Math.abs(temp) * systemHeight / (Math.abs(maxTemp) + Math.abs(minTemp)) + startY;
				if (minTemp >= 0) {
					weatherDto.y = systemHeight - Math.abs(temp) * systemHeight / (Math.abs(maxTemp) + Math.abs(minTemp)) + startY;
				}
			} else {
				weatherDto.y = Math.abs(temp) * systemHeight / (Math.abs(maxTemp) + Math.abs(minTemp)) + zeroY + startY;
				if (maxTemp < 0) {
					weatherDto.y = Math.abs(temp) * systemHeight / (Math.abs(maxTemp) + Math.abs(minTemp)) + startY;
				}
			}
			tempList.set(i, weatherDto);
		}
		
		// Each pair of neighbours gets a cubic curve whose two control points share the midpoint
		// x, so the line leaves and enters every point horizontally.
		for (int i = 0; i < size - 1; i++) {
			float x0 = tempList.get(i).x;
			float y0 = tempList.get(i).y;
			float x1 = tempList.get(i + 1).x;
			float y1 = tempList.get(i + 1).y;
			float midX = (x0 + x1) / 2;
			
			Path path = new Path();
			path.moveTo(x0, y0);
			path.cubicTo(midX, y0, midX, y1, x1, y1);
			lineP.setColor(getResources().getColor(R.color.white));
			lineP.setStrokeWidth(5);
			canvas.drawPath(path, lineP);
		}
		
		for (int i = 0; i < tempList.size(); i++) {
			WeatherDto weatherDto = tempList.get(i);
		}
		
		textP.setColor(getResources().getColor(R.color.white));
		textP.setTextSize(CommonUtil.dip2px(mContext, 10));
		try {
			// hourlyTime must be yyyyMMddHHmm; if it fails to parse or is null, the hour label and
			// the icon are skipped but the temperature still draws.
			String timeValue = sdf1.format(sdf0.parse(tempList.get(index).hourlyTime));
			float w = textP.measureText(timeValue);
			canvas.drawText(timeValue, tempList.get(index).x - w / 2, tempList.get(index).y - (int)CommonUtil.dip2px(mContext, 35), textP);	
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		// The temperature sits 3 dp right of and 14 dp above the selected point, below the hour
		// label.
		textP.setColor(0xFFFFFFFF);
		textP.setTextSize(CommonUtil.dip2px(mContext, 12));
		String value = String.valueOf(tempList.get(index).hourlyTemp) + mContext.getString(R.string.unit_degree);
		canvas.drawText(value, tempList.get(index).x + (int)CommonUtil.dip2px(mContext, 3), tempList.get(index).y - (int)CommonUtil.dip2px(mContext, 14), textP);
		
		try {
			// sdf2 keeps only the hour, so all three values fall on the same day and compare by
			// hour alone: hours 05 to 17 take the day icon and every other hour takes the night
			// icon.
			long start = sdf2.parse("05").getTime();
			long end = sdf2.parse("18").getTime();
			long now = sdf2.parse(sdf2.format(sdf0.parse(tempList.get(index).hourlyTime))).getTime();
			Bitmap bitmap = null;
			if (now >= start && now < end) {
				bitmap = WeatherUtil.getBitmap(mContext, tempList.get(index).hourlyCode);
			} else {
				bitmap = WeatherUtil.getNightBitmap(mContext, tempList.get(index).hourlyCode);
			}
			// The icon is shrunk to 15 dp square and drawn just left of the point, 25 dp above it.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int)CommonUtil.dip2px(mContext, 15), (int)CommonUtil.dip2px(mContext, 15));
			canvas.drawBitmap(bitmap, tempList.get(index).x - bitmap.getWidth() - (int)CommonUtil.dip2px(mContext, 5), tempList.get(index).y - (int)CommonUtil.dip2px(mContext, 25), textP);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}	
	} 
	
	// Runs on the thread that built the view. arg1 is the scroll offset, and index is that offset
	// divided by each reading's share of hScrollViewWidth, rounded down. Example: 1200 over 24
	// readings gives 50 each, so offset 130 selects index 2.
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == CONST.MSG_101) {
				scrollX = msg.arg1;
				
				float itemWidth = (float)hScrollViewWidth / 1 / tempList.size();
				
				index = (int)(scrollX / itemWidth);
				
				// Offsets at or past the end of the range select the last reading.
				if (index >= tempList.size()) {
					index = Math.max(tempList.size() - 1, 0);
				}
				
				Log.e("index", "" + index);
				
				// Schedules onDraw, which redraws the labels at the new index.
				postInvalidate();
			}
		};
	};
}
