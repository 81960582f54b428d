// Stand-in of the Umeng share SDK (not served by any registry here): a platform on the share board.
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SnsPlatform {
	public final SHARE_MEDIA media;

	public SnsPlatform(SHARE_MEDIA media) {
		this.media = media;
	}
}
