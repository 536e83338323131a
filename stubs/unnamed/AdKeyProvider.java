// Stand-in for the ad unit ids of the Mobile Ads SDK, an ad service that isn't rebuilt here: there
// are no ids, so AdManager loads no ad.
package unnamed;

import java.util.Collections;
import java.util.Map;

public class AdKeyProvider {
    private static final AdKeyProvider instance = new AdKeyProvider();

    public static AdKeyProvider getInstance() {
        return instance;
    }

    public Map<String, String> getKeys() {
        return Collections.emptyMap();
    }
}
