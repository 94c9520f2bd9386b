package app.event;

/**
 * State returned by EventSink.currentState.
 */
public class State {
}
