/*
 * Emits named long values to a listener, flushes, and reports the current state.
 */
package R;

import app.event.Events;
import app.event.State;

public interface EventSink {
    void emit(long value, Events.Listener listener, String name);

    void flush();

    State currentState();
}
