package app.record;

/**
 * Query passed to RecordStore.open.
 */
public class Query {
}
