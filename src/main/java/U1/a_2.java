package U1;

/**
 * Gives a value on each get(); the factories cast it to the type they need.
 */
public interface a_2 {
    Object get();
}
