/*
 * Draws a dial on a SurfaceView: a background bitmap and a pointer bitmap turned by mValue degrees
 * about the pointer's own center. All drawing starts from surfaceCreated, which decodes both image
 * resources, places them from the view's size and paints once through paintDraw; paintDraw locks
 * the canvas, clears it and calls drawMeter. Images and pointer offsets are read only in
 * surfaceCreated, so setMeterImages and setPointerOffset must be called before the surface exists,
 * while setMeterValue and setBackColor show only on the next paintDraw.
 */
package com.norvarex.eleek;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MeterPan extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * Pointer angle in degrees, passed straight to Canvas.rotate, where a positive value turns the
	 * pointer clockwise on screen.
	 */
	public int mValue = 0;
	
	private int mMeterImage = R.drawable.meter_background;
	private int mPointerImage = R.drawable.meter_pointer;
	
	private int mOffsetX = 0;
	private int mOffsetY = 0;
	private int mBackColor = Color.TRANSPARENT;
	
	private SurfaceHolder mHolder;
	private Canvas mCanvas;

	private Paint mPaint;
	private int mParentW;
	private int mParentH;
	private Bitmap mMeter;
	private int mMeterX;
	private int mMeterY;
	private Bitmap mPointer;
	private int mPointerX;
	private int mPointerY;

	private Rect mBackRect; 
	
	public MeterPan(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder = this.getHolder();
		mHolder.addCallback(this);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(16);
				
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	public void paintDraw() {
		try {
			// Locks the whole view area recorded in surfaceCreated; drawMeter draws through the
			// shared mCanvas, so it must only run between this lock and the unlock below.
			mCanvas = mHolder.lockCanvas(this.mBackRect);
			// Clean background
			mCanvas.drawColor(this.mBackColor);
			// Draw meter
			drawMeter();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			mHolder.unlockCanvasAndPost(mCanvas);
		}
	}
	
	public void drawMeter() {
		mCanvas.drawBitmap(this.mMeter, this.mMeterX, this.mMeterY, this.mPaint);
		// Saving before the rotation keeps the rotation to the pointer alone; restore returns the
		// canvas to upright for anything drawn afterwards.
		mCanvas.save();

		mCanvas.rotate(this.mValue, 
				this.mPointerX + this.mPointer.getWidth() / 2,
				this.mPointerY + this.mPointer.getHeight() / 2);

		mCanvas.drawBitmap(this.mPointer, this.mPointerX, this.mPointerY, this.mPaint);
					
		mCanvas.restore();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mMeter = BitmapFactory.decodeResource(getResources(), mMeterImage);
		mPointer = BitmapFactory.decodeResource(getResources(), mPointerImage);

		this.mParentH = this.getHeight();
		this.mParentW = this.getWidth();
		this.mBackRect = new Rect(0, 0, this.mParentW, this.mParentH);
		
		// The meter is centered across and set a quarter of its own height down, e.g. a view 480
		// wide with a 300x200 meter gives mMeterX 90 and mMeterY 50; a 20-wide pointer with no
		// offsets then gets mPointerX 230 and mPointerY 50.
		this.mMeterX = (this.mParentW - this.mMeter.getWidth()) / 2;
		this.mMeterY = this.mMeter.getHeight() / 4;
		this.mPointerX = (this.mParentW - this.mPointer.getWidth()) / 2 + this.mOffsetX;
		this.mPointerY = this.mMeterY + this.mOffsetY;
		
		paintDraw();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

	public void run() {

	}

	public int getMeterValue() {
		return this.mValue;
	}
	
	public void setMeterValue(int meterValue) {
		this.mValue = meterValue;
	}
	
	public void setMeterImages(int meter, int pointer) {
		this.mMeterImage = meter;
		this.mPointerImage = pointer;
	}
	
	public void setPointerOffset(int offX, int offY) {
		this.mOffsetX = offX;
		this.mOffsetY = offY;
	}
	
	public void setBackColor(int color) {
		this.mBackColor = color;
	}

}
