package com.dordavan.esti.services;

/** Interface for an asynchronous task. An implementation class should contain a 
  * user-defined <CODE>run()</CODE> method to execute the task. It may also define
  * other methods allowing other threads to signal the task (e.g. to urge it to
  * complete early).
 */
public interface AsyncTask {
    /** Runs the task.
     *  @param runTime the time at which the task runs, in milliseconds.
     */
    void run(long runTime);
    /** Cancels the task. The task must check the cancelled status periodically
     *  and return from the <CODE>run()</CODE> method promptly if it has been
     *  cancelled.
     */
    void cancel();
    /** Returns whether the task has been cancelled.
     *  @return <CODE>true</CODE> if the task has been cancelled, <CODE>false</CODE> otherwise.
     */
    boolean isCancelled();
}
