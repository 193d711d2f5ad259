package com.dordavan.esti.services;

/** Interface for queueing asynchronous tasks. An implementation class should maintain
  * a list of tasks to run when the execution time arrives.
 */
public interface AsyncTaskQueue {
    void schedule(AsyncTask task);
    /**
     * The interval and the timeout are in milliseconds. A timeout of 0 stands for the queue's task
     * timeout.
     */
    void schedule(AsyncTask task, String taskName, long firstRunTime, 
        int interval, int timeout, boolean rescheduleImmediately);
    AsyncTaskHandle execute(AsyncTask task);
    AsyncTaskHandle execute(AsyncTask task, String taskName, int timeout);
}
