package com.rentanix.adnext;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 
 * 애드립 SDK를 이용해서 배너광고를 추가하는 객체
 * 
 * 리스너를 설정하지 않으면 콜백을 받지 못한다.
 * 
 */
public class AdlibAdView extends LinearLayout {
	

    /**
     * 광고 교체시 컨테이너 애니메이션 타입
     *
     */
    public enum AdlibAnimationType {
        /**
         * 광고컨테이너를 움직이지 않음
         */
        NONE,
        /**
         * 광고컨테이너를 왼쪽에서 오른쪽으로 밀면서 광고를 교체
         */
        SLIDE_LEFT_TO_RIGHT,
        /**
         * 광고컨테이너를 오른쪽에서 왼쪽으로 밀면서 광고를 교체
         */
        SLIDE_RIGHT_TO_LEFT,
        /**
         * 광고컨테이너를 회전시키면서 광고를 교체
         */
        ROTATE,
    }

    AdlibInterstitialManager adCore;
    AdlibAdListener listener;
    AdlibAdViewContainer container;
    Context context;
    
    /**
     * Does not call initAd, so adCore stays null. The other methods require a constructor that
     * does initialise it.
     */
    public AdlibAdView(Context context) {
        super(context);
    }

    /**
     * Inflation constructor. It reads adlibApiKey with no namespace; a missing or empty value
     * falls back to initAd with an empty key instead of failing inflation.
     */
    public AdlibAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        String adlibKey = "";
        
        try {
            adlibKey = attrs.getAttributeValue(null,"adlibApiKey");
    
            if(adlibKey == null || adlibKey.equals("")) 
            {
                throw new Exception();
            }
            
            initAd(context, adlibKey);
            
        } catch (Exception ee) {
            
            initAd(context, "");
        }
    }
    
    /**
     * 
     * 애드립 객체를 생성한다. 이때 컨테이너가 같이 생성되며 이것은 애드립 객체가 뷰로 붙게되는 상위 뷰가 된다.
     * 
     * @param context 컨텍스트
     * @param adlibKey 애드립광고 키
     */
    public AdlibAdView(Context context, String adlibKey) {
        super(context);
        initAd(context, adlibKey);
    }
    
    private void initAd(Context context, String adlibKey)
    {
        this.context = context;
        // Each view owns a separate manager. The container must be added as a child before it is
        // attached to the manager.
        adCore = new AdlibInterstitialManager(adlibKey);
        adCore.onCreate(context);
        

        // Uses the constructor that sets position to "top" and adds no placeholder view.
        container = new AdlibAdViewContainer(context, false);

        LinearLayout.LayoutParams conP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(conP);       
        addView(container); 
        
        adCore.attachContainer(container);
    }
    
    /**
     * 
     * 광고가 붙여지는 컨테이너의 애니메이션 타입을 결정한다. 
     *  
     * @param type 컨테이너 애니메이션 타입 
     */
    public void setAdlibAnimationType(AdlibAnimationType type)
    {
        // Maps the public enum onto the core enum by name. A null type leaves the current
        // animation unchanged.
        if(type == AdlibAnimationType.NONE)
        {
            adCore.animationType = AdlibManagerCore.AdlibAnimationType.NONE;
        }
        else if(type == AdlibAnimationType.SLIDE_LEFT_TO_RIGHT)
        {
            adCore.animationType = AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT;
        }
        else if(type == AdlibAnimationType.SLIDE_RIGHT_TO_LEFT)
        {
            adCore.animationType = AdlibManagerCore.AdlibAnimationType.SLIDE_RIGHT_TO_LEFT;
        }
        else if(type == AdlibAnimationType.ROTATE)
        {
            adCore.animationType = AdlibManagerCore.AdlibAnimationType.ROTATE;
        }
    }
    
    /**
     * 
     * 광고로딩을 시작한다. 
     * 
     * 리스너가 설정되어 있으면 광고 수신 결과를 리스너로 전달하는 핸들러를 함께 등록한다.
     * 
     */
    public void startAd()
    {
        // The listener is checked only at this point. One set after startAd has no effect until
        // startAd is called again.
        if(listener == null)
        {
            adCore.onResume(context);
        }
        else
        {
            // Binds to the calling thread's Looper, so call startAd from a thread with one.
            // Listener exceptions are swallowed.
            Handler handler = new Handler() {

                @Override
                public final void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case 1:
                            {
                                if(listener!=null)
                                {
                                    listener.onReceiveAd();
                                }
                            }
                            break;
                            
                            case -1:
                            {
                                if(listener!=null)
                                {
                                    listener.onFailedToReceiveAd();
                                }
                            }
                            break;
                        }

                    } catch (Exception ex) {
                     // 리스너 예외는 무시한다
                    }
                }
            };
            
            adCore.onResume(context, handler);
        }
    }
    
    /**
     * 
     * 광고로딩을 멈춘다.
     * 
     */
    public void stopAd()
    {
        // Maps to the manager's onPause; startAd resumes it.
        adCore.onPause(context);
    }
    
    /**
     * 
     * 광고 수신 객체를 해제한다.
     * 
     */
    public void destroyAd()
    {
        adCore.onDestroy(context);
    }
    
    /**
     * 콜백을 받을 리스너 설정
     * 
     * @param listener 애드립 광고 리스너
     */
    public void setAdlibAdListener(AdlibAdListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * 광고뷰 테스트모드 설정
     * 
     * @param isTest 테스트 유무
     */
    public void setAdlibTestMode(boolean isTest)
    {
        adCore.setAdlibTestMode(isTest);
    }

}
