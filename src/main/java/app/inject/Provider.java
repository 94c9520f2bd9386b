/*
 * Declares a single untyped get(), so callers cast the returned Object.
 */
package app.inject;

/**
 * Gives a value on each get(); whether it is new or shared is up to the implementation.
 */
public interface Provider {
    Object get();
}
