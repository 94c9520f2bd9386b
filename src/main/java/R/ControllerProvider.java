/*
 * Injection provider that builds a new Controller on each get() call from five suppliers held at
 * construction. Each get() reads the first two suppliers as CacheSource values and reads settings
 * and options as plain objects. It then passes the clock supplier itself, not its value, to build,
 * which casts settings and options to Settings2 and Options before constructing.
 */
package R;

import app.cache.CacheSource;
import app.inject.Provider;
import app.supplier.ValueSupplier;

public final class ControllerProvider implements Provider {
    private final ValueSupplier firstSource;
    private final ValueSupplier secondSource;
    private final ValueSupplier settings;
    private final ValueSupplier options;
    private final ValueSupplier clock;

    public ControllerProvider(ValueSupplier firstSource, ValueSupplier secondSource, ValueSupplier settings, ValueSupplier options, ValueSupplier clock) {
        this.firstSource = firstSource;
        this.secondSource = secondSource;
        this.settings = settings;
        this.options = options;
        this.clock = clock;
    }

    public static ControllerProvider create(ValueSupplier firstSource, ValueSupplier secondSource, ValueSupplier settings, ValueSupplier options, ValueSupplier clock) {
        return new ControllerProvider(firstSource, secondSource, settings, options, clock);
    }

    /**
     * The casts throw ClassCastException when a supplier yields a value of another type.
     */
    public static Controller build(CacheSource firstSource, CacheSource secondSource, Object settings, Object options, ValueSupplier clock) {
        return new Controller(firstSource, secondSource, (Settings2)settings, (Options)options, clock);
    }

    @Override
    public Controller get() {
        return build((CacheSource)this.firstSource.get(), (CacheSource)this.secondSource.get(), this.settings.get(), this.options.get(), this.clock);
    }
}
