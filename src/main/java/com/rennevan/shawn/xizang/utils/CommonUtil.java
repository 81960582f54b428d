/*
 * Static Android helpers: converting between dp and pixels, loading images and text from assets or
 * over HTTP, rendering views, scroll views, list views and web views into new ARGB_8888 bitmaps,
 * joining two bitmaps, looking up ZangyuDto entries, building an HMAC-SHA1 signed prefix for a set
 * of pages, opening a Umeng share board, and posting device and saved-city data through
 * OkHttpUtil. The methods share no state and can be called in any order. Most failures are caught
 * and returned as null or an empty string rather than thrown.
 */
package com.rennevan.shawn.xizang.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.dto.ZangyuDto;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CommonUtil {
	
	/**
	 * Multiplies by the screen density without rounding, so at density 2.0 a value of 16 dp gives
	 * 32.0 px.
	 */
	public static float dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return dpValue * scale;
    }
	
	/**
	 * Inverse of dip2px: divides by the density, so 48 px at density 3.0 gives 16.0 dp.
	 */
	public static float px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return pxValue / scale;
    }
	
	
	/**
	 * Returns null when the asset cannot be opened or BitmapFactory cannot decode it; the
	 * IOException is only printed.
	 */
	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
	    Bitmap image = null;
	    AssetManager am = context.getResources().getAssets();
	    try {
	        InputStream is = am.open(fileName);
	        image = BitmapFactory.decodeStream(is);
	        is.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    return image;
	}


	/**
	 * Flags 0 asks for the keyboard of the window that holds editText to be hidden
	 * unconditionally.
	 */
	public static void hideInputSoft(EditText editText,Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Blocks until the whole image is read, so it has to run off the main thread, where Android
	 * rejects network calls. Only the connect timeout is set, so a slow read has no time limit.
	 * Errors and OutOfMemoryError from a large image both end in a null return, and the connection
	 * is always released in the finally block.
	 */
	public static Bitmap getHttpBitmap(String url) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			URL pictureUrl = new URL(url);
			conn = (HttpURLConnection) pictureUrl.openConnection();
			conn.setConnectTimeout(6000);// 设置超时
			conn.setDoInput(true);
			conn.setUseCaches(false);// 不缓存
			conn.connect();
			InputStream in = conn.getInputStream();// 获得图片的数据流
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}
	
	/**
	 * Lines are appended with no separator because readLine strips line endings, so an asset
	 * holding "a\nb" comes back as "ab". If reading fails partway, the text read so far is
	 * returned; if the file cannot be opened, the result is empty.
	 */
	public static String getFromAssets(Context context, String fileName) {
		String result = "";

		try (InputStreamReader inputReader = new InputStreamReader(
					context.getResources().getAssets().open(fileName)
					);
			BufferedReader bufReader = new BufferedReader(inputReader)) {
			String line = "";
			while ((line = bufReader.readLine()) != null)
				result += line;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * True when either the GPS or the network provider is enabled; only when both are off does it
	 * report false.
	 */
	public final static boolean isLocationOpen(Context context) {
        // 位置模式
        boolean gps = false;
        boolean network = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// 判断GPS是否正常启动
            gps = true;
        }
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            network = true;
        }
        return gps || network;
    }
	
	
	/**
	 * Returns the manifest versionName, or an empty string if the package lookup throws.
	 */
	public static String getVersion(Context context){
		try{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Linear scan that stops at the first entry whose id matches. TextUtils.equals treats two
	 * nulls as equal. When nothing matches, the result is an empty string.
	 */
	public static String getZangyuById(String id,List<ZangyuDto> zangyuDtos){
		String zang="";
		for (int i = 0; i < zangyuDtos.size(); i++) {
			ZangyuDto zangyuDto=zangyuDtos.get(i);
			if (TextUtils.equals(id, zangyuDto.id)) {
				zang=zangyuDto.zang;
				break;
			}
		}
		return zang;
	}
	/**
	 * Same scan as getZangyuById, but matches on the zh field and returns that entry's zang.
	 */
	public static String getZangyuByZh(String zh,List<ZangyuDto> zangyuDtos){
		String zang="";
		for (int i = 0; i < zangyuDtos.size(); i++) {
			ZangyuDto zangyuDto=zangyuDtos.get(i);
			if (TextUtils.equals(zh, zangyuDto.zh)) {
				zang=zangyuDto.zang;
				break;
			}
		}
		return zang;
	}


	/**
	 * Returns a base address followed by a Base64 HMAC-SHA1 signature of "base?date=slot", where
	 * slot is the start of the current six-hour block of the day. For example, at 14:30 the time
	 * falls between the 12 and 18 boundaries, so slot is today's date followed by 12. The
	 * signature therefore changes every six hours. The base is https only when reqUrl contains one
	 * of the https entries in the second list; every other input, including one matching neither
	 * list, uses http.
	 */
	public static String getRequestHeader(String reqUrl) {
		long aTimeNum=0,bTimeNum=0,cTimeNum=0,dTimeNum=0,currentNum=0;
		// The digits after dd are literal characters, so each format prints today's date with a
		// fixed hour appended. Parsing that text back with the yyyyMMddHH pattern gives today's
		// 00:00, 06:00, 12:00 or 18:00 in the default time zone.
		SimpleDateFormat aFormat = new SimpleDateFormat("yyyyMMdd00");
		SimpleDateFormat bFormat = new SimpleDateFormat("yyyyMMdd06");
		SimpleDateFormat cFormat = new SimpleDateFormat("yyyyMMdd12");
		SimpleDateFormat dFormat = new SimpleDateFormat("yyyyMMdd18");
		SimpleDateFormat DataResult = new SimpleDateFormat("yyyyMMddHH");
		String userSignUrl="";
		String curdate=null;
		try {
			aTimeNum = DataResult.parse(aFormat.format(new Date())).getTime();
			bTimeNum = DataResult.parse(bFormat.format(new Date())).getTime();
			cTimeNum = DataResult.parse(cFormat.format(new Date())).getTime();
			dTimeNum = DataResult.parse(dFormat.format(new Date())).getTime();
			currentNum = new Date().getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Each interval is half-open, so exactly 06:00 falls in the second block, not the first.
		// The last branch has no upper bound and covers 18:00 until midnight.
		if (currentNum >= aTimeNum && currentNum < bTimeNum) {// 00时刻开始取，到06点时结束
			curdate =aFormat.format(new Date());
		} else if (currentNum >= bTimeNum && currentNum < cTimeNum) {// 06时刻开始取，到12点时结束
			curdate =bFormat.format(new Date());
		} else if (currentNum >= cTimeNum && currentNum < dTimeNum) {// 12时刻开始取，到18点时结束
			curdate =cFormat.format(new Date());
		} else if (currentNum >= dTimeNum ) {// 18:00-24:00区间，取18时的数据;18-24点
			curdate =dFormat.format(new Date());
		}

		// Default base and signed content, used when reqUrl contains none of the listed addresses.
		String preUrl = "http://decision.tianqi.cn/";
		// 要签名的内容，时间计算
		String srUrl = "http://decision.tianqi.cn/?date="+curdate;
		// Matching uses contains rather than equality, so a request with a query string or a
		// longer path under one of these addresses still matches.
		if (reqUrl.contains("http://decision.tianqi.cn/data/page/rank_tmp.html")||
				reqUrl.contains("http://decision.tianqi.cn/data//page/js_sk.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/imgs.html?http://decision.tianqi.cn/data/product/JC_YT_DL_WXZXCSYT.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/radar.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/qdltqsk.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/yb_tmp.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/js_yb.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/nyqxqb_zb/63066459251b792cce98e7d3adbe1695.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/qgghjcyb/694dc7732eea21e8a054b494f2867b7c.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/trsf.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/nytqyb/df6ff9dfb1a70cd911b8056b033c9c86.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/environment/")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/slhxqxyb/8c9f71bfc6b62b263be00f95a61b3aae.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/cyhxqxyb/64575e19002f7ed565563d3aded2d509.html")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/qgglqxyb/e37f58a882d94babc601805ec02c7b91.html")||
				reqUrl.contains("http://decision.tianqi.cn/jujiao/")||
				reqUrl.contains("http://decision.tianqi.cn/data/page/alarm.html")||
				reqUrl.contains("http://radar.tianqi.cn/rain/")||
				reqUrl.contains("http://www.welife100.com/Wap/Fengc/index")||
				reqUrl.contains("http://radar.tianqi.cn/typhoon/typhoon.html")
		){
			preUrl = "http://decision.tianqi.cn/";
			// 要签名的内容，时间计算
			srUrl = "http://decision.tianqi.cn/?date="+curdate;
		}else if (reqUrl.contains("https://decision.tianqi.cn/data/page/rank_tmp.html")||
				reqUrl.contains("https://decision.tianqi.cn/data//page/js_sk.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/imgs.html?http://decision.tianqi.cn/data/product/JC_YT_DL_WXZXCSYT.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/radar.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/qdltqsk.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/yb_tmp.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/js_yb.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/nyqxqb_zb/63066459251b792cce98e7d3adbe1695.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/qgghjcyb/694dc7732eea21e8a054b494f2867b7c.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/trsf.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/nytqyb/df6ff9dfb1a70cd911b8056b033c9c86.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/environment/")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/slhxqxyb/8c9f71bfc6b62b263be00f95a61b3aae.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/cyhxqxyb/64575e19002f7ed565563d3aded2d509.html")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/qgglqxyb/e37f58a882d94babc601805ec02c7b91.html")||
				reqUrl.contains("https://decision.tianqi.cn/jujiao/")||
				reqUrl.contains("https://decision.tianqi.cn/data/page/alarm.html")||
				reqUrl.contains("https://radar.tianqi.cn/rain/")||
				reqUrl.contains("https://www.welife100.com/Wap/Fengc/index")||
				reqUrl.contains("https://radar.tianqi.cn/typhoon/typhoon.html")

		){
			preUrl = "https://decision.tianqi.cn/";
			// 要签名的内容，时间计算
			srUrl = "https://decision.tianqi.cn/?date="+curdate;
		}

		try {
			String key = "URL_SIGNING_KEY_PLACEHOLDER";
			// The key text is encoded as UTF-8 and used as an HmacSHA1 key. The same encoding is
			// applied to the signed content.
			byte[] keyBytes = key.getBytes("UTF-8");
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(srUrl.getBytes("UTF-8"));
			// HMAC-SHA1 yields 20 bytes, which encode to 28 Base64 characters. Base64.DEFAULT also
			// ends the text with a line break, and that break is kept in the returned string.
			userSignUrl = Base64.encodeToString(rawHmac, Base64.DEFAULT);
			userSignUrl = preUrl + userSignUrl;
		} catch (Exception e) {
			// On any failure the exception is logged and userSignUrl stays empty, so callers get
			// "" and not a partial address.
			Log.e("SceneException", e.getMessage(), e);
		}
		return userSignUrl;
	}




	/**
	 * capturePicture records the page's whole content rather than only the visible part, and the
	 * bitmap takes the picture's size. Bitmap.createBitmap throws IllegalArgumentException if that
	 * width or height is zero.
	 */
	public static Bitmap captureWebView(WebView webView) {
		Picture snapShot = webView.capturePicture();
		Bitmap bmp = Bitmap.createBitmap(snapShot.getWidth(),
				snapShot.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		snapShot.draw(canvas);
		clearCanvas(canvas);
		return bmp;
	}

	/**
	 * Height is the sum of the direct children's heights, so the bitmap covers the full scrolled
	 * content, not just the viewport.
	 */
	public static Bitmap captureScrollView(ScrollView scrollView) {
		int h = 0;
		Bitmap bitmap;
		for (int i = 0; i < scrollView.getChildCount(); i++) {
			h += scrollView.getChildAt(i).getHeight();
			// This background change stays on the live child views after the capture. The colour
			// int 0xffffff has a zero alpha byte.
			scrollView.getChildAt(i).setBackgroundColor(0xffffff);
		}
		if (scrollView.getWidth() <= 0 || h <= 0) {
			return null;
		}
		bitmap = Bitmap.createBitmap(scrollView.getWidth(), h,
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		scrollView.draw(canvas);
		clearCanvas(canvas);
		return bitmap;
	}

	/**
	 * Inflates fresh item views from the adapter instead of reading the visible rows, so rows
	 * scrolled off screen are included. At most 30 items are drawn; for example, 45 rows of 100 px
	 * give a 3000 px tall image of the first 30.
	 */
	public static Bitmap captureListView(ListView listview) {
		ListAdapter adapter = listview.getAdapter();
		int itemscount = adapter.getCount();
		int allitemsheight = 0;
		if(itemscount>30){
			itemscount=30;
		}
		List<View> childViews = new ArrayList<View>(itemscount);
		for (int i = 0; i < itemscount; i++) {

			// Passing null as convertView makes the adapter create a new view for every row, so
			// the list's own recycled rows are left untouched.
			View childView = adapter.getView(i, null, listview);
			// UNSPECIFIED in both directions lets each row report its natural height. That height
			// sets both the bitmap size and where each row is placed.
			childView.measure(
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED));

			childViews.add(childView);

			allitemsheight += childView.getMeasuredHeight();
		}
		// createBitmap throws on a zero size, so an empty list or one that has not been laid out
		// gives null.
		if (listview.getWidth() <= 0 || allitemsheight <= 0) {
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(listview.getWidth(),
				allitemsheight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);

		int top = 0;
		for (int i = 0; i < childViews.size(); i++) {
			final View childView = childViews.get(i);
			int measuredHeight = childView.getMeasuredHeight();
			// Each row is laid out at the list's width, whatever width it measured, and at its
			// measured height.
			childView.layout(0, 0, listview.getWidth(), measuredHeight);
			childView.buildDrawingCache();
			// When no drawing cache comes back, the row is skipped but top still advances, so
			// later rows keep their positions.
			Bitmap b=childView.getDrawingCache();
			if (b!=null) {
				canvas.drawBitmap(b, 0, top, null);
			}
			top+=measuredHeight;
		}

		canvas.save();
		canvas.restore();
		clearCanvas(canvas);
		return bitmap;
	}

	/**
	 * Same capture as captureView, but drawing-cache support is also switched on for v. Returns
	 * null for a null view or one with no size yet.
	 */
	public static Bitmap captureMyView(View v) {
		if (v == null) {
			return null;
		}
		int w=v.getWidth();
		int h2=v.getHeight();
		if (w>0&&h2>0) {//判断能否获取到高度
			Bitmap bitmap = Bitmap.createBitmap(v.getWidth(),
					v.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			v.draw(canvas);
			v.setDrawingCacheEnabled(true);
			v.buildDrawingCache();
			// The returned bitmap is the one drawn into above, not the view's drawing cache.
			// Drawing caching stays on for the view afterwards.
			clearCanvas(canvas);
			return bitmap;
		}
		return null;
	}

	/**
	 * Draws the view at its current laid-out size. It returns null before layout, when width or
	 * height is still zero.
	 */
	public static Bitmap captureView(View v) {
		if (v == null) {
			return null;
		}
		int w=v.getWidth();
		int h2=v.getHeight();
		if (w>0&&h2>0) {//判断能否获取到高度
			Bitmap bitmap = Bitmap.createBitmap(v.getWidth(),
					v.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			v.draw(canvas);
			clearCanvas(canvas);
			return bitmap;
		}
		return null;
	}

	/**
	 * Both inputs are first scaled to the display width with their aspect ratio kept. For example,
	 * on a 1080 px wide screen a 540×300 bitmap becomes 1080×600. Returns null if either input is
	 * null.
	 */
	public static Bitmap mergeBitmap(Context context,Bitmap bitmap1, Bitmap bitmap2,
			boolean isVertical) {
		if (bitmap1 == null || bitmap2 == null) {
			return null;
		}
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// The height is multiplied before dividing, so integer division truncates only once, at
		// the end.
		bitmap1 = Bitmap.createScaledBitmap(bitmap1, width, bitmap1.getHeight() * width
						/ bitmap1.getWidth(), true);
		bitmap2 = Bitmap.createScaledBitmap(bitmap2, width, bitmap2.getHeight() * width
						/ bitmap2.getWidth(), true);
		Bitmap combineBitmap;
		Canvas canvas;
		// In the vertical branch the second image is drawn to the right of the first on a canvas
		// as tall as the taller one.
		if (isVertical) {
			int height;
			bitmap1.getHeight();
			if (bitmap1.getHeight() > bitmap2.getHeight()) {
				height = bitmap1.getHeight();
			} else {
				height = bitmap2.getHeight();
			}
			combineBitmap = Bitmap.createBitmap(bitmap1.getWidth() + bitmap2.getWidth(),// 宽度为两张图片的宽度之和
					height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(combineBitmap);
			canvas.drawBitmap(bitmap1, 0, 0, null);
			canvas.drawBitmap(bitmap2, bitmap1.getWidth(), 0, null);
		} else {
			// Stacks the second image under the first. Both now share the display width, so the
			// canvas is that width and the sum of the two heights.
			combineBitmap = Bitmap.createBitmap(
					bitmap1.getWidth(),
					bitmap1.getHeight() + bitmap2.getHeight(),
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(combineBitmap);
			canvas.drawBitmap(bitmap1, 0, 0, null);
			canvas.drawBitmap(bitmap2, 0, bitmap1.getHeight(), null);
		}
		clearCanvas(canvas);
		return combineBitmap;
	}

	public static void clearCanvas(final Canvas canvas) {
	}

	public static void clearBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			System.gc();
		}
	}

	/**
	 * Opens a share board offering three platforms from SHARE_MEDIA. When one is tapped, a new
	 * ShareAction bound to that platform sends the bitmap. If bitmap is null, the share is sent
	 * with no media attached.
	 */
	public static void share(final Activity activity, final Bitmap bitmap) {
		ShareAction shareAction = new ShareAction(activity);
		shareAction.setDisplayList(SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE ,SHARE_MEDIA.QQ);
		shareAction.setShareboardclickCallback(new ShareBoardlistener() {
			@Override
			public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {

				ShareAction shareAction = new ShareAction(activity);
				shareAction.setPlatform(share_media);
				if (bitmap != null) {
					shareAction.withMedia(new UMImage(activity, bitmap));
				}

				shareAction.share();

			}
		});
		shareAction.open();
	}

	/**
	 * Shares a web link with a title and description. The thumbnail comes from imgUrl, or from the
	 * app's iv_icon drawable when imgUrl is null or empty.
	 */
	public static void share(final Activity activity, final String title, final String content, final String imgUrl, final String url) {
		ShareAction shareAction = new ShareAction(activity);
		shareAction.setDisplayList(SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE ,SHARE_MEDIA.QQ);
		shareAction.setShareboardclickCallback(new ShareBoardlistener() {
			@Override
			public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {

				ShareAction shareAction = new ShareAction(activity);
				shareAction.setPlatform(share_media);
				UMWeb web = new UMWeb(url);
				web.setTitle(title);
				if (!TextUtils.isEmpty(imgUrl)) {
					web.setThumb(new UMImage(activity, imgUrl));

				}else{
					web.setThumb(new UMImage(activity, R.drawable.iv_icon));

				}
				web.setDescription(content);
				shareAction.withMedia(web);
				shareAction.share();

			}
		});
		shareAction.open();
	}

	public static void OkHttpSingleSetUmengTag(Context context,String cityCode,String travelId) {
		// The device identifier is ANDROID_ID with Build.SERIAL appended directly, with no
		// separator.
		String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("uuid", uuid)
				.add("cityCode", cityCode)
				.add("travelId", travelId);
		final RequestBody body = builder.build();

		// The form body is built on the caller's thread, and the new thread only builds the
		// request and hands it to OkHttpUtil.enqueue.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Request.Builder requestBuilder
						= new Request.Builder().post(body).url("http://decision-admin.tianqi.cn/home/extra/xz_source_get");
				Request request = requestBuilder.build();
				OkHttpUtil.enqueue(request, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {

					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// An unsuccessful response is closed here. On success the body is read by
						// string(), which also closes it, and the text is only logged.
						if (!response.isSuccessful()) {
							response.close();
							return;
						}
						String result = response.body().string();
						Log.e("result", result);
					}
				});
			}
		}).start();

	}

	/**
	 * Rebuilds the same POST as OkHttpSingleSetUmengTag from every saved city in SAVED_CITYS,
	 * reading keys for indexes 0 through size inclusive.
	 */
	public static void OkHttpMultiSetUmengTag(Context context) {
		SharedPreferences spf = context.getSharedPreferences(CONST.SAVED_CITYS, Context.MODE_PRIVATE);
		int size = spf.getInt("size", 0);
		String travelId = "";
		String cityCode = "";
		// A slot with a travel id adds only to travelId; otherwise a non-empty city id adds to
		// cityCode. For example, cityId0 "A", travelId1 "T" and cityId2 "B" give cityCode "A,B"
		// and travelId "T".
		for (int i = 0; i <= size; i++) {
			String code = spf.getString("cityId" + i, "");
			String travel = spf.getString("travelId" + i, "");
			if (!TextUtils.isEmpty(travel)) {
				travelId += travel+",";
			}else{
				if (!TextUtils.isEmpty(code)) {
					cityCode += code+",";
				}
			}
		}
		// Drops the single trailing comma left by the loop. An empty list stays empty and is sent
		// as an empty field.
		if (cityCode.endsWith(",")) {
			cityCode = cityCode.substring(0,cityCode.length()-1);
		}
		if (travelId.endsWith(",")) {
			travelId = travelId.substring(0,travelId.length()-1);
		}
		// Same identifier as in OkHttpSingleSetUmengTag: ANDROID_ID followed directly by
		// Build.SERIAL.
		String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("uuid", uuid)
				.add("cityCode", cityCode)
				.add("travelId", travelId);
		final RequestBody body = builder.build();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Request.Builder requestBuilder
						= new Request.Builder().post(body).url("http://decision-admin.tianqi.cn/home/extra/xz_source_get");
				Request request = requestBuilder.build();
				// The response is handled the same way as in OkHttpSingleSetUmengTag: failures are
				// ignored, non-success responses are closed, and a successful body is only logged.
				OkHttpUtil.enqueue(request, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {

					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (!response.isSuccessful()) {
							response.close();
							return;
						}
						String result = response.body().string();
						Log.e("result", result);
					}
				});
			}
		}).start();

	}



}
