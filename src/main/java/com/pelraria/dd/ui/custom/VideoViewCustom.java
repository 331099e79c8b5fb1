/*
 * Sizes a video view from outside: the caller sets the dimensions and the view reports exactly
 * those, whatever space the parent offers.
 */
package com.pelraria.dd.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that measures itself to the size given by setDimensions.
 */
public class VideoViewCustom extends VideoView {

	private int videoWidth;

	private int videoHeight;

	public VideoViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDimensions(int w, int h) {
		this.videoWidth = w;
		this.videoHeight = h;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; before setDimensions both fields are 0, so the view
		// measures 0 by 0.
		setMeasuredDimension(videoWidth, videoHeight);
	}
}
