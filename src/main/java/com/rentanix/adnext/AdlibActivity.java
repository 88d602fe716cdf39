package com.rentanix.adnext;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.rentanix.adnext.dlg.AdlibDialogAdListener;

/**
 * Base activity that hands lifecycle events and ad requests to one AdlibManager. Every method here
 * needs onCreate to have run first, because _amanager stays null until then.
 */
public class AdlibActivity extends Activity {
	protected AdlibManager	_amanager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses that override onCreate must call super.onCreate before using any ad method,
		// or _amanager is still null.
		_amanager = new AdlibManager();
		_amanager.onCreate(this);
	}
	
	@Override
	protected void onResume() {
		// The manager receives resume, pause and destroy before the Activity's own super call.
		// Keep that order consistent across all three.
		_amanager.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		_amanager.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		_amanager.onDestroy(this);
		super.onDestroy();
	}
	
	
	/**
	 * 
	 * 광고뷰 컨테이너를 설정한다.
	 * 
	 * @param resContainerId    컨테이너 리소스 ID
	 * 
	 */
	public void setAdsContainer(int resContainerId)
	{
		_amanager.setAdsContainer(resContainerId);
	}
	
	public void bindAdsContainer(AdlibAdViewContainer bell)
    {
        _amanager.bindAdsContainer(bell);
    }
    
    /**
     * Every loadFullInterstitialAd overload passes this activity as the context. The Handler
     * variants also pass the caller's handler.
     */
    public void loadFullInterstitialAd()
    {
    	_amanager.loadFullInterstitialAd(this);
    }
    
    public void loadFullInterstitialAd(Handler handler)
    {
        _amanager.loadFullInterstitialAd(this, handler);
    }
    
    public void loadFullInterstitialAd(boolean isAuto)
    {
        _amanager.loadFullInterstitialAd(this, isAuto);
    }
    
    public void loadFullInterstitialAd(boolean isAuto, Handler handler)
    {
        _amanager.loadFullInterstitialAd(this, isAuto, handler);
    }
    
    public void destroyAdsContainer()
    {
        _amanager.destroyAdsContainer();
    }
    
    /**
     * 
     * 전면 광고를 수동으로 로딩하도록한다. 
     * 
     * 즉시 전면광고를 화면에 보여주진 않으며 준비(loading)만 해놓으며 isLoadedInterstitial 함수를 통해서 전면광고 로딩 상태를 파악하고,  
     * 전면광고를 로딩해놓았을때 showInterstitial을 호출하여 전면광고를 보여줄 수 있다.
     */
    public void requestInterstitial()
    {
    	_amanager.requestInterstitial();
    }
    
    /**
     * 
     * 전면 광고가 준비되어 있다면 true 반환
     * 광고준비되어있지 않다면 false 반환
     * 
     * @return boolean 광고 로드 유무
     */
    public boolean isLoadedInterstitial()
    {
    	return _amanager.isLoadedInterstitial();
    }
    
    /**
     * 
     * 전면 광고를 준비해놓았다면 이함수를 호출하면 전면광고를 보여준다.
     * 
     */
    public void showInterstitial()
    {
        _amanager.showInterstitial();
    }
    
    public void showInterstitial(Handler handler)
    {
        _amanager.showInterstitial(handler);
    }
   
    
    /**
     * 
     * 광고 다이얼로그를 요청한다.
     * 
     * 요청할때 적용시키고 싶은 핸들러를 따로 적용시켜 줄 수 있다.
     *        
     * @param handler  핸들러
     * 
     */
    public void requestAdDialog(Handler handler)
    {
    	_amanager.requestAdDialog(handler);
    }
  
    /**
     * 
     * 콜백을 받을 listener를 설정하지 않고 광고 다이얼로그를 보여준다.
     * 
     * @param title   타이틀(option)
     * @param msg     메제지(option)
     * @param buttonMsg 버튼 메시지(option)
     * 
     */
    public void showAdDialog(final String title, final String msg, final String buttonMsg)
    {
    	// Passes null for both the margins and the listener, so no dialog callbacks are
    	// delivered.
    	_amanager.showAdDialog(title, msg, buttonMsg, null, null);
    }
    
    /**
     * 
     * 콜백을 받을 listener를 설정하여 광고 다이얼로그를 보여준다.
     * 
     * @param title   타이틀(option)
     * @param msg     메제지(option)
     * @param buttonMsg 버튼 메시지(option)
     * @param adlibListener 애드립 다이얼로그 광고 리스너
     * 
     */
    public void showAdDialog(final String title, final String msg, final String buttonMsg, final AdlibDialogAdListener adlibListener)
    {
    	// Passes null margins, which leaves the dialog's margins unchanged.
    	_amanager.showAdDialog(title, msg, buttonMsg, null, adlibListener);
    }

    /**
     * 
     * 콜백을 받을 listener를 설정하지 않고 광고 다이얼로그를 보여준다.
     * 
     * @param title   타이틀(option)
     * @param msg     메제지(option)
     * @param buttonMsg 버튼 메시지(option)
     * @param adMargin 광고 다이얼로그에 표시되는 광고 여백(option)
     * 
     */
    public void showAdDialog(final String title, final String msg, final String buttonMsg, int[] adMargin)
    {
    	// Passes null for the listener, so only the explicit margins differ from the
    	// three-argument form.
    	_amanager.showAdDialog(title, msg, buttonMsg, adMargin, null);
    }
   
    /**
     * 
     * 콜백을 받을 listener를 설정하여 광고 다이얼로그를 보여준다.
     * 
     * @param title   타이틀(option)
     * @param msg     메제지(option)
     * @param buttonMsg 버튼 메시지(option)
     * @param adMargin 광고 다이얼로그에 표시되는 광고 여백(option)
     * @param adlibListener 애드립 다이얼로그 광고 리스너
     * 
     */    
    public void showAdDialog(final String title, final String msg, final String buttonMsg, int[] adMargin, AdlibDialogAdListener adlibListener)
    {
    	_amanager.showAdDialog(title, msg, buttonMsg, adMargin, adlibListener);
    }

    /**
     * 광고를 수신에 대한 콜백 핸들러를 설정한다.
     *
     * @param    uihandler    콜백 핸들러
     */
    public void setAdsHandler(Handler uihandler)
    {
    	_amanager.setAdsHandler(uihandler);
    }
    
    /**
     * 
     * @param adlibKey		애드립 관리 페이지에서 새로운 앱을 등록하면 발급받는 고유한 키값입니다. 
     */
    public void setAdlibKey(String adlibKey)
    {
    	_amanager.setAdlibKey(adlibKey);
    }
    
	/**
	 * 
	 * 테스트 모드로 동작한다. 
	 * 
	 * 운영에서 배포할때는 이 함수를 호출하지 않도록한다.
	 * 
	 * @param isTest 테스트 유무
	 */
    public void setAdlibTestMode(boolean isTest)
    {
    	_amanager.setAdlibTestMode(isTest);
    }
    
    /**
     * 인터스티셜 광고 뷰 요청 (뷰)
     * 
     * @param uihandler 핸들러
     */
    public void requestInterstitialView(Handler uihandler)
    {
    	// The single-argument form leaves the isImmediate choice to the manager. Use the
    	// two-argument overload to set it.
    	_amanager.requestInterstitialView(uihandler);
    }
    
    /**
     * 인터스티셜 광고 뷰 요청
     * 
     * @param isImmediate 즉시 팝업 유무
     * @param uihandler 핸들러
     */
    public void requestInterstitialView(boolean isImmediate, Handler uihandler)
    {
    	_amanager.requestInterstitialView(isImmediate, uihandler);
    }
    
    /**
     * width and height are passed through unchanged to requestDynamicBannerView; this class does not
     * validate them.
     */
    public void requestDynamicBanner(int width, int height, Handler uihandler)
    {
    	_amanager.requestDynamicBannerView(width, height, uihandler);
    }
    
    /**
     * width and height are passed through unchanged to requestDynamicIntersView.
     */
    public void requestDynamicInters(int width, int height, Handler uihandler)
    {
    	_amanager.requestDynamicIntersView(width, height, uihandler);
    }
    
    /**
     * 배너 수신을 실패할경우 지연 시간을 설정한다.
     * @param time 지연시간
     */
    public void setBannerFailDelayTime(long time)
    {
        _amanager.setBannerFailDelayTime(time);
    }
    
    /**
     * 배너 대체 뷰를 설정한다.
     * @param view 대체 뷰
     */
    public void setBannerBackfillView(View view)
    {
        _amanager.setBannerBackfillView(view);
    }
}
