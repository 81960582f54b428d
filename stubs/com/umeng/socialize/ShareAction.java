// Stand-in of the Umeng share SDK (not served by any registry here): open() shows a board of the platforms
// set with setDisplayList and tells the board listener the one picked; share() hands the media to the
// platform, which here means it is recorded in the log (tag "ShareAction").
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {
	private final Activity activity;
	private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
	private ShareBoardlistener boardListener;
	private SHARE_MEDIA platform;
	private final List<Object> media = new ArrayList<>();

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		displayList = list;
		return this;
	}

	public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
		boardListener = listener;
		return this;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction withMedia(Object item) {
		media.add(item);
		return this;
	}

	public void open() {
		String[] names = new String[displayList.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = displayList[i].toString();
		}
		// This opens a plain list dialog; Umeng opens its own share board panel.
		new AlertDialog.Builder(activity).setItems(names, (dialog, which) -> {
			if (boardListener != null) {
				boardListener.onclick(new SnsPlatform(displayList[which]), displayList[which]);
			}
		}).show();
	}

	public void share() {
		Log.i("ShareAction", "share to " + platform + ": " + media);
	}
}
