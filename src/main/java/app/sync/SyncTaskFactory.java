/*
 * Provider that builds a SyncJob from nine ValueSuppliers. get pulls one value from each supplier,
 * casts it to the type createTask expects and passes the values on in a fixed order. createTask
 * can also be called directly with ready values. Each get call queries every supplier again and
 * builds a new SyncJob.
 */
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
    private final ValueSupplier recordStoreProvider;
    private final ValueSupplier recordSenderProvider;
    private final ValueSupplier contextProvider;
    private final ValueSupplier executorProvider;
    private final ValueSupplier firstSourceProvider;
    private final ValueSupplier eventSinkProvider;
    private final ValueSupplier secondSourceProvider;
    private final ValueSupplier dataSourceProvider;
    private final ValueSupplier taskRunnerProvider;

    /**
     * All nine parameters share the ValueSupplier type, so the compiler cannot catch swapped
     * arguments. A wrong supplier shows up only as a ClassCastException in get, or not at all for
     * the two CacheSource suppliers.
     */
    public SyncTaskFactory(ValueSupplier contextProvider, ValueSupplier dataSourceProvider, ValueSupplier recordStoreProvider, ValueSupplier recordSenderProvider, ValueSupplier executorProvider, ValueSupplier taskRunnerProvider, ValueSupplier firstSourceProvider, ValueSupplier secondSourceProvider, ValueSupplier eventSinkProvider) {
        this.contextProvider = contextProvider;
        this.dataSourceProvider = dataSourceProvider;
        this.recordStoreProvider = recordStoreProvider;
        this.recordSenderProvider = recordSenderProvider;
        this.executorProvider = executorProvider;
        this.taskRunnerProvider = taskRunnerProvider;
        this.firstSourceProvider = firstSourceProvider;
        this.secondSourceProvider = secondSourceProvider;
        this.eventSinkProvider = eventSinkProvider;
    }

    public static SyncTaskFactory create(ValueSupplier contextProvider, ValueSupplier dataSourceProvider, ValueSupplier recordStoreProvider, ValueSupplier recordSenderProvider, ValueSupplier executorProvider, ValueSupplier taskRunnerProvider, ValueSupplier firstSourceProvider, ValueSupplier secondSourceProvider, ValueSupplier eventSinkProvider) {
        return new SyncTaskFactory(contextProvider, dataSourceProvider, recordStoreProvider, recordSenderProvider, executorProvider, taskRunnerProvider, firstSourceProvider, secondSourceProvider, eventSinkProvider);
    }

    /**
     * The argument order is context, data source, record store, sender, executor, task runner,
     * first source, second source, event sink. firstSource and secondSource share a type, so only
     * their position keeps them apart.
     */
    public static SyncJob createTask(Context context, DataSource dataSource, RecordStore recordStore, RecordSender recordSender, Executor executor, TaskRunner taskRunner, CacheSource firstSource, CacheSource secondSource, EventSink eventSink) {
        return new SyncJob(context, dataSource, recordStore, recordSender, executor, taskRunner, firstSource, secondSource, eventSink);
    }

    @Override
    public SyncJob get() {
        // Supplier values are fetched left to right at call time. A supplier that returns null
        // passes null through to the SyncJob unchecked, since casting null succeeds.
        return createTask((Context) this.contextProvider.get(), (DataSource) this.dataSourceProvider.get(), (RecordStore) this.recordStoreProvider.get(), (RecordSender) this.recordSenderProvider.get(), (Executor) this.executorProvider.get(), (TaskRunner) this.taskRunnerProvider.get(), (CacheSource) this.firstSourceProvider.get(), (CacheSource) this.secondSourceProvider.get(), (EventSink) this.eventSinkProvider.get());
    }
}
