package com.rentanix.adnext.nativead.aditem;

/**
 * Values every native ad has, parsed by NativeAdManager.parseAd (RTB ads by RtbManager).
 */
public class AdlibNativeCommon {
	public String title;
	public String subTitle;
	public String description;
	public String bodyText;		//long text under the media
	public String iconUrl;
	public String bannerUrl;
	public String clickUrl;		//landing
	public String buttonText;
	public String impressionUrl;
	public String trackingUrl;
	/**
	 * From img_w and img_h, or 0 when the ad gives none.
	 */
	public int imageWidth;
	public int imageHeight;
	public float rating;
}
