// Stand-in for the app-level start of the Mobile Ads SDK, an ad service that isn't rebuilt here:
// it starts nothing.
package unnamed;

import com.dralevan.griddlersplus.GrApplication;

public class AdsSdkManager {
    public static final AdsSdkManager NONE = new AdsSdkManager();

    public static class Builder {
        public Builder(GrApplication app) {
        }

        public AdsSdkManager build() {
            return new AdsSdkManager();
        }
    }
}
