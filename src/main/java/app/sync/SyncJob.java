/*
 * Holds everything a sync run uses as final fields set once in the constructor: an Android
 * context, a data source, a record store, a record sender, an executor, a task runner, two cache
 * sources and an event sink.
 */
package app.sync;

import android.content.Context;

import app.cache.CacheSource;
import app.source.DataSource;
import app.task.TaskRunner;

import java.util.concurrent.Executor;

import R.EventSink;
import R.RecordStore;

/**
 * Built by SyncTaskFactory; keeps the values it was built from.
 */
public class SyncJob {
    /**
     * The context is held for as long as this job lives, so whichever Context is passed in stays
     * reachable with it.
     */
    private final Context context;
    private final DataSource dataSource;
    private final RecordStore recordStore;
    private final RecordSender recordSender;
    private final Executor executor;
    private final TaskRunner taskRunner;
    private final CacheSource firstSource;
    private final CacheSource secondSource;
    private final EventSink eventSink;

    public SyncJob(Context context, DataSource dataSource, RecordStore recordStore, RecordSender recordSender, Executor executor, TaskRunner taskRunner, CacheSource firstSource, CacheSource secondSource, EventSink eventSink) {
        this.context = context;
        this.dataSource = dataSource;
        this.recordStore = recordStore;
        this.recordSender = recordSender;
        this.executor = executor;
        this.taskRunner = taskRunner;
        this.firstSource = firstSource;
        this.secondSource = secondSource;
        this.eventSink = eventSink;
    }
}
