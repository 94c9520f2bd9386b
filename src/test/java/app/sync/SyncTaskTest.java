/*
 * Checks that SyncTask.start does no work itself but hands one Runnable to the executor; when that
 * Runnable runs, every key from the store reaches the sender exactly once, with attempt 1, inside
 * a single TaskRunner call.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.record.RecordKey;
import app.task.TaskRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import R.RecordStore;

public class SyncTaskTest {
    @Test
    public void startSendsEachStoredKeyOnceOnTheExecutorInsideTheRunner() {
        List<RecordKey> keys = Arrays.asList(new RecordKey(), new RecordKey());
        // The proxy answers only loadAll, and any other RecordStore call throws, so the test fails
        // if start uses the store in another way.
        RecordStore store = (RecordStore) Proxy.newProxyInstance(RecordStore.class.getClassLoader(), new Class<?>[] {RecordStore.class}, (proxy, method, args) -> {
            if (method.getName().equals("loadAll")) {
                return keys;
            }
            throw new UnsupportedOperationException(method.getName());
        });
        List<Runnable> queued = new ArrayList<>();
        int[] submits = {0};
        // Single-element arrays let the lambdas change these values. inRunner is true only while
        // task.execute runs, because the finally clears it even if the task throws.
        boolean[] inRunner = {false};
        TaskRunner runner = task -> {
            submits[0]++;
            inRunner[0] = true;
            try {
                return task.execute();
            } finally {
                inRunner[0] = false;
            }
        };
        List<RecordKey> sent = new ArrayList<>();
        RecordSender sender = (key, attempt) -> {
            assertTrue("sent outside the task runner", inRunner[0]);
            assertEquals(1, attempt);
            sent.add(key);
        };

        new SyncTask(queued::add, store, sender, runner).start();

        // Nothing happens until the executor runs the queued work.
        assertTrue(sent.isEmpty());
        assertEquals(1, queued.size());
        // Running the queued Runnable by hand is what triggers the load and the sends.
        queued.get(0).run();
        assertEquals(1, submits[0]);
        assertEquals(keys, sent);
    }
}
