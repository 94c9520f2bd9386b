package R;

/**
 * Settings handed to Controller.
 */
public class Settings2 {
}
