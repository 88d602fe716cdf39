package com.rentanix.adnext.exad.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView for exchange creatives. PlatformManager.destroyView calls its destroy() on release.
 */
public class NonLeakingWebView extends WebView {

	/**
	 * Only the Context constructor exists, so this view cannot be inflated from xml.
	 */
	public NonLeakingWebView(Context context) {
		super(context);
	}
}
