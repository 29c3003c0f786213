package com.valdetec.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread by posting them to the main looper.
 */
public final class Toaster {

    private Toaster() {
    }

    public static void forceShowLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void forceShowShort(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    private static void show(final Context context, final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

}
