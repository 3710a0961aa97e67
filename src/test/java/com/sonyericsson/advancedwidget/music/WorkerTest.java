/*
 * Tests Worker, a task queue that runs each Task's onExecute on its own thread, its static pool of
 * workers, and the one-at-a-time MusicWidgetExecutor. Most tests first post a task named "gate"
 * that blocks its thread on mGate, so the posts after it stay queued while the test reorders,
 * reposts or cancels them. The test then opens the gate and calls PlayerHost.settle so the queue
 * drains and the finish callbacks arrive before the asserts. mRan records the run order and
 * mFinished the finish order.
 */
package com.sonyericsson.advancedwidget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {

    /**
     * onExecute appends here from the worker's thread while the test thread reads it, as in the
     * spin loop of cancelsByTaskAndById, so the list is synchronized.
     */
    private final List<String> mRan = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mFinished = new ArrayList<String>();
    /**
     * Opened once by the test with countDown; the gate task's 5-second wait keeps a test that
     * never opens it from hanging.
     */
    private final CountDownLatch mGate = new CountDownLatch(1);
    private final Worker mWorker = new Worker();

    @After
    public void tearDown() {
        // Closes this test's worker and empties the static pool, so no worker thread or pooled
        // Worker carries over into the next test.
        mWorker.close();
        Worker.clearPool();
    }

    /** A task that logs its run and its finish; the one named "gate" then waits for the gate. */
    private class LogTask extends Worker.Task {
        LogTask(String name) {
            super(name);
        }

        @Override
        public void onExecute() {
            mRan.add(mName);
            if ("gate".equals(mName)) {
                try {
                    mGate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // onExecute cannot throw the checked InterruptedException, so it is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void onFinish() {
            mFinished.add(mName);
        }
    }

    @Test
    public void runsByPriorityThenInOrderAndFinishesOnTheCreatingThread() {
        mWorker.post(new LogTask("gate"));
        mWorker.post(new LogTask("low"), Worker.QUEUE_PRIORITY_LOW);
        mWorker.post(new LogTask("normal"));
        mWorker.post(new LogTask("high"), Worker.QUEUE_PRIORITY_HIGH);
        mWorker.post(new LogTask("normal2"));
        mGate.countDown();
        PlayerHost.settle();

        List<String> order = Arrays.asList("gate", "high", "normal", "normal2", "low");
        assertEquals(order, mRan);
        assertEquals(order, mFinished);
    }

    @Test
    public void aRepostedQueuedTaskRunsAtItsNewPriority() {
        mWorker.post(new LogTask("gate"));
        LogTask moved = new LogTask("moved");
        mWorker.post(moved);
        mWorker.post(new LogTask("second"));
        mWorker.post(new LogTask("third"));
        // Posting a task that is still queued moves it to the new priority instead of adding a
        // second copy, so "moved" runs once, last.
        mWorker.post(moved, Worker.QUEUE_PRIORITY_LOW);
        mGate.countDown();
        PlayerHost.settle();

        assertEquals(Arrays.asList("gate", "second", "third", "moved"), mRan);
    }

    @Test
    public void cancelsByTaskAndById() {
        LogTask byTask = new LogTask("byTask");
        LogTask running = new LogTask("gate");
        mWorker.post(running);
        mWorker.post(byTask);
        LogTask first = new LogTask("first");
        first.setId("group");
        LogTask second = new LogTask("second");
        second.setId("group");
        mWorker.post(first);
        mWorker.post(second);
        mWorker.post(new LogTask("kept"));

        mWorker.cancel(byTask);
        // The cast selects the overload that cancels by id, which removes both tasks given the id
        // "group".
        mWorker.cancel((Object) "group");
        // Spins until the gate task has started, so the cancel that follows hits a running task
        // and not a queued one.
        while (mRan.isEmpty()) {
            Thread.yield();
        }
        // Cancelling a running task does not stop its onExecute, but its onFinish is not called:
        // only "kept" appears in mFinished.
        mWorker.cancel(running);
        mGate.countDown();
        PlayerHost.settle();

        assertEquals(Arrays.asList("gate", "kept"), mRan);
        assertEquals(Arrays.asList("kept"), mFinished);
    }

    @Test
    public void poolHandsBackReleasedWorkersAndSharesWhenAsked() {
        // A released worker is handed back by the next obtain with the same argument. A worker
        // that is in use is not, so the second obtain builds a new one.
        Worker owned = Worker.obtain(3);
        Worker.release(owned);
        assertSame(owned, Worker.obtain(3));
        assertNotSame(owned, Worker.obtain(3));

        // With the second argument true, obtain returns the same worker each time, until clearPool
        // closes it and drops it from the pool.
        Worker shared = Worker.obtain(4, true);
        assertSame(shared, Worker.obtain(4, true));
        Worker.clearPool();
        assertTrue(shared.mClosed);
        assertNotSame(shared, Worker.obtain(4, true));
        // owned was taken out of the pool again at the first assertSame, so the test closes it
        // itself.
        owned.close();
    }

    @Test
    public void closeWhenEmptyRunsWhatIsQueuedButCloseDoesNot() {
        // A one-element array, so the anonymous task can write a result the test reads.
        final boolean[] closedWhileRunning = new boolean[1];
        mWorker.post(new LogTask("gate"));
        mWorker.post(new LogTask("queued") {
            @Override
            public void onExecute() {
                // Records whether the worker had already been marked closed while this queued task
                // ran, reading mClosed while holding mTaskQueue's monitor.
                synchronized (mWorker.mTaskQueue) {
                    closedWhileRunning[0] = mWorker.mClosed;
                }
                super.onExecute();
            }
        });
        // Called while the gate task runs and "queued" still waits. The worker runs "queued" first
        // and only then closes: closedWhileRunning stays false and mClosed ends true.
        mWorker.closeWhenEmpty();
        mGate.countDown();
        PlayerHost.settle();
        assertEquals(Arrays.asList("gate", "queued"), mRan);
        assertFalse(closedWhileRunning[0]);
        assertTrue(mWorker.mClosed);

        Worker closing = new Worker();
        closing.post(new LogTask("gate"));
        closing.post(new LogTask("dropped"));
        // Unlike closeWhenEmpty, close drops what is still queued, so "dropped" never runs.
        closing.close();
        PlayerHost.settle();
        assertTrue(!mRan.contains("dropped"));
    }

    @Test
    public void executorRunsTasksOneAtATimeInOrder() throws Exception {
        // running counts the tasks in progress and most keeps the largest count seen; a most of 1
        // means no two tasks overlapped.
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        List<Future<?>> futures = new ArrayList<Future<?>>();
        for (int i = 0; i < 4; i++) {
            final String name = "task" + i;
            futures.add(MusicWidgetExecutor.getMusicWidgetExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    most.set(Math.max(most.get(), running.incrementAndGet()));
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    mRan.add(name);
                    running.decrementAndGet();
                }
            }));
        }
        for (Future<?> future : futures) {
            // Waiting on every future, with a timeout, makes all four finish before the asserts
            // and fails the test instead of hanging it.
            future.get(5, TimeUnit.SECONDS);
        }

        assertEquals(1, most.get());
        assertEquals(Arrays.asList("task0", "task1", "task2", "task3"), mRan);
    }
}
