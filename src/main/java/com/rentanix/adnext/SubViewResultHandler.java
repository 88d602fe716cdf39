/*
 * Handles the result messages from one sub ad view for one platform key and updates the shared
 * manager core and its container. On success (0) for the key last requested, the sub view becomes
 * the only one shown, listeners are told, the static failStreak resets, and the refresh is
 * cancelled or the page index reset as configured. On 1 an attached sub view is shown with the
 * last listed one on top; on -1 it is hidden, failure is reported, and the next page is requested
 * or a delay starts after a full failed cycle; 2 is only forwarded. Key "7" reports under a fixed
 * name and also notifies errorHandler.
 */
package com.rentanix.adnext;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Date;

final class SubViewResultHandler extends Handler {
    final AdlibManagerCore managerCore;
    /**
     * Compared with the core's lastPlatform and currentPlatform so results for a key no longer in
     * play are ignored.
     */
    final String platformKey;
    final SubAdlibAdViewCore subView;

    SubViewResultHandler(AdlibManagerCore core, String s, SubAdlibAdViewCore view) {
        super();
        managerCore = core;
        platformKey = s; 
        subView = view;
    }

    public final void handleMessage(final Message msg) {
        switch(msg.what) {
            case 0: {
                try {

                    // A result for any key other than the one last requested is dropped before any
                    // state changes.
                    if(!platformKey.equals(managerCore.lastPlatform)) {
                        return;
                    }
                    // First success for this key switches the container to this sub view; if the
                    // key is already current, only listeners are told and the streak reset.
                    if(!managerCore.currentPlatform.equals(platformKey)) {

                        // Key "7" also signals errorHandler, reports a fixed name and calls
                        // scheduleNext; other keys report the name from AdlibConfig.
                        if(platformKey.equals("7")) {
                            // 성공
                            if (managerCore.errorHandler != null) {
                                managerCore.errorHandler.sendEmptyMessage(1);
                            }
                            if (managerCore.adsHandler != null) {
                                managerCore.adsHandler.sendMessage(Message.obtain(managerCore.adsHandler, 1, "ADLIB"));
                            }
                            // Rotate
                            managerCore.scheduleNext();
                        } else {

                            // success
                            if (managerCore.adsHandler != null) {
                                managerCore.adsHandler.sendMessage(Message.obtain(managerCore.adsHandler, 1, 
                                        AdlibConfig.getInstance().getPlatformName(platformKey)));
                            }
                        }
                        // Set after notifying, so a repeat success for this key takes the
                        // already-current branch.
                        managerCore.currentPlatform = platformKey;
                        AdlibManagerCore.failStreak = 0;

                        AdlibAdViewContainer container = managerCore.adsContainer;

                        // defaultId records which key the container shows; the swap runs only when
                        // it changes.
                        if(!container.defaultId.equals(platformKey)) {
                            container.defaultId = platformKey;

                            // The ready flag makes addView run once per sub view; adding a view
                            // that already has a parent throws.
                            if(!subView.ready) {
                                if(container.position != null && !container.position.equals("")) {
                                    subView.setVAlign(container.position);
                                }
                                container.addView(subView);
                                subView.ready = true;
                            } 
                            // Every other listed sub view is hidden and emptied, then the list
                            // holds only this one.
                            int size = container.subViews.size();                            

                            if(size > 0) {
                                for(int i = 0 ; i < size ; i++ ) {
                                    final SubAdlibAdViewCore other = container.subViews.get(i);
                                    if(other != null && subView != other) {
                                        other.setVisibility(View.GONE);
                                        other.clearAdView();
                                    }
                                }
                            }
                            container.subViews.clear();
                            container.subViews.add(subView);
                        }
                        
                        // Called only on the switch path, not when this key was already current.
                        managerCore.onAdShown();
                    } else {
                        if(platformKey.equals("7")) {

                            if (managerCore.errorHandler != null) {
                                managerCore.errorHandler.sendEmptyMessage(1); // 성공
                            }
                            if (managerCore.adsHandler != null) {
                                managerCore.adsHandler.sendMessage(Message.obtain(managerCore.adsHandler, 1, "ADLIB"));
                            }
                            // Rotate
                            managerCore.scheduleNext();
                        }else{
                            // Success
                            if (managerCore.adsHandler != null) {
                                managerCore.adsHandler.sendMessage(Message.obtain(managerCore.adsHandler, 1, 
                                        AdlibConfig.getInstance().getPlatformName(platformKey)));
                            }
                        }
                        AdlibManagerCore.failStreak = 0;

                    }

                    // Both success paths end here.
                    if(!managerCore.refreshBanners) {
                        managerCore.cancelRefresh();
                    }
                    if(managerCore.fifo) {
                        managerCore.pageIndex = 0;
                    }
                } catch (Exception e) {
                }
                break;
            }

            // Ignored unless the key was last requested and is not yet current.
            case 1: {
                try {
                    if(!platformKey.equals(managerCore.lastPlatform)) {
                        return;
                    }
                    if(managerCore.currentPlatform.equals(platformKey)) {
                        return;
                    }

                    AdlibAdViewContainer container = managerCore.adsContainer;
                    
                    if(!container.defaultId.equals(platformKey)) {
                        // Shifting views, main view last(top)
                        subView.setVisibility(View.GONE);
                        if(!subView.ready) {
                            if(container.position != null && !container.position.equals("")) {
                                subView.setVAlign(container.position);
                            }
                            container.addView(subView);
                            subView.ready = true;
                        }
                        int length = container.subViews.size();
                        if(length > 0) {
                            SubAdlibAdViewCore last = container.subViews.get(length - 1);
                            container.bringChildToFront(last);
                        }
                        subView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
                break;
            }
            // Runs for any key, stale or not; a sub view that is not the container's default is
            // hidden and cleared.
            case -1: {
                try {
                    AdlibAdViewContainer container = managerCore.adsContainer;
                    if(!container.defaultId.equals(platformKey)) {
                        subView.setVisibility(View.GONE);
                        subView.clearAdView();
                    }
                    
                    // Key "7" reports the failure to errorHandler as well as adsHandler.
                    if(platformKey.equals("7")) {
                        if (managerCore.errorHandler != null) {
                            managerCore.errorHandler.sendEmptyMessage(-1);
                        }
                        if (managerCore.adsHandler != null) {
                            managerCore.adsHandler.sendMessage(Message.obtain(managerCore.adsHandler, -1,
                                    "ADLIB"));
                        }
                    } else {

                        if (managerCore.adsHandler != null) {
                            // fail
                            managerCore.adsHandler.sendMessage(Message.obtain(managerCore.adsHandler, -1,
                                    AdlibConfig.getInstance().getPlatformName(platformKey)));
                        }
                    }

                    //Rotate
                    AdlibManagerCore.failStreak++;

                    // failStreak is static, so it counts consecutive failures across all cores.
                    // When it equals the page count, BANNER_FAILED is reported and the next request waits
                    // bannerFailDelay seconds; for example, 30 gives 30000 ms. Otherwise the next
                    // page is requested at once.
                    if(AdlibManagerCore.failStreak == managerCore.pages.size()) {

                        if (managerCore.adsHandler != null) {
                            // All
                            managerCore.adsHandler.sendEmptyMessage(AdlibManagerCore.BANNER_FAILED);
                        }

                        AdlibManagerCore.failStreak = 0;
                        // nextRequestTime is an absolute time in epoch milliseconds.
                        managerCore.nextRequestTime = new Date().getTime() + managerCore.bannerFailDelay * 1000L;
                        managerCore.onCycleFinished();
                    } else {
                        managerCore.forceRequest();
                    }
                } catch (Exception e) {
                    // An exception while reporting still moves on to the next request.
                    managerCore.forceRequest();
                }
                break;
            }
            // Forwarded to adsHandler with the platform name; no core state changes.
            case 2: {
                try {
                    if(platformKey.equals("7")) {
                        if (managerCore.adsHandler != null) {
                            managerCore.adsHandler.sendMessage(Message.obtain(managerCore.adsHandler, 2, "ADLIB"));
                        }
                    } else {

                        if (managerCore.adsHandler != null) {
                            managerCore.adsHandler.sendMessage(Message.obtain(managerCore.adsHandler, 2, 
                                    AdlibConfig.getInstance().getPlatformName(platformKey)));
                        }
                    }
                } catch (Exception e) {
                }
                break;
            }
        }
    }
}
