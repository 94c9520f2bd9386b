/*
 * Checks that ControllerProvider.create takes five suppliers and that get() builds a new
 * Controller on every call from the first four, while never reading the fifth. Each supplier reads
 * the shared values array by index, so replacing an entry afterwards changes what the next get()
 * receives.
 */
package R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import app.cache.CacheSource;
import app.supplier.ValueSupplier;

import org.junit.Test;

public class ControllerProviderTest {
    @Test
    public void getBuildsNewControllerFromCurrentValues() {
        // The order must match create's parameter order, because each slot is cast to that
        // parameter's type.
        Object[] values = {new CacheSource() { }, new CacheSource() { }, new Settings2(), new Options()};
        ValueSupplier[] suppliers = new ValueSupplier[values.length];
        for (int i = 0; i < values.length; i++) {
            int index = i;
            suppliers[i] = () -> values[index];
        }
        // The clock supplier is passed on as it is; reading it is a failure.
        ValueSupplier clock = () -> {
            throw new AssertionError("clock was read");
        };
        ControllerProvider provider = ControllerProvider.create(suppliers[0], suppliers[1], suppliers[2], suppliers[3], clock);

        Controller first = provider.get();
        assertNotNull(first);
        assertNotSame(first, provider.get());

        // Each supplier is read again on every get(): a value of the wrong type fails the cast.
        for (int i = 0; i < values.length; i++) {
            Object kept = values[i];
            // A plain Object fails whichever cast that slot gets, which proves the slot is read on
            // this call.
            values[i] = new Object();
            try {
                provider.get();
                fail("no ClassCastException for value " + i);
            } catch (ClassCastException expected) {
            }
            // Restoring the slot before moving on makes each pass fail for one index only.
            values[i] = kept;
        }
    }
}
