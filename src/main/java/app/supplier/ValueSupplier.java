/*
 * Untyped single-method supplier; callers cast the Object that get() returns.
 */
package app.supplier;

/**
 * Supplies its current value on each get().
 */
public interface ValueSupplier {
    Object get();
}
