package com.valdetec.devicecarbon.features;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the com.valdetec.account type, which AccountSyncFeature adds explicitly. There is no
 * sign-in screen and no credential, so every request is unsupported; removal is allowed (the default).
 */
public class AccountAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AbstractAccountAuthenticator(this) {
            @Override
            public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                    String[] requiredFeatures, Bundle options) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                    Bundle options) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getAuthTokenLabel(String authTokenType) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                    Bundle options) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
                throw new UnsupportedOperationException();
            }
        }.getIBinder();
    }
}
