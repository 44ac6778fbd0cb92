/*
 * Checks that EventQueue runs queued actions once each, in order, against the target passed to
 * drain, even when an action enqueues more work and drains again from inside its own run.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventQueueTest {

    @Test
    public void drainRunsEachQueuedActionOnceInOrderAgainstTheTarget() {
        EventQueue queue = new EventQueue();
        EventTarget target = new EventTarget() { };
        List<String> ran = new ArrayList<>();
        queue.drain(target);
        queue.enqueue(t -> {
            assertSame(target, t);
            queue.enqueue(inner -> ran.add("third"));
            // This nested drain must run nothing, since "first" is recorded before "second" and
            // "third".
            queue.drain(t);
            ran.add("first");
        });
        queue.enqueue(t -> ran.add("second"));
        queue.drain(target);
        queue.drain(target);
        assertEquals(List.of("first", "second", "third"), ran);
    }
}
