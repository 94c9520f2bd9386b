/*
 * Checks SyncTaskFactory as ControllerProviderTest checks its provider, but with nine suppliers.
 * get() must build a new SyncJob on each call, and every supplier must be read and cast again on
 * each call. The values array is shared with the supplier lambdas, so a swapped entry is seen at
 * once by the next get().
 */
package app.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;

import app.cache.CacheSource;
import app.source.DataSource;
import app.supply.ValueSupplier;
import app.task.TaskRunner;

import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

import org.junit.Test;

import R.EventSink;
import R.RecordStore;

public class SyncTaskFactoryTest {
    /**
     * The proxy throws on any method call, so get() passes only if building a SyncJob calls no
     * method on these values.
     */
    private static Object stub(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    public void getBuildsNewSyncJobFromCurrentValues() {
        // In constructor order: context, source, store, sender, executor, runner, two cache sources, sink.
        Object[] values = {
            new ContextWrapper(null),
            new DataSource() { },
            stub(RecordStore.class),
            (RecordSender) (key, attempt) -> { },
            (Executor) Runnable::run,
            (TaskRunner) TaskRunner.Task::execute,
            new CacheSource() { },
            new CacheSource() { },
            stub(EventSink.class)
        };
        // Capturing index rather than the value lets later changes to values reach the factory.
        ValueSupplier[] s = new ValueSupplier[values.length];
        for (int i = 0; i < values.length; i++) {
            int index = i;
            s[i] = () -> values[index];
        }
        // The supplier order must match the constructor order listed above, since each slot is
        // cast to its parameter's type.
        SyncTaskFactory factory = SyncTaskFactory.create(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8]);

        SyncJob first = factory.get();
        assertNotNull(first);
        assertNotSame(first, factory.get());

        // Each supplier is read again on every get(): a value of the wrong type fails the cast.
        for (int i = 0; i < values.length; i++) {
            Object kept = values[i];
            // A plain Object fails the cast of any slot, so a missing exception shows that slot
            // was not re-read.
            values[i] = new Object();
            try {
                factory.get();
                fail("no ClassCastException for value " + i);
            } catch (ClassCastException expected) {
            }
            // Restoring the value keeps the next iteration's failure tied to its own index.
            values[i] = kept;
        }
    }
}
