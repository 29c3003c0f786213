/*
 * WebView that loads the spinner.gif asset when created and uses a fully transparent background
 * colour (ARGB 0).
 */
package com.valdetec.devicecarbon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SpinnerWebView extends WebView {

    public SpinnerWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadUrl("file:///android_asset/spinner.gif");
        setBackgroundColor(0);
    }
}
