/*
 * A single step whose boolean result picks the next branch of a binary execution path.
 */
package com.valdetec.task;

public interface BinaryTask {

    boolean handle() throws Exception;

}
