/*
 * Extends AsyncTask with launch helpers that each pick an executor and turn a
 * RejectedExecutionException into a false return value. It also defines two thread pools of its
 * own. Subclasses must supply getPreferredExecutor() and cancelAsyncTask(). When a subclass
 * returns null from the former, executeOnPreferredExecutor() falls back to
 * AsyncTask.THREAD_POOL_EXECUTOR. Rejection happens when a pool's queue is full and all of its
 * threads are busy.
 */
package brinofen.stickermakerwhatsapp.boilerplate.utils;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncTaskV2<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {


    public boolean executeOnParallelExecutor(Params... params) {
        try {
            // Only rejection is caught. Launching an AsyncTask a second time throws
            // IllegalStateException, which passes through.
            executeOnExecutor(EXECUTORS.PARALLEL, params);
            return true;
        } catch (RejectedExecutionException ex) {
            return false;
        }
    }

    public boolean executeOnSerialExecutor(Params... params) {
        try {
            executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
            return true;
        } catch (RejectedExecutionException ex) {
            return false;
        }
    }

    public boolean executeOnThreadPoolExecutor(Params... params) {
        try {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            return true;
        } catch (RejectedExecutionException ex) {
            return false;
        }
    }

    public boolean executeOnDefaultExecutor(Params... params) {
        try {
            // Plain execute() uses AsyncTask's default executor.
            execute(params);
            return true;
        } catch (RejectedExecutionException ex) {
            return false;
        }
    }

    public boolean executeOnPreferredExecutor(Params... params) {
        Executor executor = this.getPreferredExecutor();
        if (executor == null) {
            executor = getPreferredExecutorForType();
        }
        try {
            executeOnExecutor(executor, params);
            return true;
        } catch (RejectedExecutionException ex) {
            // Unlike the other helpers, this one prints the rejection before returning false.
            ex.printStackTrace();
            return false;
        }
    }




    /**
     * Lets a subclass release its own resources, such as an open stream, before calling cancel().
     * NetworkImageLoader uses it to close its connection.
     */
    public abstract void cancelAsyncTask(boolean mayInterruptIfRunning);

    /**
     * For code that has no task instance and still wants the same pool.
     */
    public static Executor getPreferredExecutorForAnyonymusUsages() {
        return EXECUTORS.PARALLEL;
    }

    protected abstract Executor getPreferredExecutor();

    private Executor getPreferredExecutorForType()
    {
        return THREAD_POOL_EXECUTOR;
    }


    /**
     * PARALLEL and SIMULTANEOUS have identical settings but separate queues and thread factories,
     * so filling one pool's queue does not cause rejections in the other.
     */
    public static class EXECUTORS {
        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        /**
         * Example: with 4 cores the pools have 5 core threads, at most 9 threads, and a queue of
         * 128. ThreadPoolExecutor adds threads beyond the core count only once the queue is full.
         * So 9 running plus 128 queued tasks are accepted, and the next one is rejected.
         */
        private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
        private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
        /**
         * Threads above the core count that sit idle for 1 second are stopped.
         */
        private static final int KEEP_ALIVE = 1;
        private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>(128);
        private static final BlockingQueue<Runnable> sPoolWorkQueue2 = new LinkedBlockingQueue<>(128);

        private static final ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                // Each factory numbers its threads from 1, so both pools produce the same thread
                // names.
                return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
            }
        };
        private static final ThreadFactory sThreadFactory2 = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
            }
        };

        public static final Executor PARALLEL = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

        public static final Executor SIMULTANEOUS = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue2, sThreadFactory2);
    }
}
