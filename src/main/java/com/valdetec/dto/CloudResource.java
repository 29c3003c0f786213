/*
 * Holds a fetched resource's content type and raw input stream, and decodes the stream into a
 * bounded bitmap drawable the first time it is asked for. The setters return this so calls can be
 * chained, and getDrawable returns null until both content type and stream have been set.
 */
package com.valdetec.dto;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public class CloudResource {
	
	private static final int MAX_DIMENSION = 160;
	private static final int PAD = 4;
	
	private String contentType;
	private InputStream inputStream;
	private Drawable drawable;
	
	public CloudResource() {
	}
	
	public String getContentType() {
		return contentType;
	}

	public CloudResource setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public CloudResource setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
		return this;
	}

	/**
	 * Synchronized so the stream is read and decoded once; later calls return the cached drawable
	 * even if the setters are called again.
	 */
	public synchronized Drawable getDrawable() {
		if (contentType != null && inputStream != null && drawable == null) {
			drawable = new BitmapDrawable(BitmapFactory.decodeStream(inputStream));
			drawable.mutate();
			int w = drawable.getIntrinsicWidth();
		    int h = drawable.getIntrinsicHeight();
		    // Bounds start at (4,4) and each side is capped at 160, so a 300x100 bitmap gets the
		    // rect (4,4,164,104).
		    Rect rect = new Rect(PAD, PAD, w > MAX_DIMENSION ? MAX_DIMENSION + PAD : w + PAD, h > MAX_DIMENSION ? MAX_DIMENSION + PAD : h + PAD);
		    drawable.setBounds(rect);
		}
		return drawable;
	}

}
