package com.valdetec.devicecarbon.app;

import android.os.Build;

import com.ning.http.client.AsyncHttpClient;
import com.valdetec.api.ApiConnectionConfiguration;
import com.valdetec.api.HttpApiConnectionFactory;
import com.valdetec.api.ValdetecClient;
import com.valdetec.api.ValdetecClientFactory;
import com.valdetec.api.signals.NingSignalsSubscribeActor;
import com.valdetec.api.signals.SignalProviderFactory;
import com.valdetec.api.signals.SilenceOnTheLineBufferedOrderedQueueFactory;
import com.valdetec.api.signals.SocketIoSignalConnectionFactory;
import com.valdetec.app.Locale;
import com.valdetec.contact.ContactInfoProvider;
import com.valdetec.contact.LocalSmsContactInfoProvider;
import com.valdetec.devicecarbon.DeviceCarbonService;
import com.valdetec.devicecarbon.features.AccountSyncFeature;
import com.valdetec.devicecarbon.features.AndroidNetworkFeature;
import com.valdetec.devicecarbon.features.CarbonSignalsAdapterComponent;
import com.valdetec.devicecarbon.features.CarbonTransmitFeature;
import com.valdetec.devicecarbon.features.PhoneCallSyncFeature;
import com.valdetec.devicecarbon.features.StartForegroundServiceFeature;
import com.valdetec.devicecarbon.features.StartSignalServiceOnStartFeature;
import com.valdetec.devicecarbon.features.VerifySimFeature;
import com.valdetec.devicecarbon.features.capture.InboundMmsIntentComponent;
import com.valdetec.devicecarbon.features.capture.InboundSmsCarbonCommandFeature;
import com.valdetec.devicecarbon.features.capture.MmsCarbonCaptureFeature;
import com.valdetec.devicecarbon.features.capture.SmsCarbonCaptureFeature;
import com.valdetec.devicecarbon.features.capture.SmsInboundIntentComponent;
import com.valdetec.devicecarbon.features.debug.LogsUploadFeature;
import com.valdetec.devicecarbon.features.debug.StatusUploadFeature;
import com.valdetec.devicecarbon.features.enable.CarbonEnableFeature;
import com.valdetec.devicecarbon.features.enable.CarbonEnableReliableDeliverySenderFeature;
import com.valdetec.devicecarbon.features.metrics.MetricsFeature;
import com.valdetec.devicecarbon.features.metrics.MetricsReliableDeliverySenderFeature;
import com.valdetec.devicecarbon.features.proxy.CarbonProxyFeature;
import com.valdetec.devicecarbon.features.proxy.CarbonProxyReliableDeliverySenderFeature;
import com.valdetec.devicecarbon.features.proxy.DownloadMmsResolverReliableDeliverySenderFeature;
import com.valdetec.devicecarbon.features.proxy.UploadMmsResolverReliableDeliverySenderFeature;
import com.valdetec.devicecarbon.features.push.GooglePushFeature;
import com.valdetec.devicecarbon.features.push.GooglePushReliableDeliverySenderFeature;
import com.valdetec.devicecarbon.features.signup.DotSignupDoneFeature;
import com.valdetec.devicecarbon.features.signup.SessionChallengeFeature;
import com.valdetec.devicecarbon.features.signup.SessionChallengeReliableDeliverySenderFeature;
import com.valdetec.devicecarbon.features.sync.CarbonDeleteFeature;
import com.valdetec.devicecarbon.features.sync.CarbonReadDeleteSyncFeature;
import com.valdetec.devicecarbon.features.sync.CarbonReadFeature;
import com.valdetec.devicecarbon.features.sync.CarbonSyncReliableDeliverySenderFeature;
import com.valdetec.devicecarbon.features.sync.InitialImportContactSyncFeature;
import com.valdetec.devicecarbon.features.sync.InitialImportMessageSyncFeature;
import com.valdetec.framework.Plugin;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.service.BrokerService;
import com.valdetec.important.ImportantTaskExecutor;
import com.valdetec.reliable.retry.ExponentialBackoffRetryStrategy;
import com.valdetec.reliable.retry.RetryStrategy;
import com.valdetec.reliabledelivery.ReliableDeliveryFeature;
import com.valdetec.signals.SignalServiceConfiguration;
import com.valdetec.signals2.presence.Presence;
import com.valdetec.signals2.presence.UserAgent;
import com.valdetec.signals2.presence.UserAgentCategory;
import com.valdetec.timers.Timer;
import com.valdetec.util.DynamicServiceInjectionUtil;
import com.valdetec.util.Factory;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.SmsIntentConverter;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Builds the device-carbon service setup: registers core and app plugins, sets the presence and
 * user agent, and creates the API and signals client.
 */
public class DeviceCarbonConfiguration extends SignalServiceConfiguration {

    private static final String SUBSCRIBE_URL = "/signal/subscribe";

    /**
     * One static HTTP client is shared by every instance of this configuration. Only the signals
     * subscribe actor uses it.
     */
    private static final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    @Inject
    protected Timer timer;

    @Inject
    private ImportantTaskExecutor importantTaskExecutor;

    @Inject
    @Named("store")
    protected KeyValueStore<String, String> store;

    @Inject
    @Named("settings")
    protected KeyValueStore<String, String> settings;

    private UserAgent userAgent;
    protected ContactInfoProvider contactInfoProvider;

    @Inject
    private Locale locale;

    /**
     * Only this constructor sets "zw_env" to "prod-http". The no-arg constructor leaves the
     * property as it is.
     */
    public DeviceCarbonConfiguration(Class<? extends BrokerService<? extends AndroidConfiguration>> serviceClass) {
        super(serviceClass);
        System.setProperty("zw_env", "prod-http");
    }

    public DeviceCarbonConfiguration() {
        super(DeviceCarbonService.class);
    }

    /**
     * The base setup runs first, so setupCore and setupUtilities have run before the app plugins
     * below are registered.
     */
    @Override
    public void setup() {
        super.setup();

        setupPlugins();
    }

    @Override
    protected void setupUtilities() {
        super.setupUtilities();
        // Needs the context's content resolver, so it has to run after the base utilities are set
        // up. Until then the provider is null.
        contactInfoProvider = new LocalSmsContactInfoProvider(context.getContentResolver());
    }

    /**
     * The debug upload features go in first, then the app features in this order. The shown code
     * adds the module last.
     */
    private void setupPlugins() {
        setupDebug();

        getPluginRegistry().register("/app", AndroidNetworkFeature.class);
        getPluginRegistry().register("/app", StartSignalServiceOnStartFeature.class);
        getPluginRegistry().register("/app", InitialImportContactSyncFeature.class);
        getPluginRegistry().register("/app", InitialImportMessageSyncFeature.class);
        getPluginRegistry().register("/app", MetricsFeature.class);
        getPluginRegistry().register("/app", MetricsReliableDeliverySenderFeature.class);
        getPluginRegistry().register("/app", StartForegroundServiceFeature.class);
        getPluginRegistry().register("/app", PhoneCallSyncFeature.class);

        // The same UserAgent instance is given to the presence and to this configuration, so a
        // change made through either is seen by both.
        final Presence presence = new Presence();
        final UserAgent userAgent = createUserAgent();

        presence.setUserAgent(userAgent);

        this.setPresence(presence);
        this.setUserAgent(userAgent);

        addModule(DeviceCarbonModule.class);
    }

    private void setupDebug() {
        getPluginRegistry().register("/app", LogsUploadFeature.class);
        getPluginRegistry().register("/app", StatusUploadFeature.class);
    }

    /**
     * The base core runs first. Then the two "/core" plugins are registered, followed by the
     * "/app" features in listed order.
     */
    @Override
    protected void setupCore() {
        super.setupCore();

        getPluginRegistry().register("/core", VerifySimFeature.class);
        getPluginRegistry().register("/core", DeviceCarbonAccount.class);

        // all our stuff
        getPluginRegistry().register("/app", ReliableDeliveryFeature.class);
        getPluginRegistry().register("/app", InboundSmsCarbonCommandFeature.class);
        getPluginRegistry().register("/app", CarbonReadDeleteSyncFeature.class);
        getPluginRegistry().register("/app", GooglePushFeature.class);
        getPluginRegistry().register("/app", GooglePushReliableDeliverySenderFeature.class);
        getPluginRegistry().register("/app", CarbonProxyFeature.class);
        getPluginRegistry().register("/app", DownloadMmsResolverReliableDeliverySenderFeature.class);
        getPluginRegistry().register("/app", UploadMmsResolverReliableDeliverySenderFeature.class);
        getPluginRegistry().register("/app", CarbonSignalsAdapterComponent.class);
        getPluginRegistry().register("/app", CarbonDeleteFeature.class);
        getPluginRegistry().register("/app", CarbonReadFeature.class);
        getPluginRegistry().register("/app", CarbonProxyReliableDeliverySenderFeature.class);

        // DOT
        getPluginRegistry().register("/app", DotSignupDoneFeature.class);
        getPluginRegistry().register("/app", SessionChallengeFeature.class);
        getPluginRegistry().register("/app", SessionChallengeReliableDeliverySenderFeature.class);
        getPluginRegistry().register("/app", CarbonTransmitFeature.class);
        getPluginRegistry().register("/app", CarbonSyncReliableDeliverySenderFeature.class);

        // Enable
        getPluginRegistry().register("/app", CarbonEnableFeature.class);
        getPluginRegistry().register("/app", CarbonEnableReliableDeliverySenderFeature.class);

        getPluginRegistry().register("/app", MmsCarbonCaptureFeature.class);
        getPluginRegistry().register("/app", SmsCarbonCaptureFeature.class);
        getPluginRegistry().register("/app", InboundMmsIntentComponent.class);

        getPluginRegistry().register("/app", AccountSyncFeature.class);

        // A factory is registered instead of a class because the component needs a converter built
        // from the injected locale. The locale is read only when create() runs, not at
        // registration.
        getPluginRegistry().register("/app", new Factory<Plugin>() {
            @Override
            public Plugin create() {
                return new SmsInboundIntentComponent<>(new SmsIntentConverter(locale.getRegionCodeFormatter()));
            }
        });


    }

    /**
     * The make-model string is the model, then ':', then the manufacturer. The version is the
     * Android release string.
     */
    private static UserAgent createUserAgent() {
        final UserAgent userAgent = new UserAgent();

        userAgent.setBuild("Device_Carbon");
        userAgent.setCategory(UserAgentCategory.Phone);

        userAgent.setVersion(Build.VERSION.RELEASE);

        userAgent.setMakeModel(Build.MODEL + ':' + Build.MANUFACTURER);

        return userAgent;
    }

    /**
     * Builds a fresh client for the given session key. Each call creates new connection and
     * provider factories around the shared timer, executors and task executor.
     */
    @Override
    protected ValdetecClient createValdetecClient(String sessionKey) {
        try {

            RetryStrategy retryStrategy = new ExponentialBackoffRetryStrategy(2, 1.5, 15);
            // Produces "host:port" from the signals host and port.
            String signalsConnectUrl = ApiConnectionConfiguration.SIGNALS_HOST + ':' + ApiConnectionConfiguration.SIGNALS_PORT;
            SocketIoSignalConnectionFactory connectionFactory = new SocketIoSignalConnectionFactory(signalsConnectUrl, importantTaskExecutor, retryStrategy);
            // Each connection factory gets its own executor from the executor factory. The signal
            // provider and the HTTP connection get the factory itself.
            connectionFactory.setExecutor(executorFactory.create());
            connectionFactory.setTimer(timer);

            SignalProviderFactory signalProviderFactory = new SignalProviderFactory();
            signalProviderFactory.setEventExecutorFactory(executorFactory);
            signalProviderFactory.setSignalConnectionFactory(connectionFactory);
            signalProviderFactory.setImportantTaskExecutor(importantTaskExecutor);
            signalProviderFactory.setBufferedOrderedQueueFactory(new SilenceOnTheLineBufferedOrderedQueueFactory(timer));
            // The subscribe endpoint is the API host followed by "/signal/subscribe".
            signalProviderFactory.setSignalsSubscribeActor(new NingSignalsSubscribeActor(asyncHttpClient, ApiConnectionConfiguration.API_HOST + SUBSCRIBE_URL));

            HttpApiConnectionFactory httpApiConnectionFactory = new HttpApiConnectionFactory();
            httpApiConnectionFactory.setSessionKey(sessionKey);
            httpApiConnectionFactory.setExecutorFactory(executorFactory);

            ValdetecClientFactory valdetecClientFactory = new ValdetecClientFactory(httpApiConnectionFactory, signalProviderFactory, importantTaskExecutor, executorFactory);

            return valdetecClientFactory.create();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public ContactInfoProvider getContactInfoProvider() {
        return contactInfoProvider;
    }

    public void setContactInfoProvider(ContactInfoProvider contactInfoProvider) {
        this.contactInfoProvider = contactInfoProvider;
    }


    /**
     * Reads the "portal" entry from the app's meta-data. The cast means a non-string value throws
     * ClassCastException.
     */
    public String getPortal() {
        return (String) DynamicServiceInjectionUtil.getMetaData(context, "portal");
    }

    public UserAgent getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(UserAgent userAgent) {
        this.userAgent = userAgent;
    }

}
