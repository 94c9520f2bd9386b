package R;

/**
 * Returned by RecordStore.open.
 */
public interface RecordCursor {
}
