/*
 * Interface offering boolean and int status queries, with a nested listener type. Some listener
 * callbacks receive only the source; others also carry int, long, boolean or FlagValue arguments.
 */
package unnamed;

public interface FlagSource {
    boolean isReady();

    int getCount();

    boolean isVisible();

    boolean isEnabled();

    boolean isClosed();

    boolean isActive();

    int getState();

    boolean isLoaded();

    /**
     * Each callback is given the FlagSource that raised it, so a single listener can tell several
     * sources apart.
     */
    interface FlagListener {
        void onReady(FlagSource source);

        void onReadyWithCount(FlagSource source, int count);

        void onCount(FlagSource source);

        void onEnabled(FlagSource source);

        void onEnabledWithInt(FlagSource source, int value);

        void onEnabledWithTwoInts(FlagSource source, int first, int second);

        void onEnabledWithThreeInts(FlagSource source, int first, int second, int third);

        void onEnabledWithLong(FlagSource source, long value);

        void onEnabledWithTwoLongs(FlagSource source, long first, long second);

        void onEnabledWithValue(FlagSource source, FlagValue value);

        void onEnabledWithBoolean(FlagSource source, boolean value);

        void onActive(FlagSource source);

        void onState(FlagSource source);
    }
}
