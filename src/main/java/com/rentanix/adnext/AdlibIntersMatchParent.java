/*
 * Abstract base for interstitial layouts that fill their parent: subclasses implement validation,
 * show and stop, and may override the empty onResume, onPause and onDestroy hooks. It only holds
 * the handler, dialog flag and in-app landing listener that callers set, for subclasses to use.
 */
package com.rentanix.adnext;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.rentanix.adnext.nativead.AdlibInAppLandingListener;

public abstract class AdlibIntersMatchParent extends RelativeLayout {
	public Handler handler				= null;
	protected boolean dialog = false;

	public AdlibInAppLandingListener inAppLandingListener;

	public abstract boolean checkValidation(Object obj);

	public abstract void show();
	
	public abstract void stop();
	
	public void onResume() {
	}
	
	public void onPause() {
	}
	
	public void onDestroy() {
	}
	
	public AdlibIntersMatchParent(Context context) {
		super(context);
	}
	
	public void setDialog(boolean b) {
	    dialog = b;
	}
	public void setIntersHandler(Handler handler) {
		this.handler = handler;
	}

	public void setInAppLandingListener(AdlibInAppLandingListener appLandingListener) {
		inAppLandingListener = appLandingListener;
	}
}
