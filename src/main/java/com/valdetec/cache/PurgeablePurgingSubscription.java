/*
 * Runs purge on every registered Purgeable in one of three ways: as one background task, as one
 * task per Purgeable plus a finishing task, or on the caller's thread. A single inClear flag,
 * guarded by lock, lets only one run go at a time. Each run releases the flag in a finally block
 * or finishing task and wakes waiters with notifyAll. The registry set is guarded by synchronizing
 * on itself, so a running purge and addPurgable wait for each other.
 */
package com.valdetec.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Executor;

public class PurgeablePurgingSubscription {

    /**
     * A HashSet, so adding the same object twice keeps one registration; purge order follows set
     * iteration order.
     */
    private final Collection<Purgeable> purgables = new HashSet<Purgeable>();
    private final Object lock = new Object();
    private final Executor executor;
    private boolean inClear;
    /**
     * Number of distributed purge tasks still running; it is set under the registry lock and
     * counted down under that run's countLock.
     */
    private int purgingCount;

    public PurgeablePurgingSubscription(Executor executor) {
        this.executor = executor;
    }

    public void addPurgable(Purgeable purgeable) {
        synchronized (purgables) {
            purgables.add(purgeable);
        }
    }

    public void purgeAllNonBlocking() {

        boolean tookClear = false;

        // Claims the flag under lock so that two callers cannot both start a run.
        synchronized (lock) {
            if (!inClear) {
                inClear = true;
                tookClear = true;
            }
        }

        Runnable returnVal = null;

        if (tookClear) {
            returnVal = new Runnable() {
                @Override
                public void run() {
                    try {

                        synchronized (purgables) {

                            for (Purgeable purgable : purgables) {
                                purgable.purge();
                            }
                        }

                    } finally {
                        // Released even if a purge throws, so later calls are not locked out;
                        // notifyAll wakes callers blocked in clearAllBlocking.
                        synchronized (lock) {
                            inClear = false;
                            lock.notifyAll();
                        }
                    }
                }
            };
        }

        // a purge already in progress leaves nothing to schedule
        if (returnVal != null) {
            executor.execute(returnVal);
        }
    }

    public void purgeAllNonBlockingDistributed() {

        boolean tookClear = false;

        synchronized (lock) {
            if (!inClear) {
                inClear = true;
                tookClear = true;
            }
        }

        Collection<Runnable> returnVal = null;

        if (tookClear) {
            returnVal = new ArrayList<Runnable>();
            final Object countLock = new Object();

            synchronized (purgables) {

                // Set before any task is handed to the executor, so the finishing task cannot see
                // zero before the purge tasks have run.
                purgingCount = purgables.size();

                for (final Purgeable purgeable : purgables) {
                    returnVal.add(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                purgeable.purge();
                            } finally {
                                // Counted down even if the purge throws, so the final task still
                                // releases the flag.
                                synchronized (countLock) {
                                    purgingCount--;
                                    countLock.notify();
                                }
                            }
                        }
                    });
                }

                // waits for all purges to finish, then releases the clear flag
                returnVal.add(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (countLock) {
                            // Loops on the count to cover wake-ups that arrive before it reaches
                            // zero; on interruption it stops waiting and still releases the flag.
                            while (purgingCount > 0) {
                                try {
                                    countLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }

                            synchronized (lock) {
                                inClear = false;
                                lock.notifyAll();
                            }
                        }
                    }
                });
            }
        }

        if (returnVal != null) {
            // Tasks are submitted in list order with the finishing task last; how many run in
            // parallel depends on the executor.
            for (Runnable runnable : returnVal) {
                executor.execute(runnable);
            }
        }
    }

    public void clearAllBlocking() {

        boolean tookClear = false;

        synchronized (lock) {
            if (!inClear) {
                inClear = true;
                tookClear = true;
            }
        }

        // Another run holds the flag: wait for it to end, then return without purging again.
        if (!tookClear) {
            synchronized (lock) {
                while (inClear) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt ends the wait early, so the method may return while the
                        // other run is still going.
                        break;
                    }
                }
            }

            return;
        }

        // Purges on the calling thread while holding the registry lock.
        try {
            synchronized (purgables) {

                for (Purgeable purgable : purgables) {
                    purgable.purge();
                }
            }
        } finally {
            synchronized (lock) {
                inClear = false;
                lock.notifyAll();
            }
        }
    }
}
