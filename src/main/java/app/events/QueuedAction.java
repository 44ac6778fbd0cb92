/*
 * One deferred step, given the EventTarget it runs against when executed.
 */
package app.events;

interface QueuedAction {

    void execute(EventTarget target);
}
