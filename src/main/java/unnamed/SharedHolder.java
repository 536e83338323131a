/*
 * Holds one SharedObject, created when the class initialises.
 */
package unnamed;

public abstract class SharedHolder {
    public static final SharedObject instance;

    static {
        instance = new SharedObject();
    }
}
