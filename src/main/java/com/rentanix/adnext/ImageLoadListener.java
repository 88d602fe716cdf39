/*
 * Receives the image loader's callbacks for one AdlibImageAdView and applies the outcome to it. A
 * completed load with a bitmap sets imageLoaded. A failure, or a completion with a null bitmap,
 * cancels and destroys the image view through PlatformManager, drops the view's imageView
 * reference and empties the frame. Cancel is only logged and start is ignored.
 */
package com.rentanix.adnext;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adnext.platform.PlatformManager;
import com.rentanix.adnext.util.LogUtil;

public final class ImageLoadListener implements ImageLoadingListener {
    final AdlibImageAdView view;

	public ImageLoadListener(AdlibImageAdView adlibimageadview) {
		super();
		view = adlibimageadview;
	}

	@Override
	public final void onLoadingCancelled(final String imageUri, View targetView) {
	    LogUtil.getInstance().debug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
	}

	@Override
	public final void onLoadingStarted(String imageUri, View targetView) {
	}
	
	@Override
	public final void onLoadingFailed(final String imageUri, View targetView, FailReason failReason) {
	    LogUtil.getInstance().debug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());            
	    // Exceptions from cancelImage or destroyView are caught, so the reference is still dropped
	    // and the frame still emptied.
	    try {
	        if(view.imageView != null) {
	            PlatformManager.getInstance().cancelImage(view.imageView);
	            PlatformManager.getInstance().destroyView(view.imageView);
	        }
	    } catch(Exception e) {}
	    
	    // Clearing the field leaves later code with no image view to cancel or click.
	    if(view.imageView != null) {
	        view.imageView.clearFocus();
	        view.imageView = null;
	    }
	    view.removeAllViews();
	}

	@Override
	public final void onLoadingComplete(final String imageUri, View targetView, Bitmap loadedImage) {
	    LogUtil.getInstance().debug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
	    if(loadedImage != null) {
	        // On the null-bitmap path imageLoaded stays false, as requestAd left it.
	        view.imageLoaded = true;
	    } else {
	        try {
	            if(view.imageView != null) {
	                PlatformManager.getInstance().cancelImage(view.imageView);
	                PlatformManager.getInstance().destroyView(view.imageView);
	            }
	        } catch(Exception e) {}
	        
	        if(view.imageView != null) {
	            view.imageView.clearFocus();
	            view.imageView = null;
	        }
	        view.removeAllViews();
	    }
	}
}
