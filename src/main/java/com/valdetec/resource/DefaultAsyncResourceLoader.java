/*
 * Runs loads from a wrapped ResourceLoader in two ways: on an Executor with callbacks, or on the
 * calling thread while it blocks. Concurrent requests for the same key are joined so that one load
 * serves them all. queriesOut and searchesOut map each key with a load in progress to a stack of
 * waiting callbacks; runQuery and runSearch call the source, detach that stack and hand one result
 * to every callback in it. Executor tasks first pass a pause gate guarded by running, which pause
 * and resume drive, and the inherited queryAll calls the blocking query once per key.
 */
package com.valdetec.resource;

import com.valdetec.collection.FixedDepthStack;
import com.valdetec.collection.Stack;
import com.valdetec.concurrency.Callback;
import com.valdetec.concurrency.EventArgs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAsyncResourceLoader<TKey, TValue> extends DefaultResourceLoader<TKey, TValue> implements AsyncResourceLoaderAdapter<TKey, TValue> {
    private static final Logger logger = LoggerFactory.getLogger(DefaultAsyncResourceLoader.class);

    /**
     * Tasks that have passed the pause gate and not yet finished; pause waits for this to empty,
     * and its monitor also guards isPaused and holds paused tasks.
     */
    private final Set<Object> running = new HashSet<Object>();

    private boolean isPaused;
    /**
     * Finishing tasks notify this monitor so a pausing thread rechecks running.
     */
    private final Object pauseLock = new Object();

    /**
     * A non-null entry means a query for that key is in flight; requests arriving meanwhile push
     * their callback onto it instead of starting a second load.
     */
    private final Map<TKey, Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>>> queriesOut =
            new HashMap<TKey, Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>>>();
    private final Map<TKey, Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>>> searchesOut =
            new HashMap<TKey, Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>>>();

    private final int cap;
    protected ResourceLoader<TKey, TValue> resourceLoader;
    private final Executor executors;
    /**
     * When true, search is answered by query, with true meaning the query returned a non-null
     * value.
     */
    private final boolean useQueryForSearch;

    public DefaultAsyncResourceLoader(ResourceLoader<TKey, TValue> resourceLoader, Executor executors, boolean useQueryForSearch, int depth) {
        cap = depth;
        this.resourceLoader = resourceLoader;
        this.executors = executors;
        this.useQueryForSearch = useQueryForSearch;
    }

    /**
     * Leaves resourceLoader unset, for subclasses that assign it themselves.
     */
    protected DefaultAsyncResourceLoader(Executor executors, boolean useQueryForSearch, int depth) {
        cap = depth;
        this.useQueryForSearch = useQueryForSearch;
        this.executors = executors;
    }

    public void search(final TKey key, final Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>> callback) {
        if (useQueryForSearch) {
            // A non-null value becomes true; tag and throwable are copied, and a null EventArgs is
            // forwarded as null.
            query(key, new Callback<AsyncResourceLoaderAdapter<TKey,TValue>, EventArgs<TValue>>() {
                public void onComplete(AsyncResourceLoaderAdapter<TKey, TValue> sender, EventArgs<TValue> value) {
                    if (value == null) callback.onComplete(sender, null);
                    else {
                        EventArgs<Boolean> forwarding = new EventArgs<Boolean>();
                        forwarding.result = value.result != null;
                        forwarding.tag = value.tag;
                        forwarding.throwable = value.throwable;
                        callback.onComplete(sender, forwarding);
                    }
                }
            });
        } else {
            // Check and insert under one lock, so of two concurrent first requests only one
            // creates the stack and submits a task.
            synchronized (searchesOut){
                Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>> outAlready = searchesOut.get(key);
                if(outAlready != null){
                    outAlready.push(callback);
                }else{
                    // Given a callback, completes it at once with false and a new Throwable, so
                    // its owner sees an error rather than an answer.
                    Callback<Object, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>> finishCallback = new Callback<Object, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>>() {
                        public void onComplete(Object sender, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>> value) {
                            if (value != null){
                                EventArgs<Boolean> result = new EventArgs<Boolean>();
                                result.result = false;
                                result.throwable = new Throwable();
                                value.onComplete(null, result);
                            }
                        }
                    };
                    Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>> stack = new
                            FixedDepthStack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>>(cap, finishCallback);
                    stack.push(callback);
                    // Registered before the task is submitted, so a request arriving while the
                    // task is queued or running joins this stack.
                    searchesOut.put(key, stack);

                    executors.execute(new Runnable() {
                        public void run() {
                            try {
                                synchronized (running) {
                                    // Looping rechecks the flag after each wakeup. On interrupt
                                    // the task stops waiting and runs anyway, keeping the thread's
                                    // interrupt flag set.
                                    while (isPaused) {
                                        try {
                                            running.wait();
                                        } catch (InterruptedException e) {
                                            logger.error("ERROR:", e);
                                            Thread.currentThread().interrupt();
                                            break;
                                        }
                                    }
                                    // Added in the same lock hold as the isPaused check, so a
                                    // pause that has set the flag counts every task already past
                                    // the gate.
                                    running.add(this);
                                }
                                runSearch(key);
                            } finally {
                                synchronized (running){
                                    running.remove(this);
                                }
                                synchronized (pauseLock){
                                    pauseLock.notify();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * tag is not forwarded; the result carries whatever tag the load sets.
     */
    public void search(final TKey key, final Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>> callback, final Object tag){
        search(key, callback);
    }

    public void query(final TKey key, final Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>> callback, final Object tag) {
        query(key, callback);
    }

    /**
     * Same joining scheme as the async search, keyed in queriesOut; its finishCallback completes a
     * callback with a null result and a new Throwable.
     */
    public void query(final TKey key, final Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>> callback) {
        synchronized (queriesOut){
            Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>> outAlready = queriesOut.get(key);
            if(outAlready != null){
                outAlready.push(callback);
            }else{
                Callback<Object, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>> finishCallback = new Callback<Object, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>>() {
                    public void onComplete(Object sender, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>> value) {
                        if (value != null){
                            EventArgs<TValue> result = new EventArgs<TValue>();
                            result.result = null;
                            result.throwable = new Throwable();
                            value.onComplete(null, result);
                        }
                    }
                };
                Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>> stack = new
                        FixedDepthStack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>>(cap, finishCallback);
                stack.push(callback);
                queriesOut.put(key, stack);

                executors.execute(new Runnable() {
                    public void run() {
                        try {
                            synchronized (running) {
                                while (isPaused) {
                                    try {
                                        running.wait();
                                    } catch (InterruptedException e) {
                                        logger.error("ERROR:", e);
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }
                                running.add(this);
                            }
                            runQuery(key);
                        } finally {
                            synchronized (running) {
                                running.remove(this);
                            }
                            synchronized (pauseLock) {
                                pauseLock.notify();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Blocks until every task past the pause gate has finished or the flag is cleared; new tasks
     * stop at the gate once isPaused is set.
     */
    public void pause(){
        synchronized (running){
            isPaused = true;
        }
        while(true){
            // The size check and the wait both hold pauseLock, and tasks notify under pauseLock
            // after leaving running, so a task finishing between check and wait still wakes this
            // thread.
            synchronized (pauseLock) {
                int size;
                synchronized (running) {
                    size = running.size();
                }
                if (size == 0 || !isPaused) {
                    return;
                }
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    logger.error("ERROR:", e);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Releases every task waiting at the gate; a thread inside pause sees the cleared flag only
     * when a finishing task next notifies pauseLock.
     */
    public void resume(){
        synchronized (running){
            isPaused = false;
            running.notifyAll();
        }
    }

    /**
     * If a load for the key is in flight, a callback that fills lock is pushed onto its stack and
     * this thread waits. Otherwise runSearch runs here without registering a stack, so concurrent
     * callers for the key start their own loads.
     */
    public boolean search(TKey key) throws Exception {
        final Result<EventArgs<Boolean>> lock = new Result<EventArgs<Boolean>>();
        boolean runNow = false;
        // In this mode only an in-flight query is joined, its value mapped to true when non-null;
        // with none in flight the source's search is called directly.
        if (useQueryForSearch) {
            synchronized (queriesOut){
                Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>> outAlready = queriesOut.get(key);
                if(outAlready != null){
                    outAlready.push(new Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>() {
                        public void onComplete(AsyncResourceLoaderAdapter<TKey, TValue> sender, EventArgs<TValue> value) {
                            synchronized (lock) {
                                EventArgs<Boolean> tempArgs = new EventArgs<Boolean>();
                                System.out.println("Throwable = " + value.throwable);
                                tempArgs.result = value.result != null;
                                tempArgs.tag = value.tag;
                                tempArgs.throwable = value.throwable;
                                lock.result = tempArgs;
                                lock.notify();
                            }
                        }
                    });
                }else{
                    System.out.println("search run 1");
                    runNow = true;
                }
            }
        } else {
            synchronized (searchesOut){
                Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>> outAlready = searchesOut.get(key);
                if(outAlready != null){
                    outAlready.push(new Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>() {
                        public void onComplete(AsyncResourceLoaderAdapter<TKey, TValue> sender, EventArgs<Boolean> value) {
                            synchronized (lock) {
                                lock.result = value;
                                lock.notify();
                            }
                        }
                    });
                }else{
                    runNow = true;
                }
            }
        }
        if (runNow) {
            lock.result = runSearch(key);
        }
        synchronized (lock) {
            // Null means not delivered yet; when runSearch ran on this thread the result is
            // already set and no wait happens.
            while (lock.result == null) {
                lock.wait();
            }
        }
        // A failure recorded by the load, including one from a finishCallback, is rethrown wrapped
        // in an Exception.
        if(lock.result.throwable != null){
            throw new Exception(lock.result.throwable);
        }
        return lock.result.result;
    }


    /**
     * Blocking query using the same join-or-run-here scheme as the blocking search, through
     * queriesOut and runQuery.
     */
    public TValue query(TKey key) throws Exception {
        final Result<EventArgs<TValue>> lock = new Result<EventArgs<TValue>>();
        boolean runNow = false;
        synchronized (queriesOut){
            Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>> outAlready = queriesOut.get(key);
            if(outAlready != null){
                outAlready.push(new Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>() {
                    public void onComplete(AsyncResourceLoaderAdapter<TKey, TValue> sender, EventArgs<TValue> value) {
                        synchronized (lock) {
                            lock.result = value;
                            lock.notify();
                        }
                    }
                });
            }else{
                runNow = true;
            }
        }
        if (runNow) {
            lock.result = runQuery(key);
        }
        synchronized (lock) {
            while (lock.result == null) {
                lock.wait();
            }
        }
        if(lock.result.throwable != null){
            throw new Exception(lock.result.throwable);
        }
        return lock.result.result;
    }

    /**
     * Serves a blocking caller as both the monitor and the slot for its result.
     */
    private static class Result<T>{
        T result;
    }

    /**
     * Exceptions from the source are caught and carried in the event, so every waiting callback
     * receives them instead of the task thread throwing.
     */
    private EventArgs<Boolean> runSearch(TKey key){
        boolean result = false;
        Throwable throwable = null;
        try{
            result = resourceLoader.search(key);
        }catch(Exception e){
            throwable = e;
            e.printStackTrace();
            logger.error("error", e);
        }

        Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>> toNotify;
        // With no registered stack, as when a blocking caller runs the load itself, a fresh stack
        // with no callbacks is used and nobody is notified.
        synchronized (searchesOut){
            Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>> outAlready = searchesOut.get(key);
            if(outAlready != null){
                toNotify = outAlready;
            }else{
                Callback<Object, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>> finishCallback = new Callback<Object, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>>() {
                    public void onComplete(Object sender, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>> value) {
                        if (value != null){
                            EventArgs<Boolean> result = new EventArgs<Boolean>();
                            result.result = false;
                            result.throwable = new Throwable();
                            value.onComplete(null, result);
                        }
                    }
                };
                toNotify = new FixedDepthStack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>>>(cap, finishCallback);
            }
            // Mapping the key to null ends the in-flight state before callbacks run, so a request
            // arriving now starts a new load rather than joining one whose callbacks were already
            // collected.
            searchesOut.put(key, null);
        }
        EventArgs<Boolean> event = new EventArgs<Boolean>();
        event.result = result;
        event.throwable = throwable;
        // Callbacks run on this thread after the lock is released, all sharing this one event
        // object.
        for(Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<Boolean>> callback : toNotify){
            callback.onComplete(this, event);
        }
        return event;
    }

    /**
     * Same steps as runSearch using the source's query; a null value with no throwable means the
     * source returned null.
     */
    private EventArgs<TValue> runQuery(TKey key) {
        TValue value = null;
        Throwable throwable = null;
        try{
            value = resourceLoader.query(key);
        }catch(Exception e){
            throwable = e;
            logger.error("error", e);
        }
        Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>> toNotify;
        synchronized (queriesOut){
            Stack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>> outAlready = queriesOut.get(key);
            if(outAlready != null){
                toNotify = outAlready;
            }else{
                Callback<Object, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>> finishCallback = new Callback<Object, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>>() {
                    public void onComplete(Object sender, Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>> value) {
                        if (value != null){
                            EventArgs<TValue> result = new EventArgs<TValue>();
                            result.result = null;
                            result.throwable = new Throwable();
                            value.onComplete(null, result);
                        }
                    }
                };
                toNotify = new FixedDepthStack<Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>>>(cap, finishCallback);
            }
            queriesOut.put(key, null);
        }
        EventArgs<TValue> event = new EventArgs<TValue>();
        event.result = value;
        event.throwable = throwable;
        for(Callback<AsyncResourceLoaderAdapter<TKey, TValue>, EventArgs<TValue>> callback : toNotify){
            callback.onComplete(this, event);
        }
        return event;
    }

}
