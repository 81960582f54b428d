/*
 * Draws an hourly air-quality curve coloured by AQI band and marks one selected hour with a
 * coloured badge holding its value, plus an hour label. setData copies the AqiDto items and
 * records the lowest and highest AQI. onDraw maps each item to a point, draws the coloured
 * segments and then the badge for the item at index. Scroll offsets sent to handler as MSG_101
 * choose index and trigger a redraw, so the badge follows a surrounding horizontal scroll. The x
 * and y of each AqiDto are rewritten on every draw.
 */
package com.rennevan.shawn.xizang.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.dto.AqiDto;
import com.rennevan.shawn.xizang.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "SimpleDateFormat", "DrawAllocation", "HandlerLeak" })
public class HourAqiView extends View {
	
	private Context mContext = null;
	// aqi is kept as a string and parsed wherever it is used, so each item needs an integer string
	// or Integer.valueOf throws NumberFormatException.
	private List<AqiDto> tempList = new ArrayList<>();
	// Exact lowest and highest AQI, with no margin added; together they fix the vertical scale in
	// onDraw.
	private int maxTemp = 0;
	private int minTemp = 0;
	private Paint lineP = null;
	private Paint textP = null;
	// Fill paint for the badge behind the selected value.
	private Paint roundP = null;
	private int scrollX = 0;
	private int index = 0;
	private int hScrollViewWidth = 0;
	
	public HourAqiView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public HourAqiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public HourAqiView(Context context, AttributeSet attrs, int defStyle) {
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
        
        roundP = new Paint();
        roundP.setStyle(Paint.Style.FILL);
        roundP.setStrokeCap(Paint.Cap.ROUND);
        roundP.setAntiAlias(true);
	}

	// An empty list changes only the stored width, so the previous curve stays; index is clamped
	// because a shorter list could leave it past the end.
	public void setData(List<AqiDto> list, int hScrollViewWidth) {
		this.hScrollViewWidth = hScrollViewWidth;
		if (!list.isEmpty()) {
			tempList.clear();
			tempList.addAll(list);
			if (index >= tempList.size()) {
				index = tempList.size() - 1;
			}
			// Both bounds start from the first value. Example: AQI 40, 80 and 120 give minTemp 40
			// and maxTemp 120.
			maxTemp = Integer.valueOf(tempList.get(0).aqi);
			minTemp = Integer.valueOf(tempList.get(0).aqi);
			for (int i = 0; i < tempList.size(); i++) {
				if (maxTemp <= Integer.valueOf(tempList.get(i).aqi)) {
					maxTemp = Integer.valueOf(tempList.get(i).aqi);
				}

				if (minTemp >= Integer.valueOf(tempList.get(i).aqi)) {
					minTemp = Integer.valueOf(tempList.get(i).aqi);
				}
			}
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
		// Plot area: 30 dp side margins, with 25 dp above the curve for the badge and hour label.
		float systemWidth = width - CommonUtil.dip2px(mContext, 60);
		float systemHeight = height - CommonUtil.dip2px(mContext, 25);
		float startX = CommonUtil.dip2px(mContext, 30);
		float endX = CommonUtil.dip2px(mContext, 30);
		float startY = CommonUtil.dip2px(mContext, 25);
		float endY = CommonUtil.dip2px(mContext, 10);
		float zeroY = maxTemp * systemHeight / (Math.abs(maxTemp) + Math.abs(minTemp)); //零度距离顶部
		
		float num = minTemp;
		float common = Math.abs(maxTemp) + Math.abs(minTemp);
		
		int size = tempList.size();
		for (int i = 0; i < size; i++) {
			AqiDto aqiDto = tempList.get(i);
			// Points are spread evenly across systemWidth after a 30dp left margin. A single item
			// sits at the left margin.
			aqiDto.x = systemWidth / Math.max(size - 1, 1) * i + startX;
			float temp = Float.valueOf(tempList.get(i).aqi);
			// When every value is non-negative, minTemp >= 0 holds and y measures up from the plot
			// bottom. Example with bounds 40 and 120 (scale 160) and AQI 80: y = systemHeight -
			// 0.5 systemHeight + startY.
			if (temp >= 0) {
				aqiDto.y = zeroY - Math.abs(temp) * systemHeight / (Math.abs(maxTemp) + Math.abs(minTemp)) + startY;
				if (minTemp >= 0) {
					aqiDto.y = systemHeight - Math.abs(temp) * systemHeight / (Math.abs(maxTemp) + Math.abs(minTemp)) + startY;
				}
			} else {
				aqiDto.y = Math.abs(temp) * systemHeight / (Math.abs(maxTemp) + Math.abs(minTemp)) + zeroY + startY;
				if (maxTemp < 0) {
					aqiDto.y = Math.abs(temp) * systemHeight / (Math.abs(maxTemp) + Math.abs(minTemp)) + startY;
				}
			}
			tempList.set(i, aqiDto);
		}
		
		// Each segment is a cubic whose control points share the midpoint x, so it meets both
		// points horizontally; its colour comes from the AQI at its left end.
		for (int i = 0; i < size - 1; i++) {
			float x0 = tempList.get(i).x;
			float y0 = tempList.get(i).y;
			float x1 = tempList.get(i + 1).x;
			float y1 = tempList.get(i + 1).y;
			float midX = (x0 + x1) / 2;
			
			Path path = new Path();
			path.moveTo(x0, y0);
			path.cubicTo(midX, y0, midX, y1, x1, y1);
			int temp = Integer.valueOf(tempList.get(i).aqi);
			// Six bands: up to 50, 51 to 100, 101 to 150, 151 to 200, 201 to 300, and 301 up.
			// Example: a segment starting at AQI 120 takes the third band's colour.
			if (temp <= 50) {
				lineP.setColor(0xFF00FF01);
			} else if (temp >= 51 && temp <= 100) {
				lineP.setColor(0xFF96EF01);
			} else if (temp >= 101 && temp <= 150) {
				lineP.setColor(0xFFFFFF01);
			} else if (temp >= 151 && temp <= 200) {
				lineP.setColor(0xFFFF6400);
			} else if (temp >= 201 && temp <= 300) {
				lineP.setColor(0xFFFE0000);
			} else if (temp >= 301) {
				lineP.setColor(0xFF7E0123);
			}
			lineP.setStrokeWidth(5);
			canvas.drawPath(path, lineP);
		}
		
		// The badge takes the band colour of the selected item, using the same six bands as the
		// segments.
		int temp = Integer.valueOf(tempList.get(index).aqi);
		if (temp <= 50) {
			roundP.setColor(0xFF00FF01);
		} else if (temp >= 51 && temp <= 100) {
			roundP.setColor(0xFF96EF01);
		} else if (temp >= 101 && temp <= 150) {
			roundP.setColor(0xFFFFFF01);
		} else if (temp >= 151 && temp <= 200) {
			roundP.setColor(0xFFFF6400);
		} else if (temp >= 201 && temp <= 300) {
			roundP.setColor(0xFFFE0000);
		} else if (temp >= 301) {
			roundP.setColor(0xFF7E0123);
		}
		
		// Above 290 the 20 by 18 dp badge goes below the point (10 to 28 dp down, text baseline 23
		// dp down). Otherwise it goes above (28 to 10 dp up, baseline 15 dp up), between the point
		// and the hour label.
		if (temp > 290) {
			canvas.drawRoundRect(new RectF(tempList.get(index).x - CommonUtil.dip2px(mContext, 10), tempList.get(index).y + CommonUtil.dip2px(mContext, 10), tempList.get(index).x + CommonUtil.dip2px(mContext, 10), tempList.get(index).y + CommonUtil.dip2px(mContext, 28)), CommonUtil.dip2px(mContext, 5), CommonUtil.dip2px(mContext, 5), roundP); //第二个参数是x半径，第三个参数是y半径
			if (temp > 150) {
				textP.setColor(getResources().getColor(R.color.white));
			} else {
				textP.setColor(getResources().getColor(R.color.black));
			}
			textP.setTextSize(CommonUtil.dip2px(mContext, 10));
			float w = textP.measureText(tempList.get(index).aqi);
			canvas.drawText(tempList.get(index).aqi, tempList.get(index).x - w / 2, tempList.get(index).y + CommonUtil.dip2px(mContext, 23), textP);	
		} else {
			canvas.drawRoundRect(new RectF(tempList.get(index).x - CommonUtil.dip2px(mContext, 10), tempList.get(index).y - CommonUtil.dip2px(mContext, 28), tempList.get(index).x + CommonUtil.dip2px(mContext, 10), tempList.get(index).y - CommonUtil.dip2px(mContext, 10)), CommonUtil.dip2px(mContext, 5), CommonUtil.dip2px(mContext, 5), roundP); //第二个参数是x半径，第三个参数是y半径
			// Text is white on bands above 150 and black on the lower bands.
			if (temp > 150) {
				textP.setColor(getResources().getColor(R.color.white));
			} else {
				textP.setColor(getResources().getColor(R.color.black));
			}
			textP.setTextSize(CommonUtil.dip2px(mContext, 10));
			float w = textP.measureText(tempList.get(index).aqi);
			canvas.drawText(tempList.get(index).aqi, tempList.get(index).x - w / 2, tempList.get(index).y - CommonUtil.dip2px(mContext, 15), textP);	
		}
		
		textP.setColor(getResources().getColor(R.color.white));
		textP.setTextSize(CommonUtil.dip2px(mContext, 10));
		// date is shown as stored, followed by the hour character, and centred 35 dp above the
		// point.
		String timeValue = tempList.get(index).date + "时";
		float w = textP.measureText(timeValue);
		canvas.drawText(timeValue, tempList.get(index).x - w / 2, tempList.get(index).y - (int)CommonUtil.dip2px(mContext, 35), textP);		
	} 
	
	// Maps the scroll offset in arg1 to index by dividing hScrollViewWidth evenly among the items
	// and rounding down. Offsets past the end select the last item, and postInvalidate then
	// schedules a redraw on the thread that built the view.
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == CONST.MSG_101) {
				scrollX = msg.arg1;
				
				float itemWidth = (float)hScrollViewWidth / 1 / tempList.size();
				
				index = (int)(scrollX / itemWidth);
				
				if (index >= tempList.size()) {
					index = Math.max(tempList.size() - 1, 0);
				}
				
				Log.e("index", "" + index);
				
				postInvalidate();
			}
		};
	};
}
