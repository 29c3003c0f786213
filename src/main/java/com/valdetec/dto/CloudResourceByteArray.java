/*
 * Holds a fetched resource as a byte array with its content type and offers two cached views of
 * it: a bounded bitmap drawable for non-HTML content, and a check whether HTML content mentions
 * Google Maps. Both results are computed on the first call and kept, so data and contentType
 * should be set before either getter is used.
 */
package com.valdetec.dto;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class CloudResourceByteArray {
	
	private static final int MAX_DIMENSION = 160;
	private static final int PAD = 4;
	
	private String contentType;
	private byte[] data;
	private Drawable drawable;
	private Boolean identifiedAsLocation;

	public String getContentType() {
		return contentType;
	}

	public CloudResourceByteArray setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public byte[] getData() {
		return data;
	}

	public CloudResourceByteArray setData(byte[] data) {
		this.data = data;
		return this;
	}

	public synchronized Drawable getDrawable() {
		// HTML is never decoded as an image; the prefix test is case-insensitive, so "text/html;
		// charset=utf-8" is skipped as well.
		if (contentType != null && !contentType.toUpperCase().startsWith("TEXT/HTML") && data != null && drawable == null) {
			drawable = new BitmapDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
			drawable.mutate();
			int w = drawable.getIntrinsicWidth();
		    int h = drawable.getIntrinsicHeight();
		    // Same bounds rule as the stream variant: a 50x200 image gets the rect (4,4,54,164).
		    Rect rect = new Rect(PAD, PAD, w > MAX_DIMENSION ? MAX_DIMENSION + PAD : w + PAD, h > MAX_DIMENSION ? MAX_DIMENSION + PAD : h + PAD);
		    drawable.setBounds(rect);
		}
		return drawable;
	}
	
	public boolean isIdentifiedAsLocationRedirectURL() {
		// The answer is computed once, so later changes to data or content type are not seen.
		if (identifiedAsLocation != null) {
			return identifiedAsLocation;
		}
		if (data != null && contentType != null && contentType.toUpperCase().startsWith("TEXT/HTML")) {
			// Bytes are turned into text with the platform default charset and searched
			// case-insensitively.
			identifiedAsLocation = new Boolean(new String(data).toUpperCase().contains("GOOGLE MAPS"));
		} else {
			// Anything that is not HTML, or has no data or content type, is recorded as false.
			identifiedAsLocation = new Boolean(false);
		}
		return identifiedAsLocation;
	}

}
