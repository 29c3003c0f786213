/*
 * Holds the socket preference store that SocketServiceReconnectManager reads and writes in next.
 * The store starts null, so setStore must be called before next.
 */
package com.valdetec.signals.features.sockets.reconnect;

import com.valdetec.signals.features.sockets.SocketPreferences;
import com.valdetec.util.KeyValueStore;

import java.util.Date;

public abstract class ReconnectManagerBase implements ReconnectManager {

    public KeyValueStore<SocketPreferences, String> getStore() {
        return this.store;
    }

    public void setStore(KeyValueStore<SocketPreferences, String> store) {
        this.store = store;
    }

    protected KeyValueStore<SocketPreferences, String> store;


    @Override
    public abstract Date next(long lastConnected);
}
