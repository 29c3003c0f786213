package com.valdetec.devicecarbon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.valdetec.api.ApiServerSupport;
import com.valdetec.framework.pubsub.BrokerPlugin;
import com.valdetec.stubs.StubApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/**
 * Does the phone's part for the app under Robolectric: the run's stand-in cloud, DeviceCarbonService created
 * when first needed and its binder handed to whoever binds it, each intent started for it delivered to
 * onStartCommand, and the main looper run. It records every uri the broker publishes.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> published = new ArrayList<String>();
    /** Intents started for other services than DeviceCarbonService (e.g. the push REGISTER request). */
    public final List<Intent> startedElsewhere = new ArrayList<Intent>();
    private ServiceController<DeviceCarbonService> service;
    private int startId;

    public AppHost() {
        cloud();
        PhoneProviders.install();
        Logger broker = (Logger) LoggerFactory.getLogger(BrokerPlugin.class);
        AppenderBase<ILoggingEvent> recorder = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                String message = event.getFormattedMessage();
                if (message.startsWith("publish: ")) {
                    synchronized (published) {
                        published.add(message.substring(9).split(" ")[0]);
                    }
                }
            }
        };
        recorder.start();
        broker.addAppender(recorder);
        broker.setLevel(ch.qos.logback.classic.Level.DEBUG);
    }

    /** The stand-in cloud of this run (one per JVM: ApiConnectionConfiguration reads its hosts once). */
    public static StubApiServer cloud() {
        try {
            return ApiServerSupport.server();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public DeviceCarbonService service() {
        if (service == null) {
            service = Robolectric.buildService(DeviceCarbonService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceCarbonService.class),
                    service.get().onBind(new Intent(app, DeviceCarbonService.class)));
        }
        return service.get();
    }

    /** Runs the main looper and hands started intents to the service, for the given time. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null
                        && DeviceCarbonService.class.getName().equals(intent.getComponent().getClassName())) {
                    service().onStartCommand(intent, 0, ++startId);
                } else {
                    startedElsewhere.add(intent);
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    public boolean published(String uri) {
        synchronized (published) {
            return published.contains(uri);
        }
    }

    /** Runs the app in steps until the condition holds or the time is up; returns the condition. */
    public boolean until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(100);
        }
        return condition.getAsBoolean();
    }
}
