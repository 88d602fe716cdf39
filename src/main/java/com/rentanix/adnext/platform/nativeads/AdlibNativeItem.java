package com.rentanix.adnext.platform.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adnext.AdlibConfig;
import com.rentanix.adnext.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adnext.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adnext.nativead.NativeAdManager;
import com.rentanix.adnext.util.HttpRequestTask;

/**
 * The AdlibNativeItem holds the native ad information.<br><br>
 * You can get title, subtitle, ads icon, content url and so on.
 * Also can do impression
 *
 */
public class AdlibNativeItem {

    AdlibConfig.ContentType contentType;
    public AdlibNativeCommon commonAd;
    public String adlibKey;

    /**
     * Get content type
     *
     * @return AdlibConfig.ContentType   default null
     */
    public AdlibConfig.ContentType getContentType() {

        return contentType;
    }

    /**
     * Get ad title
     *
     * @return String   default null
     */
    public String getTitle() {

        if (commonAd != null) {

            return commonAd.title;
        }

        return null;
    }

    /**
     * Get ad sub title
     *
     * @return String   default null
     */
    public String getSubTitle() {

        if (commonAd != null) {
            return commonAd.subTitle;
        }

        return null;
    }

    /**
     * Get ads icon url
     *
     * @return String   default null
     */
    public String getIconUrl() {
        if (commonAd != null) {
            return commonAd.iconUrl;
        }

        return null;

    }

    /**
     * Get ads main content url of an image ad
     *
     * @return String   default null
     */
    public String getMainContentUrl() {
        if (commonAd != null) {
            if (commonAd instanceof AdlibNativeBannerI) {
                AdlibNativeBannerI common = (AdlibNativeBannerI) commonAd;
                return common.imageUrl;
            }
        }

        return null;
    }

    /**
     * Get ads banner url.
     *
     * @return String   default null
     */
    public String getBannerUrl() {
        if (commonAd != null) {
            return commonAd.bannerUrl;
        }

        return null;
    }

    /**
     * Get view click redirect url.
     *
     * @return String   default null
     */
    public String getClickUrl() {
        if (commonAd != null) {
            return commonAd.clickUrl;
        }
        return null;
    }

    /**
     * Get description of ad
     *
     * @return String   default null
     */
    public String getDescription() {
        if (commonAd != null) {
            return commonAd.description;
        }
        return null;
    }

    /**
     * Get action button text
     * @return String   default null
     */
    public String getBtnText() {
        if (commonAd != null) {
            return commonAd.buttonText;
        }
        return null;
    }

    /**
     * Do impression of this
     * @param cxt Context
     */
    public void registerViewForImpression(Context cxt) {
        // Throws NullPointerException if commonAd is null; an impression URL already marked sent
        // is skipped.
        if (!NativeAdManager.getInstance().isImpressionSent(commonAd.impressionUrl)) {
            // Only what 2 marks the impression "ok"; 0 and 1 leave it unmarked so a later call can
            // retry.
            Handler mHandler = new Handler() {
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case 1:
                            break;
                        case 2:
                            NativeAdManager.getInstance().setImpressionState(commonAd.impressionUrl, "ok");
                            break;
                        case 0:
                            break;
                    }
                }
            };

            new HttpRequestTask(mHandler).execute(commonAd.impressionUrl, null, HttpRequestTask.HttpMethod.GET);


        }
    }


}
