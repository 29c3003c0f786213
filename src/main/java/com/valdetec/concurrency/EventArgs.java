/*
 * Carries an asynchronous result with an optional tag and failure; hasErrors is true once fail, or
 * a direct assignment, has stored a non-null throwable.
 */
package com.valdetec.concurrency;

public class EventArgs<TResult> {

    public TResult result;
    public Throwable throwable;
    public Object tag;

    public EventArgs(TResult result, Object tag) {
        this.result = result;
        this.tag = tag;
    }

    public EventArgs() {
    }

    public void fail(Throwable throwable) {
        this.throwable = throwable;
    }

    public boolean hasErrors() {
        return throwable != null;
    }
}
