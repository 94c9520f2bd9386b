package app.sync;

import app.source.DataSource;

import app.inject.Provider;

import app.supply.ValueSupplier;

import android.content.Context;

import app.task.TaskRunner;

import java.util.concurrent.Executor;

import R.EventSink;
import R.RecordStore;
import app.cache.CacheSource;

public final class SyncTaskFactory implements Provider {
    private final ValueSupplier configProvider;
    private final ValueSupplier clientProvider;
    private final ValueSupplier contextProvider;
    private final ValueSupplier executorProvider;
    private final ValueSupplier firstTaskProvider;
    private final ValueSupplier optionsProvider;
    private final ValueSupplier secondTaskProvider;
    private final ValueSupplier sourceProvider;
    private final ValueSupplier storeProvider;

    public SyncTaskFactory(ValueSupplier valueSupplier, ValueSupplier valueSupplier2, ValueSupplier valueSupplier3, ValueSupplier valueSupplier4, ValueSupplier valueSupplier5, ValueSupplier valueSupplier6, ValueSupplier valueSupplier7, ValueSupplier valueSupplier8, ValueSupplier valueSupplier9) {
        this.contextProvider = valueSupplier;
        this.sourceProvider = valueSupplier2;
        this.configProvider = valueSupplier3;
        this.clientProvider = valueSupplier4;
        this.executorProvider = valueSupplier5;
        this.storeProvider = valueSupplier6;
        this.firstTaskProvider = valueSupplier7;
        this.secondTaskProvider = valueSupplier8;
        this.optionsProvider = valueSupplier9;
    }

    public static SyncTaskFactory create(ValueSupplier valueSupplier, ValueSupplier valueSupplier2, ValueSupplier valueSupplier3, ValueSupplier valueSupplier4, ValueSupplier valueSupplier5, ValueSupplier valueSupplier6, ValueSupplier valueSupplier7, ValueSupplier valueSupplier8, ValueSupplier valueSupplier9) {
        return new SyncTaskFactory(valueSupplier, valueSupplier2, valueSupplier3, valueSupplier4, valueSupplier5, valueSupplier6, valueSupplier7, valueSupplier8, valueSupplier9);
    }

    public static SyncJob createTask(Context context, DataSource dataSource, RecordStore recordStore, RecordSender recordSender, Executor executor, TaskRunner taskRunner, CacheSource cacheSource, CacheSource cacheSource2, EventSink eventSink) {
        return new SyncJob(context, dataSource, recordStore, recordSender, executor, taskRunner, cacheSource, cacheSource2, eventSink);
    }

    @Override
    // app.inject.Provider
    public SyncJob get() {
        return createTask((Context) this.contextProvider.get(), (DataSource) this.sourceProvider.get(), (RecordStore) this.configProvider.get(), (RecordSender) this.clientProvider.get(), (Executor) this.executorProvider.get(), (TaskRunner) this.storeProvider.get(), (CacheSource) this.firstTaskProvider.get(), (CacheSource) this.secondTaskProvider.get(), (EventSink) this.optionsProvider.get());
    }
}
