/*
 * Publishes a named sound to "/sound/play" for three events: app start, signals connected and
 * signals disconnected, each handled by its own callback registered in onInit.
 */
package com.valdetec.signals.features.debug;

import com.valdetec.framework.Feature;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

public class SoundOnVariousEventsFeature extends Feature<Configuration> {

    private Callback onAppStarted = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            // Publishes through this feature, while the two callbacks below publish through
            // parent.
            publish("/sound/play", "1up");
        }
    };

    private final Callback onConnected = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            // Ignores the event data; every connected event plays the same sound.
            parent.publish("/sound/play", "coin");
        }
    };

    private final Callback onDisconnected = new Callback() {
        @Override
        public void notify(String uri, EventData eventData) throws Exception {
            parent.publish("/sound/play", "falling");
        }
    };

    @Override
    protected void onInit() {
        subscribe("/app/started", onAppStarted);
        subscribe("/signals/connected", onConnected);
        subscribe("/signals/disconnected", onDisconnected);
    }
}
