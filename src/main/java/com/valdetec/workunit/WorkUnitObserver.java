package com.valdetec.workunit;

import java.io.Serializable;

/**
 * Observer through which a work unit reports its outcome.
 */
public interface WorkUnitObserver<T> extends Serializable {

    /**
     * Successful result.
     */
    void success(T t);

    /**
     * Progress report.
     */
    void progress(int percentage);

    /**
     * Failure without a result object.
     */
    void failure(int errorCode, Throwable e);

    /**
     * Failure together with a result object, if the workUnit chooses to pass us one.
     */
    void failure(T t, int errorCode, Throwable e);

    /**
     * This is a special condition that means we have no data.
     */
    void success();
}
