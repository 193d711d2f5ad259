/*
 * Runs asynchronous tasks on worker threads. A user processor thread takes scheduled one-off and
 * repeating tasks from a time-ordered user queue, while an admin thread serves a time-ordered
 * admin queue holding a periodic monitor and per-task abort deadlines. execute hands a task
 * straight to an idle or new thread and arms an abort entry that interrupts it if it outlives its
 * timeout; the returned handle lets callers wait for or abort it. The monitor replaces the user
 * processor when it dies or stays on one task past the wait timeout. Threads that finish priority
 * or displaced work park in a bounded idle pool, and shutdown stops new work so the admin thread
 * can mark the queue closed once its own queue empties.
 */
package com.dordavan.esti.services;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class AsyncTaskQueueImpl implements AsyncTaskQueue {
    public static final String NAME = "AsyncTaskQueue";
    /**
     * POOL_SIZE is the idle pool capacity; the others are milliseconds: MIN_TIMEOUT is the floor
     * for the wait timeout and monitor interval, WAIT_TIMEOUT is the default for both, and
     * TASK_TIMEOUT is the default per-task timeout.
     */
    public static final int    POOL_SIZE = 3;
    public static final int    MIN_TIMEOUT = 100;
    public static final int    WAIT_TIMEOUT = 10 * 1000;
    public static final int    TASK_TIMEOUT = 60 * 1000;

    private static final String NONE = "N/A";
    private static final Logger LOG = Logger.getLogger(AsyncTaskQueueImpl.class);

    /**
     * A TreeMap used as an ordered set of TaskInfo keys whose values are always null, so firstKey
     * is the task due soonest. The extra fields are guarded by this map's own monitor: taskID
     * numbers entries so equal times stay apart, cancelTime of 0 means no cut-off, and lastDelay
     * keeps how late the last taken task started.
     */
    private static final class TQueue<K,V>   extends TreeMap<K,V> {
        public boolean stopping;
        public long    cancelTime;
        public long    taskID;
        public long    lastDelay;
    }

    /**
     * State shared by the queue object and all its threads. pool is a stack of parked threads with
     * poolSize entries in use and room for poolMaxSize; pool and poolSize are changed while
     * holding adminQueue's monitor. closed is set under this object's own monitor, whose notifyAll
     * wakes waitForShutdown.
     */
    private static final class Core
    {
        public String            processorName;
        public int               waitTimeout;
        public TaskInfo          monitor;
        public boolean           closed;
        public ProcessorThread   userProcessor;
        public ProcessorThread   adminProcessor;
        public TQueue<TaskInfo, String> userQueue;
        public int               failCount;
        public TQueue<TaskInfo, String> adminQueue;
        public ProcessorThread[] pool;
        public int               poolMaxSize;
        public int               poolSize;
        public int               processorID;

        /**
         * The first user processor is always a daemon thread; only the admin thread follows the
         * daemon flag, so that flag alone decides whether a live queue keeps the JVM running.
         * monitor.interval is left at zero here and must be set before scheduleMonitor runs.
         */
        public Core(String queueName, boolean daemon, int poolSize)
        {
            processorName = queueName + " Processor-";

            poolMaxSize = poolSize;
            pool = new ProcessorThread[poolSize];

            userQueue = new TQueue<>();
            adminQueue = new TQueue<>();
            processorID = 1;

            userProcessor = new ProcessorThread(processorName + processorID,
                false, this);

            userProcessor.setDaemon(true);

            adminProcessor = new ProcessorThread(queueName + " Monitor",
                true, this);

            adminProcessor.setDaemon(daemon);

            monitor = new TaskInfo();
            monitor.task     = new MonitorTask(this);
            monitor.name     = "Monitor";
        }

        /**
         * Queues the monitor one interval from now with the next admin id; it takes no lock and is
         * called from the constructor before the admin thread starts.
         */
        public void scheduleMonitor()
        {
            monitor.id            = ++adminQueue.taskID;
            monitor.scheduledTime = System.currentTimeMillis() + monitor.interval;

            adminQueue.put(monitor, null);
        }

        /**
         * Shrinking wakes the surplus parked threads from the top of the stack with poolClosed so
         * they exit, then copies the survivors into an array of the new capacity; growing only
         * enlarges the array. Example: 3 parked and size 1 closes the threads in slots 2 and 1 and
         * keeps slot 0. A negative size throws NegativeArraySizeException before the lock is
         * taken.
         */
        public void setPoolSize(int size)
        {
            ProcessorThread[] new_pool = new ProcessorThread[size];

            synchronized (adminQueue) {
                while (poolSize > size) {
                    poolSize--;
                    pool[poolSize].poolClosed();
                    pool[poolSize] = null;
                }

                System.arraycopy(pool, 0, new_pool, 0, poolSize);

                poolMaxSize = size;
                pool        = new_pool;
            }
        }

        /**
         * Callers hold adminQueue's monitor. Pops the most recently parked thread, or builds a new
         * unstarted daemon user thread named with the next processorID; either way the caller
         * calls start, which wakes a parked thread or starts a new one.
         */
        public ProcessorThread getIdleProcessor()
        {
            ProcessorThread processor;

            if (poolSize > 0) {
                processor = pool[--poolSize];
                pool[poolSize] = null;
            } else {
                int pid = ++processorID;

                processor = new ProcessorThread(processorName + pid, false,
                    this);

                processor.setDaemon(true);
            }

            return processor;
        }

        /**
         * Wakes every parked thread to exit and sets poolMaxSize to 0, so a thread that finishes
         * its work later finds poolSize equal to poolMaxSize and exits rather than parking.
         */
        public void closeIdlePool()
        {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Closing idle pool: " + poolSize);
            }

            while (poolSize > 0) {
                poolSize--;
                pool[poolSize].poolClosed();
                pool[poolSize] = null;
            }

            poolMaxSize = 0;
        }
    }

    /**
     * A worker that runs one priority task or serves a queue, then may park in the core's idle
     * pool for reuse. m_curr is the task in hand (task null when none), and its monitor guards
     * m_curr, m_currTaskStart and m_abort's fields. m_abort is this thread's reusable abort entry,
     * whose task, when set, is the InterruptTask queued on the admin queue; its monitor is also
     * what a parked thread waits on. m_exiting makes the thread leave instead of parking.
     */
    private static final class ProcessorThread   extends Thread
    {
        private Core                 m_core;
        private TQueue<TaskInfo, String>   m_queue;
        private TaskInfo             m_curr;
        private long                 m_currTaskStart;
        private boolean              m_admin;
        private boolean              m_exiting;
        private TaskInfo             m_abort;
        private boolean              m_sleeping;

        /**
         * Admin threads serve adminQueue; every other thread, including those made for priority
         * work, serves userQueue, so a parked thread can later take over as user processor.
         */
        public ProcessorThread(String name, boolean admin, Core core)
        {
            super(name);

            m_curr = new TaskInfo();
            m_abort = new TaskInfo();
            m_abort.name = name + " Killer";

            m_admin = admin;
            m_core = core;

            m_queue = admin ? core.adminQueue : core.userQueue;
        }

        /**
         * A parked pool thread is woken instead of started a second time, which Thread would
         * reject with IllegalThreadStateException; a fresh thread is not sleeping and is started
         * normally.
         */
        public void start()
        {
            if (exitPool()) {
                return;
            }

            super.start();
        }

        /**
         * m_exiting is set before the wake-up so the woken thread leaves its loop instead of
         * parking again.
         */
        public void poolClosed()
        {
            m_exiting = true;
            exitPool();
        }

        /**
         * Returns true only if this thread was parked; clearing m_sleeping under m_abort's monitor
         * ends the idle wait loop in processTasks, and notify wakes it.
         */
        public boolean exitPool()
        {
            synchronized(m_abort) {
                if (m_sleeping) {
                    m_sleeping = false;
                    m_abort.notify();
                    return true;
                }

                return false;
            }
        }

        /**
         * Loads the task into m_curr with this moment as its scheduled time and arms m_abort to
         * fire the interrupt at start plus timeout. The returned TaskInfo is this thread's own
         * m_abort, which the caller inserts as an admin-queue key, so its scheduledTime and id
         * must stay unchanged until processTasks removes it. Example: start 1000 and timeout 60000
         * put the abort at 61000.
         */
        public TaskInfo setPriorityTask(AsyncTask task, String name,
            InterruptTask interrupt, long id, int timeout)
        {
            synchronized(m_curr) {
                m_currTaskStart = System.currentTimeMillis();

                m_curr.task          = task;
                m_curr.name          = name;
                m_curr.id            = id;
                m_curr.scheduledTime = m_currTaskStart;
                m_curr.interval      = 0;
                m_curr.timeout       = timeout;
                m_curr.fixedRate     = false;

                m_abort.task          = interrupt;
                m_abort.id            = id;
                m_abort.scheduledTime = m_currTaskStart + timeout;
            }

            return m_abort;
        }

        /**
         * Called by the monitor for the user processor. Returns null when no task is in hand or it
         * has run less than timeout; otherwise arms m_abort with a fresh InterruptTask due at the
         * task's start plus the task's own timeout. Example: wait timeout 10000, task timeout
         * 60000, start T, checked at T+12000, so it is armed for T+60000.
         */
        public TaskInfo setInterruptTask(long id, int timeout)
        {
            synchronized(m_curr) {
                if (m_curr.task == null) {
                    // already done!
                    return null;
                }

                long run_time = System.currentTimeMillis() - m_currTaskStart;

                if (run_time < timeout) {
                    return null;
                }

                m_abort.task          = new InterruptTask(m_curr.task, this);
                m_abort.id            = id;
                m_abort.scheduledTime = m_currTaskStart + m_curr.timeout;

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Wait timeout for task: " + m_curr + ", processor: " +
                        getName() + ", runtime: " + run_time + " ms");
                }
            }

            return m_abort;
        }

        /**
         * Runs on the admin thread when an abort entry comes due, or from a handle's taskAbort. It
         * acts only while interrupt is still this thread's armed abort task and the thread is not
         * already exiting; setting m_exiting makes the thread leave rather than park once its task
         * returns. The task is copied under the lock so the warning is logged after it is
         * released.
         */
        public void abortTask(InterruptTask interrupt)
        {
            if (interrupt == null) {
                return;
            }

            TaskInfo ti;
            long start;

            synchronized(m_curr) {
                if (m_abort.task != interrupt || m_exiting) {
                    // too late or too early
                    return;
                }

                m_exiting = true;

                ti = new TaskInfo();
                ti.copy(m_curr);

                start = m_currTaskStart;
            }

            // Thread.interrupt sets the flag and ends a blocking wait or sleep inside the task; a
            // task that ignores interruption keeps running.
            interrupt();

            LOG.warn("Interrupted " + getName() + ", task: " + ti +
                ", runtime: " + (System.currentTimeMillis() - start) + " ms");
        }

        public void run()
        {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Thread starting...");
            }

            try {
                processTasks();
            } catch (Throwable e) {
                LOG.error("Failed to process tasks: " + e.getMessage(), e);
            }

            // Only the admin thread ends the queue: it detaches the monitor, empties the idle pool
            // under adminQueue's monitor so no thread parks afterwards, and sets closed for
            // waitForShutdown. Leaving without stopping set, or with entries still queued, is
            // logged as an error.
            if (m_admin) {
                m_core.monitor.task.cancel();

                TQueue<TaskInfo, String> admin_queue = m_core.adminQueue;

                synchronized (admin_queue) {
                    if (!admin_queue.stopping || admin_queue.size() > 0) {
                        LOG.error("Unexpected monitor exit: " + admin_queue.size());
                    }

                    m_core.closeIdlePool();
                }

                synchronized (m_core) {
                    m_core.closed = true;
                    m_core.notifyAll();
                }
            }

            m_core         = null;
            m_curr.task    = null;
            m_abort.task   = null;

            if (LOG.isDebugEnabled()) {
                LOG.debug("Thread exiting...");
            }
        }

        /**
         * Each pass runs either the priority task already in m_curr or, when none, serves the
         * queue; then, under adminQueue's monitor, it clears the current task, removes its abort
         * entry, and either leaves or parks in the idle pool. A parked thread waits on m_abort
         * until start or poolClosed clears m_sleeping, then loops with whatever was handed to it.
         */
        private void processTasks()
        {
            TQueue<TaskInfo, String> admin_queue = m_core.adminQueue;

            for ( ; ; ) {
                boolean all_done;

                if (m_curr.task != null) {
                    all_done = processPriorityTask();

                } else {
                    all_done = processQueueTasks();

                    // The admin thread returns from processQueueTasks only when its queue is
                    // stopped and empty, so it never parks.
                    if (m_admin) {
                        break;
                    }
                }

                // Locks are taken adminQueue first, then m_curr, the same order the monitor uses.
                // If the admin thread already took the abort entry, clearing m_abort.task makes
                // its abortTask call find no match and do nothing.
                synchronized (admin_queue) {
                    synchronized(m_curr) {
                        m_curr.task = null;

                        if (m_abort.task != null) {
                            admin_queue.remove(m_abort);
                            m_abort.task = null;
                        }
                    }

                    // all_done is true only when this thread found the user queue stopped and
                    // empty; removing the monitor lets the admin queue drain so the admin thread
                    // can finish.
                    if (all_done) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Processed all tasks, removing monitor");
                        }

                        admin_queue.remove(m_core.monitor);
                    }

                    // The admin thread waits on its queue while empty; this wakes it to notice
                    // stopping.
                    if (admin_queue.size() == 0) {
                        admin_queue.notify();
                    }

                    // Leaves when told to exit or when the pool is full; otherwise pushes itself
                    // on the pool stack and marks itself sleeping while still under adminQueue's
                    // monitor, so getIdleProcessor can hand it out at once.
                    if (m_exiting || m_core.poolSize == m_core.poolMaxSize) {
                        break;
                    }

                    m_core.pool[m_core.poolSize++] = this;

                    m_sleeping = true;
                }

                // Clears any pending interrupt status so it does not end the idle wait early.
                interrupted();

                synchronized (m_abort) {
                    while (m_sleeping) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Waiting in idle pool...");
                        }

                        try {
                            m_abort.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // A task handed over before an abort woke this thread still runs, so its handle
                // is done.
                if (m_exiting && m_curr.task == null) {
                    break;
                }
            }
        }

        /**
         * The task receives its hand-over time as its scheduled time, so the logged delay is the
         * gap before the thread actually ran it. Cancelling the InterruptTask afterwards marks the
         * handle done and wakes callers in taskWait; the abort entry itself is removed later in
         * processTasks. It always returns false, since a priority task never finishes the user
         * queue.
         */
        private boolean processPriorityTask()
        {
            long curr_time = System.currentTimeMillis();

            try {
                m_curr.task.run(m_curr.scheduledTime);

            } catch (Throwable e) {
                LOG.warn("Priority task failure: " + m_curr + ": " +
                    e.getMessage(), e);
            }

            m_abort.task.cancel();

            if (LOG.isDebugEnabled()) {
                long run_time = System.currentTimeMillis() - curr_time;
                long delay = curr_time - m_curr.scheduledTime;

                LOG.debug("Executed priority task: " + m_curr + ", delay: " +
                    delay + " ms, runtime: " + run_time + " ms");
            }

            return false;
        }

        /**
         * Serves m_queue until the thread must exit, the queue is stopped and empty (returns
         * true), or the task just run was marked for interrupt by the monitor (returns false,
         * leaving m_curr set for processTasks to clear). Taking and rescheduling happen under the
         * queue's monitor; the task itself runs outside it so schedule and shutdown are not
         * blocked.
         */
        private boolean processQueueTasks()
        {
            while (!m_exiting) {
                synchronized (m_queue) {
                    while (m_curr.task == null) {
                        // An empty queue waits for schedule or shutdown to notify; once stopping
                        // is set and nothing is left, this thread finishes for good.
                        while (m_queue.size() == 0) {
                            if (m_queue.stopping) {
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Stopping queue processing (done)");
                                }

                                m_exiting = true;
                                return true;
                            }

                            TaskInfo ti = null;

                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Waiting (queue empty)");
                            }

                            try {
                                m_queue.wait();
                            } catch (InterruptedException e) {
                            }
                        }

                        long curr_time = System.currentTimeMillis();

                        // The head is the earliest task. Example: head due at 1000 and now 1250
                        // gives delay 250, so it is taken; now 900 gives delay -100, so the thread
                        // waits 100 ms or until an earlier head is scheduled.
                        TaskInfo ti = m_queue.firstKey();
                        long delay = curr_time - ti.scheduledTime;

                        if (delay >= 0) {
                            m_queue.remove(ti);

                            try {
                                // A cancelled task is dropped, repeating or not, and the loop
                                // looks at the next head; if isCancelled throws, the task runs
                                // anyway.
                                if (ti.task.isCancelled()) {
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("Task cancelled: " + ti);
                                    }

                                    continue;
                                }

                            } catch (Throwable e) {
                                LOG.warn("Failed to get status for task: " + ti + ": " +
                                    e.getMessage(), e);
                            }

                            // m_curr gets a copy of the entry's fields, so rescheduling ti below
                            // does not change what runs or is logged.
                            synchronized(m_curr) {
                                m_curr.copy(ti);
                                m_currTaskStart = curr_time;
                            }

                            m_queue.lastDelay = delay;

                            // A repeating task is reinserted before it runs, with a new time and
                            // id; ti was removed first because a TreeMap key must not change while
                            // in the map. Example: interval 5000, due 10000, taken at 10300, so
                            // fixed rate sets 15000 and fixed delay sets 15300.
                            if (ti.interval > 0) {
                                if (ti.fixedRate) {
                                    ti.scheduledTime += ti.interval;
                                } else {
                                    ti.scheduledTime = curr_time + ti.interval;
                                }

                                // After shutdown, cancelTime is the shutdown moment, and a next
                                // time past it keeps the task out of the queue; m_curr is already
                                // set, so this continue ends the inner loop and the task still
                                // makes this last run.
                                if (m_queue.cancelTime != 0 &&
                                    ti.scheduledTime > m_queue.cancelTime) {

                                    continue;
                                }

                                ti.id = ++m_queue.taskID;
                                m_queue.put(ti, null);

                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Updated task: " + ti);
                                }
                            }

                        } else {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Waiting " + (-delay) + " ms");
                            }

                            try {
                                m_queue.wait(-delay);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }

                // Failures are logged and do not stop the thread.
                try {
                    m_curr.task.run(m_curr.scheduledTime);

                } catch (Throwable e) {
                    LOG.warn("Task failure: " + m_curr + ": " +
                        e.getMessage(), e);
                }

                if (LOG.isDebugEnabled()) {
                    long run_time = System.currentTimeMillis() - m_currTaskStart;
                    long delay = m_currTaskStart - m_curr.scheduledTime;

                    LOG.debug("Executed task: " + m_curr + ", delay: " + delay +
                        " ms, runtime: " + run_time + " ms");
                }

                // m_abort.task is set here only when the monitor armed an interrupt for this run
                // and moved the user role to another thread, so this thread stops serving the
                // queue.
                synchronized(m_curr) {
                    if (m_abort.task != null) {
                        // was interrupted
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Stopping queue processing (interrupt)");
                        }

                        return false;
                    }

                    m_curr.task = null;
                }

                // Clears interrupt status before the next queue wait.
                interrupted();
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Stopping queue processing (exiting)");
            }

            return false;
        }

        /**
         * Snapshots the queue and the current task under the queue's monitor, then m_curr's, and
         * builds the map after the locks are released. Every key carries prefix, and times go
         * through printTime, so an unset time shows as 0.
         */
        public Map getStatus(String prefix)
        {
            if (prefix == null) {
                prefix = "";
            }

            String curr_task = NONE;
            String abort_task = NONE;
            long curr_start = 0;
            ArrayList<String> tasks = new ArrayList<>();
            int size;
            boolean stopping;
            long task_id;
            long cancel_time;
            long last_delay;

            synchronized (m_queue) {
                size        = m_queue.size();
                stopping    = m_queue.stopping;
                task_id     = m_queue.taskID;
                cancel_time = m_queue.cancelTime;
                last_delay  = m_queue.lastDelay;

                for (TaskInfo ti: m_queue.keySet()) {
                    tasks.add(ti.toString());
                }

                synchronized(m_curr) {
                    if (m_curr.task != null) {
                        curr_task  = m_curr.toString();
                        curr_start = m_currTaskStart;

                        if (m_abort.task != null) {
                            abort_task = m_abort.toString();
                        }
                    }
                }
            }

            TreeMap map = new TreeMap();

            map.put(prefix + "Name",          getName());
            map.put(prefix + "Idle",          Boolean.toString(m_sleeping));
            map.put(prefix + "Exiting",       Boolean.toString(m_exiting));
            map.put(prefix + "CurrTask",      curr_task);
            map.put(prefix + "CurrTaskStart", TaskInfo.printTime(curr_start));
            map.put(prefix + "AbortTask",     abort_task);
            map.put(prefix + "Size",          Integer.toString(size));
            map.put(prefix + "Stopping",      Boolean.toString(stopping));
            map.put(prefix + "CancelTime",    TaskInfo.printTime(cancel_time));
            map.put(prefix + "TaskCount",     Long.toString(task_id));
            map.put(prefix + "LastTaskDelay", Long.toString(last_delay));
            map.put(prefix + "Tasks",         tasks);

            return map;
        }
    }

    /**
     * Periodic admin-queue task that checks the current user processor.
     */
    private static final class MonitorTask   implements AsyncTask
    {
        private Core m_core;

        public MonitorTask(Core core)
        {
            m_core = core;
        }

        /**
         * When the user processor has died, a replacement is started unless the user queue is
         * stopping and empty, and failCount counts these restarts. When it is alive but has held
         * one task past waitTimeout, an abort entry for that task goes on the admin queue and an
         * idle or new thread becomes the user processor, so queued work goes on while the old
         * thread finishes or is interrupted at the task's own timeout.
         */
        public void run(long scheduledTime)
        {
            ProcessorThread processor = m_core.userProcessor;
            TQueue<TaskInfo, String> user_queue = m_core.userQueue;
            TQueue<TaskInfo, String> admin_queue = m_core.adminQueue;

            if (!processor.isAlive()) {
                boolean restart = false;

                synchronized(user_queue) {
                    if (!user_queue.stopping || user_queue.size() > 0) {
                        m_core.failCount++;
                        restart = true;
                    }
                }

                if (restart) {
                    LOG.warn(processor.getName() +
                        " is dead! Starting new processor...");

                    synchronized(admin_queue) {
                        processor = m_core.getIdleProcessor();
                    }

                    processor.start();
                    m_core.userProcessor = processor;
                }

                return;
            }

            synchronized(admin_queue) {
                // The id is committed only if setInterruptTask arms an entry, so a check that
                // finds nothing leaves taskID unchanged.
                long next_id = admin_queue.taskID + 1;

                TaskInfo ti = processor.setInterruptTask(next_id, m_core.waitTimeout);

                if (ti == null) {
                    return;
                }

                admin_queue.taskID = next_id;
                admin_queue.put(ti, null);

                processor = m_core.getIdleProcessor();
            }

            processor.start();
            m_core.userProcessor = processor;
        }

        public void cancel() { m_core = null; }
        public boolean isCancelled() { return false; }
    }

    /**
     * Serves two roles: as the task of an abort entry, run interrupts the processor if the entry
     * is still armed; as the handle returned by execute, it reports and waits for completion.
     * m_done becomes true when cancel is called after the priority task ends, and m_waiting counts
     * threads blocked in taskWait so cancel notifies only when someone waits.
     */
    private static final class InterruptTask
        implements AsyncTask, AsyncTaskHandle
    {
        private AsyncTask          m_task;
        private ProcessorThread    m_processor;
        private volatile boolean   m_done;
        private Object             m_lock;
        private int                m_waiting;

        public InterruptTask(AsyncTask task, ProcessorThread processor)
        {
            m_task      = task;
            m_processor = processor;
            m_lock      = new Object();
        }

        public void run(long scheduledTime)
        {
            m_processor.abortTask(this);
        }

        public void cancel()
        {
            synchronized(m_lock) {
                m_done = true;

                if (m_waiting > 0) {
                    m_lock.notifyAll();
                }
            }
        }

        /**
         * Always false, so the admin thread never skips an abort entry as cancelled.
         */
        public boolean isCancelled() { return false; }

        public AsyncTask getTask() { return m_task; }

        public boolean taskRunning()
        {
            return !m_done;
        }

        /**
         * Returns true at once if done; otherwise waits on m_lock for up to timeout ms for
         * cancel's notification and reports whether the task finished by then. As with
         * Object.wait, a timeout of 0 means no time limit.
         */
        public boolean taskWait(long timeout)
            throws InterruptedException
        {
            synchronized(m_lock) {
                if (m_done) {
                    return true;
                }

                m_waiting++;

                try {
                    m_lock.wait(timeout);
                } finally {
                    m_waiting--;
                }

                return m_done;
            }
        }

        /**
         * Interrupts the processor now if this handle's task is still armed there; otherwise
         * abortTask ignores it.
         */
        public void taskAbort()
        {
            m_processor.abortTask(this);
        }

        /**
         * Checks this handle, then each of handles in order, and returns the first that has not
         * finished, or null when all have.
         */
        public AsyncTaskHandle taskJoin(AsyncTaskHandle[] handles, long timeout)
            throws InterruptedException
        {
            if (timeout == 0) {
                if (!taskWait(0)) {
                    return this;
                }

                for (int i = 0; i < handles.length; i++) {
                    if (!handles[i].taskWait(0)) {
                        return handles[i];
                    }
                }

                return null;
            }

            // All handles share one deadline, and each wait gets only the time left. Example:
            // timeout 1000 and this task ending after 700 ms leaves 300 ms for the next handle;
            // once time is used up, each remaining handle is only checked with taskRunning.
            long remaining = timeout;
            long deadline  = System.currentTimeMillis() + timeout;
            int  i         = 0;

            AsyncTaskHandle handle = this;

            for ( ; ; ) {
                if (remaining <= 0) {
                    if (handle.taskRunning()) {
                        // timed out
                        return handle;
                    }

                } else {
                    if (!handle.taskWait(remaining)) {
                        return handle;
                    }

                    remaining = deadline - System.currentTimeMillis();
                }

                if (i == handles.length) {
                    break;
                }

                handle = handles[i++];
            }

            // all finished
            return null;
        }
    }

    /**
     * Queue key and task record. Ordering and equality use only scheduledTime then id, so the
     * TreeMap yields the earliest task and ids from each queue's counter keep entries with equal
     * times apart; those two fields must not change while the object is a key.
     */
    private static final class TaskInfo   implements Comparable
    {
        public AsyncTask task;
        public String    name;
        public long      id;
        public long      scheduledTime;
        public int       interval;
        public int       timeout;
        public boolean   fixedRate;

        public TaskInfo() {}

        public TaskInfo(AsyncTask task, String name, long taskID, long startTime,
            int interval, int timeout, boolean fixedRate)
        {
            this.task          = task;
            this.name          = name;
            this.id            = taskID;
            this.scheduledTime = startTime;
            this.interval      = interval;
            this.timeout       = timeout;
            this.fixedRate     = fixedRate;
        }

        public static String toString(AsyncTask task, String name, long id,
            long scheduledTime, int interval, int timeout, boolean fixedRate)
        {
            String cn = (task != null) ? task.getClass().getName() : "null";

            return "[id=" + id +
                ", name=" + name +
                ", time=" + printTime(scheduledTime) +
                ", interval=" + interval +
                ", timeout=" + timeout +
                ", frate=" + fixedRate +
                ", class=" + cn + "]";
        }

        /**
         * Zero or negative values, used for unset times, print as the raw number; others print as
         * the Date text plus the millisecond part, so a time of ...1234 ms ends with " +234".
         */
        public static String printTime(long time)
        {
            if (time <= 0) {
                return Long.toString(time);
            }

            return new Date(time).toString() + " +" + (time % 1000);
        }

        public String toString()
        {
            return toString(task, name, id, scheduledTime, interval, timeout, fixedRate);
        }

        /**
         * Shallow copy: the task object itself is shared.
         */
        public void copy(TaskInfo src)
        {
            task          = src.task;
            name          = src.name;
            id            = src.id;
            scheduledTime = src.scheduledTime;
            interval      = src.interval;
            timeout       = src.timeout;
            fixedRate     = src.fixedRate;
        }

        public int compareTo(Object obj)
        {
            TaskInfo ti = (TaskInfo)obj;

            if (scheduledTime > ti.scheduledTime) {
                return 1;
            }

            if (scheduledTime < ti.scheduledTime) {
                return -1;
            }

            if (id > ti.id) {
                return 1;
            }

            if (id < ti.id) {
                return -1;
            }

            return 0;
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof TaskInfo)) {
                return false;
            }

            TaskInfo ti = (TaskInfo)obj;

            return (scheduledTime == ti.scheduledTime) && (id == ti.id);
        }
    }

    protected String   m_queueName;
    /**
     * Default per-task timeout used by schedule and execute when they are given 0.
     */
    protected int      m_taskTimeout;
    protected Core     m_core;

    public AsyncTaskQueueImpl()
    {
        this(NAME, true, TASK_TIMEOUT, WAIT_TIMEOUT,
            WAIT_TIMEOUT, POOL_SIZE);
    }

    public AsyncTaskQueueImpl(String name)
    {
        this(name, true, TASK_TIMEOUT, WAIT_TIMEOUT,
            WAIT_TIMEOUT, POOL_SIZE);
    }

    /**
     * The setters must run before scheduleMonitor, which reads monitor.interval, and both threads
     * start only after the monitor is queued. A null name falls back to NAME.
     */
    public AsyncTaskQueueImpl(String name, boolean daemon, int taskTimeout,
        int waitTimeout, int monitorInterval, int poolSize)
    {
        m_queueName = (name != null) ? name : NAME;
        m_core      = new Core(m_queueName, daemon, poolSize);

        setTaskTimeout(taskTimeout);
        setWaitTimeout(waitTimeout);
        setMonitorInterval(monitorInterval);

        m_core.scheduleMonitor();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Starting " + m_queueName +
                ": daemon=" + daemon +
                ", taskTimeout=" + m_taskTimeout +
                ", waitTimeout=" + m_core.waitTimeout +
                ", monitorInterval=" + m_core.monitor.interval +
                ", poolSize=" + m_core.poolMaxSize);
        }

        m_core.userProcessor.start();
        m_core.adminProcessor.start();
    }

    public boolean shutdown()
    {
        return shutdown(true);
    }

    /**
     * Returns false if already called. Marking the admin queue stopping makes execute refuse new
     * work, and marking the user queue makes schedule refuse. With drain, tasks already due stay
     * queued and run; without it, all queued tasks are removed. cancelTime keeps repeating tasks
     * from being requeued past this moment, and notify wakes the user processor. Example: drain at
     * 5000 with tasks due at 4000 and 9000 runs 4000 and removes 9000.
     */
    public boolean shutdown(boolean drain)
    {
        TQueue<TaskInfo, String> admin_queue = m_core.adminQueue;

        synchronized (admin_queue) {
            if (admin_queue.stopping) {
                // already closed
                return false;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Stopping " + m_queueName);
            }

            admin_queue.stopping = true;
        }

        ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();

        TQueue<TaskInfo, String> user_queue = m_core.userQueue;

        synchronized (user_queue) {
            user_queue.stopping = true;

            long time = System.currentTimeMillis();

            for (TaskInfo ti: user_queue.keySet()) {
                if (drain && ti.scheduledTime <= time) {
                    // drain mode and task is already due
                    continue;
                }

                tasks.add(ti);
            }

            // Removal happens after the scan because removing while iterating keySet would throw
            // ConcurrentModificationException.
            for (int i = 0, n = tasks.size(); i < n; i++) {
                user_queue.remove(tasks.get(i));
            }

            user_queue.cancelTime = time;
            user_queue.notify();
        }

        // cancel the removed one-off tasks
        for (int i = 0, n = tasks.size(); i < n; i++) {
            TaskInfo ti = tasks.get(i);

            if (ti.interval != 0) {
                continue;
            }

            // Cancel runs outside the user queue's monitor, and a failure is logged so the
            // remaining tasks are still cancelled.
            try {
                ti.task.cancel();

            } catch (Throwable e) {
                LOG.warn("Failed to cancel task: " + ti, e);
            }
        }

        return true;
    }

    /**
     * Waits once on the core for the admin thread's notifyAll, up to timeout ms (0 means no
     * limit); it does not report whether the queue closed, which isClosed tells.
     */
    public void waitForShutdown(long timeout)
        throws InterruptedException
    {
        synchronized (m_core) {
            if (m_core.closed) {
                // proceed without waiting
                return;
            }

            m_core.wait(timeout);
        }
    }

    public boolean isClosed()
    {
        return m_core.closed;
    }

    public String getName()
    {
        return m_queueName;
    }

    public int size()
    {
        TQueue queue = m_core.userQueue;
        int size;

        synchronized (queue) {
            size = queue.size();
        }

        return size;
    }

    public void setTaskTimeout(int timeout)
    {
        // Zero or negative restores the 60000 ms default.
        m_taskTimeout = (timeout <= 0) ? TASK_TIMEOUT : timeout;
    }

    public int getTaskTimeout()
    {
        return m_taskTimeout;
    }

    public void setWaitTimeout(int timeout)
    {
        // Values below MIN_TIMEOUT are raised to it; for example 50 becomes 100.
        m_core.waitTimeout = timeout < MIN_TIMEOUT ? MIN_TIMEOUT : timeout;
    }

    public int getWaitTimeout()
    {
        return m_core.waitTimeout;
    }

    public void setMonitorInterval(int interval)
    {
        // Clamped like the wait timeout; the new value takes effect when the monitor is next
        // rescheduled, since its current entry keeps its time.
        m_core.monitor.interval = interval < MIN_TIMEOUT ? MIN_TIMEOUT : interval;
    }

    public int getMonitorInterval()
    {
        return m_core.monitor.interval;
    }

    public void setIdlePoolMaxSize(int size)
    {
        m_core.setPoolSize(size);
    }

    public int getIdlePoolMaxSize()
    {
        return m_core.poolMaxSize;
    }

    /**
     * Returns a map of three nested maps: queue settings and counters under Main, and each
     * thread's snapshot under its own key with an Admin. or User. key prefix.
     */
    public Map getStatus(String prefix)
    {
        if (prefix == null) {
            prefix = "";
        }

        TreeMap common = new TreeMap();

        common.put(prefix + "Name",            m_queueName);
        common.put(prefix + "ProcessorID",     Integer.toString(m_core.processorID));
        common.put(prefix + "ProcessorFailed", Integer.toString(m_core.failCount));
        common.put(prefix + "TaskTimeout",     Integer.toString(m_taskTimeout));
        common.put(prefix + "WaitTimeout",     Integer.toString(m_core.waitTimeout));
        common.put(prefix + "MonitorInterval", Integer.toString(m_core.monitor.interval));
        common.put(prefix + "Closed",          Boolean.toString(m_core.closed));
        common.put(prefix + "IdlePoolSize",    Integer.toString(m_core.poolSize));
        common.put(prefix + "IdlePoolMaxSize", Integer.toString(m_core.poolMaxSize));

        HashMap map = new HashMap();

        map.put(prefix + "Main", common);
        map.put(prefix + "AdminProcessor",
            m_core.adminProcessor.getStatus(prefix + "Admin."));
        map.put(prefix + "UserProcessor",
            m_core.userProcessor.getStatus(prefix + "User."));

        return map;
    }

    /**
     * Snapshot of user-queue tasks in due order; a running task is absent unless it repeats and
     * was already requeued.
     */
    public List<AsyncTask> getScheduledTasks()
    {
        ArrayList<AsyncTask> tasks = new ArrayList<AsyncTask>();
        TQueue<TaskInfo, String> user_queue = m_core.userQueue;

        synchronized (user_queue) {
            for (TaskInfo ti: user_queue.keySet()) {
                tasks.add(ti.task);
            }
        }

        return tasks;
    }

    /**
     * Implements AsyncTaskQueue
     *
     * This method is equivalent to:
     *
     *   schedule(task, null, System.currentTimeMillis(), 0, 0, false);
     *
     */
    public void schedule(AsyncTask task)
    {
        schedule(task, null, System.currentTimeMillis(), 0, 0, false);
    }

    /**
     * Implements AsyncTaskQueue
     *
     */
    public void schedule(AsyncTask     task,
                         String        name,
                         long          startTime,
                         int           interval,
                         int           timeout,
                         boolean       fixedRate)
    {
        if (task == null) {
            throw new IllegalArgumentException("Illegal task: null");
        }

        if (startTime <= 0) {
            throw new IllegalArgumentException("Illegal task start time: " +
                startTime);
        }

        if (interval < 0) {
            throw new IllegalArgumentException("Illegal task interval: " +
                interval);
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("Illegal task timeout: " + timeout);
        }

        // A zero timeout takes the queue default; the timeout matters only if the monitor arms an
        // abort for this task.
        if (timeout == 0) {
            timeout = m_taskTimeout;
        }

        TQueue<TaskInfo, String> user_queue = m_core.userQueue;

        synchronized (user_queue) {
            if (user_queue.stopping) {
                throw new IllegalStateException("Task queue is closed");
            }

            // Ids come from the user queue's counter, so tasks with the same start time run in
            // scheduling order.
            TaskInfo ti = new TaskInfo(task, name, ++user_queue.taskID, startTime,
                interval, timeout, fixedRate);

            user_queue.put(ti, null);

            if (LOG.isDebugEnabled()) {
                LOG.debug(m_queueName + " scheduled task: " + ti.toString());
            }

            // The processor's timed wait was computed for the old head; notifying only when the
            // new task becomes the head wakes it to recompute its delay.
            if (user_queue.firstKey() == ti) {
                user_queue.notify();
            }
        }
    }

    /**
     * Implements AsyncTaskQueue
     *
     * This method is equivalent to:
     *
     *   execute(task, null, 0);
     *
     */
    public AsyncTaskHandle execute(AsyncTask task)
    {
        return execute(task, null, 0);
    }

    /**
     * Implements AsyncTaskQueue
     *
     */
    public AsyncTaskHandle execute(AsyncTask task, String name, int timeout)
    {
        if (task == null) {
            throw new IllegalArgumentException("Illegal task: null");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("Illegal task timeout: " + timeout);
        }

        // A zero timeout takes the queue default.
        if (timeout == 0) {
            timeout = m_taskTimeout;
        }

        TQueue<TaskInfo, String> admin_queue = m_core.adminQueue;
        ProcessorThread          processor;
        InterruptTask            interrupt;
        long                     id;

        // Picking the thread, arming its abort entry and queueing it all happen under adminQueue's
        // monitor, which also guards the idle pool and the stopping flag.
        synchronized (admin_queue) {
            if (admin_queue.stopping) {
                throw new IllegalStateException("Task queue is closed");
            }

            processor = m_core.getIdleProcessor();
            interrupt = new InterruptTask(task, processor);

            TaskInfo ti;

            id = ++admin_queue.taskID;
            ti = processor.setPriorityTask(task, name, interrupt, id, timeout);

            admin_queue.put(ti, null);

            // Wakes the admin thread only when this abort deadline is now the earliest it must act
            // on.
            if (admin_queue.firstKey() == ti) {
                admin_queue.notify();
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(m_queueName + " executing task: " + TaskInfo.toString(task,
                name, id, System.currentTimeMillis(), 0, timeout, false));
        }

        // start either wakes a parked thread or starts a new one, which then runs the task loaded
        // by setPriorityTask.
        processor.start();

        // The InterruptTask is the caller's handle for waiting on or aborting the task.
        return interrupt;
    }
}
