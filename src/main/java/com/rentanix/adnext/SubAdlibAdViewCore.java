/*
 * Base LinearLayout for platform ad subviews that report to their owner through a single handler.
 * Message what codes are 1 for queryAd, 0 for gotAd, -1 for failed and 2 for sendRefreshMessage.
 * Each send is skipped while no handler is set, so clearAdView silences the view. Subclasses must
 * implement query; the lifecycle hooks and loadInterstitial overloads are empty here.
 */
package com.rentanix.adnext;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * This abstract class is an internal implementation of Subview of AdlibManager.
 */
public abstract class SubAdlibAdViewCore extends LinearLayout  {
    protected Handler handler;
    /**
     * Defaults to "top", and setVAlign leaves gravity unchanged for that value.
     */
    protected String vAlign = "top";
    public String adlibKey;

    public String platformName;
    public boolean ready = false;

    public SubAdlibAdViewCore(Context context) {
        this(context, null);
    }

    public SubAdlibAdViewCore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public  abstract void query();



    /**
     * After this, queryAd, gotAd, failed and sendRefreshMessage send nothing until setHandler is
     * called again.
     */
    public void clearAdView() {
        this.handler = null;
    }

    public void queryAd() {
        if(handler != null) {
            handler.sendMessage(Message.obtain(handler, 1));
        }
    }

    public void gotAd() {
        if(handler != null) {
            handler.sendMessage(Message.obtain(handler, 0));
        }
    }

    public void failed() {
        if(handler != null) {
            handler.sendMessage(Message.obtain(handler, -1));
        }
    }

    public final void sendRefreshMessage() {
        if(handler != null) {
            handler.sendMessage(Message.obtain(handler, 2));
        }
    }

    public void onCreate() {};
    public void onResume(){};
    public void onDestroy(){};
    public void onPause(){};

    public void setVAlign(String vAlign) {
        this.vAlign = vAlign;
        // Only "bottom" and "center" change gravity; any other value keeps the current gravity,
        // and a null argument throws NullPointerException on equals.
        if(this.vAlign.equals("bottom")) {
            this.setGravity(Gravity.BOTTOM);
        } else if(this.vAlign.equals("center")) {
            this.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    @Deprecated
    public void loadInterstitial(Context context, final Handler handler) {
    }

    public static void loadInterstitial(Context context, final Handler handler, String adlibKeyValue) {
    }

    public static void loadInterstitial(Context context, AdlibManagerCore adlibManagerCore, Long delay, final Handler handler, String adlibKeyValue) {
    }

    public void setAdlibKey(String adlibKeyValue) {
        this.adlibKey = adlibKeyValue;
    }

    public String getAdlibKey() {
        return this.adlibKey;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }
}
