/*
 * Manager with no ad rotation or sizing of its own: its ad hooks are empty, and startAds only
 * loads config through PlatformManager. An intermediate listener reacts to what 3 by calling
 * loadConfig again, this time passing forwardHandler directly. Every other message code is copied
 * to forwardHandler when one is set. onResume only attaches the surface and stores context,
 * onPause does nothing, and onDestroy drops context and forwardHandler before releasing this core.
 */
package com.rentanix.adnext;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.LogUtil;

public final class AdlibManagerDefault extends AdlibManagerCore {

    /**
     * Receives copies of the listener's messages and is the listener for the second loadConfig
     * call; it is cleared in onDestroy.
     */
    private Handler forwardHandler;

    public AdlibManagerDefault(String adlibKey) {
        this.adlibKey = adlibKey;
    }

    @Override
    public final void setAdlibKey(String adlibKeyValue) {
        this.adlibKey = adlibKeyValue;
    }

    @Override
    protected final void loadAds() {
    }

    @Override
    protected final void startAds(Context context) {
        final Handler listener = new Handler() {
            public final void handleMessage(Message m) {
                switch (m.what) {
                    case 3:
                        // On the second load, forwardHandler is passed as the listener, so its
                        // messages go straight there instead of through this switch.
                        PlatformManager.getInstance().loadConfig(context, adlibKey, AdlibManagerDefault.this, AdlibManagerDefault.this.forwardHandler);
                        break;

                    default:
                        if (AdlibManagerDefault.this.forwardHandler != null) {
                            // A copy is sent because m is still being dispatched by its looper and
                            // cannot be enqueued again.
                            AdlibManagerDefault.this.forwardHandler.sendMessage(Message.obtain(m));
                        }
                }
            }
        };

        PlatformManager.getInstance().loadConfig(context, adlibKey, this, listener);
    }

    @Override
    protected final void refreshAds() {
    }

    @Override
    protected final void loadSizedAds() {
    }

    @Override
    public final void onPause(Context context) {
        // The block is empty, so pausing changes no state.
        synchronized (this) {
        }
    }

    @Override
    public final void onResume(Context context) {
        synchronized (this) {
            try {
                super.addSurfaceToRoot();
                // Nothing is refreshed here because refreshAds is empty in this class.
                this.context = context;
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
                this.context = context;
            } catch (Exception e) {
                LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
            }
        }
    }

    @Override
    public final void onDestroy(Context context) {
        synchronized (this) {
            try {
                // Unlike the interstitial manager, no ads container is destroyed; only references
                // are dropped before release.
                this.context = null;
                this.forwardHandler = null;
                PlatformManager.getInstance().releaseCore(this);
            } catch (Exception e) {
                LogUtil.getInstance().logExceptionIfDebug(getClass(), e);
            }
        }
    }
}
