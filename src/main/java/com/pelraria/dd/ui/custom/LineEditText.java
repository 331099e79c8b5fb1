/*
 * EditText that draws a black line along its bottom edge on each redraw, over the normal text and
 * background.
 */
package com.pelraria.dd.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 在EditText组件下划线
 * 
 */
public class LineEditText extends EditText {

	private Paint mPaint;

	/**
	 * The only constructor takes an AttributeSet, as layout inflation uses; the paint keeps its
	 * default stroke width of 0, which draws a one-pixel hairline.
	 */
	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.BLACK);
	}

	// we need to override the onDraw() method
	@Override
	public void onDraw(Canvas canvas) {
		// super.onDraw runs first so the line lands above the text; with height 48 and width 200
		// it runs from x 0 to 199 at y 47.
		super.onDraw(canvas);

		// draw the lines
		canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, mPaint);
	}
}
