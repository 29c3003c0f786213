package com.valdetec.timers;

import java.util.concurrent.TimeUnit;

/**
 * Hands on to Netty's HashedWheelTimer: one worker thread, started on the first newTimeout, runs
 * the tasks and logs what they throw. The tick duration sets how precisely tasks fire.
 */
public class HashedWheelTimer implements Timer {

    private final org.jboss.netty.util.HashedWheelTimer timer;

    public HashedWheelTimer() {
        this.timer = new org.jboss.netty.util.HashedWheelTimer();
    }

    public HashedWheelTimer(long tickDuration, TimeUnit unit) {
        this.timer = new org.jboss.netty.util.HashedWheelTimer(tickDuration, unit);
    }

    @Override
    public Timeout newTimeout(TimerTask task, long delay, TimeUnit unit) {
        NettyTimeout timeout = new NettyTimeout(task);
        timeout.timeout = timer.newTimeout(timeout, delay, unit);
        return timeout;
    }

    /**
     * Stops the worker thread; tasks not yet run are dropped.
     */
    public void stop() {
        timer.stop();
    }

    /**
     * Passes itself, the object newTimeout returned, to the task.
     */
    private static class NettyTimeout implements Timeout, org.jboss.netty.util.TimerTask {

        private final TimerTask task;
        private volatile org.jboss.netty.util.Timeout timeout;

        NettyTimeout(TimerTask task) {
            this.task = task;
        }

        @Override
        public void run(org.jboss.netty.util.Timeout timeout) throws Exception {
            // Set here as well, in case the task fires before newTimeout has stored it.
            this.timeout = timeout;
            task.run(this);
        }

        @Override
        public void cancel() {
            timeout.cancel();
        }

        @Override
        public boolean isCancelled() {
            return timeout.isCancelled();
        }
    }
}
