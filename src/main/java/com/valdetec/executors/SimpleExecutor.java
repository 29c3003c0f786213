package com.valdetec.executors;

import java.util.concurrent.Executor;

/**
 * Base for plain executors; subclasses supply execute.
 */
public abstract class SimpleExecutor implements Executor {
}
