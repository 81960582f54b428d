// Stand-in of the Umeng share SDK (not served by any registry here): an image to share (bitmap, URL or resource).
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
	private final String source;

	public UMImage(Context context, Bitmap bitmap) {
		source = "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	public UMImage(Context context, String url) {
		source = url;
	}

	public UMImage(Context context, int resId) {
		source = context.getResources().getResourceEntryName(resId);
	}

	@Override
	public String toString() {
		return "image(" + source + ")";
	}
}
