package com.rentanix.adnext.nativead;

/**
 * Receives the landing URL of a clicked ad so the app can open it in its own browser. The URL is
 * null when it could not be built.
 */
public interface AdlibInAppLandingListener {
	/**
	 * From AdlibDynamicView this is called on the main thread, from the click or link handler.
	 */
	void onLanding(String url);
}
