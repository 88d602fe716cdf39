/*
 * Callbacks for interstitial load success, load failure, close and display.
 */
package com.rentanix.adnext;

public interface AdlibAdInterstitialListener 
{    
    void onReceiveAd();
    void onFailedToReceiveAd();
    void onClosedAd();
    void onShowedAd();
}
