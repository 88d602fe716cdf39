/*
 * Works out the size of an interstitial ad from the screen, a requested size, a parent view or an
 * offset, keeping a 320 by 480 design ratio. Each sizing method records its mode in state,
 * refreshes the screen bounds and fills contentWidth and contentHeight in dp. updateDisplaySize
 * then adjusts them to the ratio for that mode and converts them to pixel sizes. applyState reruns
 * the method for the stored state with its stored inputs, so the last layout can be recomputed
 * against new screen dimensions. Subclasses supply validation and the show and hide hooks.
 */
package com.rentanix.adnext;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adnext.platform.PlatformManager;

public abstract class AdlibInterstitialView extends FrameLayout {
    protected Context context;
    
    /**
     * Design size in dp; updateDisplaySize scales to this ratio and in most modes also uses it as
     * an upper bound.
     */
    protected int designWidth = 320;
    protected int designHeight = 480;
    
    protected int screenWidth;
    protected int screenHeight;
    protected int orientation;

    protected int maxWidth;
    protected int maxHeight;
    
    // content size in dp, display size in pixels
    protected int contentWidth;
    protected int contentHeight;
    
    protected int displayWidth;
    protected int displayHeight;
    
    /**
     * Amount in dp taken off each content dimension by setLayoutMode when padding is requested.
     */
    protected int padding = 20;
    /**
     * Last sizing mode, read by applyState: 0 and 1 are layout mode without and with padding, 2
     * setSize, 3 offset, 4 parent view, 5 initLayout, 6 full screen.
     */
    public int state = 0;
    
    protected ViewGroup parentView = null;
    
    /**
     * Last dp size given to setSize; setSizeWithOffset also writes requestWidth, with its own
     * value.
     */
    protected int requestWidth = 0;
    protected int requestHeight = 0;
    
    public boolean visible = false;
    
    public OnClickListener adClickListener;
    
    /**
     * Kept so that applyState can repeat setSizeWithOffset and setLayoutMode with the same inputs.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private boolean fullScreen = false;

    public AdlibInterstitialView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Converts dp to pixels with this view's display metrics, truncating; for example 320 dp at
     * density 2.0 gives 640.
     */
    protected final int toPixels(int dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, this.getResources().getDisplayMetrics());
    }
    
    public abstract boolean checkValidation(Object obj);
    
    public void setAdClickListener(OnClickListener adClickListener) {
        this.adClickListener = adClickListener;
    }
    
    public abstract void onShow();
    
    public abstract void onHide();
    
    /**
     * Records state 3, so updateDisplaySize fits the ratio inside both limits in portrait and
     * keeps the computed size in landscape.
     */
    public final void setSizeWithOffset(int offsetX, int offsetY)
    {
        this.state = 3;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        refreshBounds();
        if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In either orientation the request width is the maximum width in dp, capped at 400.
            if (PlatformManager.getInstance().pxToDp(this.context, this.maxWidth) > 400) {
                this.requestWidth = 400;
            } else {
                this.requestWidth = PlatformManager.getInstance().pxToDp(this.context, this.maxWidth);
            }
        } else if (PlatformManager.getInstance().pxToDp(this.context, this.maxWidth) > 400) {
            this.requestWidth = 400;
        } else {
            this.requestWidth = PlatformManager.getInstance().pxToDp(this.context, this.maxWidth);
        }
        // Converting requestWidth to pixels and back applies the conversion's rounding before
        // offsetX is removed; the height is the maximum height in dp less offsetY.
        this.contentWidth = (PlatformManager.getInstance().pxToDp(this.context, PlatformManager.getInstance().dpToPx(this.context, this.requestWidth)) - offsetX);
        this.contentHeight = (PlatformManager.getInstance().pxToDp(this.context, this.maxHeight) - offsetY);
        updateDisplaySize();
    }
    
    public final void setLayoutMode(boolean withPadding, boolean fullScreen)
    {
        this.fullScreen = fullScreen;
        if (withPadding) {
            this.state = 1;
        } else {
            this.state = 0;
        }
        refreshBounds();
        // Padding is taken off both axes in dp, before updateDisplaySize applies the ratio.
        if (withPadding)
        {
            this.contentWidth = (PlatformManager.getInstance().pxToDp(this.context, this.maxWidth) - this.padding);
            this.contentHeight = (PlatformManager.getInstance().pxToDp(this.context, this.maxHeight) - this.padding);
        }
        else
        {
            this.contentWidth = PlatformManager.getInstance().pxToDp(this.context, this.maxWidth);
            this.contentHeight = PlatformManager.getInstance().pxToDp(this.context, this.maxHeight);
        }
        updateDisplaySize();
    }
    
    /**
     * Uses the whole screen with no margin and skips updateDisplaySize, so no ratio or cap is
     * applied; fullScreen is reset to false.
     */
    public final void initLayout() {
        this.fullScreen = false;
        this.state = 5;
        
        this.screenWidth = PlatformManager.getInstance().getScreenWidth(context);
        this.screenHeight = PlatformManager.getInstance().getScreenHeight(context);
        this.orientation = context.getResources().getConfiguration().orientation;
        
        this.maxWidth = this.screenWidth;
        this.maxHeight = this.screenHeight;     
        
        this.contentWidth = PlatformManager.getInstance().pxToDp(context,this.maxWidth);        
        this.contentHeight = PlatformManager.getInstance().pxToDp(context,this.maxHeight);         
        
        this.displayWidth = this.toPixels(this.contentWidth);
        this.displayHeight = this.toPixels(this.contentHeight);
    }
    
    /**
     * Reads the screen size and orientation, then sets the bounds to the screen less a margin that
     * grows with size; for example a width of 720 loses 50 to give 670, and a height of 1280 loses
     * 100 to give 1180.
     */
    private void refreshBounds() {
        this.screenWidth = PlatformManager.getInstance().getScreenWidth(context);
        this.screenHeight = PlatformManager.getInstance().getScreenHeight(context);
        this.orientation = context.getResources().getConfiguration().orientation;
          
        // larger screens keep a wider margin
        int wGap = 25;
        if (this.screenWidth >= 1000) {
            wGap = 80;
        } else if (this.screenWidth >= 700) {
            wGap = 50;
        }
        this.maxWidth = (this.screenWidth - wGap);
        int hGap = 40;
        if (this.screenHeight >= 1000) {
            hGap = 100;
        } else if (this.screenHeight >= 700) {
            hGap = 70;
        }
        this.maxHeight = (this.screenHeight - hGap);
    }
    
    private void updateDisplaySize() {
        // In portrait, height follows width at 480/320.
        // For example, a width of 300 gives 450; a width over 320 resets both to 320x480.
        if (this.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (this.state != 3)
            {
                this.contentHeight = ((int)(this.designHeight * ((float) this.contentWidth / this.designWidth)));
                if (this.contentHeight > this.designHeight)
                {
                    this.contentHeight = this.designHeight;
                    this.contentWidth = this.designWidth;
                }
            }
            else
            {
                // Offset mode fits the ratio inside both limits: width 300 and height 400 would
                // need 450, which is over 400, so the width becomes (int)(320 * 400 / 480) = 266
                // and the height stays 400.
                int i = (int)(this.designHeight * ((float) this.contentWidth / this.designWidth));
                if (i > this.contentHeight)
                {
                    this.contentWidth = (int)(this.designWidth * ((float) this.contentHeight / this.designHeight));
                    if (this.contentWidth > this.designWidth) {
                        this.contentWidth = this.designWidth;
                    }
                }
                else
                {
                    this.contentHeight = i;
                }
            }
        }
        else if (this.state != 3) {
            // Full screen derives height from width as portrait does; otherwise width follows
            // height, so a height of 300 gives a width of 200, and a width over 320 is cut to 320
            // while the height stays.
            if (this.fullScreen)
            {
                this.contentHeight = ((int)(this.designHeight * ((float) this.contentWidth / this.designWidth)));
                if (this.contentHeight > this.designHeight)
                {
                    this.contentHeight = this.designHeight;
                    this.contentWidth = this.designWidth;
                }
            }
            else
            {
                this.contentWidth = ((int)(this.designWidth * ((float) this.contentHeight / this.designHeight)));
                if (this.contentWidth > this.designWidth) {
                    this.contentWidth = this.designWidth;
                }
            }
        }
        // The pixel sizes are always derived from the final dp sizes.
        this.displayWidth = toPixels(this.contentWidth);
        this.displayHeight = toPixels(this.contentHeight);
    }
    
    /**
     * Each case calls a method that sets state to the same value again, so repeated calls keep the
     * mode.
     */
    public final void applyState()
    {
      switch (this.state)
      {
      case 5: 
        initLayout();
        break;
      case 4: 
        setParentView(this.parentView);
        break;
      case 3: 
        setSizeWithOffset(this.offsetX, this.offsetY);
        break;
      case 2: 
        setSize(this.requestWidth, this.requestHeight);
        break;
      case 0: 
        setLayoutMode(false, this.fullScreen);
        break;
      case 1: 
        setLayoutMode(true, this.fullScreen);
        break;
      case 6: 
        setFullScreen(this.fullScreen);
      }
    }
    
    /**
     * Only switches to MATCH_PARENT layout parameters; the content and display sizes keep their
     * earlier values.
     */
    private void setFullScreen(boolean fullScreen)
    {
      this.fullScreen = fullScreen;
      setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      this.state = 6;
    }
    

    /**
     * Fits the parent's current pixel size inside the screen bounds; a parent that has not been
     * laid out yet reports 0 on both axes.
     */
    private void setParentView(ViewGroup parentView) {
      this.state = 4;
      this.parentView = parentView;
      int i = parentView.getWidth();
      int j = parentView.getHeight();
      refreshBounds();

      if (i > this.maxWidth) {
          this.contentWidth = PlatformManager.getInstance().pxToDp(this.context, this.maxWidth);
      } else {
          this.contentWidth = PlatformManager.getInstance().pxToDp(this.context, i);
      }

      if (j > this.maxHeight) {
          this.contentHeight = PlatformManager.getInstance().pxToDp(this.context, this.maxHeight);
      } else {
          this.contentHeight = PlatformManager.getInstance().pxToDp(this.context, j);  
      }

      updateDisplaySize();
    }  
    
    private void setSize(int width, int height) {
      this.state = 2;
      this.requestWidth = width;
      this.requestHeight = height;
      // The request arrives in dp and is compared in pixels; for example 400 dp at density 2 is
      // 800 px, which is over a maxWidth of 670, so the width falls back to maxWidth.
      width = PlatformManager.getInstance().dpToPx(this.context, width);
      height = PlatformManager.getInstance().dpToPx(this.context, height);
      refreshBounds();
      if (width > this.maxWidth) {
          this.contentWidth = PlatformManager.getInstance().pxToDp(this.context, this.maxWidth);
      } else {
          this.contentWidth = PlatformManager.getInstance().pxToDp(this.context, width);
      }

      if (height > this.maxHeight) {
          this.contentHeight = PlatformManager.getInstance().pxToDp(this.context, this.maxHeight);
      } else {
          this.contentHeight = PlatformManager.getInstance().pxToDp(this.context, height);
      }

      updateDisplaySize();
    }  
}
