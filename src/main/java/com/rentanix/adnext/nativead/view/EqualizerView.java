/*
 * Draws three white bars. While animating, tick advances frame every 150 ms and redraws, and each
 * bar's height follows frame with its own offset.
 */
package com.rentanix.adnext.nativead.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Play indicator : three bars that rise and fall while animating.
 */
public class EqualizerView extends View {

	boolean animating = false;
	private int frame = 0;
	private Paint paint = new Paint();

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (animating) {
				frame++;
				invalidate();
				postDelayed(this, 150);
			}
		}
	};

	public EqualizerView(Context context) {
		super(context);
		paint.setColor(Color.WHITE);
	}

	public void startAnimation() {
		if (!animating) {
			animating = true;
			// The animating guard keeps a second call from starting a second tick chain, which
			// would double the speed.
			post(tick);
		}
	}

	public void stopAnimation() {
		animating = false;
		removeCallbacks(tick);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float barWidth = getWidth() / 5f;
		for (int i = 0; i < 3; i++) {
			// bar heights run through 1/4 .. 4/4 of the view, each bar a step apart
			int step = animating ? (frame + i * 2) % 4 : 0;
			// Step 0 puts the top at 3/4 of the height, a bar 1/4 tall, and step 3 puts it at 0, a
			// full-height bar.
			float top = getHeight() * (3 - step) / 4f;
			// Bar i spans fifth 2i to 2i+1 of the width, so the bars sit at fifths 0, 2 and 4 with
			// gaps between them.
			canvas.drawRect(barWidth * i * 2, top, barWidth * (i * 2 + 1), getHeight(), paint);
		}
	}
}
