package com.valdetec.workunit;

/**
 * This is the base of an observer that will defer "success(T t)" to "success()"
 */
public class WorkUnitObserverBase<T> implements WorkUnitObserver<T> {

    @Override
    public void success(T t) {
        // A subclass that overrides only success() still hears of results; the value itself is
        // dropped here.
        success();
    }

    @Override
    public void progress(int percentage) {
    }

    @Override
    public void failure(int errorCode, Throwable e) {
    }

    @Override
    public void failure(T t, int errorCode, Throwable e) {
        // Likewise drops the result and defers to the two-argument failure.
        failure(errorCode, e);
    }

    @Override
    public void success() {
    }
}
