package R;

/**
 * Options handed to Controller.
 */
public class Options {
}
