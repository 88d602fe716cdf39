/*
 * Manages one interstitial ad that is preloaded, checked and then shown. loadAds installs a single
 * page, and startAds asks PlatformManager to load the cached config for this key.
 * preloadInterstitial then requests an ad through InterstitialRequest, and its listener stores the
 * returned JSON as config. isLoadedInterstitial treats config as usable for 10 minutes after its
 * adDate. showInterstitial consumes config to launch AdlibDialogActivity. The lifecycle methods
 * lock on this, and the context stored by onResume is what preloading, loading checks and showing
 * rely on.
 */
package com.rentanix.adnext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.interstitial.InterstitialRequest;
import com.rentanix.adnext.util.LogUtil;

import java.util.Date;

import org.json.JSONObject;

public final class AdlibInterstitialManager extends AdlibManagerCore {

    public AdlibInterstitialManager(String adlibKey) {
        this.adlibKey = adlibKey;
    }

    public AdlibInterstitialManager() {
    }

    @Override
    public final void setAdlibKey(String adlibKeyValue) {
        this.adlibKey = adlibKeyValue;
    }

    @Override
    protected final void loadAds() {
        synchronized (this) {
            // The pagesLoaded flag makes every call after the first a no-op, so the page list is
            // built once per instance.
            if(this.pagesLoaded) {
                return;
            }

            Page page = new Page();
            page.platformKey = "7";
            page.delaySeconds = 20;

            // Rotation state is reset before the list is replaced, so pageIndex 0 always points at
            // the single page added below.
            this.pageIndex = 0;
            this.nextRequestTime = 0;
            this.pages.clear();
            this.pages.add(page);

            this.pagesLoaded = true;
        }
    }

    @Override
    protected final void startAds(Context context) {
        PlatformManager.getInstance().loadCachedConfig(context, adlibKey, this);
    }

    @Override
    protected final void refreshAds() {
        // Without an ads container there is nothing to refresh, so no watchdog is started.
        if (this.adsContainer == null) {
            return;
        }

        // Only one watchdog is created, and nextRequestTime is reset to 0 before it starts; a
        // second onResume reuses the running one.
        if (this.watchdog == null) {
            this.nextRequestTime = 0;
            this.watchdog = new WatchdogThread();
            this.watchdog.start();
        }
    }

    @Override
    protected final void loadSizedAds() {
    }

    @Override
    public final void onPause(Context context) {
        synchronized (this) {
            try {
                // Sub views are paused before refresh is cancelled; any exception is logged only
                // in debug and never reaches the caller.
                super.pauseSubViews();
                super.cancelRefresh();
            } catch (Exception e) {
                LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
            }
        }
    }

    @Override
    public final void onResume(Context context) {
        synchronized (this) {
            try {
                super.addSurfaceToRoot();
                super.resumeSubViews();
                // The context saved here is the one isLoadedInterstitial and showInterstitial
                // later check and launch from.
                this.context = context;
                refreshAds();
            } catch (Exception e) {
                LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
            }
        }
    }

    @Override
    public final void onResume(Context context, Handler errorHandler) {
        synchronized (this) {
            try {
                super.addSurfaceToRoot();
                this.errorHandler = errorHandler;
                super.resumeSubViews();
                this.context = context;
                refreshAds();
            } catch (Exception e) {
                LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
            }
        }
    }

    @Override
    public final void onDestroy(Context context) {
        synchronized (this) {
            try {

                // Clearing context makes isLoadedInterstitial return false from now on, so
                // showInterstitial does nothing after destroy.
                super.destroyAdsContainer();
                this.context = null;
                PlatformManager.getInstance().releaseCore(this);
            } catch (Exception e) {
                LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
            }
        }
    }

    /**
     * The caller's handler is registered under toString() plus "_preload" before any check. If
     * config is still fresh, the method returns early and sends that handler no message.
     */
    protected final void preloadInterstitial(Handler handler) {
        this.handler = handler;
        PlatformManager.getInstance().registerHandler(this.toString() + "_preload", this.handler);

        if(this.config != null) {
            long adDate = 0;

            try {
                adDate = this.config.getLong("adDate");
            } catch (Exception e) {
            }

            // The window is 10 * 60 * 1000 = 600000 ms. A missing or unreadable adDate leaves it
            // 0, so the difference is the whole epoch time and config is discarded.
            if(new Date().getTime() - adDate <= 10 * 60 * 1000) {
                return;
            } else {
                this.config = null;
            }
        }

        Handler listener = new Handler() {
            public final void handleMessage(Message m) {
                // m.what == 1 : 광고상품을 성공적으로 구성한 후 config 값이 반환될 경우
                // m.what == -1 : 광고상품구성에 실패할 경우

                switch (m.what) {
                    case 1: {
                        // The new config replaces any old one, and its own adDate restarts the
                        // 10-minute window.
                        config = (JSONObject) m.obj;
                        if(AdlibInterstitialManager.this.handler != null) {
                            AdlibInterstitialManager.this.handler.sendMessage(Message.obtain(AdlibInterstitialManager.this.handler, 1, "ADLIBr"));
                        }
                    }
                    break;

                    case -1: {
                        if(AdlibInterstitialManager.this.handler != null) {
                            AdlibInterstitialManager.this.handler.sendEmptyMessage(-1);
                        }
                    }
                    break;
                }
            }
        };

        InterstitialRequest interstitalRequest = new InterstitialRequest(context, this, false);
        interstitalRequest.requestAd(listener);
    }

    public final boolean isLoadedInterstitial() {
        if(this.context == null) {
            return false;
        }

        if(!PlatformManager.getInstance().hasNetworkInfo(this.context)) {
            return false;
        }

        // Checks run in order: context, network info, then config, and the first that fails
        // returns false.
        if(this.config == null) {
            return false;
        }

        long adDate = 0;

        try {
            adDate = this.config.getLong("adDate");
        } catch (Exception e) {
        }

        // Example: adDate 5 minutes ago gives 300000 <= 600000, so true; 11 minutes ago gives
        // 660000, so config is cleared and false is returned as a side effect.
        if(new Date().getTime() - adDate <= 10 * 60 * 1000) {
            return true;
        } else {
            this.config = null;
            return false;
        }
    }

    public final void showInterstitial() {
        if(!this.isLoadedInterstitial()) {
            return;
        }

        int adMode = 0;

        try {
            // adMode stays 0 if config has no readable int under that key.
            adMode = this.config.getInt("adMode");
        } catch (Exception e) {
        }

        String dataValue = null;

        // only these ad modes carry their ad data along
        switch( adMode ) {
            case 31:
            case 11:
            case 41:
            case 21: {
                try {
                    // A missing or non-object adData leaves dataValue null; every other adMode
                    // also sends a null data value.
                    dataValue = this.config.getJSONObject("adData").toString();
                } catch (Exception e) {
                }
            }
        }


        try {
            // A non-Activity context cannot start the dialog here, so nothing is shown and config
            // is kept.
            if(this.context instanceof Activity) {
                // Config is cleared before the launch, so the same ad cannot be shown twice;
                // isLoadedInterstitial returns false until the next preload succeeds.
                this.config = null;

                Bundle b = new Bundle();
                b.putString("type", "interstitial");
                b.putBoolean("isFull", true);
                // This is the same toString() value used as the prefix of the handler key
                // registered in preloadInterstitial, so it identifies this manager instance.
                b.putString("amc", this.toString());
                b.putBoolean("preload", true);
                b.putString("mediaKey", this.getAdlibKey());
                b.putInt("adMode", adMode);
                b.putString("data", dataValue);

                Intent intent = new Intent(this.context, AdlibDialogActivity.class);
                intent.putExtras(b);
                ((Activity) this.context).startActivity(intent);
            }
        } catch (Exception e) {
        }
    }
}
