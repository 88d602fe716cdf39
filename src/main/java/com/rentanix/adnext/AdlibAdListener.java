/*
 * Callbacks that report whether a banner ad was received or failed.
 */
package com.rentanix.adnext;

public interface AdlibAdListener 
{    
    void onReceiveAd();
    void onFailedToReceiveAd();
}
