package com.valdetec.workunit;

/**
 * A piece of work we want to run.
 */
public interface WorkUnit extends Runnable {

    /**
     * Identifies the unit; WorkUnitBase uses the first eight characters of a random UUID.
     */
    String getIdentifier();
}
