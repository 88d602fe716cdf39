package com.rentanix.adnext.platform.nativeads;

/**
 * Receives the single outcome of AdlibNativeLoader.queryNativeInventory: either the first received
 * item or error 200.
 */
public interface AdlibNativeAdListener {

    // Native inventory receiving callback. Pass the nativeItem
    public void onReceiveAd(AdlibNativeItem nativeItem);

    //  Native inventory error callback. Pass the error code.
    public void onError(int code);

}
