package com.valdetec.concurrency;

import com.valdetec.resource.ResourceProvider;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Sessionized/timestampeed Notifier.
 * 
 *
 */
public class SessionedNotifier {

    private static final Logger logger = LoggerFactory.getLogger(SessionedNotifier.class);
    /**
     * A set that keeps track of all sessions handed out by getClearSession() that are not yet cleared.
     */
    private final Set<Long> uncleared = new HashSet<Long>();

    private final ResourceProvider<Long> sessionProvider;

    /**
     * We want to inject this class with the heart of the notifier logic.
     * You provide us with a facotry that we can use to create new sessions every time getClearSession
     * is called.
     *
     * This provider will be responsible for figuring out the next session identifer.
     * @param sessionProvider
     */
    public SessionedNotifier(ResourceProvider<Long> sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    /**
     * We have handed out a new session.
     *
     * If we have any sessionized state, feel free to start it again here. It was stopped the last time
     * this method was called.
     *
     * @return the new session
     */
    public long getClearSession() {
        // Ask the generator for a new session.
        long returnVal;
        // Any failure of the provider surfaces as an unchecked RuntimeException.
        try {
            returnVal = sessionProvider.provide();
        } catch (Exception e) {
            throw new RuntimeException("This should never happen");
        }

        // Tell anyone who's blocking that we are alive.
        synchronized (uncleared) {
            // If the provider returns an id that is still uncleared, its waiters are woken first,
            // and the id is then added back below.
            if (uncleared.remove(returnVal)) {
                uncleared.notifyAll();
            }
        }

        synchronized (uncleared) {
           // The new session counts as uncleared until cleared(session) removes it.
           uncleared.add(returnVal);
        }

        return returnVal;
    }

    /**
     * Wakes every waiter, and each one re-checks its own session. Clearing an unknown id still
     * wakes them all.
     */
    protected void cleared(long session) {
        synchronized (uncleared) {
            uncleared.remove(session);
            uncleared.notifyAll();
        }
    }

    /**
     * Block you until this session is cleared.
     *
     * @param session the session to hold up for
     */
    public void blockTillCleared(long session) {
        // Loops because notifyAll wakes waiters of every session. Returns as soon as the session
        // is absent, including for ids never handed out. An interrupt is logged and waiting
        // continues.
        while (true) {
            synchronized (uncleared) {
                if (uncleared.contains(session)) {
                    try {
                        uncleared.wait();
                    } catch (InterruptedException e) {
                        logger.error("ERROR:", e);
                    }
                } else {
                    return;
                }

            }
        }
    }
}
