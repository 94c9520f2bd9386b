package app.record;

/**
 * Key of a stored record. Keys have no content of their own: two keys are equal only when they
 * are the same object.
 */
public class RecordKey {
}
