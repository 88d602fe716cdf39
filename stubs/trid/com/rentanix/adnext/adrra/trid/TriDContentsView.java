package com.rentanix.adnext.adrra.trid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * STAND-IN for the proprietary 3D engine's contents view (not the real engine; see
 * stubs/adserver/README.md). It renders nothing in 3D:
 * - goToApp reads the contents file at the url and answers ("play", "ready"); if it cannot be
 *   read, nothing is answered (the SDK's watchdog then closes the contents).
 * - it draws a plain placeholder: a blue panel with the contents' first line of text and a red
 *   "X" box in the top-right corner.
 * - after the SDK's ("action", "play") it reports ("play", "end") PLAY_MILLIS later.
 * - a tap on the "X" box sends ("actn", "close"), a tap elsewhere ("actn", "1") (action 1).
 */
public class TriDContentsView extends SurfaceView {
	private static final long PLAY_MILLIS = 2000;

	private OnNotifyListener listener;
	private String label = "";
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TriDContentsView(Context context, Object a, Object b, Object c, OnNotifyListener listener, String mName, boolean d, boolean e) {
		super(context);
		this.listener = listener;
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		setWillNotDraw(false);
	}

	public boolean canProcessTouchEvent(MotionEvent event) {
		return true;
	}

	public void goToApp(final String url, Object arg) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
					final String line = reader.readLine();
					reader.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							label = line == null ? "" : line;
							invalidate();
							send("play", "ready");
						}
					});
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public void notify(String func, String param) {
		if (func.equals("action") && param.equals("play")) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					send("play", "end");
				}
			}, PLAY_MILLIS);
		}
	}

	public void release() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void requestRender() {
		invalidate();
	}

	private void send(String category, String command) {
		if (listener != null) listener.onNotify(category, command);
	}

	private int closeSize() {
		return Math.min(getWidth(), getHeight()) / 4;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!canProcessTouchEvent(event)) return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			boolean close = event.getX() >= getWidth() - closeSize() && event.getY() <= closeSize();
			send("actn", close ? "close" : "1");
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), s = closeSize();
		canvas.drawColor(0xFF1E88E5);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.max(s / 2f, 12f));
		paint.setColor(Color.WHITE);
		canvas.drawText(label, w / 2f, getHeight() / 2f, paint);
		paint.setColor(0xFFE53935);
		canvas.drawRect(w - s, 0, w, s, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText("X", w - s / 2f, s * 0.7f, paint);
	}
}
