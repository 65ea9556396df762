/*
 * Keeps named thread pools in a static map. getInstance creates them lazily with four threads and
 * a queue of 16, and create builds them with caller sizes. When a pool and its queue are full, the
 * rejection handler parks the task in a pending queue instead of failing. A Worker, scheduled once
 * per second, moves one parked task back into the pool. Static methods synchronize on the class,
 * and pending-queue access uses the per-instance lock. shutdown stops the pool and the scheduler
 * and drops pending work; destroyAll does this for every name.
 */
package com.qualatra.android.pushmade.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestQueue {

    /**
     * Null until the first getInstance or create call, and set back to null by destroyAll.
     */
    private static Map<String, RequestQueue> instances = null;
    private static final int CORE_POOL_SIZE = 4;
    /**
     * Core and maximum are equal, so default queues run exactly four threads and the zero
     * keep-alive has no effect on them.
     */
    private static final int MAX_POOL_SIZE = 4;
    private static final long KEEP_ALIVE_TIME = 0L;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    private ThreadPoolExecutor executor = null;
    private ScheduledExecutorService scheduler = null;
    /**
     * Only ever run as a task by the scheduler; start is never called on it.
     */
    private Thread heartbeat = null;
    private Queue<Runnable> pendingTasks = null;
    private RejectedExecutionHandler rejectHandler = null;

    /**
     * Guards pendingTasks across the rejection handler, the Worker, removeTask and shutdown.
     */
    private Object lock = new Object();

    private RequestQueue() {
        this(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_UNIT, false);
    }

    private RequestQueue(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit unit,
            boolean priority) {
        this.pendingTasks = new ConcurrentLinkedQueue<Runnable>();
        this.heartbeat = new Worker();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // Fires every 1000 ms starting immediately. Each run moves at most one task, so 10
        // rejected tasks take about 10 seconds to drain.
        this.scheduler.scheduleAtFixedRate(heartbeat, 0, 1000, TimeUnit.MILLISECONDS);
        // Must run before the executor is built, because the handler is passed to its constructor.
        initRejectHandler();
        BlockingQueue<Runnable> taskQueue = null;
        if (priority) {
            // 16 is only the starting capacity, because this queue grows without bound. Extra
            // threads above corePoolSize start only when the queue is full, so they never start in
            // this mode. Queued tasks must be Comparable to be ordered.
            taskQueue = new PriorityBlockingQueue<Runnable>(16);
        } else {
            // With four busy threads and 16 waiting tasks, the 21st concurrent task is rejected
            // and parked in pendingTasks.
            taskQueue = new LinkedBlockingQueue<Runnable>(16);
        }
        this.executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, unit,
                taskQueue, this.rejectHandler);
    }

    /**
     * Returns null for a null or blank name. Names are stored untrimmed, so "a" and " a" get
     * separate queues.
     */
    public synchronized static RequestQueue getInstance(String name) {
        RequestQueue requestQueue = null;
        if (name != null && !"".equals(name.trim())) {
            if (instances == null) {
                instances = new HashMap<String, RequestQueue>();
            }
            requestQueue = instances.get(name);
            if (requestQueue == null) {
                requestQueue = new RequestQueue();
                instances.put(name, requestQueue);
            }
        }
        return requestQueue;
    }

    public synchronized static void create(String name, int corePoolSize, int maxPoolSize,
            long keepAliveTime, TimeUnit unit) {
        create(name, corePoolSize, maxPoolSize, keepAliveTime, unit, false);
    }

    /**
     * Invalid arguments are ignored without notice. A queue already under this name is replaced in
     * the map and shut down.
     */
    public synchronized static void create(String name, int corePoolSize, int maxPoolSize,
            long keepAliveTime, TimeUnit unit, boolean priority) {
        // Checked in this order. For example, core 4 with max 2 is dropped, while core 0 with max
        // 1 is accepted.
        if (name == null || "".equals(name.trim())) {
            // do nothing
        } else if (corePoolSize < 0) {
            // do nothing
        } else if (maxPoolSize <= 0) {
            // do nothing
        } else if (maxPoolSize < corePoolSize) {
            // do nothing
        } else if (keepAliveTime < 0) {
            // do nothing
        } else {
            if (instances == null) {
                instances = new HashMap<String, RequestQueue>();
            }
            // The new queue is stored before the old one stops, so later lookups by this name
            // never see the stopped queue.
            RequestQueue requestQueue = new RequestQueue(corePoolSize, maxPoolSize, keepAliveTime,
                    unit, priority);
            RequestQueue replaced = instances.put(name, requestQueue);
            if (replaced != null) {
                // shutdownNow discards tasks still waiting in the old pool and interrupts running
                // ones; its parked tasks are cleared too.
                replaced.shutdown();
            }
        }
    }

    private void initRejectHandler() {
        this.rejectHandler = new RejectedExecutionHandler() {

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // Runs on the submitting thread. pendingTasks has no bound, so a rejected task is
                // parked rather than lost.
                synchronized (lock) {
                    pendingTasks.offer(r);
                }
            }
        };
    }

    public boolean hasPendingTasks() {
        // Reads without the lock, so the answer may already be stale when the caller acts on it.
        return !(pendingTasks == null || pendingTasks.isEmpty());
    }

    /**
     * The field is copied once so that a concurrent shutdown nulling it cannot slip in between the
     * check and the call. Null commands and stopped queues are ignored silently.
     */
    public void execute(Runnable command) {
        ThreadPoolExecutor executor = this.executor;
        if (executor == null || command == null) {
            // do nothing
            return;
        }
        executor.execute(command);
    }

    /**
     * Removes the task from the parked queue and from the pool's waiting queue; a task that is
     * already running is not affected.
     */
    public void removeTask(Runnable runnable) {
        if (runnable == null) {
            // do nothing
            return;
        } else {
            synchronized (lock) {
                if (pendingTasks != null) {
                    if (pendingTasks.contains(runnable)) {
                        pendingTasks.remove(runnable);
                    }
                }
            }

            if (executor != null) {
                this.executor.remove(runnable);
            }
        }
    }

    /**
     * Empties only the pool's waiting queue. Parked tasks stay and the Worker still resubmits
     * them, and any error is swallowed.
     */
    public void clearQueue(){
        try {
                 if(executor!=null&&!executor.isShutdown()){
                     Iterator<Runnable> iterator  =     executor.getQueue().iterator();
                     while(iterator.hasNext()){
                         Runnable run = iterator.next();
                         executor.remove(run);
                     }
                 }
        } catch (Throwable e) {
        }        
    }
    
    /**
     * Also true after shutdown has nulled the executor.
     */
    public boolean isShutdown() {
        boolean result = true;
        if (executor != null) {
            result = executor.isShutdown();
        }
        return result;
    }

    
    /**
     * Private and reached only through create replacing a name or through destroyAll. Afterwards
     * execute ignores tasks and isShutdown returns true.
     */
    private void shutdown() {
        if (executor != null) {
            if (!executor.isShutdown()) {
                try {
                    this.executor.shutdownNow();                                    
                } catch (Exception e) {
                }
            }
            this.executor = null;
        }
        this.rejectHandler = null;

        if (scheduler != null) {
            if (!this.scheduler.isShutdown()) {
                try {
                    this.scheduler.shutdownNow();
                } catch (Exception e) {
                }
            }
            this.scheduler = null;
        }
        this.heartbeat = null;

        synchronized (lock) {
            if (pendingTasks != null) {
                pendingTasks.clear();
                pendingTasks = null;
            }
        }
    }

    /**
     * shutdown does not touch the map, so iterating its keys here is unaffected. Later getInstance
     * calls create fresh queues.
     */
    public static synchronized void destroyAll() {
        if (instances != null) {
            Set<String> labels = instances.keySet();
            if (labels != null && labels.size() > 0) {
                RequestQueue requestQueue = null;
                for (String label : labels) {
                    requestQueue = instances.get(label);
                    if (requestQueue != null) {
                        requestQueue.shutdown();
                    }
                }
            }
            instances.clear();
            instances = null;
        }
    }

    /**
     * Periodically resubmits tasks that the executor rejected.
     */
    private class Worker extends Thread {

        @Override
        public void run() {
            // The lock is held during execute. If the task is rejected again, the handler takes
            // the same lock on this thread, and Java locks are reentrant, so the task is parked
            // without deadlock.
            synchronized (lock) {
                if (hasPendingTasks()) {
                    // Takes the oldest parked task; a task rejected again goes to the back of the
                    // queue, so the order can change.
                    Runnable command = pendingTasks.poll();
                    if (command != null) {
                        execute(command);
                    }
                }
            }
        }
    }

}
