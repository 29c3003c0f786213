/*
 * Wraps another loader and retries calls that fail with UnknownHostException while the phone's
 * call state is off-hook. Each retry first sleeps the calling thread for five minutes, and the
 * call state is read again after every failure. When no call is active, or the retry limit is used
 * up, the exception is rethrown. All other exceptions, including an interrupt during the sleep,
 * pass straight to the caller. search, query and queryAll follow the same loop.
 */
package com.valdetec.resources;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.valdetec.resource.ResourceLoader;

import java.net.UnknownHostException;
import java.util.List;

public class CDMASafeResourceLoader<TKey, TValue> implements ResourceLoader<TKey, TValue> {
    private final ResourceLoader<TKey, TValue> internal;
    private final Context context;

    public CDMASafeResourceLoader(Context context, ResourceLoader<TKey, TValue> internal) {
        this.internal = internal;
        this.context = context;
    }

    @Override
    public boolean search(TKey key) throws Exception {
        // attempts values 0 through 20 pass the check, so there are at most 21 sleeps of 300000
        // ms, 105 minutes in all. The 22nd failure is then rethrown.
        int attempts = 0;
        while (true) {
            try {
                return internal.search(key);
            } catch (UnknownHostException e) {
                // The call state is read after each failure, so once the call ends the next
                // failure is rethrown at once.
                TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK && attempts <= 20) {
                    Thread.sleep(5 * 60 * 1000);
                    attempts++;
                } else {
                    throw e;
                }
            }
        }
    }

    @Override
    public TValue query(TKey key) throws Exception {
        // Same retry loop and limits as search.
        int attempts = 0;
        while (true) {
            try {
                return internal.query(key);
            } catch (UnknownHostException e) {
                TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK && attempts <= 20) {
                    Thread.sleep(5 * 60 * 1000);
                    attempts++;
                } else {
                    throw e;
                }
            }
        }
    }

    @Override
    public List<TValue> queryAll(List<TKey> key) throws Exception {
        // Same retry loop and limits as search, applied to the whole list: a retry repeats every
        // key.
        int attempts = 0;
        while (true) {
            try {
                return internal.queryAll(key);
            } catch (UnknownHostException e) {
                TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK && attempts <= 20) {
                    Thread.sleep(5 * 60 * 1000);
                    attempts++;
                } else {
                    throw e;
                }
            }
        }
    }
}
