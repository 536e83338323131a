/*
 * Creates an InputMerger from a class name by reflection, logging and returning null instead of
 * throwing when anything fails.
 */
package unnamed;

import androidx.work.InputMerger;

public abstract class WorkerInstantiator {
    public static final String TAG = Logger.createTag("InputMerger");

    /**
     * Creates a new instance of the given {@code workerClassName}.
     */
    public static final InputMerger instantiate(String workerClassName) {
        try {
            // Uses the no-argument constructor; a missing class or constructor ends in the catch.
            Object instance = Class.forName(workerClassName)
                    .getDeclaredConstructor()
                    .newInstance();
            // The cast is inside the try, so a class of another type also gives null.
            return (InputMerger) instance;
        } catch (Exception exception) {
            Logger.getInstance().error(
                    TAG,
                    "Trouble instantiating " + workerClassName,
                    exception);
            return null;
        }
    }
}
