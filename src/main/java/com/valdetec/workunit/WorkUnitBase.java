package com.valdetec.workunit;

import java.util.UUID;

/**
 * A simple abstraction
 *
 * @param <T> The return value type of the work unit on success.
 */
public abstract class WorkUnitBase<T> implements WorkUnit {

    protected String identifier;
    protected WorkUnitObserver<T> observer;

    protected WorkUnitBase() {
        // Example: "3f2a9c1e". Only eight characters are kept, so uniqueness is not guaranteed.
        this.identifier = UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Create a work unit
     */
    protected WorkUnitBase(WorkUnitObserver<T> observer) {
        this();
        this.observer = observer;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Typically each WorkUnit will have its own local observer. But this method is special in that it allows you to
     * report failure against another WorkUnitObserver.
     */
    public void failure(WorkUnitObserver<?> observer, int errorCode, Throwable e) {
        if (observer != null) {
            observer.failure(errorCode, e);
        }
    }

    /**
     * Report failure to the observer.
     */
    public void failure(int errorCode, Throwable e) {

        // Every reporting method silently does nothing when its target observer is null.
        if (observer != null) {
            observer.failure(errorCode, e);
        }
    }

    /**
     * Report failure to the observer.
     */
    public void failure(T result, int errorCode, Throwable e) {

        if (observer != null) {
            observer.failure(result, errorCode, e);
        }
    }

    /**
     * A special way to report success to another WorkUnitObserver.
     */
    public <T> void success(WorkUnitObserver<T> observer, T result) {

        // The method's own T shadows the class T, so any result type can go to any observer.
        if (observer != null) {
            observer.success(result);
        }
    }

    /**
     * Will broadcast the object to the observer.
     */
    public void success(T result) {

        if (observer != null) {
            observer.success(result);
        }
    }

    public void success() {

        // Calls success(null), not observer.success(), so observers see a null result rather than
        // the no-data signal.
        if (observer != null) {
            observer.success(null);
        }
    }
}
