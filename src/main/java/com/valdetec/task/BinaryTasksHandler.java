/*
 * Runs a chain of BinaryTask steps that an execution path supplies. It starts at the root task and
 * passes each task's class and outcome to getTask to pick the next task, until getTask returns
 * null. A task that throws is routed as if it had returned false. The overall result is true only
 * if no task returned false or threw.
 */
package com.valdetec.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BinaryTasksHandler {

    private static final Logger logger = LoggerFactory.getLogger(BinaryTasksHandler.class);

    private BinaryTasksExecutionPath executionPath;

    public BinaryTasksHandler(BinaryTasksExecutionPath executionPath) {
        this.executionPath = executionPath;
    }

    public boolean handle() throws Exception {

        // Checked before the loop, since the root task and every later step come from the path.
        if ( this.executionPath == null){
            throw new Exception("No Execution path specified");
        }

        BinaryTask task = this.executionPath.getRootTask();
        boolean success = true;

        // The do-while runs the root task at least once before any null check on task.
        do {
            try {
                boolean executionOutcome = task.handle();
                if (!executionOutcome) {
                    logger.error("Failed to execute the binary task: " + task);
                    success = false;
                }
                // pick the next task in the execution path according to the outcome

                task = this.executionPath.getTask(task.getClass(), executionOutcome);


            } catch (Exception e) {
                logger.error("Failed to execute the binary task: " + task, e);
                // An exception takes the failure branch, so the failure-handling tasks of the path
                // still run.
                task = this.executionPath.getTask(task.getClass(), false);
                success = false;
            }
        } while (task != null);
        return success;
    }

}
