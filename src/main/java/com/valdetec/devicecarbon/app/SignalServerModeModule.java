package com.valdetec.devicecarbon.app;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.valdetec.signals.features.sockets.reconnect.ReconnectManagerBase;
import com.valdetec.signals.features.sockets.reconnect.SocketServiceReconnectManager;

import javax.inject.Singleton;

public class SignalServerModeModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    ReconnectManagerBase provideReconnectManager() {
        return new SocketServiceReconnectManager();
    }
}
