package com.dordavan.esti.services;

/** Interface for task handles, which can be used to control a running task.
 */
public interface AsyncTaskHandle {
    AsyncTask getTask();
    boolean taskRunning();
    /**
     * Takes a timeout and may throw InterruptedException, so callers must handle interruption.
     */
    boolean taskWait(long timeout) throws InterruptedException;
    void    taskAbort();
    AsyncTaskHandle taskJoin(AsyncTaskHandle[] handles, long timeout) throws InterruptedException;
}
