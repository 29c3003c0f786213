package com.valdetec.api.signals;

import com.valdetec.executors.CommonExecutorFactory;
import com.valdetec.executors.CommonExecutorTypes;
import com.valdetec.important.ImportantTaskExecutor;

/**
 * Builds a socket.io signal provider from the parts set on it.
 */
public class SignalProviderFactory {

    private CommonExecutorFactory eventExecutorFactory;
    private SocketIoSignalConnectionFactory signalConnectionFactory;
    private ImportantTaskExecutor importantTaskExecutor;
    private SilenceOnTheLineBufferedOrderedQueueFactory bufferedOrderedQueueFactory;
    private NingSignalsSubscribeActor signalsSubscribeActor;

    public SignalProvider create() {
        return new SocketIoSignalProvider(signalConnectionFactory, signalsSubscribeActor, bufferedOrderedQueueFactory,
                eventExecutorFactory.create(CommonExecutorTypes.EVENTS, "SignalProvider"));
    }

    public void setEventExecutorFactory(CommonExecutorFactory eventExecutorFactory) {
        this.eventExecutorFactory = eventExecutorFactory;
    }

    public void setSignalConnectionFactory(SocketIoSignalConnectionFactory signalConnectionFactory) {
        this.signalConnectionFactory = signalConnectionFactory;
    }

    public void setImportantTaskExecutor(ImportantTaskExecutor importantTaskExecutor) {
        this.importantTaskExecutor = importantTaskExecutor;
    }

    public void setBufferedOrderedQueueFactory(SilenceOnTheLineBufferedOrderedQueueFactory bufferedOrderedQueueFactory) {
        this.bufferedOrderedQueueFactory = bufferedOrderedQueueFactory;
    }

    public void setSignalsSubscribeActor(NingSignalsSubscribeActor signalsSubscribeActor) {
        this.signalsSubscribeActor = signalsSubscribeActor;
    }
}
