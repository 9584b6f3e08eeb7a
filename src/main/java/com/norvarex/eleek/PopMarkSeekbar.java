/*
 * SeekBar that paints its value above the thumb. The constructor enlarges the top padding to make
 * room for the text. onDraw positions the text from the thumb's bounds after the normal bar is
 * drawn.
 */
package com.norvarex.eleek;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

// 在滑块上方显示当前值 (mMin + progress) 的 SeekBar
public class PopMarkSeekbar extends SeekBar {
	public int mMin = 0;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PopMarkSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xFF33B5E5);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
		mPaint.setTextAlign(Paint.Align.CENTER);
		// 顶部留出文字的高度
		int textHeight = (int) Math.ceil(mPaint.descent() - mPaint.ascent());
		setPadding(getPaddingLeft(), getPaddingTop() + textHeight, getPaddingRight(), getPaddingBottom());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect thumb = getThumb().getBounds();
		// The shown value is offset by mMin, e.g. mMin 10 and progress 5 draws 15.
		String text = String.valueOf(mMin + getProgress());
		float half = mPaint.measureText(text) / 2;
		// Thumb bounds are relative to the bar's drawing origin, so adding the left padding and
		// subtracting the thumb offset converts them to view coordinates.
		float x = getPaddingLeft() - getThumbOffset() + thumb.centerX();
		// Clamps the text centre so the label stays inside the view, e.g. width 300 and half-width
		// 10 keep x within 10..290.
		x = Math.max(half, Math.min(getWidth() - half, x));
		float y = getPaddingTop() + thumb.top - mPaint.descent();
		canvas.drawText(text, x, y, mPaint);
	}
}
