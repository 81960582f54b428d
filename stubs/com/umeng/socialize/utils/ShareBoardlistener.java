// Stand-in of the Umeng share SDK (not served by any registry here): told which platform the board's user picked.
package com.umeng.socialize.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

public interface ShareBoardlistener {
	void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media);
}
