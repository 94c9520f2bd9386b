/*
 * Sends every record key held by the store through the sender. start hands a job to the executor,
 * and that job submits sendAll to the task runner. sendAll walks store.loadAll() and passes each
 * key to send with a second argument of 1.
 */
package app.sync;

import app.record.RecordKey;

import app.task.TaskRunner;

import java.util.Iterator;
import java.util.concurrent.Executor;

import R.RecordStore;

public class SyncTask {
    private final Executor executor;
    private final RecordStore store;
    private final RecordSender sender;
    private final TaskRunner scheduler;

    SyncTask(Executor executor, RecordStore store, RecordSender sender, TaskRunner scheduler) {
        this.executor = executor;
        this.store = store;
        this.sender = sender;
        this.scheduler = scheduler;
    }

    private Object sendAll() {
        Iterator<RecordKey> it = store.loadAll().iterator();
        while (it.hasNext()) {
            sender.send(it.next(), 1);
        }
        // The null result only fills the value-returning lambda given to submit.
        return null;
    }

    private void scheduleSendAll() {
        scheduler.submit(() -> {
            return sendAll();
        });
    }

    public void start() {
        executor.execute(() -> {
            scheduleSendAll();
        });
    }
}
