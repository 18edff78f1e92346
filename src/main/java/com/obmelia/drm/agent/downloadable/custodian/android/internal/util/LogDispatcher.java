/*
 * Queues log events from callers of log and hands them in batches to a callback on one worker
 * thread that the constructor starts. log reuses an event from eventPool or creates one, fills it
 * and puts it on an unbounded queue. The worker blocks for one event, drains more, passes the
 * batch to the callback and may return it to the pool. stop clears running, interrupts the worker
 * and waits for it to end.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.util;

import com.obmelia.drm.agent.downloadable.custodian.android.LogCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Dispatches log events to a callback on a worker thread.
 */
public final class LogDispatcher {

    // Static

    /** The tag */
    private static final String tag = "f";

    // Fields

    /** The active attribute */
    private boolean running = true;

    /** The callback */
    private LogCallback callback;

    /** The queue */
    private BlockingQueue<LogCallback.LogEvent> queue;

    /** The worker */
    private Thread worker;

    /** Recycled log events */
    private List<LogCallback.LogEvent> eventPool = new CopyOnWriteArrayList<LogCallback.LogEvent>();

    // Constructors

    public LogDispatcher(LogCallback callback) {
        this.callback = callback;
        this.queue = new LinkedBlockingQueue<LogCallback.LogEvent>();

        this.worker = new Thread(new Runnable() {
            public final void run() {
                List<LogCallback.LogEvent> logEvents = new ArrayList<LogCallback.LogEvent>(500);

                // Exits only when running is false and the queue is empty, so events already
                // queued when stop is called are still delivered.
                while (!queue.isEmpty() || running) {
                    try {
                        logEvents.add(queue.take());

                        // A batch holds the taken event plus at most 500 drained ones, so up to
                        // 501 in all.
                        queue.drainTo(logEvents, 500);
                        LogDispatcher.this.callback.processLogEvents(logEvents);

                        // Recycles the batch only while the pool stays under 500; with 300 pooled
                        // and 250 in the batch, 550 fails and the batch is not recycled.
                        if (eventPool.size() + logEvents.size() < 500) {
                            eventPool.addAll(logEvents);
                        }

                        logEvents.clear();
                    } catch (InterruptedException e) {
                        // Ignored, the loop condition decides whether to continue
                    }
                }
            }
        });

        worker.start();
    }

    public final void log(LogLevel level, String tag, String message) {
        if (running) {
            try {
                LogCallback.LogEvent logEvent;

                // Locking eventPool keeps the isEmpty check and remove(0) together, so another
                // caller cannot empty the pool between them.
                synchronized (eventPool) {
                    if (!eventPool.isEmpty()) {
                        logEvent = eventPool.remove(0);
                    }
                    else {
                        logEvent = new LogCallback.LogEvent();
                    }
                }

                logEvent.initialize(level, System.currentTimeMillis(), tag, message, null);
                queue.put(logEvent);
            }
            catch (IllegalArgumentException iae) {
                // Ignored
            }
            catch (InterruptedException ie) {
                // Ignored
            }
        }
    }

    public final void stop() {
        running = false;

        if (worker != null) {
            Thread thread = worker;
            // Interrupting wakes a worker blocked in take so it rechecks the loop condition.
            thread.interrupt();

            try {
                thread.join();
            } catch (InterruptedException exception) {
                // Ignored
            }
        }
    }

    public final void setCallback(LogCallback callback) {
        this.callback = callback;
    }
}
