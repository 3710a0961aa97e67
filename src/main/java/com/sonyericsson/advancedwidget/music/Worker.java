package com.sonyericsson.advancedwidget.music;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Worker thread that executes a single priority task queue of {@link Task}
 * objects. Any number of tasks can be added to the queue.
 *
 * Tasks should not be created anonymously because the task objects might be
 * kept for several runs.<br/>
 * One instance of the same task can be added to only one task worker. Be sure
 * to make any necessary synchronization when sharing tasks between workers.
 */
public final class Worker {

    private static final String TAG = Worker.class.getSimpleName();

    protected static final boolean ERROR_LOG = true;
    protected static final boolean DEBUG_TRACE_ORIGIN = false;

    /**
     * Cap on idle workers kept in sPool; release closes extra workers once they drain.
     */
    protected static final int MAX_POOL_SIZE = 64;

    protected static final String THREAD_PREFIX = "Worker [";
    protected static final String THREAD_POSTFIX = "]";

    /** Task posted at this priority will be executed before lower priority task. */
    public static final int QUEUE_PRIORITY_HIGH = 10;
    /** Task posted at this priority will be executed in default order. */
    public static final int QUEUE_PRIORITY_NORMAL = 0;
    /** Task posted at this priority will be executed after higher priority task. */
    public static final int QUEUE_PRIORITY_LOW = -10;

    /** Pool of worker instances. */
    protected static final ArrayList<Worker> sPool = new ArrayList<Worker>();

    /** A list of the currently running tasks, for debugging. */
    protected static ArrayList<Task> sDebugRunningTasks = new ArrayList<Task>();

    protected HandlerThread mBackgroundThread;
    protected Handler mBackgroundThreadHandler;
    protected Handler mMainThreadHandler;
    protected Task mExecutingTask;
    protected int mThreadPriority;
    protected int mSequenceIndex;
    protected final String mWorkerName;
    /**
     * Guarded by its own monitor, which also protects mExecutingTask, mClosed and mClosing.
     */
    protected final PriorityQueue<Task> mTaskQueue;
    protected boolean mClosed;
    protected boolean mClosing;

    /**
     * Acquire a worker instance. The new instance will be created using given
     * thread priority if it does not exist in the pool. Make sure to
     * {@link Worker#release(Worker)} when it will no longer be used.
     *
     * @param priority The priority for the new worker.
     * @return The worker instance to be reused.
     * @see #obtain(int, boolean)
     * @see #release(Worker)
     */
    public static Worker obtain(int priority) {
        return obtain(priority, false);
    }

    /**
     * Acquire a worker instance. The new instance will be created using given
     * thread priority if it does not exist in the pool. Release the worker
     * when it will no longer be used.
     *
     * @param priority The priority for the new worker.
     * @param sharing True to leave the worker in the pool so that it can be
     *                shared.
     * @return The worker instance to be reused.
     * @see #release(Worker)
     */
    public static Worker obtain(int priority, boolean sharing) {
        synchronized(sPool) {
            // Scans from the end so that removing index i leaves the lower indices unchanged.
            for(int i = sPool.size() - 1; i >= 0; --i) {
                Worker worker = sPool.get(i);
                if(worker.getThreadPriority() == priority) {
                    // A shared worker stays in the pool and can be handed to several callers;
                    // otherwise it is removed and owned by this caller.
                    if (sharing) {
                        return worker;
                    } else {
                        return sPool.remove(i);
                    }
                }
            }
            Worker worker = new Worker(priority);
            if(sharing) {
                // A new shared worker is put in the pool so later shared requests at the same
                // priority find it.
                release(worker);
            }
            return worker;
        }
    }

    /**
     * Release a worker instance. The instance is added to an instance pool
     * waiting for reuse. The pool will not grow by more than {@link #MAX_POOL_SIZE}
     * instances. If the pool is full the instance will be closed when its
     * queue is empty.<br/>
     * If the instance is already closing it will be not returned to the pool.
     *
     * @param worker The instance to release.
     */
    public static void release(Worker worker) {
        synchronized(sPool) {
            if (worker != null) {
                if (sPool.size() < MAX_POOL_SIZE) {
                    // Closing workers and duplicates are never added, so a worker appears in the
                    // pool at most once.
                    if (!worker.mClosing && !sPool.contains(worker)) {
                        sPool.add(worker);
                    }
                } else {
                    Log.w(TAG, "Worker thread pool is full.");
                    worker.closeWhenEmpty();
                }
            }
        }
    }

    /**
     * Clears the worker object cache closing the worker instances that are no
     * longer in use.
     *
     * @see #clearPool(boolean)
     */
    public static void clearPool() {
        clearPool(true);
    }

    /**
     * Clears the worker object cache. This can be helpful to make sure that
     * all static tasks have finished before releasing the resources that may be
     * required for them to succeed.<br/>
     *
     * @param immediately Close all instances immediately. Even if they are
     *                    still executing a task. If set to false the
     *                    instances are closed when their queues are empty.
     *
     * @see #close()
     */
    public static void clearPool(boolean immediately) {
        synchronized(sPool) {
            for (int i = sPool.size() - 1; i >= 0; --i) {
                if(immediately) {
                    sPool.remove(i).close();
                } else {
                    sPool.remove(i).closeWhenEmpty();
                }
            }
        }
    }

    /**
     * Creates a worker with default thread priority. Be sure to close the
     * worker when it will no longer be used!
     *
     * @see #close()
     * @see #closeWhenEmpty()
     */
    public Worker() {
        this(Process.THREAD_PRIORITY_DEFAULT);
    }

    /**
     * Creates a worker with specified thread priority. Be sure to close the
     * worker when it will no longer be used!
     *
     * @param priority The priority of the processing thread.
     *
     * @see #close()
     * @see #closeWhenEmpty()
     */
    public Worker(int priority) {
        mThreadPriority = priority;
        // The Handler binds to the calling thread's looper, so a worker must be built on a thread
        // with a looper; onFinish callbacks run there.
        mMainThreadHandler = new Handler();

        mWorkerName = THREAD_PREFIX + priority + THREAD_POSTFIX;

        // Initial capacity 11; the comparator puts higher mQueuePriority first and, within equal
        // priority, the lower sequence number, which gives FIFO order.
        mTaskQueue = new PriorityQueue<Task>(11, new Comparator<Task>(){
            @Override
            public int compare(Task object1, Task object2) {
                if (object1.mQueuePriority != object2.mQueuePriority) {
                    // Plain subtraction is correct only while the priorities are small enough not
                    // to overflow int, as the QUEUE_PRIORITY constants are.
                    return object2.mQueuePriority - object1.mQueuePriority;
                }
                return object1.mSequence - object2.mSequence;
            }});

        mBackgroundThread = new HandlerThread(mWorkerName, priority);
        mBackgroundThread.start();

        // getLooper blocks until the started thread has prepared its looper; null means the thread
        // is not alive.
        Looper looper = mBackgroundThread.getLooper();
        if (looper == null) {
            throw new IllegalStateException("Thread looper is null.");
        }
        mBackgroundThreadHandler = new Handler(looper);

        executeNextTask();
    }

    @Override
    protected void finalize() {
        try {
            // close is guarded by mClosed, so finalizing a worker that is already closed does
            // nothing.
            close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Closes this instance immediately. Call to this method will cause the
     * worker thread to terminate. After this call the instance may not be
     * used further. Note that the execution end in undefined state if the
     * worker already running a task. Use {@link #cancel(Task)} to cancel the
     * currently executing task.<br/>
     * <b>Warning:</b> This must be used with care. There is no way to know for
     * sure if tasks are currently attempting to post new tasks or access other
     * resources or any situation that may depend on that worker object.
     */
    public void close() {
        // Lock order is sPool then mTaskQueue, the same as in closeWhenEmpty.
        synchronized (sPool) {
            sPool.remove(this);
            synchronized(mTaskQueue) {
                if(!mClosed) {
                    mClosing = true;
                    // mClosing stops the pool from taking the worker back; quit ends the looper
                    // even with a task still running.
                    quit();
                }
            }
        }
    }

    /**
     * Closes the instance as soon as there are no more tasks to execute. Call
     * to this method will cause the worker thread to terminate.
     */
    public void closeWhenEmpty() {
        synchronized (sPool) {
            sPool.remove(this);
            synchronized(mTaskQueue) {
                // With work pending, the quit happens later in executeNextTask once the queue
                // drains.
                mClosing = true;
                if(mExecutingTask == null && mTaskQueue.isEmpty()) {
                    quit();
                }
            }
        }
    }

    /**
     * Post a task to be executed on the worker's thread using normal priority.
     *
     * @param task The task to be executed.
     */
    public void post(Task task) {
        post(task, QUEUE_PRIORITY_NORMAL, false);
    }

    /**
     * Post a task to be executed on the worker's thread using specified
     * priority.
     *
     * @param task The task to be executed.
     */
    public void post(Task task, int queuePriority) {
        post(task, queuePriority, false);
    }

    /**
     * Post a task to be executed on the worker's thread using normal priority.
     *
     * @param task The task to be executed.
     * @param cancelByInterrupt True to interrupt execution when cancelled.
     */
    public void post(Task task, boolean cancelByInterrupt) {
        post(task, QUEUE_PRIORITY_NORMAL, cancelByInterrupt);
    }

    /**
     * Post a task to be executed on the worker's thread using specified
     * priority.
     *
     * @param task The task to be executed.
     * @param cancelByInterrupt True to interrupt execution when cancelled.
     */
    public void post(Task task, int queuePriority, boolean cancelByInterrupt) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        } else {
            // Posting again clears an earlier cancel and takes a fresh sequence number, so a
            // reposted task goes behind others of equal priority.
            task.mCanceled = false;
            task.mInterruptOnCancel = cancelByInterrupt;
            task.mQueuePriority = queuePriority;
            synchronized (mTaskQueue) {
                task.mSequence = mSequenceIndex++;
                // A task already queued is taken out and added again, so the heap places it by the
                // priority and sequence just set.
                mTaskQueue.remove(task);
                mTaskQueue.add(task);
            }
            executeNextTask();
        }
    }

    /**
     * Posts task to be executed on the worker thread with main thread callback
     * using normal priority.
     *
     * @param task The task to be executed.
     */
    public void postOnMainThread(Task task) {
        postOnMainThread(task, QUEUE_PRIORITY_NORMAL, false);
    }

    /**
     * Posts task to be executed on the worker thread with main thread callback
     * using given priority.
     *
     * @param task The task to be executed.
     * @param priority The queue priority for task.
     */
    public void postOnMainThread(Task task, int priority) {
        postOnMainThread(task, priority, false);
    }

    /**
     * Posts task to be executed on the worker thread with main thread callback
     * using normal priority.
     *
     * @param task The task to be executed.
     * @param cancelByInterrupt Task will be cancelled by thread interruption
     *                          if this is set to true.
     */
    public void postOnMainThread(Task task, boolean cancelByInterrupt) {
        postOnMainThread(task, QUEUE_PRIORITY_NORMAL, cancelByInterrupt);
    }

    /**
     * Posts task to be executed on the worker thread with main thread callback
     * using given priority.
     *
     * @param task The task to be executed.
     * @param priority The queue priority for task.
     * @param cancelByInterrupt Task will be cancelled by thread interruption
     *                          if this is set to true.
     */
    public void postOnMainThread(Task task, int priority, boolean cancelByInterrupt) {
        // mOnMainThread is neither set nor cleared here, so this call behaves exactly like post.
        post(task, priority, cancelByInterrupt);
    }

    /**
     * Cancels the task by setting the canceled flag. The canceled flag is
     * removed when posting task again. The method will interrupt the
     * processing thread if the task is currently executing and
     * cancelByInterrupt was specified when posting the task.
     *
     * @param task The task to cancel.
     *
     * @see #post(Task, boolean)
     */
    public void cancel(Task task) {
        if(task == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        } else {
            task.mCanceled = true;
            synchronized(mTaskQueue) {
                // Only the executing task is interrupted; a queued task is just flagged and
                // skipped when it is dequeued.
                if(task == mExecutingTask && task.mInterruptOnCancel) {
                    mBackgroundThread.interrupt();
                }
            }
        }
    }

    /**
     * Cancels the executing task if it has the given id, otherwise all queued
     * tasks matching the given id. The canceled flags are removed when
     * posting the tasks again. The method will interrupt the processing
     * thread if the task is currently executing and cancelByInterrupt was
     * specified when posting the task.
     *
     * @param taskId The id of tasks to cancel. Queued tasks are matched
     *               using the id's equals() method.
     *
     * @see #cancel(Task)
     * @see Task
     */
    public void cancel(Object taskId) {
        synchronized(mTaskQueue) {
            // The running task is matched by reference, queued tasks by equals; when the running
            // task matches, queued ones with the same id are left alone.
            if(mExecutingTask != null && taskId == mExecutingTask.mId) {
                cancel(mExecutingTask);
            } else {
                for(Task task : mTaskQueue) {
                    // A null taskId throws NullPointerException here unless the running task has a
                    // null id.
                    if(taskId.equals(task.mId)) {
                        cancel(task);
                    }
                }
            }
        }
    }

    /**
     * Cancels all task and stops execution immediately.
     * @see #cancel(Task)
     */
    public void cancelAll() {
        synchronized(mTaskQueue) {
            if(mExecutingTask != null) {
                cancel(mExecutingTask);
            }
            for(Task task : mTaskQueue) {
                cancel(task);
            }
        }
    }

    /**
     * Update the thread priority of the processing thread. The thread priority
     * is set immediately.
     *
     * @param priority The priority to be used as new thread priority.
     *
     * @see android.os.Process
     */
    public void setThreadPriority(int priority) {
        mThreadPriority = priority;
        synchronized(mTaskQueue) {
            Process.setThreadPriority(mBackgroundThread.getThreadId(), priority);
        }
    }

    /**
     * Retrieves thread priority.
     *
     * @return The thread priority last assigned to the worker.
     */
    public int getThreadPriority() {
        return mThreadPriority;
    }

    /**
     * Retrieves the name of the worker.
     *
     * @return The name of this worker. A worker can be identified by its name.
     */
    public String getName() {
        return mWorkerName;
    }

    /**
     * Retrieves how many tasks are waiting to be executed. Note that the task
     * that is currently executing is not part of this count.
     *
     * @return Number of remaining tasks.
     */
    public int getQueueSize() {
        synchronized(mTaskQueue) {
            return mTaskQueue.size();
        }
    }

    /**
     * Checks whether there are any tasks waiting to be executed. Note that the
     * task that is currently executing is not part of this count.
     *
     * @return True if no tasks are waiting.
     */
    public boolean isQueueEmpty() {
        synchronized(mTaskQueue) {
            return mTaskQueue.isEmpty();
        }
    }

    /**
     * Executes next available task if no other is currently executing.
     */
    protected void executeNextTask() {
        synchronized(mTaskQueue) {
            // A running task blocks the next one; mExecutingTask is cleared only by
            // mMainThreadRunnable, so tasks run strictly one after another.
            if(mExecutingTask == null && !mClosed && !mTaskQueue.isEmpty()) {

                Task task;
                // Cancelled tasks are thrown away until a live one is found; if the last task
                // taken is cancelled, nothing runs.
                do {
                    task = mTaskQueue.remove();
                } while (task.isCanceled() && !mTaskQueue.isEmpty());

                if(!task.isCanceled()) {
                    // onSetup runs on the calling thread, while the mTaskQueue lock is held.
                    task.onSetup();
                    mExecutingTask = task;
                    if(task.mOnMainThread) {
                        synchronized(mMainThreadHandler) {
                            mMainThreadHandler.post(mBackgroundThreadRunnable);
                        }
                    } else {
                        mBackgroundThreadHandler.post(mBackgroundThreadRunnable);
                    }
                }
            }
            // Once closing, the worker quits when the queue is empty and no task runs, so the
            // task just handed to the thread is not dropped by the quit.
            if(mClosing && mExecutingTask == null && mTaskQueue.isEmpty()) {
               quit();
            }
        }
    }

    /**
     * Quits the worker thread by stopping the message loop.
     */
    protected void quit() {
        synchronized (mTaskQueue) {
            if (!mClosed) {
                mClosed = true;
                Looper looper = mBackgroundThread.getLooper();
                if(looper != null) {
                    looper.quit();
                }
            }
        }
    }

    /**
     * Debug hook for task origins; does nothing.
     */
    public static void debugPrintTaskOrigins() {
    }

    /**
     * This runnable is to be executed using the message loop. The runnable will
     * invoke the task.
     */
    protected final Runnable mBackgroundThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any interrupt left from cancelling an earlier task so it does not reach this
            // one.
            Thread.interrupted();

            if(!mExecutingTask.isCanceled()) {
                mExecutingTask.onExecute();
            }

            // Finishing always goes through the main thread, even after a cancel, so that
            // mExecutingTask is cleared and the next task starts.
            synchronized(mMainThreadHandler) {
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }
    };

    /**
     * This runnable is to be executed using the message loop. The runnable will
     * finish the worker task.
     */
    protected final Runnable mMainThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // A cancel made during onExecute also skips onFinish.
            if(!mExecutingTask.isCanceled()) {
                mExecutingTask.onFinish();
            }

            // mExecutingTask is written here outside the mTaskQueue lock that other readers hold.
            mExecutingTask = null;
            executeNextTask();
        }
    };

    /**
     * This class is used to process commands in a worker thread.
     */
    public static abstract class Task {

        final String mName;
        Object mId;
        int mSequence;
        int mQueuePriority;
        boolean mCanceled;
        boolean mInterruptOnCancel;
        boolean mOnMainThread;
        protected Throwable mDebugThrowable;

        /**
         * Create a task. It is recommended that task implementations hold their
         * own references to any objects required to perform the execution.
         * After execution, the task object may be posted again but that is
         * not required and should be documented in the implementation specific
         * for that task.
         */
        public Task() {
            this(null);
        }

        /**
         * Create a task with given name. It is recommended that task
         * implementations hold their own references to any objects required to
         * perform the execution. After execution, the task object may be posted
         * again but that is not required, and should be documented in the
         * implementation specific for that task.
         *
         * @param name The name of the task to facilitate tracing and debugging.
         */
        public Task(String name) {
            mName = name;
            // By default the id is the name; without a name the id is null, and cancel(Object)
            // cannot match the task by equals.
            mId = name;
        }

        /**
         * Update the identification of this task. A use of task id means that
         * task's equals() method has to be implemented correctly.
         *
         * @param id The object to use as id.
         *
         * @see Worker#cancel(Object)
         * @see Task
         */
        public void setId(Object id) {
            mId = id;
        }

        /**
         * Retrieves task identification.
         *
         * @return The object used to identify this task.
         */
        public Object getId() {
            return mId;
        }

        /**
         * Checks whether this task has been canceled. The state is updated when
         * posting or canceling the task.
         *
         * @return true if the task has been canceled.
         *
         * @see Worker#post(Task)
         * @see Worker#cancel(Task)
         *
         */
        public boolean isCanceled() {
            return mCanceled;
        }

        /**
         * Method to be implemented for a set up operation. This is invoked just
         * before the task is scheduled for execution, on the thread that
         * schedules it. Not invoked if the task is cancelled before that.
         */
        public void onSetup() {
        }

        /**
         * Method to be implemented for the task execution.
         *
         * @see Task#isCanceled()
         */
        public abstract void onExecute();

        /**
         * Method to be implemented for a finishing operation. This is
         * invoked on the main thread after execution. <b>Note:</b> Not
         * executed if the task has been cancelled.
         */
        public void onFinish() {
        }

        @Override
        public String toString() {
            if (mName != null) {
                return mName + " (" + super.toString() + ")";
            }
            return super.toString();
        }

    }
}
