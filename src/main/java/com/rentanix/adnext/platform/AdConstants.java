package com.rentanix.adnext.platform;

/**
 * SDK 상수. 광고 모드 1은 테스트 모드가 쓰므로 실제 광고 요청은 0을 쓴다.
 */
public final class AdConstants {

	/**
	 * 기본 config 게이트웨이. 매니페스트 meta-data ADLIB_GW_URL이 있으면 그 값을 쓴다.
	 * Points at the stand-in ad server's default port (stubs/adserver).
	 */
	public static final String CONFIG_URL = "http://127.0.0.1:8080/config";

	/**
	 * In test mode InterstitialDialogRequest uses 1 instead, so only live requests read these
	 * constants.
	 */
	public static final int SDK_NATIVE_AD_MODE = 0;
	public static final int SDK_EXCHANGE_AD_MODE = 0;
	public static final int SDK_DRAVIBEX_AD_MODE = 0;
	public static final int SDK_RTB_AD_MODE = 0;
}
