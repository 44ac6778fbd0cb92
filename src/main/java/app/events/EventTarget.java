/*
 * Empty marker type for the object that queued actions run against.
 */
package app.events;

interface EventTarget {
}
