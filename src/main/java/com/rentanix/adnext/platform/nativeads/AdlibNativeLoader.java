package com.rentanix.adnext.platform.nativeads;

import android.content.Context;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.AdlibManagerCore;
import com.rentanix.adnext.nativead.NativeAdListener;
import com.rentanix.adnext.nativead.NativeAdLoader;
import com.rentanix.adnext.platform.AdConstants;
import com.rentanix.adnext.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class AdlibNativeLoader {

    // AdlibManagerCore instance
    public AdlibManagerCore manager;

    // Callbacks for the query result
    public AdlibNativeAdListener adListener = null;
    public AdlibNativeImageAdListener imageAdListener = null;
    // Items received for the current query
    public Queue<AdlibNativeItem> pendingItems = new LinkedList<AdlibNativeItem>();
    public boolean loading = false;
    public boolean requestDone = false;
    public NativeAdLoader nativeRequest;
    public NativeAdListener requestCallback = null;
    // Media key
    public String adlibKey;
    private Context context;

    public AdlibNativeLoader(Context context, AdlibManagerCore manager) {
        this.context = context;
        this.manager = manager;

        nativeRequest = new NativeAdLoader(this.context);
        // Test mode forces adType 1 regardless of AdConstants.SDK_NATIVE_AD_MODE.
        if (this.manager.testMode) {
            nativeRequest.adType = 1;
        } else {
            nativeRequest.adType = AdConstants.SDK_NATIVE_AD_MODE;
        }

    }

    public final void queryNativeInventory(final AdlibConfig.ContentType contentType, final AdlibNativeAdListener adListener) {
        LogUtil.getInstance().debug(getClass(), "------------query native inventory-----------");

        // Overlapping queries are ignored until the current one reports; loading is cleared only
        // by notifyEvent.
        if (loading) return;

        loading = true;

        if (manager != null) {
            adlibKey = manager.getAdlibKey();
        }
        nativeRequest.mediaKey = adlibKey;
        this.adListener = adListener;
        // Only this query's listener is told; an earlier image query's listener is dropped.
        this.imageAdListener = null;
        // A fresh callback resets the received and expected counts for each query.
        requestCallback = new NativeImageAdCallback(this);
        nativeRequest.requestDone = requestDone;
        nativeRequest.listener = requestCallback;
        try {
            nativeRequest.load(contentType);
        } catch (Exception ex) {
            LogUtil.getInstance().logException(getClass(), ex);
            // A load exception ends the query: the listener gets the error and loading is cleared.
            requestCallback.onError(-1);
        }
    }

    // Delivers the first pending item to the listeners, or error 200 when none arrived
    static void notifyEvent(AdlibNativeLoader loader) {
        LogUtil.getInstance().debug(loader.getClass(), "NN : notifyEvent");
        if (loader.loading == false) {
            return;
        }
        loader.loading = false;

        if (loader.pendingItems != null && !loader.pendingItems.isEmpty()) {
            List<AdlibNativeItem> pending = new ArrayList<AdlibNativeItem>();
            while (!loader.pendingItems.isEmpty()) {
                pending.add(loader.pendingItems.remove());
            }
            if (loader.adListener != null) {
                loader.adListener.onReceiveAd(pending.get(0));
            }

            if (loader.imageAdListener != null) {
                loader.imageAdListener.onReceiveAd(pending.get(0));
            }


            loader.pendingItems.clear();
        } else {
            if (loader.adListener != null) {
                loader.adListener.onError(200);
            }
            if (loader.imageAdListener != null) {
                loader.imageAdListener.onError(200);
            }


        }
    }

    /**
     * Exceptions while queueing are swallowed, dropping the item.
     */
    static void addPendingItem(AdlibNativeLoader loader, AdlibNativeItem item) {
        try {
            if (loader.pendingItems == null)
                loader.pendingItems = new LinkedList<AdlibNativeItem>();

            loader.pendingItems.add(item);
        } catch (Exception ex) {

        }
    }

}
