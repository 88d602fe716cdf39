package com.rentanix.adnext.platform.nativeads;

/**
 * Same callbacks as AdlibNativeAdListener, fed from the loader's imageAdListener field.
 */
public interface AdlibNativeImageAdListener {

    // Native inventory receiving callback. Pass the nativeItem
    public void onReceiveAd(AdlibNativeItem nativeItem);

    //  Native inventory error callback. Pass the error code.
    public void onError(int code);
}
