package com.rentanix.adnext.nativead.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Media view of a native ad; its controller plays a video ad.
 */
public class Banner extends RelativeLayout {

	/**
	 * May be null. AdlibNativeLayout checks it before every call.
	 */
	public VideoPlayer controller;

	public Banner(Context context) {
		super(context);
	}
}
