// Stand-in for Play Games Services (achievements and leaderboards), which no registry serves and
// which is a sign-in service: the player is never signed in, so nothing is unlocked or submitted.
package unnamed;

import android.app.Activity;

import com.dralevan.griddlersplus.GrApplication;

public class AchievementsManager {
    public static final AchievementsManager NONE = new AchievementsManager();

    public boolean isSignedIn() {
        return false;
    }

    public void unlock(Activity activity, String achievementId) {
        throw new IllegalStateException("Not signed in to Play Games");
    }

    public void submitScore(Activity activity, String leaderboardId, int score) {
        throw new IllegalStateException("Not signed in to Play Games");
    }

    public static class Builder {
        public Builder(GrApplication app) {
        }

        public AchievementsManager build() {
            return new AchievementsManager();
        }
    }
}
