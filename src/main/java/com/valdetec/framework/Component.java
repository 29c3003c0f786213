/*
 * Base plugin whose parent is both a Plugin and a Broker; init wraps that parent in a BrokerAgent,
 * linked to this component, through which the publish and subscribe helpers go. The UriAgent
 * overloads simply pass uri.getUri() on.
 */
package com.valdetec.framework;

import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.BrokerAgent;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.UriAgent;

public abstract class Component<T extends Plugin<?>  & Broker> extends PluginBase<T> {

    protected BrokerAgent agent = null;

    /**
     * The agent is built and initialized before super.init, and stays null until then, so
     * publishing or subscribing earlier throws NullPointerException.
     */
    @Override
    public void init(final T parent) {
        agent = new BrokerAgent((Broker) parent);
        link(agent);
        agent.init(this);

        super.init(parent);
    }

    @Override
    protected void onDestroy() {
        // noop
    }

    protected void publish(final UriAgent uri) {
        publish(uri.getUri());
    }

    protected void publish(UriAgent uri, Object... args) {
        publish(uri.getUri(), args);
    }

    public void publish(String uri) {
        agent.publish(uri);
    }

    protected void publish(String uri, Object... args) {
        agent.publish(uri, args);
    }

    protected void publish(String uri, EventData e) {
        agent.publish(uri, e);
    }

    protected void subscribe(String uri, Callback callback) {
        agent.subscribe(uri, callback);
    }

    protected void subscribe(UriAgent uriAgent, Callback callback) {
        subscribe(uriAgent.getUri(), callback);
    }

}
