/*
 * Declares an analytics interface for logging named events with a source and a Bundle of
 * parameters, for reading and changing user properties, and for reading app, instance and screen
 * identifiers.
 */
package unnamed;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface AnalyticsBridge {
    void clearUserProperty(String name);

    long generateEventId();

    String getAppId();

    String getAppInstanceId();

    String getCurrentScreenName();

    List getConditionalUserProperties(String name, String filter);

    int getMaxUserProperties(String scope);

    Map getUserProperties(String name, String filter, boolean includeInternal);

    String getGmpAppId();

    void logEvent(String source, String name, Bundle params);

    void setDefaultEventParameters(Bundle params);

    void removeUserProperty(String name);

    void emitEvent(String source, String name, Bundle params);
}
