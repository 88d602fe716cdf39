package com.rentanix.adnext.nativead.aditem;

/**
 * Video ad.
 */
public class AdlibNativeBannerV extends AdlibNativeCommon {
	public String xid;			//key of the saved position and progress
	public String mediaKey;
	public String videoUrl;
	public String fallbackVideoUrl;
	/**
	 * 0 when absent, which makes getCachedFile(url, length) accept any length.
	 */
	public int videoLength;		//bytes of the video file
	public String videoReportUrl;
	public int reportTime;		//second at which the progress is reported
	public String videoReplayUrl;
	public int expandType;		//1 : expands to the full screen player
	public String expandTrackingUrl;
	public String coverImageUrl;
}
