/*
 * Runs the library's async tasks under Robolectric. doExecute runs on a worker thread, its result
 * or exception is posted back to the main looper, and the matching handler runs there while the
 * loading view is shown. Task records each handler call and the thread names involved, then calls
 * the base handler so its toast still appears. Tests wait with LibsTestSupport.idleUntil for the
 * first recorded call. The last test checks BaseDataAsyncTaskNew, which ties delivery to an
 * activity's lifetime.
 */
package cn.ixvaren.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import cn.ixvaren.android.LibsTestSupport;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import cn.ixvaren.exceptions.OperationTimeOutException;
import cn.ixvaren.exceptions.ZYException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * BaseDataAsyncTask / BaseDataAsyncTaskNew (on HackyAsyncTask): work off the main thread, the
 * loading view around it, and each outcome routed to its handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsAsyncTaskTest {

    private SimpleLoadingView loadingView;

    @Before
    public void setUp() {
        LibsTestSupport.initConfig();
        loadingView = new SimpleLoadingView(RuntimeEnvironment.getApplication());
    }

    @Test
    public void successRunsInBackgroundAndDeliversOnMainWithLoadingView() {
        final String mainThread = Thread.currentThread().getName();
        Task task = new Task(loadingView, () -> "done");
        task.execute();
        // The loading view is already visible when execute returns, before any background result
        // has been delivered.
        assertEquals(View.VISIBLE, loadingView.getVisibility());

        LibsTestSupport.idleUntil(() -> !task.calls.isEmpty());
        assertEquals("[success:done]", task.calls.toString());
        // Thread names prove the split: doExecute ran off the test thread, and onExecuteSucceeded
        // came back on it, the main looper thread.
        assertNotEquals(mainThread, task.workThread);
        assertEquals(mainThread, task.deliverThread);
        assertEquals(View.GONE, loadingView.getVisibility());
        // After delivery the view is hidden and the task no longer reports itself as executing.
        assertFalse(task.isExecuting());
    }

    @Test
    public void eachFailureGoesToItsHandlerWithItsToast() {
        // Each exception type selects its own handler and toast. A BizFailure shows its own
        // message, while the other three show fixed texts. assertOutcome passes a null loading
        // view, so tasks must also run without one.
        assertOutcome(new NetWorkNotAvailableException(), "[network]", "No network connection");
        assertOutcome(new OperationTimeOutException(), "[timeout]", "The operation timed out");
        assertOutcome(new ZYException("io"), "[exception:io]", "The operation failed");
        assertOutcome(new BizFailure("Wrong password"), "[failure:Wrong password]", "Wrong password");
    }

    @Test
    public void silentTaskShowsNoToast() {
        ShadowToast.reset();
        Task task = new Task(null, () -> {
            throw new NetWorkNotAvailableException();
        });
        // Silent mode drops only the toast; the handler still runs, and that recorded call is what
        // idleUntil waits for.
        task.mIsSilently = true;
        task.execute();
        LibsTestSupport.idleUntil(() -> !task.calls.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledTaskSkipsCallbacksAndHidesTheLoadingView() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Task task = new Task(loadingView, () -> {
            // The work blocks on the latch for up to five seconds, so the cancel below reaches it
            // mid-run.
            release.await(5, TimeUnit.SECONDS);
            return "late";
        });
        task.execute();
        // cancel(true) returns true because the task has not finished yet.
        assertTrue(task.cancel(true));
        release.countDown();
        // A hidden loading view is the only visible sign of a cancelled task, so the wait is on
        // visibility, not on calls.
        LibsTestSupport.idleUntil(() -> loadingView.getVisibility() == View.GONE);
        // The short sleep and the extra idle give a late result time to be posted and run. calls
        // staying empty then shows that cancellation suppressed every handler.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.calls.isEmpty());
        assertTrue(task.isCancelled());
    }

    @Test
    public void newTaskDropsResultsOnceItsActivityIsDestroyed() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        List<String> calls = new ArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        BaseDataAsyncTaskNew<String> task = new BaseDataAsyncTaskNew<String>(controller.get(), false, loadingView) {
            @Override
            protected String doExecute() {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return "r";
            }

            @Override
            protected void onExecuteSucceeded(String s) {
                calls.add(s);
            }
        };
        task.execute();
        // The activity is destroyed while doExecute is still blocked, so the result arrives for a
        // dead activity.
        controller.pause().stop().destroy();
        release.countDown();
        long deadline = System.currentTimeMillis() + 500;
        // The looper is idled for half a second instead of using idleUntil, because the expected
        // outcome is that nothing happens, so there is no condition to wait for.
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(calls.isEmpty());
        // isExecuting stays true: the dropped result also skipped the step that cleared the flag
        // in the success test.
        assertTrue(task.isExecuting());

        // Built on the application context rather than an activity, so there is no lifetime to
        // outlive and the failure is delivered.
        BaseDataAsyncTaskNew<String> alive = new BaseDataAsyncTaskNew<String>(RuntimeEnvironment.getApplication()) {
            @Override
            protected String doExecute() throws BizFailure {
                throw new BizFailure("refused");
            }

            @Override
            protected void onExecuteSucceeded(String s) {
                calls.add(s);
            }

            @Override
            protected void onExecuteFailure(BizFailure f) {
                calls.add("failure:" + f.getMessage());
            }
        };
        alive.execute();
        LibsTestSupport.idleUntil(() -> !calls.isEmpty());
        assertEquals("[failure:refused]", calls.toString());
    }

    private void assertOutcome(Exception thrown, String expectedCalls, String expectedToast) {
        ShadowToast.reset();
        Task task = new Task(null, () -> {
            // Work.run is declared to throw Exception, so the lambda can rethrow any prepared
            // exception, checked or not.
            throw thrown;
        });
        task.execute();
        LibsTestSupport.idleUntil(() -> !task.calls.isEmpty());
        assertEquals(expectedCalls, task.calls.toString());
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Lets a test supply doExecute's body as a lambda that may throw any exception.
     */
    interface Work {
        String run() throws Exception;
    }

    /** Records which handler ran, then lets the base class show its toast. */
    static class Task extends BaseDataAsyncTask<String> {
        final List<String> calls = new ArrayList<>();
        final Work work;
        /**
         * workThread is written on the worker thread and deliverThread on the main thread. The
         * test reads them only after idleUntil has seen a recorded call.
         */
        String workThread;
        String deliverThread;

        Task(SimpleLoadingView view, Work work) {
            super(view);
            this.work = work;
        }

        @Override
        protected String doExecute() throws ZYException, BizFailure {
            workThread = Thread.currentThread().getName();
            try {
                return work.run();
            } catch (ZYException | BizFailure e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onExecuteSucceeded(String s) {
            deliverThread = Thread.currentThread().getName();
            calls.add("success:" + s);
        }

        @Override
        protected void onNetworkNotAvailable() {
            calls.add("network");
            // Calling super keeps the base behaviour, which shows the toast that assertOutcome
            // checks.
            super.onNetworkNotAvailable();
        }

        @Override
        protected void onOperationTimeout() {
            calls.add("timeout");
            super.onOperationTimeout();
        }

        @Override
        protected void onExecuteException(ZYException e) {
            calls.add("exception:" + e.getMessage());
            super.onExecuteException(e);
        }

        @Override
        protected void onExecuteFailure(BizFailure f) {
            calls.add("failure:" + f.getMessage());
            super.onExecuteFailure(f);
        }
    }
}
