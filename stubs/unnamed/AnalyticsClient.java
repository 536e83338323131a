// Stand-in for the Firebase client that GrApplication sets up with AnalyticsSettings, a service
// that no registry serves: it keeps the settings and sends nothing.
package unnamed;

public class AnalyticsClient {
    private static final AnalyticsClient instance = new AnalyticsClient();
    private Object settings;

    public static AnalyticsClient getInstance() {
        return instance;
    }

    public void applySettings(Object settings) {
        this.settings = settings;
    }
}
