package kr.co.dravibex;

import com.rentanix.adnext.AdError;

/**
 * Receives the results of a Dravibex ad: load, failure, interaction, status and contents events.
 */
public interface DravibexAdListener {
	void onReceiveAd();

	void onFailedToReceiveAd(AdError reason);

	/**
	 * location is the value carried by the CONTENTS_ACTION event.
	 */
	void onReceivedInteraction(String location);

	void onChangeStatus(DravibexConstans.AdStatus status);

	void onReceiveEvent(DravibexConstans.AdEvent event);
}
