package com.valdetec.devicecarbon.features;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.valdetec.android.WakefulService;
import com.valdetec.devicecarbon.DeviceCarbonService;

/**
 * The contacts sync adapter of the com.valdetec.account type. Each sync the system runs starts DeviceCarbonService
 * with com.valdetec.account.SYNC, on which AccountSyncFeature pages the cloud's contacts in.
 */
public class ContactsSyncAdapterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AbstractThreadedSyncAdapter(this, true) {
            @Override
            public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                    SyncResult syncResult) {
                WakefulService.sendWakefulWork(getContext(), DeviceCarbonService.class, "com.valdetec.account.SYNC");
            }
        }.getSyncAdapterBinder();
    }
}
