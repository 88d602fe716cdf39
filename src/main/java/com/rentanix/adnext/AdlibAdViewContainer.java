/*
 * Groups banner ad views in a FrameLayout. The constructor that takes only context and attributes
 * is used by layout inflation and by the context-only constructor. It adds an invisible view 50 dp
 * high so the area is reserved before any ad arrives. The other constructors record a position,
 * which defaults to "top", and add no placeholder.
 */
package com.rentanix.adnext;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * 
 * 
 * 애드립 SDK를 이용해서 배너광고들을 그룹핑하는 컨테이너 객체 
 * 
 * 
 */
public class AdlibAdViewContainer extends FrameLayout {

    ArrayList<SubAdlibAdViewCore> subViews = new ArrayList<SubAdlibAdViewCore>();
    String position;
    String defaultId = "-100";
    private int adsCount = 0;
    
    public AdlibAdViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources r = getResources();
        float maxWidth = 50;
        float minWidth = 50;
        
        // With density 2.0 this gives 50 * 2.0 + 0.5 = 100.5, which the cast turns into 100 px;
        // the added 0.5 makes the cast round to the nearest pixel.
        float ia = (minWidth + ((maxWidth - minWidth) )) * r.getDisplayMetrics().density + 0.5f;
        
        LayoutParams param = new LayoutParams 
        (android.view.ViewGroup.LayoutParams.FILL_PARENT, (int)ia);
        
        // 50dp 높이를 차지하는 보이지 않는 자리 표시 뷰
        View mView = new View(context);
        mView.setLayoutParams(param);
        mView.setVisibility(View.INVISIBLE);
        this.addView(mView);
	  }

	
	public AdlibAdViewContainer(Context context, AttributeSet attrs, boolean bellset, String position) {
        super(context, attrs);
        this.position = position;
    }

    public AdlibAdViewContainer(Context context) {
        this(context, null);
    }

	
	public AdlibAdViewContainer(Context context, boolean bellSet)
    {
        this(context, null, bellSet, "top");
    }
	
	public AdlibAdViewContainer(Context context, boolean bellSet, String position)
    {
        this(context, null, bellSet, position);
    }
	
	public void setAdsCount(int count)
	{
		adsCount = count;
	}
}
