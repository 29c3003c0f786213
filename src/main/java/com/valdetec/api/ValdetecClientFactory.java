package com.valdetec.api;

import com.valdetec.api.signals.SignalProviderFactory;
import com.valdetec.executors.CommonExecutorFactory;
import com.valdetec.executors.CommonExecutorTypes;
import com.valdetec.important.ImportantTaskExecutor;
import com.valdetec.util.Factory;

/**
 * Builds a client with a new HTTP connection and a new signal provider.
 */
public class ValdetecClientFactory implements Factory<ValdetecClient> {

    private final HttpApiConnectionFactory connectionFactory;
    private final SignalProviderFactory signalProviderFactory;
    private final ImportantTaskExecutor importantTaskExecutor;
    private final CommonExecutorFactory executorFactory;

    public ValdetecClientFactory(HttpApiConnectionFactory connectionFactory, SignalProviderFactory signalProviderFactory,
                                 ImportantTaskExecutor importantTaskExecutor, CommonExecutorFactory executorFactory) {
        this.connectionFactory = connectionFactory;
        this.signalProviderFactory = signalProviderFactory;
        this.importantTaskExecutor = importantTaskExecutor;
        this.executorFactory = executorFactory;
    }

    @Override
    public ValdetecClient create() {
        return new DefaultValdetecClient(executorFactory.create(CommonExecutorTypes.BOSS, "ValdetecClient"), importantTaskExecutor,
                connectionFactory.create(), signalProviderFactory.create());
    }
}
