package com.rentanix.adnext.nativead.aditem;

/**
 * Image ad.
 */
public class AdlibNativeBannerI extends AdlibNativeCommon {
	/**
	 * Set from img_url by parseAd, or null when absent.
	 */
	public String imageUrl;		//main content image
}
