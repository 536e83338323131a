package unnamed;

public abstract class WorkerInstantiator {
    public static final String TAG = Logger.createTag("InputMerger");

    /**
     * Creates a new instance of the given {@code workerClassName}.
     */
    public static final MergeStrategy instantiate(String workerClassName) {
        try {
            Object instance = Class.forName(workerClassName)
                    .getDeclaredConstructor()
                    .newInstance();
            return (MergeStrategy) instance;
        } catch (Exception exception) {
            Logger.getInstance().error(
                    TAG,
                    "Trouble instantiating " + workerClassName,
                    exception);
            return null;
        }
    }
}
