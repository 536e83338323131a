package unnamed;

import java.util.Objects;

/**
 * {@code TickRunnable} is a {@link Runnable} whose {@link #run} passes the stored
 * {@code time} to its target.
 */
public final class TickRunnable implements Runnable {
    public final long time;
    public final TimeReceiver target;

    public TickRunnable(TimeReceiver target, long time) {
        this.time = time;
        this.target = Objects.requireNonNull(target);
    }

    @Override
    public final void run() {
        target.onTime(time);
    }
}
