/*
 * Same shape as app.supplier.ValueSupplier, but a distinct type; neither can stand in for the
 * other.
 */
package app.supply;

/**
 * Supplies its current value on each get().
 */
public interface ValueSupplier {
    Object get();
}
