/*
 * Wraps a ConnectivityChecker as a no-argument function whose invoke reports isDeviceOnline() as a
 * boxed Boolean.
 */
package unnamed;

public final class OnlineCheckFunction extends FunctionReferenceBase implements NullaryFunction {
    public OnlineCheckFunction(Object target) {
        super(0, target, ConnectivityChecker.class, "isDeviceOnline", "isDeviceOnline()Z", 0);
    }

    @Override
    public final Boolean invoke() {
        return Boolean.valueOf(((ConnectivityChecker) this.receiver).isDeviceOnline());
    }
}
