/*
 * WebView that displays the asset ajax-loader.gif on a transparent background at a 190 percent
 * initial scale.
 */
package com.valdetec.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SpinnerView extends WebView {
    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);
        setInitialScale(190);
        loadUrl("file:///android_asset/ajax-loader.gif");
    }
}
