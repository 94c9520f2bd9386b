package app.source;

/**
 * A data source handed to SyncJob; callers only pass it on.
 */
public interface DataSource {
}
