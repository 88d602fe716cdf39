/*
 * Defines fixed error values, each pairing a numeric code with a short English message, shared as
 * static constants grouped by hundreds: 0 for SDK loading, 200 for no ads, 300s for network, 500s
 * for the engine, 600s for renderers and 900 for internal faults. Instances cannot change and do
 * not override equals, so comparing with == matches only the shared constants.
 */
package com.rentanix.adnext;

/**
 * 애드립 광고 오류 객체
 * 
 *
 */
public class AdError {
	//광고 SDK 초기 로딩 에러
	public static final AdError  AD_SDK_LOADING 					= new AdError(0, "Loading Error");
	
	
    //애드립 서버로부터 광고를 받지 못했습니다.
	public static final AdError  NO_AD      						= new AdError(200, "No Ads");  	
	
	//네트워크 에러
    public static final  AdError NETWORK_ERROR 						= new AdError(300, "Network Error");
    /**
     * 301 narrows the general network failure at 300 down to a timeout.
     */
    public static final  AdError NETWORK_TIMEOUT_ERROR 			= new AdError(301, "Network Timeout Error");
	
    //애드팩재핑 엔진 관련 오류입니다.
    public static final  AdError DRAVIBEX_NO_ENGINE 					= new AdError(500, "No Engine");
    public static final  AdError DRAVIBEX_NO_PAK 					= new AdError(501, "No PAK file");
    public static final  AdError DRAVIBEX_UNSUPPORTED_3D  			= new AdError(502, "Unsupported 3D");
    public static final  AdError DRAVIBEX_NO_DISK_SPACE  			= new AdError(503, "No space left on device");
    public static final  AdError DRAVIBEX_NO_TYPE       				= new AdError(504, "No Dravibex Type");
    public static final  AdError DRAVIBEX_NO_PARENT_VIEW        		= new AdError(506, "No Parent View");
    public static final  AdError DRAVIBEX_NO_CONTEXT        			= new AdError(505, "No Context");
    public static final  AdError DRAVIBEX_NOT_READY_FOR_PLAY			= new AdError(507, "Not ready for play");
    public static final  AdError DRAVIBEX_NOT_SUPPORT_OS_VERSION		= new AdError(508, "Not Support OS Version");
    public static final AdError DRAVIBEX_DOWNLOAD_ERROR              = new AdError(509, "Download Error");
    public static final AdError DRAVIBEX_NOT_SUPPORT_DEIVICE         = new AdError(510, "Not Support Device");
    public static final AdError DRAVIBEX_NOT_SUPPORT_PROCESSOR       = new AdError(511, "Not Support Processor");
    
  //renderers error
    public static final AdError GPPING_ERROR_ENGINE_LOAD_1          = new AdError(601, "Engine error : DLL load error 1");
    public static final AdError GPPING_ERROR_ENGINE_LOAD_2          = new AdError(602, "Engine error : DLL load error 2");
    public static final AdError GPPING_ERROR_ENGINE_LOAD_3          = new AdError(603, "Engine error : DLL load error 3");
    public static final AdError GPPING_ERROR_ENGINE_LOAD_4          = new AdError(604, "Engine error : DLL load error 4");
    /**
     * 609 covers engine load failures that codes 601 to 604 do not match.
     */
    public static final AdError GPPING_ERROR_ENGINE_LOAD_9          = new AdError(609, "Engine error : unknown error");
	
	//애드립 내부 오류입니다.
    public static final  AdError INTERNAL_ERROR 					= new AdError(900, "Internal Error");

	

	/**
	 * Both fields are final and set once in the constructor, so an instance never changes after it
	 * is created.
	 */
	private final int errorCode;
	private final String errorMessage;

	/**
	 * Public, so callers can build codes beyond the constants, but such an instance is a separate
	 * object and is not == to a constant with the same code.
	 */
	public AdError(final int errorCode, final String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
