/*
 * Empty abstract base type that InterstitialRequest extends.
 */
package com.rentanix.adnext.platform.interstitial;

public abstract class BaseInterstitialAd
{
}
