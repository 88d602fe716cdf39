/*
 * A contents view whose touch acceptance can be narrowed to a rectangle given as fractions of the
 * view's size. setTouchAdMode turns those fractions into pixel bounds, and canProcessTouchEvent
 * then accepts only touches inside that box.
 */
package kr.co.dravibex;

import android.content.Context;
import android.view.MotionEvent;

import com.rentanix.adnext.adrra.trid.OnNotifyListener;
import com.rentanix.adnext.adrra.trid.TriDContentsView;

public class DravibexContentsView extends TriDContentsView {
	private boolean touchEnabled = true;
	private boolean touchAdMode = false;
	private float touchAreaX = -1, touchAreaY = -1, touchAreaW = 0, touchAreaH = 0;
	
	public DravibexContentsView(Context context, OnNotifyListener notifyListener, String enginePath) {
		super(context, null, null, null, notifyListener, enginePath, false, false);
	}
	
	@Override
	public boolean canProcessTouchEvent(MotionEvent event) {
		int x = (int)event.getX(), y = (int)event.getY();
		if(! touchAdMode) return touchEnabled;
		// An area with any bound still at its initial value falls back to touchEnabled. Calling
		// setTouchAdMode before layout leaves width and height 0, which has the same effect.
		if(touchAreaX == -1 || touchAreaY == -1 || touchAreaW == 0 || touchAreaH == 0) return touchEnabled;
		// Edges are inclusive. For example, a 1000-pixel-wide view with rx=0.5 and rw=0.2 accepts
		// x from 500 to 700.
		if(touchAreaX<=x && x<=touchAreaX+touchAreaW && touchAreaY<=y && y<=touchAreaY+touchAreaH) return true;
		return false;
	}
	
	public void setTouchAdMode(float rx, float ry, float rw, float rh) {
		float viewW = getWidth(), viewH = getHeight();
		touchAdMode = true;
		touchAreaX = viewW * rx;
		touchAreaY = viewH * ry;
		touchAreaW = viewW * rw;
		touchAreaH = viewH * rh;
	}
}
