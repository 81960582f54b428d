package com.rennevan.shawn.xizang.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.com.dallanor.api.CommonAPI;
import cn.com.dallanor.listener.AsyncResponseHandler;

import org.json.JSONObject;

/**
 * 版本更新: asks the SDK's version check and offers the newer version's download
 */
public class AutoUpdateUtil {

	/**
	 * @param isSilent true: say nothing when the app is current or the check fails
	 */
	public static void checkUpdate(final Activity activity, final Context context, String appId, final String appName, final boolean isSilent) {
		CommonAPI.updateVersion(context, new AsyncResponseHandler() {
			@Override
			public void onComplete(JSONObject response) {
				// {"status":"SUCCESS","data":{"upgrade":"1","version":..,"url":..}}; the server compares
				// the versions, "1" means a newer one is there
				JSONObject data = response.optJSONObject("data");
				// A missing data object, or any upgrade value other than "1", is treated as the
				// app being current.
				if (data != null && "1".equals(data.optString("upgrade"))) {
					final String url = data.optString("url");
					// The dialog is built on the activity, since a dialog needs an activity
					// window. The toasts use context.
					new AlertDialog.Builder(activity)
							.setTitle(appName)
							.setMessage("发现新版本" + data.optString("version") + "，是否更新？")
							.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Opens the url in whatever app handles ACTION_VIEW for it.
									activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								}
							})
							.setNegativeButton("以后再说", null)
							.show();
				} else if (!isSilent) {
					Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(Throwable error, String content) {
				// In silent mode a failed check is dropped with no message.
				if (!isSilent) {
					Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
