/*
 * Follows one query's NativeAdLoader events for an AdlibNativeLoader and decides when that query
 * ends. onAdsCount sets the expected total. Each loaded ad is parsed, wrapped in an
 * AdlibNativeItem with the loader's key and a content type, and queued, while each skipped ad is
 * only counted. When loaded plus skipped ads reach the total, or on any error, notifyEvent
 * delivers the result.
 */
package com.rentanix.adnext.platform.nativeads;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.nativead.NativeAdListener;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adnext.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adnext.util.LogUtil;

import org.json.JSONObject;

public final class NativeImageAdCallback implements NativeAdListener {
    int adsCount;
    int receiveCount;
    final AdlibNativeLoader loader;

    public NativeImageAdCallback(AdlibNativeLoader loader) {
        this.loader = loader;
        adsCount = 0;
        receiveCount = 0;
    }

    @Override
    public final void onError(int error) {
        LogUtil.getInstance().info(getClass(), "NN-onError:" + error);
        AdlibNativeLoader.notifyEvent(loader);
    }

    @Override
    public final void onAdsLoaded(JSONObject adsObj) {
    }

    @Override
    public final void onNativeAdLoaded(JSONObject jAds) {
        receiveCount++;
        final AdlibNativeCommon common = NativeAdManager.parseAd(jAds);
        LogUtil.getInstance().info(getClass(), "NN-onAdsLoadedNi - receiveCnt : " + receiveCount + ", adsCnt : " + adsCount);
        AdlibNativeItem item = new AdlibNativeItem();
        item.adlibKey = loader.adlibKey;
        item.commonAd = common;
        // Ads of neither class keep a null contentType.
        if (common instanceof AdlibNativeBannerV) {
            item.contentType = AdlibConfig.ContentType.VIDEO;
        } else if (common instanceof AdlibNativeBannerI) {
            item.contentType = AdlibConfig.ContentType.IMAGE;
        }

        AdlibNativeLoader.addPendingItem(loader, item);
        // Equality must be hit exactly, and receiveCount never decreases, so adsCount has to be
        // set before the first ad arrives. With 3 expected, two loads and one skip end the query
        // on the third call.
        if (receiveCount == adsCount) {
            AdlibNativeLoader.notifyEvent(loader);
        }
    }

    @Override
    public final void onAdSkipped() {
        receiveCount++;
        if (receiveCount == adsCount) {
            AdlibNativeLoader.notifyEvent(loader);
        }
    }

    @Override
    public final void onAdsCount(final int adsCount) {
        this.adsCount = adsCount;
    }
}
