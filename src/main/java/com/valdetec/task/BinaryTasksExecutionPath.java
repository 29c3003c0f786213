package com.valdetec.task;

/**
 * A tree of tasks keyed by task class and outcome; a null next task ends the walk.
 */
public interface BinaryTasksExecutionPath {

    /**
     * Return the BinaryTask that is the firstTask of execution
     */
    BinaryTask getRootTask();

    /**
     * Return the binary task that fits in the path of parentTask according to parentResult
     */
    BinaryTask getTask(Class<?> parentTaskClass, boolean parentResult);

}
