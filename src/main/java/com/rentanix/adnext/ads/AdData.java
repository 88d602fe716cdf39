package com.rentanix.adnext.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchange (smart) / dynamic ad of the ad server. A missing "type" throws, so callers treat the ad
 * as failed.
 */
public class AdData {
	public int adType;			//0 : html, other : image
	public String html;
	public String imageUrl;
	public String clickUrl;		//landing
	public String trackingUrl;	//impression
	public String bgColor;		//#RRGGBB, null for none

	public AdData(JSONObject json) throws JSONException {
		adType = json.getInt("type");
		html = json.optString("html", null);
		imageUrl = json.optString("img_url", null);
		clickUrl = json.optString("clk_url", null);
		trackingUrl = json.optString("imp_url", null);
		bgColor = json.optString("bg_color", null);
	}
}
