// Part of the AnalyticsClient stand-in: there are no settings to apply.
package unnamed;

public class AnalyticsSettings {
    public Object getSettings() {
        return null;
    }
}
