/*
 * Collects actions from any thread and runs them in order against a target, with at most one drain
 * loop active at a time. Actions added during a drain are picked up by the running loop.
 */
package app.events;

import java.util.ArrayDeque;
import java.util.Queue;

final class EventQueue {

    private Queue<QueuedAction> queue;
    private boolean processing;
    private final Object lock = new Object();

    public final void enqueue(QueuedAction action) {
        synchronized (lock) {
            if (queue == null) {
                queue = new ArrayDeque<>();
            }
            queue.add(action);
        }
    }

    public final void drain(EventTarget target) {
        synchronized (lock) {
            // A concurrent drain returns at once; actions run outside the lock so other threads
            // can enqueue meanwhile.
            if (queue == null || processing) return;
            processing = true;
        }
        while (true) {
            QueuedAction action;
            synchronized (lock) {
                action = queue.poll();
                if (action == null) {
                    processing = false;
                    return;
                }
            }
            action.execute(target);
        }
    }
}
