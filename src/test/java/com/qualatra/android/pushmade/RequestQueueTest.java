/*
 * Exercises the process-wide, name-keyed RequestQueue registry and the task handling of its
 * queues, using only their public static and instance methods. Tests submit runnables and
 * coordinate with CountDownLatch, so each assertion waits on worker threads with a timeout instead
 * of sleeping.
 */
package com.qualatra.android.pushmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qualatra.android.pushmade.api.RequestQueue;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RequestQueueTest {

    @After
    public void tearDown() {
        // Queues persist by name across tests, so without this a name reused by a later test would
        // return a queue left over from an earlier one.
        RequestQueue.destroyAll();
    }

    @Test
    public void oneQueuePerNameAndInvalidCreateIgnored() {
        RequestQueue queue = RequestQueue.getInstance("a");
        // getInstance creates a queue the first time a name is used and returns that same instance
        // afterwards, while a different name gets its own queue.
        assertSame(queue, RequestQueue.getInstance("a"));
        assertNotSame(queue, RequestQueue.getInstance("b"));
        // Null and whitespace-only names give null instead of a queue.
        assertNull(RequestQueue.getInstance(null));
        assertNull(RequestQueue.getInstance("  "));

        // Each of these four argument sets is rejected, and the assertSame below shows that queue
        // "a" is left in place.
        RequestQueue.create("a", 2, 1, 0, TimeUnit.SECONDS);
        RequestQueue.create("a", -1, 1, 0, TimeUnit.SECONDS);
        RequestQueue.create("a", 0, 0, 0, TimeUnit.SECONDS);
        RequestQueue.create("a", 1, 1, -1, TimeUnit.SECONDS);
        assertSame(queue, RequestQueue.getInstance("a"));
        // A valid create under an existing name replaces the registered queue and shuts the old
        // one down, so holders of the old reference see isShutdown true.
        RequestQueue.create("a", 1, 1, 0, TimeUnit.SECONDS);
        assertNotSame(queue, RequestQueue.getInstance("a"));
        assertTrue(queue.isShutdown());
    }

    @Test
    public void rejectedTaskIsParkedAndRunsLater() throws Exception {
        RequestQueue.create("small", 1, 1, 0, TimeUnit.SECONDS);
        RequestQueue queue = RequestQueue.getInstance("small");
        CountDownLatch release = new CountDownLatch(1);
        // The count of 18 is the blocking task plus the 17 quick ones, so reaching zero proves
        // every submitted task ran once release let the first finish.
        CountDownLatch done = new CountDownLatch(18);
        queue.execute(() -> {
            await(release);
            done.countDown();
        });
        for (int i = 0; i < 17; i++) {
            queue.execute(done::countDown);
        }
        // While the first task is still blocked, the queue reports work waiting.
        assertTrue(queue.hasPendingTasks());
        release.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void removeTaskAndClearQueueDropWaitingTasks() throws Exception {
        RequestQueue.create("drop", 1, 1, 0, TimeUnit.SECONDS);
        RequestQueue queue = RequestQueue.getInstance("drop");
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean dropped = new AtomicBoolean();
        // The blocker holds the queue's worker until release, so the two tasks below are still
        // waiting when removeTask and clearQueue run.
        queue.execute(() -> await(release));
        Runnable removed = () -> dropped.set(true);
        queue.execute(removed);
        queue.removeTask(removed);
        queue.execute(() -> dropped.set(true));
        queue.clearQueue();
        CountDownLatch after = new CountDownLatch(1);
        release.countDown();
        // A task submitted after release still runs, so clearing leaves the queue usable, and
        // dropped stays false because neither discarded task ran.
        queue.execute(after::countDown);
        assertTrue(after.await(5, TimeUnit.SECONDS));
        assertFalse(dropped.get());
    }

    @Test
    public void destroyAllShutsQueuesDown() {
        RequestQueue queue = RequestQueue.getInstance("gone");
        // destroyAll shuts down every registered queue and empties the registry, so the same name
        // then yields a new running queue with nothing pending.
        RequestQueue.destroyAll();
        assertTrue(queue.isShutdown());
        RequestQueue fresh = RequestQueue.getInstance("gone");
        assertNotSame(queue, fresh);
        assertFalse(fresh.isShutdown());
        assertEquals(false, fresh.hasPendingTasks());
    }

    private static void await(CountDownLatch latch) {
        try {
            // The bounded wait frees a blocked worker after 10 seconds if release never comes, and
            // the timeout result is ignored.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so the running thread can still see
            // the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
