/*
 * Shows one image ad inside a frame layout and handles its impression and its click. The
 * two-argument constructor creates a manager core for the key and runs its onCreate and onResume.
 * loadAd then hands the core, this view and the listener to a DynamicAdTask. requestAd turns ad
 * JSON into image, click and tracking URLs, builds a full-frame ImageView and starts an
 * asynchronous load, whose outcome ImageLoadListener records on this view. The tracking URL is
 * requested on attach, or right away if the view is already attached. A tap runs openBrowser, and
 * detaching destroys the core.
 */
package com.rentanix.adnext;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adnext.ads.AdData;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.platform.dynamic.DynamicAdTask;
import com.rentanix.adnext.util.HttpRequestTask;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdlibImageAdView extends FrameLayout {
    /**
     * Set only by the two-argument constructor; loadAd and openBrowser return at once while it is
     * null.
     */
    public Context context = null;
    
    private AdlibAdListener adListener = null;
    
    private String adlibKey = null;
    private AdlibManagerDefault adCore;
    /**
     * Reset to false by each requestAd; only ImageLoadListener sets it true, on receiving a
     * non-null bitmap.
     */
    public boolean imageLoaded = false;
    public ImageView imageView = null;
    public String imageUrl = null;
        
    /**
     * Impression URL of the last ad, sent by GET on each attach and at the end of requestAd when
     * already attached.
     */
    public String trackingUrl = null;
    /**
     * Raw click URL; openBrowser and getClickUrl pass it through buildLandingUrl before it is
     * used.
     */
    public String landingUrl = null;
    
    /**
     * Colour string for Color.parseColor; it affects only image views that requestAd creates after
     * it is set.
     */
    private String bgColor = null;
          
    /**
     * Leaves context, adlibKey and adCore null, so loadAd and openBrowser do nothing for a view
     * built this way.
     */
    public AdlibImageAdView(Context context) {
        super(context);
    }

    public AdlibImageAdView(Context context, String adlibKey) {
        super(context);
        this.context =  context;
        this.adlibKey = adlibKey;
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));        
        // The core must be created and then resumed before loadAd, which passes it to the task and
        // reads its testMode.
        adCore = new AdlibManagerDefault(adlibKey);
        adCore.onCreate(context);
        adCore.onResume(context);
    }
    
    /**
     * Read when loadAd builds a task, so it must be set before loading to receive that request's
     * callbacks.
     */
    public void setAdListener(AdlibAdListener adlibAdListener) {
        adListener = adlibAdListener;
    }
    
    /**
     * Goes to the core, and loadAd copies the core's testMode onto each new task.
     */
    public void setTestMode(boolean isTestMode) {
        adCore.setAdlibTestMode(isTestMode);
    }
    
    public String getAdlibKey() {
        return adlibKey;
    }
    
    @Override
    protected void onAttachedToWindow() {
        try {
            // Each attach with a tracking URL sends the GET again, including a re-attach of the
            // same ad.
            if(trackingUrl != null) {              
                new HttpRequestTask().execute(trackingUrl, null, HttpRequestTask.HttpMethod.GET);
            }
        } catch(Exception e) {          
        }
        super.onAttachedToWindow();
    }
        
    @Override
    protected void onDetachedFromWindow() {
        // The core is destroyed on every detach and is not created again if the view is attached
        // later.
        if(adCore != null) {
            adCore.onDestroy(context);
        }
        super.onDetachedFromWindow();        
    }
    
    public void loadAd() {

        if (context == null) {
            return;
        }
        
        // Same request as loadAd(int, int) with a size of 320 by 480.
        DynamicAdTask dynamicAdTask = new DynamicAdTask(context, adCore, 2, 320, 480);
        dynamicAdTask.testMode = adCore.testMode;
        dynamicAdTask.requestImageAd(this, adListener);
    }
    
    public void loadAd(int width, int height) {
        if (context == null) {
            return;
        }
        
        DynamicAdTask dynamicAdTask = new DynamicAdTask(context, adCore, 2, width, height);
        dynamicAdTask.testMode = adCore.testMode;
        dynamicAdTask.requestImageAd(this, adListener);
    }
        
    public void openBrowser() {
        if(context == null || landingUrl == null) {
            return;
        }
        
        boolean isInternal = false;
        // Uses the same key and fixed arguments 1, 2, 1 as getClickUrl, so the opened URL matches
        // the one that method reports.
        String landing = PlatformManager.getInstance().buildLandingUrl(context, landingUrl, adlibKey, 1, 2, 1);
        Intent intent = new Intent(Intent.ACTION_VIEW);      
        PackageManager pm = context.getPackageManager();      
        
        Uri uri = Uri.parse(landing);
        // Giving the HTML type narrows queryIntentActivities to activities that accept this URI as
        // web content.
        intent.setDataAndType(uri, "text/html");
     
        List<ResolveInfo> launchables = pm.queryIntentActivities(intent, 0);
     
        // Prefer a known browser app when one is installed
        for(ResolveInfo info : launchables){
     
            String className = info.activityInfo.name;
     
            // Matches on substrings of the activity class name. The first match in query order
            // that has a launch intent wins, and the loop stops there.
            if(className.contains("com.sec.android.app.sbrowser.SBrowser")
                    || className.contains("com.android.browser.Browser")
                    || className.contains("chrome")) {
     
                Intent browser = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
                // A package with no launcher activity has no launch intent, so it is passed over.
                if (browser == null) {
                    continue;
                }
                ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);     
                browser.setAction(Intent.ACTION_VIEW);
                browser.addCategory(Intent.CATEGORY_BROWSABLE);
                browser.setComponent(cn);
                browser.setData(uri);
                context.startActivity(browser);
     
                isInternal = true;
                break;
            }
        }
     
        if(!isInternal) {
            final Intent adClickIntent = new Intent();
            // Reached when no listed browser matched; the system picks a handler, and NEW_TASK
            // lets a non-activity context start it.
            adClickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            adClickIntent.setAction(Intent.ACTION_VIEW);
            adClickIntent.setData(uri);
            context.startActivity(adClickIntent);
        }
    }
    
    /**
     * Shows the ad's image full-frame. A tap opens the click URL, and the impression is sent at
     * once when the view is already attached.
     */
    public void requestAd(JSONObject json) throws JSONException {
        AdData ad = new AdData(json);
        imageUrl = ad.imageUrl;
        landingUrl = ad.clickUrl;
        trackingUrl = ad.trackingUrl;
        // Clearing the flag and old children first means a failed load of this ad leaves the frame
        // empty rather than showing the previous one.
        imageLoaded = false;
        removeAllViews();

        imageView = new ImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if(bgColor != null) {
            imageView.setBackgroundColor(Color.parseColor(bgColor));
        }
        imageView.setOnClickListener(v -> openBrowser());
        addView(imageView);
        // The load runs asynchronously; ImageLoadListener later either sets imageLoaded or removes
        // this image view.
        PlatformManager.displayImage(imageUrl, imageView, new ImageLoadListener(this));

        // A non-null window token means the view is attached and onAttachedToWindow has already
        // run, so the impression is sent here instead.
        if(trackingUrl != null && getWindowToken() != null) {
            new HttpRequestTask().execute(trackingUrl, null, HttpRequestTask.HttpMethod.GET);
        }
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }
    
    public String getBgColor() {
        return bgColor;
    }
    
    /**
     * Returns the same built URL that openBrowser opens.
     */
    public String getClickUrl() {
        return PlatformManager.getInstance().buildLandingUrl(context, landingUrl, adlibKey, 1, 2, 1);
    }
}
