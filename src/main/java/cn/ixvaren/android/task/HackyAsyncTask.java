/*
 * Runs one background computation per instance on a static thread pool and reports back on the
 * main thread. execute() claims the single run, calls onPreExecute on the caller's thread, stores
 * the parameters and submits mFuture. The pool thread calls doInBackground through the Callable,
 * and FutureTask.done() posts finish() to a lazily created main-looper Handler. finish() chooses
 * between onCancelled and onPostExecute by the mCancelled flag, which cancel() sets before it
 * cancels the future. All instances share EXECUTOR and sHandler.
 */
package cn.ixvaren.android.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shape of android.os.AsyncTask, but every task runs in parallel on one shared thread pool
 * (AsyncTask runs tasks one after another by default): onPreExecute on the calling thread,
 * doInBackground on a pool thread, then onPostExecute, or onCancelled after cancel(), on the
 * main thread. A task can be executed once.
 */
public abstract class HackyAsyncTask<Params, Progress, Result> {

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE_SECONDS = 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "HackyAsyncTask #" + count.getAndIncrement());
        }
    };

    private static final Executor EXECUTOR;

    static {
        // The LinkedBlockingQueue has no bound, so once the five core threads are busy, further
        // tasks wait in the queue rather than starting extra threads.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), THREAD_FACTORY);
        // Idle threads, core ones included, end after KEEP_ALIVE_SECONDS, so an idle pool holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
        EXECUTOR = executor;
    }

    private static Handler sHandler;

    private final AtomicBoolean mExecuted = new AtomicBoolean();
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private Params[] mParams;

    /**
     * done() runs on whichever thread completes the future: the pool thread after doInBackground
     * returns or throws, or the thread that calls cancel().
     */
    private final FutureTask<Result> mFuture = new FutureTask<Result>(new Callable<Result>() {
        @Override
        public Result call() {
            return doInBackground(mParams);
        }
    }) {
        @Override
        protected void done() {
            Result result = null;
            try {
                result = get();
            } catch (InterruptedException | CancellationException e) {
                // cancelled: onCancelled follows
            } catch (ExecutionException e) {
                // This is thrown on the completing thread before anything is posted, so neither
                // onPostExecute nor onCancelled runs when doInBackground throws.
                throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
            }
            final Result finalResult = result;
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    finish(finalResult);
                }
            });
        }
    };

    /**
     * The method is synchronized because the first call can come from any pool thread; the Handler
     * is bound to the main looper whichever thread creates it.
     */
    private static synchronized Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Cancels the task; onPostExecute is then never called, onCancelled is.
     *
     * @param mayInterruptIfRunning whether the running doInBackground is interrupted
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set even when the future has already completed and cancel returns false, so
        // a finish() still queued on the main thread then calls onCancelled.
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    public final HackyAsyncTask<Params, Progress, Result> execute(Params... params) {
        // compareAndSet lets exactly one execute() call through, even when threads race; a second
        // call throws before onPreExecute runs.
        if (!mExecuted.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        }
        onPreExecute();
        // The parameters are stored before the future is handed to the executor, so call() reads
        // these values.
        mParams = params;
        EXECUTOR.execute(mFuture);
        return this;
    }

    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
    }
}
