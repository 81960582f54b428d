/*
 * Nothing is drawn until setData supplies both times. onDraw then lays out the arc, baseline and
 * labels from the view's size. When sunset parses later than sunrise, it adds the lit part of the
 * arc and the sun. Times are compared as clock times only, with no date.
 */
package com.rennevan.shawn.xizang.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.utils.CommonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日出日落：draws the sun's arc from sunrise (left) to sunset (right), with the sun placed on the arc
 * at the current time.
 */
@SuppressLint({ "SimpleDateFormat", "DrawAllocation" })
public class SunriseView extends View {

	private Context mContext = null;
	// Parsing "HH:mm" puts every string on the same base day, so sunrise, sunset and now compare
	// directly as millisecond values.
	private SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
	private String sunset = null;
	private String sunrise = null;
	private Paint lineP = null;
	private Paint textP = null;

	public SunriseView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		lineP = new Paint();
		lineP.setStyle(Paint.Style.STROKE);
		lineP.setAntiAlias(true);

		textP = new Paint();
		textP.setAntiAlias(true);
	}

	/**
	 * @param sunset 日落时间 "HH:mm"
	 * @param sunrise 日出时间 "HH:mm"
	 */
	public void setData(String sunset, String sunrise) {
		this.sunset = sunset;
		this.sunrise = sunrise;
		// postInvalidate lets setData be called off the main thread; the redraw itself happens on
		// the main thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (sunset == null || sunrise == null) {
			return;
		}
		float w = getWidth();
		float h = getHeight();
		float margin = CommonUtil.dip2px(mContext, 40);
		// The radius must fit both ways: half the width left after a 40dp margin on each side, and
		// the height less 40dp. For example, at 1px per dp a 400x200 view gives min(160, 160) =
		// 160, with the centre 25dp above the bottom at y 175.
		float radius = Math.min((w - margin * 2) / 2, h - CommonUtil.dip2px(mContext, 40));
		float cx = w / 2;
		float cy = h - CommonUtil.dip2px(mContext, 25);
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

		lineP.setColor(0x60ffffff);
		lineP.setStrokeWidth(CommonUtil.dip2px(mContext, 1));
		// Start angle 180 is the left end and a positive sweep runs clockwise, so this draws the
		// upper half circle.
		canvas.drawArc(oval, 180, 180, false, lineP);
		canvas.drawLine(cx - radius - margin / 2, cy, cx + radius + margin / 2, cy, lineP);

		textP.setColor(getResources().getColor(R.color.white));
		textP.setTextSize(CommonUtil.dip2px(mContext, 12));
		String riseText = "日出 " + sunrise;
		String setText = "日落 " + sunset;
		canvas.drawText(riseText, cx - radius - textP.measureText(riseText) / 2, cy + CommonUtil.dip2px(mContext, 18), textP);
		canvas.drawText(setText, cx + radius - textP.measureText(setText) / 2, cy + CommonUtil.dip2px(mContext, 18), textP);

		// The share of the day that has passed gives the sun's angle on the arc; before sunrise and
		// after sunset it rests on the horizon.
		try {
			long rise = sdf1.parse(sunrise).getTime();
			long set = sdf1.parse(sunset).getTime();
			// Formatting and then reparsing the current time drops its date, so it lands on the
			// same base day as sunrise and sunset.
			long now = sdf1.parse(sdf1.format(new Date())).getTime();
			// When sunset is not later than sunrise, for example equal strings, only the grey arc
			// and the labels are drawn.
			if (set > rise) {
				// Example: sunrise 06:00, sunset 18:00 and now 12:00 give rate 0.5 and angle π/2,
				// which places the sun at the top of the arc. A rate of 0 puts it at the left end
				// and 1 at the right end.
				float rate = (float) (now - rise) / (set - rise);
				rate = Math.max(0, Math.min(1, rate));
				double angle = Math.PI * (1 - rate);
				float sunX = cx + (float) (radius * Math.cos(angle));
				float sunY = cy - (float) (radius * Math.sin(angle));
				lineP.setColor(0x60ffd700);
				lineP.setStrokeWidth(CommonUtil.dip2px(mContext, 2));
				canvas.drawArc(oval, 180, 180 * rate, false, lineP);
				textP.setColor(0xffffd700);
				canvas.drawCircle(sunX, sunY, CommonUtil.dip2px(mContext, 6), textP);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
