/*
 * Handler that, on message 1, stores the message's JSONObject as the given manager's config; every
 * other message code is ignored.
 */
package com.rentanix.adnext;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

final class InterstitialPreloadHandler extends Handler {

    final AdlibManager manager;

    InterstitialPreloadHandler(AdlibManager adlibmanager) {
        super();
        manager = adlibmanager;
    }

    public final void handleMessage(final Message msg) {
        switch(msg.what) {
            case 1: {
                manager.config = (JSONObject) msg.obj;
                break;
            }
        }
    }
}
