package unnamed;

/**
 * {@link TimeSource} backed by the system wall clock.
 */
public class SystemClock2 implements TimeSource {

    @Override
    public long currentTimeMillis() {
        // Wall-clock time can jump when the device clock changes, so it is not monotonic.
        return System.currentTimeMillis();
    }

}
