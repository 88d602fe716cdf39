/*
 * Wraps an AdlibInterstitialManager built from an Adlib key and turns its Handler messages into
 * AdlibAdInterstitialListener callbacks. The constructor creates and starts the manager, requestAd
 * preloads an interstitial whose outcome arrives on the Handler, and showAd displays what was
 * preloaded. The stored context is passed back to the manager on every lifecycle call.
 */
package com.rentanix.adnext;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class AdlibAdInterstitial {

    Context context;
    AdlibInterstitialManager adCore;
    AdlibAdInterstitialListener listener;
    
    public AdlibAdInterstitial(Context context, String adlibKey)
    {
        init(context, adlibKey);
    }
    
    /**
     * Called from the constructor, so an override runs before any subclass field initializers.
     */
    protected void init(Context context, String adlibKey)
    {
        this.context = context;
        adCore = new AdlibInterstitialManager(adlibKey);
        adCore.onCreate(context);
    }
        
    public void requestAd()
    {
        // The no-argument Handler binds to the calling thread's Looper, so requestAd must run on a
        // thread that has one, such as the main thread.
        Handler handler = new Handler() {

            @Override
            public final void handleMessage(Message msg) {
                try {
                    // Message codes are 1 for received, -1 for failed, INTERSTITIAL_CLOSED for closed
                    // and INTERSTITIAL_SHOWED for shown. Any other code is ignored.
                    switch (msg.what) {
                        case 1:
                        {
                            // The listener is read when each message arrives, so a listener set
                            // after requestAd still receives callbacks.
                            if(listener!=null)
                            {
                                listener.onReceiveAd();
                            }
                        }
                        break;
                        
                        case AdlibManagerCore.INTERSTITIAL_CLOSED:
                        {
                            if(listener!=null)
                            {
                                listener.onClosedAd();
                            }
                        }
                        break;
                        
                        case AdlibManagerCore.INTERSTITIAL_SHOWED:
                        {
                            if(listener!=null)
                            {
                                listener.onShowedAd();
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

        // Results come back only through the handler built above, and each call to requestAd
        // builds a new handler.
        adCore.preloadInterstitial(handler);
    }
    
    public void showAd()
    {
        adCore.showInterstitial();
    }
    
    /**
     * 콜백을 받을 리스너 설정 
     * 
     * @param listener 애드립 광고 리스너
     */
    public void setAdlibAdListener(AdlibAdInterstitialListener listener)
    {
        // A null listener turns off callbacks without affecting loading.
        this.listener = listener;
    }
    
    public void setAdlibTestMode(boolean isTest)
    {
        adCore.setAdlibTestMode(isTest);
    }
    
    public void onDestroy()
    {
        adCore.onDestroy(context);
    }
    
    public void onPause()
    {
        adCore.onPause(context);
    }
    public void onResume()
    {
        adCore.onResume(context);
    }
    
}
