/*
 * A transparent SurfaceView overlay that draws up to three icon buttons from asset paths in a row
 * against the right edge and reports taps to DravibexButtonListener. A path setter enables its
 * button, and updateLayout then computes the rectangles and draws them, so setters must come
 * first. Touches redraw the icons, dimming a pressed one, and an ACTION_UP inside a rectangle
 * calls onButtonClick with that button's key.
 */
package kr.co.dravibex;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

public class DravibexMenu extends SurfaceView {
	/**
	 * This alpha, out of 255, is used for the pressed icon.
	 */
	private final int alphaValue = 100;
	
	private Context context;
	private DravibexButtonListener listener;
	
	private SurfaceHolder holder;
	private HashMap<Integer, Rect> buttonRects = new HashMap<Integer, Rect>();
	/**
	 * Size and margin start in dp and are multiplied by density in the constructor. For example,
	 * density 2 gives a 70 px button and a 10 px margin.
	 */
	private int buttonSize = 35;
	private int buttonMargin = 5;
	
	private boolean hasClose = false, hasReplay = false, hasSound = false; 
	private String closePath = "", replayPath = "", soundPath = "", customClosePath = "";
	
	public DravibexMenu(Context context, DravibexButtonListener listener) {
		super(context);
		this.context = context;
		
		this.listener = listener;
		
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    mgr.getDefaultDisplay().getMetrics(metrics);
	    buttonSize = (int) (buttonSize*metrics.density);
	    buttonMargin = (int) (buttonMargin*metrics.density);
		
		holder = getHolder();
		// The transparent format lets the content behind show through wherever no icon is drawn.
		holder.setFormat(PixelFormat.TRANSPARENT);
	}
	
	private void layoutButtons(float at) {
		// Calculate sizes and positions for each button
		int buttonX = getWidth() - buttonSize - buttonMargin;
		// The argument is a fraction of the view height. For example, a height of 800 with at=0.1
		// puts the row's top at 80.
		int buttonY = (int)(getHeight() * at);
		
		// keys: 0 = close, 1 = replay, 2 = sound
		if(hasClose) {
			buttonRects.put(0, new Rect(buttonX, buttonY, buttonX+buttonSize, buttonY+buttonSize));
			// Each following button shifts left by one button width with no gap. With width 1080,
			// size 70 and margin 10, close starts at 1000, sound at 930 and replay at 860.
			buttonX -= buttonSize;
		}
		if(hasSound) {
			buttonRects.put(2, new Rect(buttonX, buttonY, buttonX+buttonSize, buttonY+buttonSize));
			buttonX -= buttonSize;
		}
		if(hasReplay) 
			buttonRects.put(1, new Rect(buttonX, buttonY, buttonX+buttonSize, buttonY+buttonSize));
	}
	
	public final void updateLayout(float at) {
		layoutButtons(at);
		drawButtons();
	}
	
	public final void drawButtons() {
		synchronized (holder) {
			Canvas canvas = holder.lockCanvas();
			if(canvas != null) {
				try {
					// fill the canvas with transparency
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					
					// draw buttons corresponding to game configuration
					if(buttonRects.size() == 0) return;
					Set<Integer> keySet = buttonRects.keySet();
					for (Integer key : keySet) {
						Rect buttonRect = buttonRects.get(key);
						drawIcon(canvas, getIconPath(key), buttonRect, null);
					}
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
	
	public final void clearButtons() {
		synchronized (holder) {
			buttonRects.clear();
			// The flags are reset too, so the path setters must run again before the next
			// updateLayout shows any button.
			hasClose = false;
			hasReplay = false;
			hasSound = false;
			Canvas canvas = holder.lockCanvas();
			if(canvas != null) {
				try {
					// fill the canvas with transparency
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
	
	public void setMenuAlpha(int x, int y, int action) {
		Paint alphaPaint = new Paint();
		alphaPaint.setAlpha(alphaValue);
		
		synchronized (holder) {
			Canvas canvas = holder.lockCanvas();
			if(canvas != null) {
				try {
					// fill the canvas with transparency
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					
					// draw buttons corresponding to game configuration
					if(buttonRects.size() == 0) return;
					
					Set<Integer> keySet = buttonRects.keySet();
					for (Integer key : keySet) {
						Rect buttonRect = buttonRects.get(key);
						// Only an ACTION_DOWN inside a button draws it dimmed. Other actions
						// except ACTION_MOVE redraw it opaque, so lifting the finger restores the
						// icon.
						if(buttonRect.contains(x, y) && action==MotionEvent.ACTION_DOWN) {
							drawIcon(canvas, getIconPath(key), buttonRect, alphaPaint);
						} else {
							if(action != MotionEvent.ACTION_MOVE) drawIcon(canvas, getIconPath(key), buttonRect, null);
						}
					}
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
	
	/**
	 * Each draw reopens, decodes and scales the asset, then recycles the bitmap. An IOException is
	 * logged and that icon is simply skipped.
	 */
	private void drawIcon(Canvas canvas, String path, Rect buttonRect, Paint alphaPaint) {
		// Draw the bitmap for the corresponding rectangle
		AssetManager assets = context.getAssets();
		if(assets != null) { 	
			InputStream inputStream = null;
			Bitmap bitmap;
			try {
				inputStream = assets.open(path);
				bitmap = BitmapFactory.decodeStream(inputStream);
				bitmap = Bitmap.createScaledBitmap(bitmap, buttonSize, buttonSize, true);
				canvas.drawBitmap(bitmap, null, buttonRect, alphaPaint);
				bitmap.recycle();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Try to close the stream
				if(inputStream != null) {
					try { inputStream.close(); }
					catch(IOException e) { e.printStackTrace(); }
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		int x = (int) event.getX(), y = (int) event.getY();
		int action = event.getAction();
		
		// Moves are not redrawn, so dragging keeps the icons as they were drawn on ACTION_DOWN.
		if(action != MotionEvent.ACTION_MOVE) setMenuAlpha(x, y, action);
		
		if(handleTouch(x, y, action)) return true;
		
		return false;
	}
	
	private boolean handleTouch(int x, int y, int action) {
		synchronized (buttonRects) {
			if(buttonRects.size() == 0) return false;
			
			Set<Integer> keySet = buttonRects.keySet();
			for (Integer key : keySet) {
				Rect buttonRect = buttonRects.get(key);
				// Any touch inside a button is consumed, but the click fires only on ACTION_UP.
				// For example, a DOWN then an UP on close calls onButtonClick(0). Touches outside
				// every rectangle return false.
				if(buttonRect.contains(x, y)) {
					if(action == MotionEvent.ACTION_UP) listener.onButtonClick(key);
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void setClosePath(String path) { this.hasClose = true; this.closePath = path; }
	public void setReplayPath(String path) { this.hasReplay = true; this.replayPath = path; }
	public void setSoundPath(String path) { this.hasSound = true; this.soundPath = path; }
	/**
	 * Unlike the other setters, this does not enable a button. It only replaces the close icon
	 * when non-empty.
	 */
	public void setCustomClosePath(String path) { this.customClosePath = path; }
	
	
	private String getIconPath(int key) {
		String path = "";
		switch(key) {
			case 0:
				if(customClosePath == null || customClosePath.equals("")) path = closePath;
				else path = customClosePath;
				break;
			
			case 1:
				path = replayPath;
				break;
			
			case 2:
				path = soundPath;
				break;
		}
		
		return path;
	}
}
