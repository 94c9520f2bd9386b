/*
 * Nests the member-less Listener interface inside a final holder class.
 */
package app.event;

/**
 * Holder of the Listener type used by EventSink.emit.
 */
public final class Events {
    public interface Listener {
    }
}
