/*
 * Holds two cache sources, Settings2, Options and a clock as final fields, each assigned once in
 * the constructor and never reassigned.
 */
package R;

import app.cache.CacheSource;
import app.supplier.ValueSupplier;

/**
 * Built by ControllerProvider; keeps the values it was built from. The clock is the supplier
 * itself, not a value read from it.
 */
public class Controller {
    private final CacheSource firstSource;
    private final CacheSource secondSource;
    private final Settings2 settings;
    private final Options options;
    /**
     * Kept as a ValueSupplier, so each get() gives the value at that moment rather than one fixed
     * when the Controller was built.
     */
    private final ValueSupplier clock;

    public Controller(CacheSource firstSource, CacheSource secondSource, Settings2 settings, Options options, ValueSupplier clock) {
        this.firstSource = firstSource;
        this.secondSource = secondSource;
        this.settings = settings;
        this.options = options;
        this.clock = clock;
    }
}
