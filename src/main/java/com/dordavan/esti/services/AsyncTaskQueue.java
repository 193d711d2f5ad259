package com.dordavan.esti.services;

/** Interface for queueing asynchronous tasks. An implementation class should maintain
  * a list of tasks to run when the execution time arrives.
 */
public interface AsyncTaskQueue {
    void schedule(AsyncTask task);
    /**
     * The config watcher passes an interval in milliseconds and a maximum execution count of 0.
     */
    void schedule(AsyncTask task, String taskName, long firstRunTime, 
        int interval, int maxExecutionCount, boolean rescheduleImmediately);
    AsyncTaskHandle execute(AsyncTask task);
    AsyncTaskHandle execute(AsyncTask task, String taskName, int timeoutInSeconds);
}
