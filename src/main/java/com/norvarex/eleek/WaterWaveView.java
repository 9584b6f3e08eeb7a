/*
 * Draws a round gauge whose fill height follows a water level, with a sine-wave surface plus a
 * value and a label. setmWaterLevel stores the values and redraws. startWave makes each onDraw
 * advance the wave phase and schedule the next frame. stopWave only clears the flag, so the next
 * frame ends the loop.
 */
package com.norvarex.eleek;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

// 圆形水位表: 水面为移动的正弦波
public class WaterWaveView extends View {
	/**
	 * Fraction of the circle's height that is filled, from 0 (empty) to 1 (full).
	 */
	private float mWaterLevel = 0;
	private String mText = "";
	private String mLabel = "";
	private int mColor = Color.GRAY;
	private boolean mWaving = false;
	private float mPhase = 0;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mCircle = new Path();
	private Path mWave = new Path();

	public WaterWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setmWaterLevel(float level, String text, String label, int colour) {
		mWaterLevel = level;
		mText = text;
		mLabel = label;
		mColor = colour;
		invalidate();
	}

	public void startWave() {
		mWaving = true;
		invalidate();
	}

	public void stopWave() {
		mWaving = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = 2 * getResources().getDisplayMetrics().density;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius shrinks by the stroke width so the white outline stays inside the view.
		// Nothing is drawn while the view has no size.
		float r = Math.min(cx, cy) - stroke;
		if (r <= 0) return;

		mCircle.reset();
		mCircle.addCircle(cx, cy, r, Path.Direction.CW);

		// 水面
		float top = cy + r - 2 * r * mWaterLevel;
		// Level 0 puts the surface at the bottom (cy + r), 0.5 at cy and 1 at the top (cy - r).
		// The wave amplitude is a twelfth of the radius.
		float amp = r / 12;
		float step = Math.max(1, r / 40);
		mWave.reset();
		mWave.moveTo(cx - r, cy + r);
		for (float x = cx - r; x < cx + r; x += step) {
			// The sine argument runs from -π to π across the diameter, one full wave, shifted by
			// mPhase.
			mWave.lineTo(x, top + amp * (float) Math.sin((x - cx) / r * Math.PI + mPhase));
		}
		// The loop stops short of the right edge, so the last point is added explicitly.
		mWave.lineTo(cx + r, top + amp * (float) Math.sin(Math.PI + mPhase));
		mWave.lineTo(cx + r, cy + r);
		mWave.close();

		canvas.save();
		canvas.clipPath(mCircle);
		mPaint.setStyle(Paint.Style.FILL);
		// 圆内空处比底色深, 水比底色浅: 两者都与调用者所给的底色 (所在面板的颜色) 分得开
		mPaint.setColor(blend(mColor, Color.BLACK, 0.4f));
		canvas.drawPath(mCircle, mPaint);
		// With the default grey of 136 per channel, the empty part becomes 81 and the water 207.
		mPaint.setColor(blend(mColor, Color.WHITE, 0.6f));
		canvas.drawPath(mWave, mPaint);
		canvas.restore();

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.WHITE);
		canvas.drawPath(mCircle, mPaint);
		mPaint.setStyle(Paint.Style.FILL);

		// 文字: 水面上 (深色空处) 用白色, 水里 (浅色) 用深色
		drawTexts(canvas, cx, cy, r, Color.WHITE);
		canvas.save();
		// Redrawing the text clipped to the water region recolours only the part under the
		// surface.
		canvas.clipPath(mWave);
		drawTexts(canvas, cx, cy, r, blend(mColor, Color.BLACK, 0.7f));
		canvas.restore();

		if (mWaving) {
			// At 50 ms per frame the wave advances 0.2 rad about 20 times a second.
			mPhase += 0.2f;
			postInvalidateDelayed(50);
		}
	}

	// colour 向 to 移动 f (0..1)
	private static int blend(int colour, int to, float f) {
		// The alpha of colour is dropped, so the result is always opaque.
		return Color.rgb((int) (Color.red(colour) + (Color.red(to) - Color.red(colour)) * f),
				(int) (Color.green(colour) + (Color.green(to) - Color.green(colour)) * f),
				(int) (Color.blue(colour) + (Color.blue(to) - Color.blue(colour)) * f));
	}

	private void drawTexts(Canvas canvas, float cx, float cy, float r, int colour) {
		mPaint.setColor(colour);
		mPaint.setTextSize(r / 2);
		canvas.drawText(mText, cx, cy + r / 6, mPaint);
		mPaint.setTextSize(r / 5);
		canvas.drawText(mLabel, cx, cy - r / 2.5f, mPaint);
	}
}
