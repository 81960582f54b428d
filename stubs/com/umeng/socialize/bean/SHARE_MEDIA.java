// Stand-in of the Umeng share SDK (not served by any registry here): the share platforms the app lists.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN("微信"), WEIXIN_CIRCLE("朋友圈"), QQ("QQ");

	private final String label;

	SHARE_MEDIA(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
