package app.cache;

/**
 * A source handed to Controller and SyncJob; callers only pass it on.
 */
public interface CacheSource {
}
