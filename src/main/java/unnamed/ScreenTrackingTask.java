/*
 * Analytics call that asks the measurement client's service for the current screen class and
 * passes the answer to a receiver. When no result is reported, the receiver gets null.
 */
package unnamed;

import java.util.Objects;

public final class ScreenTrackingTask extends AnalyticsCall {

    public final ScreenNameReceiver screenName;
    public final MeasurementClient firebaseProvider;

    public ScreenTrackingTask(final MeasurementClient firebaseProvider, final ScreenNameReceiver screenName) {
        super(firebaseProvider, true);
        this.screenName = screenName;
        // A null client throws here, after super() has already received it.
        Objects.requireNonNull(firebaseProvider);
        this.firebaseProvider = firebaseProvider;
    }

    @Override
    public final void execute() {
        ((ScreenClassService) NullChecks.requireNonNull(firebaseProvider.getService())).getCurrentScreenClass(screenName);
    }

    @Override
    public final void reportNoResult() {
        // Null tells the receiver that no screen class was obtained.
        screenName.deliver(null);
    }
}
