/*
 * Delivers one published event. It first notifies every callback registered under "*", then the
 * callbacks of each scope parsed from the uri. Callback exceptions are logged and delivery
 * continues with the next callback.
 */
package com.valdetec.framework.pubsub;

import com.valdetec.util.CollectionUtil;
import com.valdetec.util.Directory;

import java.util.Collection;

import org.slf4j.Logger;

public class PubSubWorker implements Runnable {

    private Logger logger;
    private Directory<String, Callback> directory;
    private String uri;
    private EventData args;
    private String string;

    public PubSubWorker(Logger logger, Directory<String, Callback> directory, String uri, EventData args) {
        this.logger = logger;
        this.directory = directory;
        this.uri = uri;
        this.args = args;
    }

    @Override
    public void run() {

        boolean ran = false;

        // Callbacks under "*" receive every publish, whatever its uri.
        Collection<Callback> globalCallbacks = directory.get("*");

        if (!CollectionUtil.isNullOrEmpty(globalCallbacks)) {

            for (Callback globalCallback : globalCallbacks) {
                ran = true;

                try {
                    globalCallback.notify(uri, args);
                } catch (Exception e) {
                    // Global failures also print a stack trace; scoped failures below log only the
                    // message.
                    logger.error("Exception in global notify: " + e);
                    e.printStackTrace();
                }
            }

        }

        Collection<String> scopes = UriUtil.parseIntoScopes(uri);

        if (!CollectionUtil.isNullOrEmpty(scopes)) {

            for (String scope : scopes) {

                Collection<Callback> callbacks = directory.get(scope);

                if (!CollectionUtil.isNullOrEmpty(callbacks)) {

                    // The scope's list is locked while iterating, so a synchronized wrapper stays
                    // held during the traversal.
                    synchronized (callbacks) {

                        for (final Callback callback : callbacks) {
                            ran = true;
                            try {
                                callback.notify(uri, args);
                            } catch (Exception e) {
                                logger.error("Error in the broker plugin: " + e);
                            }

                        }

                    }

                }

            }

            // The warning is reached only when the uri yields scopes, so a uri with no scopes logs
            // nothing even when nobody listens.
            if (!ran) {
                logger.warn("No subscribers to " + uri);
            }

        }

    }

    @Override
    public String toString() {
        // The label is built lazily on the first call and then reused.
        if (string == null) {
            string = String.format("[PubSubWorker: %s]", uri);
        }

        return string;
    }

}
