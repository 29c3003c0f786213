package com.valdetec.devicecarbon.features.push;

import com.valdetec.android.push.AbstractGooglePushFeature;
import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.devicecarbon.DeviceCarbonUtil;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.Application;
import com.valdetec.util.StringUtil;

import java.util.UUID;

import javax.inject.Inject;

public class GooglePushFeature extends AbstractGooglePushFeature<DeviceCarbonConfiguration> {

    public static final String GOOGLE_PUSH_WAKE = "google-push-wakelock_";
    public static final int WAKELOCK_DURATION_MILLIS = 15000;

    @Inject
    WakeLockManager wakeLockManager;

    @Override
    protected void performWork() {
        wakeLockManager.acquire(getWakeLockKey(), WAKELOCK_DURATION_MILLIS);

        super.performWork();
    }

    private String getWakeLockKey() {
        return GOOGLE_PUSH_WAKE + UUID.randomUUID().toString().substring(0, 4);
    }

    @Override
    protected boolean shouldRegister() {
        return super.shouldRegister() && DeviceCarbonUtil.isDeviceCarbonOn(getApplication(), getSettings());
    }

    @Override
    protected boolean hasSessionKey() {
        return StringUtil.exists(((DeviceCarbonConfiguration) ((Application) parent).configuration).getAccount()
                .getSessionKey());
    }

}
