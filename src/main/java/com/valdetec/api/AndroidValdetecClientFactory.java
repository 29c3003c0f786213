/*
 * Assembles a ValdetecClient from three collaborators: a connection factory, an executor factory
 * and a scheduler. create() builds the connection first and, only if that succeeds, wraps it in a
 * DefaultValdetecClient together with a BOSS executor and an ImportantTaskExecutor. newInstance
 * wires the Android pieces, and one wake-lock-backed executor factory is shared by both the HTTP
 * connection factory and this factory.
 */
package com.valdetec.api;

import android.content.Context;

import com.valdetec.concurrency.DebuggingLayeredWakeLockManager;
import com.valdetec.executors.AndroidCommonExecutorFactory;
import com.valdetec.executors.CommonExecutorFactory;
import com.valdetec.executors.CommonExecutorTypes;
import com.valdetec.important.ImportantTaskExecutor;
import com.valdetec.important.Scheduler;
import com.valdetec.util.Factory;

import java.net.NoRouteToHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a ValdetecClient from a connection factory, executor factory and scheduler. All three must
 * be set before create(), because create() dereferences them without checks.
 */
public class AndroidValdetecClientFactory implements Factory<ValdetecClient> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AndroidValdetecClientFactory.class);

    private Scheduler scheduler;
    private Factory<ApiConnection> connectionFactory;
    private CommonExecutorFactory executorFactory;

    @Override
    public ValdetecClient create() {
        ApiConnection connection;

        try {
            // A failure here is logged and turned into a null return rather than an exception, so
            // callers of create() and newInstance must check for null.
            connection = connectionFactory.create();
        } catch (Exception e) {
            LOGGER.error("Exception creating: " + e);
            return null;
        }

        // The executor is created under the name "ValdetecClient", and the last constructor
        // argument is passed as null.
        DefaultValdetecClient defaultValdetecClient = new DefaultValdetecClient(
                executorFactory.create(CommonExecutorTypes.BOSS, "ValdetecClient"), new ImportantTaskExecutor(scheduler),
                connection, null
        );

        return defaultValdetecClient;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public CommonExecutorFactory getExecutorFactory() {
        return executorFactory;
    }

    public void setExecutorFactory(CommonExecutorFactory executorFactory) {
        this.executorFactory = executorFactory;
    }

    public Factory<ApiConnection> getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(Factory<ApiConnection> connectionFactory) {
        this.connectionFactory = connectionFactory;
    }


    /**
     * The session key goes only to the HTTP connection factory; the result is null whenever the
     * connection cannot be created.
     */
    public static ValdetecClient newInstance(Context context, Scheduler scheduler, String sessionKey) throws NoRouteToHostException {

        // This single factory instance is handed to both the connection factory and the client
        // factory, so both draw executors from the same wake-lock manager.
        CommonExecutorFactory executorFactory = new AndroidCommonExecutorFactory(new DebuggingLayeredWakeLockManager(context, scheduler));

        HttpApiConnectionFactory connectionFactory = new HttpApiConnectionFactory();
        connectionFactory.setSessionKey(sessionKey);
        connectionFactory.setExecutorFactory(executorFactory);

        AndroidValdetecClientFactory factory = new AndroidValdetecClientFactory();
        factory.setScheduler(scheduler);
        factory.setConnectionFactory(connectionFactory);
        factory.setExecutorFactory(executorFactory);

        return factory.create();
    }

}
