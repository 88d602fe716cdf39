/*
 * Keeps the resume and pause state of the container's AdlibNativeLayout children in step with how
 * much of each banner is on screen. refreshLayouts does the core work: it tracks direct children
 * in nativeLayouts, resumes those whose banner is mostly inside the container, and pauses and
 * untracks the rest. It runs 100 ms after onResume, on the next layout pass after update(), and
 * 300 ms after throttled scroll events once registerScrollChangedListener has been called.
 * onScrollStateChanged drops the scroll listener while the list is idle and adds it back when
 * scrolling restarts, and onDestroy removes both listeners and any queued refreshTask.
 */
package com.rentanix.adnext.platform.nativeads;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.rentanix.adnext.nativead.layout.AdlibNativeLayout;
import com.rentanix.adnext.nativead.view.Banner;

import java.util.ArrayList;

public class AdlibNativeHelper {

    /**
     * Parent whose direct children are scanned for AdlibNativeLayout; when it is null, onResume,
     * update, registerScrollChangedListener and refreshLayouts do nothing.
     */
    private ViewGroup container;
    /**
     * Layouts under tracking; refreshLayouts adds children and removes each one it pauses, and a
     * layout whose banner is null stays here untouched.
     */
    private ArrayList<AdlibNativeLayout> nativeLayouts = new ArrayList<AdlibNativeLayout>();
    /**
     * One-shot listener installed by update(); it is non-null only while a layout pass is pending
     * and is reset to null whenever it is removed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;
    /**
     * The registered scroll listener, or null; registerScrollChangedListener removes the old one
     * first, so at most one is attached.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener = null;

    /**
     * Time in ms of the last scroll event that scheduled a refresh; it starts at 0, so the first
     * event schedules one.
     */
    private long lastScrollTime = 0;
    /**
     * Serves both as the minimum gap between scroll events that reschedule the refresh and as the
     * delay before that refresh runs.
     */
    private final int scrollDelayMs = 300;
    /**
     * Set while the list is idle: the scroll listener then removes itself on its next event, and
     * onScrollStateChanged clears the flag and registers it again when scrolling starts.
     */
    private boolean scrollIdle = false;

    public AdlibNativeHelper(ViewGroup container) {
        this.container = container;

    }

    /**
     * Posts the refresh to the container's queue 100 ms later instead of running it here.
     */
    public void onResume() {
        if (container != null) {
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayouts(container);
                }
            }, 100);

        }
    }

    /**
     * Works on the container's current children rather than on nativeLayouts, and leaves the
     * tracked list unchanged.
     */
    public void onPause() {
        if (container != null) {
            // Collect the AdlibNativeLayout children of the container
            ArrayList<AdlibNativeLayout> layouts = new ArrayList<AdlibNativeLayout>();
            for (int i = 0; i < container.getChildCount(); i++) {
                View nLayout = container.getChildAt(i);
                if (nLayout instanceof AdlibNativeLayout) {
                    if(!layouts.contains(nLayout)) {
                        layouts.add((AdlibNativeLayout) nLayout);
                    }
                }

            }


            Rect containerRect = new Rect();
            container.getGlobalVisibleRect(containerRect);

            // Visible layouts are paused, hidden ones stop their banner controller
            for (int i = 0; i < layouts.size(); i++) {
                AdlibNativeLayout layout = layouts.get(i);
                Banner banner = layout.banner;
                if (banner != null) {
                    Rect aRect = new Rect();
                    banner.getGlobalVisibleRect(aRect);
                    int[] location = new int[2];
                    banner.getLocationOnScreen(location);
                    // Mirrors the checks in refreshLayouts: with container top 200, banner y 50
                    // and height 100, 50 > 200 and 100 >= 150 are both false, so the banner counts
                    // as hidden and its controller is stopped.
                    if ((location[1] > containerRect.top
                            || banner.getHeight() >= Math.abs(location[1] - containerRect.top))
                            && containerRect.bottom >= aRect.top
                            && banner.isShown()
                            && aRect.height() > banner.getHeight() / 2) {

                        layout.onPause();
                    } else {
                        // The catch sits inside the loop, so an exception from one controller
                        // still lets the remaining layouts be handled.
                        try {
                            if (layout.banner != null && layout.banner.controller != null) {
                                layout.banner.controller.stop();
                            }
                        } catch (Exception e) {
                        }


                    }
                }

            }

            layouts.clear();

        }
    }

    /**
     * Only tracked layouts are destroyed; children that refreshLayouts never tracked, or already
     * dropped, are not.
     */
    public void onDestroy() {
        for (AdlibNativeLayout n : nativeLayouts) {
            n.onDestroy();
        }
        if (nativeLayouts != null) {
            nativeLayouts.clear();
        }
        unregisterScrollListener(container);
        // A pending update() or scroll refresh would track the destroyed layouts again.
        unregisterGlobalLayoutListener(container);
        if (container != null) {
            container.removeCallbacks(refreshTask);
        }

    }

    /**
     * Each call removes any pending listener first, and the new one removes itself before
     * refreshing, so an update() causes exactly one refresh on the next layout pass unless an idle
     * scroll state cancels it.
     */
    public void update() {
        if (container == null) return;

        if (globalLayoutListener != null) {
            unregisterGlobalLayoutListener(container);
        }
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Copies container into a local so the null check and the following calls use the
                // same value.
                ViewGroup localContainer = container;
                if (localContainer == null) return;
                unregisterGlobalLayoutListener(localContainer);

                refreshLayouts(localContainer);
            }
        };
        container.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Layouts that are not tracked are ignored, so this path never pauses or destroys the same
     * layout twice; it pauses before destroying.
     */
    public void removeNativeLayout(AdlibNativeLayout containerLayout) {
        if (containerLayout != null && nativeLayouts.contains(containerLayout)) {
            nativeLayouts.remove(containerLayout);
            containerLayout.onPause();
            containerLayout.onDestroy();
        }
    }

    private void unregisterGlobalLayoutListener(View target) {
        if (target == null) return;
        if (globalLayoutListener != null) {
            // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN); older releases
            // need the deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                target.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            } else {
                target.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            }
            globalLayoutListener = null;
        }
    }

    /**
     * The scroll listener is added back only after an idle state has been seen, because scrollIdle
     * starts false; the first registration therefore has to come from
     * registerScrollChangedListener.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!scrollIdle) {
                scrollIdle = true;
            }

            // Cancels any pending update() refresh, removing it through the list view's
            // ViewTreeObserver rather than the container's.
            unregisterGlobalLayoutListener(view);

        } else if (scrollIdle) {
            scrollIdle = false;
            registerScrollChangedListener();
        }
    }


    public void registerScrollChangedListener() {
        if (container == null) return;

        if (scrollChangedListener != null) {
            unregisterScrollListener(container);
        }

        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (container == null) {
                    return;
                }
                if (scrollIdle) {
                    if (scrollChangedListener != null) {
                        unregisterScrollListener(container);
                    }
                    // Also drops a queued refresh, so none runs after scrolling has stopped.
                    container.removeCallbacks(refreshTask);

                    return;
                }
                long currentTime = System.currentTimeMillis();
                long passingTime = currentTime - lastScrollTime;
                // The comparison is strict: once a refresh is scheduled at t=1000, events at 1200
                // and 1300 are ignored (200 and 300 are not above 300), and one at 1400
                // reschedules the refresh for 1700.
                if (scrollDelayMs < passingTime) {
                    lastScrollTime = currentTime;
                    // Removing before posting keeps at most one refreshTask queued.
                    container.removeCallbacks(refreshTask);
                    container.postDelayed(refreshTask, scrollDelayMs);
                }


            }
        };

        container.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);

    }

    /**
     * Removes and forgets the scroll listener; it does nothing when none is registered.
     */
    private void unregisterScrollListener(View target) {
        if (scrollChangedListener != null) {
            target.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
            scrollChangedListener = null;
        }
    }

    // Refreshes the tracked AdlibNativeLayouts
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {

            refreshLayouts(container);


        }
    };

    /**
     * The banner's top comes from getLocationOnScreen, and the container, banner and layout
     * extents come from getGlobalVisibleRect; each tracked layout with a banner then falls into
     * one of four outcomes.
     */
    private void refreshLayouts(ViewGroup localContainer) {
        if (localContainer == null) return;

        // Track the AdlibNativeLayout children of the container
        for (int i = 0; i < localContainer.getChildCount(); i++) {
            View nLayout = localContainer.getChildAt(i);
            if (nLayout instanceof AdlibNativeLayout) {
                AdlibNativeLayout n = (AdlibNativeLayout) nLayout;
                if (!nativeLayouts.contains(n)) {
                    nativeLayouts.add(n);
                }
            }

        }
        Rect containerRect = new Rect();
        localContainer.getGlobalVisibleRect(containerRect);

        // Visible layouts are resumed, hidden ones are paused and dropped
        for (int i = 0; i < nativeLayouts.size(); i++) {
            AdlibNativeLayout layout = nativeLayouts.get(i);
            final Banner banner = layout.banner;
            if (banner != null) {
                Rect nlRect = new Rect();
                layout.getGlobalVisibleRect(nlRect);
                Rect aRect = new Rect();
                banner.getGlobalVisibleRect(aRect);
                int[] location = new int[2];
                banner.getLocationOnScreen(location);
                // The banner lies wholly above the container: with container top 200, banner y 50
                // and height 100, 50 <= 200 and 100 < 150 both hold.
                if (location[1] <= containerRect.top
                        && banner.getHeight() < Math.abs(location[1] - containerRect.top)) {
                    layout.onPause();
                    nativeLayouts.remove(layout);
                    // Stepping back after a removal stops the element that shifted into index i
                    // from being skipped.
                    i--;
                } else if (containerRect.bottom < aRect.top) {

                    // The banner's visible top lies past the container's bottom, so the banner is
                    // below it.
                    layout.onPause();
                    nativeLayouts.remove(layout);
                    i--;
                } else if (banner.isShown()
                        && aRect.height() > banner.getHeight() / 2 &&
                        aRect.height() <= nlRect.height()) {


                    // Requires more than half the banner to be visible, using integer division: a
                    // height of 101 needs at least 51 px. Its visible height must also not exceed
                    // its layout's visible height.
                    layout.onResume();

                } else {

                    // Any other case, such as a banner that is not shown or is at most half
                    // visible, is paused and untracked; a later refresh tracks it again if it is
                    // still a child.
                    layout.onPause();

                    nativeLayouts.remove(layout);
                    i--;
                }
            }

        }
    }
}
