/*
 * Sets up process-wide state when the app starts and then serves it to the rest of the program.
 * onCreate does quick work on the main thread (preferences, a pending play-count decrement, Remote
 * Config defaults, the progress animation) and then queues one timer task. That task loads sounds,
 * creates notification channels, prepares storage, starts Firebase, opens the database and builds
 * the ad, achievement and billing objects, raising initStep after each stage but the last. Callers
 * that need the database block in getDatabaseWithCallback until that task has produced a ready
 * one. The Firebase getters return null whenever the database exists and its R.string.X3 setting
 * is true, so callers must check for null.
 */
package com.dralevan.griddlersplus;

import unnamed.BillingProvider;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.DocumentSnapshot;
import android.preference.PreferenceManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import androidx.work.Configuration;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AchievementsManager;
import unnamed.AdController;
import unnamed.AdKeyProvider;
import unnamed.AdsSdkManager;
import unnamed.AnalyticsClient;
import unnamed.AnalyticsSettings;
import unnamed.AppConstants;
import com.google.firebase.FirebaseApp;
import unnamed.FileUtils;
import com.google.firebase.functions.FirebaseFunctions;
import unnamed.GifLoader;
import com.google.firebase.storage.FirebaseStorage;
import unnamed.PuzzleDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class GrApplication extends Application implements Configuration.Provider {
    public static final String TAG = "GrApplication";
    /**
     * Last completed-puzzle count and total play time that submitScores acted on, so a user
     * document with unchanged values does not resubmit scores or unlocks.
     */
    public long lastCompletedCount, lastPlayTime;
    public SharedPreferences prefs;
    public PuzzleDatabase database;
    public AudioManager audioManager;
    /**
     * Keyed by raw sound resource id; each entry pairs a one-stream SoundPool with the sample id
     * its load call returned. The map is filled on the timer thread by loadSounds, so a lookup
     * before that stage finds no entry.
     */
    public final SparseArray<AbstractMap.SimpleEntry<SoundPool, Integer>> sounds = new SparseArray<>();
    public AnimationDrawable progressAnimation;
    public GridState gridState;
    /**
     * Counts finished background init stages, from 0 to 5, and is written only by the timer task;
     * progress callbacks receive it while they wait for the database.
     */
    public int initStep;
    /**
     * One background thread is shared by the init task and by every task passed to scheduleTask or
     * schedulePeriodicTask, so they run one at a time in queue order and a long task delays those
     * after it.
     */
    public final Timer timer = new Timer("GrApplication Timer");
    /**
     * These four start as NONE placeholders and are replaced only when initAds finishes, so early
     * callers get a placeholder rather than null.
     */
    public AdController adController = AdController.NONE;
    public AchievementsManager achievements = AchievementsManager.NONE;
    public AdsSdkManager adsSdk = AdsSdkManager.NONE;
    public BillingProvider billing = BillingProvider.NONE;
    /**
     * Remote Config defaults, keyed by each setting's resource string, with values in their
     * toString form; initFirebase passes this map to setDefaultsAsync.
     */
    public final HashMap<String, Object> defaultConfigValues = new HashMap<>();
    /**
     * Holds only the Boolean custom claims of the signed-in user's ID token, refilled by
     * UserAuthListener and read by hasClaim.
     */
    public final Map<String, Object> userClaims = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences are loaded first because the pending-puzzle check below and getThemeResId
        // read them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Decrement the play count of the puzzle that was left pending
        if (prefs.contains(getString(R.string.E4))) {
            // updateCloudCounter skips ids below zero, so the -1 default writes nothing; removing
            // the key right after means each stored id is decremented at most once.
            updateCloudCounter(prefs.getLong(
                    getString(R.string.E4), -1), "current_play_count", -1);
            prefs.edit().remove(getString(R.string.E4)).apply();
        }

        // Each listed setting's PuzzleDatabase default has toString called on it, so getDefault
        // must return a non-null value for every id here.
        int[] configDefaults = {R.string.A4, R.string.j4, R.string.p4, R.string.Q4, R.string.S4, R.string.O3,
                R.string.w4, R.string.u4, R.string.v4, R.string.J4, R.string.H4, R.string.I4};
        for (int configDefault : configDefaults)
            defaultConfigValues.put(getString(configDefault), PuzzleDatabase.getDefault(configDefault).toString());

        // Load the animation in foreground
        try {
            // Any read or decode failure leaves progressAnimation null, which getProgressAnimation
            // passes on to its callers.
            GifLoader gif = new GifLoader();
            gif.read(getAssets().open("progress.gif"), -1);
            progressAnimation = gif.createAnimation(this);
        } catch (Exception e) {
            progressAnimation = null;
        }

        // These parts of the initialization process take a while so we need to run them
        // in the background. They run one after another on the timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The order matters: prepareStorage sets the AppConstants directories that
                // initDatabase lists, initFirebase sees a null database so every Firebase getter
                // returns an instance, and initAds waits on the database that initDatabase
                // creates.
                loadSounds();
                initStep++;

                createNotificationChannels();
                initStep++;

                prepareStorage();
                initStep++;

                // This runs while database is still null. The Firebase getters therefore skip the
                // R.string.X3 check here.
                initFirebase();
                initStep++;

                initDatabase();
                initStep++;

                // No increment follows, so initStep stays at 5 once the database stage is done,
                // whether or not ads are built yet.
                initAds();
            }
        }, 0L);
    }

    // WorkManager starts on first use, with its default setup.
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public AnimationDrawable getProgressAnimation() {
        return progressAnimation;
    }

    /**
     * Same wait as getDatabaseWithCallback, without progress reports.
     */
    public PuzzleDatabase getDatabase(boolean requiredByInit) {
        return getDatabaseWithCallback(requiredByInit, null);
    }

    /**
     * Reports initStep before, during and after the wait. With requiredByInit false the wait
     * condition is false on its first check, so the returned field may still be null; with true it
     * ends only once initDatabase has assigned the database and isReady reports true.
     */
    public PuzzleDatabase getDatabaseWithCallback(boolean requiredByInit, BackgroundTask progressCallback) {
        if (progressCallback != null)
            progressCallback.publishProgress(new Integer[]{initStep});

        // Wait for the initialization to finish.
        GriddlerUtils.sleepForever(() -> {
            if (progressCallback != null)
                progressCallback.publishProgress(new Integer[]{initStep});

            // Keep waiting while the required database is not ready yet.
            if (requiredByInit)
                return database == null || !database.isReady();

            return false;
        });

        if (progressCallback != null)
            progressCallback.publishProgress(new Integer[]{initStep});

        return database;
    }

    // Setup storage locations and migrate the old ones.
    @SuppressWarnings({"ResultOfMethodCallIgnored", "Convert2Lambda"})
    public void prepareStorage() {
        // App-specific external storage is preferred; getExternalFilesDir returns null when that
        // storage is unavailable, and internal files storage is used instead. All other paths hang
        // off workingDir except imagesDir, under the cache, and externalDir, under the shared
        // storage root with the name from R.string.s.
        if ((AppConstants.workingDir = getExternalFilesDir("working_dir")) == null)
            AppConstants.workingDir = new File(getFilesDir(), "working_dir");
        AppConstants.dbDir = new File(AppConstants.workingDir, "db");
        AppConstants.dbBackupDir = new File(AppConstants.workingDir, "db_backups");
        AppConstants.myPuzzlesDir = new File(AppConstants.workingDir, "my_puzzles");
        AppConstants.imagesDir = new File(getCacheDir(), "images");
        AppConstants.externalDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.s));

        // Rename existing directories to migrate them.
        try {
            // Each migration step is a rename whose boolean result is ignored; if the target
            // already exists or the rename fails, the old folder stays where it is. The delete
            // that follows removes the old folder only if it is left empty.
            File oldLoc = getExternalFilesDir("GriddlersPlus");
            if (oldLoc != null && oldLoc.exists()) {
                oldLoc.renameTo(new File(oldLoc.getParentFile(), AppConstants.workingDir.getName()));
                oldLoc.delete();
            }
            oldLoc = new File(getFilesDir(), "GriddlersPlus");
            if (oldLoc.exists())
                oldLoc.renameTo(new File(oldLoc.getParentFile(), AppConstants.workingDir.getName()));
            // This older shared-storage folder is renamed to externalDir, not to the working-dir
            // name.
            oldLoc = new File(Environment.getExternalStorageDirectory(), "GriddlersPlus");
            if (oldLoc.exists())
                oldLoc.renameTo(AppConstants.externalDir);
        } catch (Exception e) { Log.e(TAG, e.getMessage(), e); }

        // Rename the existing database to match the new naming convention.
        try {
            // Both the database file and its journal are renamed, in dbDir and in the platform
            // database path, before initDatabase opens anything, so the journal stays paired with
            // its database under the new name.
            File oldDb = new File(AppConstants.dbDir, "griddlersplus_db");
            if (oldDb.exists()) {
                oldDb.renameTo(new File(oldDb.getParent(), "gridswan.db"));
            }
            oldDb = getDatabasePath("griddlersplus_db");
            if (oldDb.exists()) {
                oldDb.renameTo(new File(oldDb.getParent(), "gridswan.db"));
            }
            oldDb = new File(AppConstants.dbDir, "griddlersplus_db-journal");
            if (oldDb.exists()) {
                oldDb.renameTo(new File(oldDb.getParent(), "gridswan.db-journal"));
            }
            oldDb = getDatabasePath("griddlersplus_db-journal");
            if (oldDb.exists()) {
                oldDb.renameTo(new File(oldDb.getParent(), "gridswan.db-journal"));
            }
        } catch (Exception e) { Log.e(TAG, e.getMessage(), e); }

        // mkdir creates one level only, so workingDir is made before its children; results are
        // ignored, so an existing folder is not an error. The .nomedia file keeps the media
        // scanner from indexing the working directory.
        try {
            AppConstants.workingDir.mkdir();
            AppConstants.dbDir.mkdir();
            AppConstants.dbBackupDir.mkdir();
            AppConstants.myPuzzlesDir.mkdir();
            AppConstants.imagesDir.mkdir();
            AppConstants.externalDir.mkdir();
            (new File(AppConstants.workingDir, ".nomedia")).createNewFile();
        } catch (Exception e) { Log.e(TAG, e.getMessage(), e); }
    }

    /**
     * Matches by equals, and userClaims holds only Booleans, so a value of another type such as
     * "true" never matches. Any key other than "admin" also passes when the user holds admin =
     * true; e.g. with {admin: true}, hasClaim("editor", true) finds no editor entry and then
     * succeeds through the admin check, whose own call cannot recurse again.
     */
    public boolean hasClaim(String key, Object value) {
        return (userClaims.get(key) != null && userClaims.get(key).equals(value))
                || (!"admin".equals(key) && hasClaim("admin", true));
    }

    public final void initDatabase() {
        database = new PuzzleDatabase(this);

        // Keep the theme setting in sync between preferences and database
        if (prefs.contains(getString(R.string.Y4)))
            database.putSetting(R.string.Y4, prefs.getString(
                            getString(R.string.Y4), (String)PuzzleDatabase.getDefault(R.string.Y4)));
        else
            prefs.edit().putString(getString(R.string.Y4),
                    database.getString(R.string.Y4)).apply();

        // Load theme colors
        try (TypedArray array = obtainStyledAttributes(getThemeResId(), R.styleable.ThemeColors)) {
            // Colours are resolved from the style that getThemeResId picks, so this must follow
            // the theme sync above.
            ColorRole.loadColors(array);
            SyncStatus.loadColors(array);
        } catch (Exception e) { Log.e(TAG, e.getLocalizedMessage(), e); }

        // Load shape options
        ShapeOption.loadSettings(this);

        // Load resource chooser
        ResourceSetup.loadResources(getResources());
        Language.setResources(getResources());

        // Load some files using previous version of the code.
        try {
            // Skipped while a download worker is running. Each file whose name ends in grp is
            // deserialized, inserted with its id reset to -1, and then deleted whether or not it
            // decoded; a file that throws ends the loop and stays on disk.
            if (!GrDownloadWorker.isWorking(this)) {
                File[] dataFiles = AppConstants.myPuzzlesDir.listFiles(
                        (file, s) -> s.endsWith("grp"));
                for (File file : dataFiles) {
                    GrGriddlersTableData data = (GrGriddlersTableData)
                            GriddlerUtils.deserialize(FileUtils.readBytes(file));
                    if (data != null) {
                        data.setId(-1);
                        database.insertPuzzle(data);
                    }
                    file.delete();
                }
            }
        } catch (Exception e) { Log.e(TAG, e.getMessage(), e); }

        // Store the current version code as the last activated version.
        try {
            database.getInt(R.string.f5);
            // The running build's versionCode is written under R.string.f5 on each start that gets
            // this far.
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            database.putSetting(R.string.f5, versionCode);
        } catch (Exception e) { Log.e(TAG, e.getMessage(), e); }

        // Restore user data
        if (database.getBoolean(R.string.n4) && isUserSignedIn(true))
            GrBackupRestoreWorker.enqueueBackupWork(
                    this, BackupRestoreSheet.BackupOperation.RESTORE,
                    false);

        // UserAuthListener resets R.string.Z3 for users without an admin claim.
        if (database.getBoolean(R.string.Z3) && getMessaging() != null)
            getMessaging().subscribeToTopic("test");
    }

    /**
     * Runs on the timer thread before initDatabase, so database is null and each getter returns a
     * Firebase instance here.
     */
    public final void initFirebase() {
        try {
            // Wait until an app instance is available.
            GriddlerUtils.sleepWhile(3000, () -> FirebaseApp.getApps(GrApplication.this).isEmpty());

            // Initialize Analytics.
            if (getAnalytics() != null) {
                AnalyticsSettings analytics = new AnalyticsSettings();
                if (analytics.getSettings() != null)
                    getAnalytics().applySettings(analytics.getSettings());
            }

            // Initialize Remote Config.
            if (getRemoteConfig() != null) {
                // Defaults are set first, then activated, then a fetch starts; this fetch does not
                // activate the values it fetches.
                getRemoteConfig().setDefaultsAsync(defaultConfigValues)
                        .addOnCompleteListener(v -> {
                            if (getRemoteConfig() != null) {
                                getRemoteConfig().activate();
                                getRemoteConfig().fetch()
                                        .addOnCompleteListener(f -> Log.i(TAG,
                                                "Remote config fetch is complete: " + f.isSuccessful()));
                            }
                        });
            }

            // Initialize Auth
            if (getAuth() != null) {
                // The listener is added before the anonymous sign-in so it also sees that sign-in.
                // Any current user, anonymous or not, is kept as is.
                getAuth().addAuthStateListener(new UserAuthListener(this));
                if (!isUserSignedIn(false))
                    getAuth().signInAnonymously();
            }

            if (getMessaging() != null)
                getMessaging().subscribeToTopic("default");
        } catch (Throwable any) {
            // Throwable is caught so a Firebase failure cannot end the timer task; initDatabase
            // and initAds still run after it.
            Log.e(TAG, "Error while initializing Firebase.", any);
        }
    }

    /**
     * getDatabase(true) blocks until the database reports ready. The native ad id is set only when
     * the local preference or the remote flag for R.string.p4 is true.
     */
    public void initAds() {
        // Each ad unit id is looked up by a fixed key name, so a missing key hands null to the
        // builder.
        Map<String, String> adKeys = AdKeyProvider.getInstance()
                .getKeys();
        // initDatabase has already assigned database earlier on this same thread, so this wait
        // lasts only until the database reports ready.
        adController = new AdController.Builder(this)
                .setDatabase(getDatabase(true))
                .setExtras(AppConstants.adExtras)
                .setAppId(adKeys.get("app_id"))
                .setBannerId(adKeys.get("banner"))
                .setInterstitialId(adKeys.get("interstitial"))
                .setRewardedId(adKeys.get("rewarded"))
                .setNativeId(prefs.getBoolean(getString(R.string.p4), false)
                        || getBooleanConfig(R.string.p4) ? adKeys.get("native") : null)
                .build();
        achievements = new AchievementsManager.Builder(this).build();
        adsSdk = new AdsSdkManager.Builder(this).build();
        billing = new BillingProvider.Builder(this)
                .setDatabase(getDatabase(true))
                .setExtras(AppConstants.interstitialExtras)
                .build();
    }

    /**
     * Each sound gets its own SoundPool with one stream, so replaying a sound cuts off its
     * previous play while different sounds can overlap. load is asynchronous, and a play before it
     * finishes produces no sound; a failure for one sound is logged and leaves no entry for it.
     */
    public final void loadSounds() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final int[] soundIds = {R.raw.game_finished, R.raw.block_fill, R.raw.tool_selected, R.raw.extra_sound};
        for (int soundId : soundIds) {
            try {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                SoundPool soundPool = new SoundPool.Builder()
                        .setMaxStreams(1)
                        .setAudioAttributes(attributes)
                        .build();
                sounds.put(soundId, new AbstractMap.SimpleEntry<>(
                        soundPool,
                        soundPool.load(this, soundId, 1)
                ));
            } catch (Exception e) {
                Log.e(TAG, "Error while loading sounds.", e);
            }
        }
    }

    /**
     * On API 26 and later, three channels are registered with ids 1000, 2000 and 3000, which
     * notifications must use; all are silent without vibration, and only the last two enable a
     * white light. Re-creating an existing channel on each start does not reset the user's changes
     * to it.
     */
    public final void createNotificationChannels() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    "1000", "Backup/Restore",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            channel = new NotificationChannel(
                    "2000", "Puzzle Download",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLightColor(Color.WHITE);
            notificationManager.createNotificationChannel(channel);
            channel = new NotificationChannel(
                    "3000", "Puzzle Send/Receive",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLightColor(Color.WHITE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Every Firebase getter returns null once the database exists and R.string.X3 is true, and also on
     * any exception. Callers must check for null.
     */
    public AnalyticsClient getAnalytics() {
        try {
            return database == null || !database.getBoolean(R.string.X3) ?
                    AnalyticsClient.getInstance() : null;
        } catch (Exception e) { return null; }
    }

    public FirebaseAuth getAuth() {
        try {
            return database == null || !database.getBoolean(R.string.X3) ?
                    FirebaseAuth.getInstance() : null;
        } catch (Exception e) { return null; }
    }

    /**
     * verifyEmail true only excludes anonymous users; no email state is read.
     */
    public boolean isUserSignedIn(boolean verifyEmail) {
        return getAuth() != null && getAuth().getCurrentUser() != null &&
                (!verifyEmail || !getAuth().getCurrentUser().isAnonymous());
    }

    public FirebaseFirestore getFirestore() {
        try {
            return database == null || !database.getBoolean(R.string.X3) ?
                    FirebaseFirestore.getInstance() : null;
        } catch (Exception e) { return null; }
    }

    public FirebaseFunctions getFunctions() {
        try {
            return database == null || !database.getBoolean(R.string.X3) ?
                    FirebaseFunctions.getInstance() : null;
        } catch (Exception e) { return null; }
    }

    public FirebaseMessaging getMessaging() {
        try {
            return database == null || !database.getBoolean(R.string.X3) ?
                    FirebaseMessaging.getInstance() : null;
        } catch (Exception e) { return null; }
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        try {
            return database == null || !database.getBoolean(R.string.X3) ?
                    FirebaseRemoteConfig.getInstance() : null;
        } catch (Exception e) { return null; }
    }

    public FirebaseStorage getStorage() {
        try {
            return database == null || !database.getBoolean(R.string.X3) ?
                    FirebaseStorage.getInstance() : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Any failure, including a null getRemoteConfig, falls back to PuzzleDatabase's default for
     * the id and then to false. E.g. with R.string.X3 true, getRemoteConfig returns null, the call
     * throws NullPointerException, and the stored default is returned.
     */
    public boolean getBooleanConfig(int resId) {
        try {
            return getRemoteConfig().getBoolean(
                    getString(resId));
        } catch (Exception e) {
            Boolean fallback = (Boolean) PuzzleDatabase.getDefault(resId);
            return fallback != null ? fallback : false;
        }
    }

    /**
     * Same fallback path as getBooleanConfig, ending at 0.
     */
    public double getDoubleConfig(int resId) {
        try {
            return getRemoteConfig().getDouble(
                    getString(resId));
        } catch (Exception e) {
            Double fallback = (Double) PuzzleDatabase.getDefault(resId);
            return fallback != null ? fallback : 0;
        }
    }

    /**
     * Same fallback path as getBooleanConfig, ending at 0.
     */
    public long getLongConfig(int resId) {
        try {
            return getRemoteConfig().getLong(
                    getString(resId));
        } catch (Exception e) {
            Long fallback = (Long) PuzzleDatabase.getDefault(resId);
            return fallback != null ? fallback : 0;
        }
    }

    /**
     * Same fallback path as getBooleanConfig, ending at the empty string.
     */
    public String getStringConfig(int resId) {
        try {
            return getRemoteConfig().getString(
                    getString(resId));
        } catch (Exception e) {
            String fallback = (String) PuzzleDatabase.getDefault(resId);
            return fallback != null ? fallback : "";
        }
    }

    public GridState getGridState() {
        return gridState;
    }

    public void setGridState(GridState gridState) {
        this.gridState = gridState;
    }

    public AdController getAdController() {
        return adController;
    }

    public AchievementsManager getAchievements() {
        return achievements;
    }

    public AdsSdkManager getAdsSdk() {
        return adsSdk;
    }

    public BillingProvider getBilling() {
        return billing;
    }

    /**
     * A stored name containing an underscore keeps only the text after the first underscore,
     * passed through capitalizeWords, before the style prefix is added; e.g. "light_blue" becomes
     * the prefix plus the result for "blue". A name that resolves to no style (id 0) falls back to
     * the base theme style.
     */
    public int getThemeResId() {
        String themeName = prefs.getString(getString(R.string.Y4),
                (String) PuzzleDatabase.getDefault(R.string.Y4));
        if (themeName != null && themeName.contains("_"))
            themeName = GriddlerUtils.capitalizeWords(
                    themeName.substring(themeName.indexOf('_') + 1));
        themeName = "GridSwanTheme." + themeName;
        int id = GriddlerUtils.getResourceId(this,
                themeName, "style");
        return id != 0 ? id : R.style.GridSwanTheme;
    }

    /**
     * Only counts of 100 or more unlock, and only while signed in to achievements.
     */
    public void unlockPlayCountAchievement(Activity activity, int count) {
        if (achievements.isSignedIn() && count >= 100) {
            try {
                achievements.unlock(activity, getString(R.string.h));
            } catch (Exception e) { Log.e(TAG, e.getMessage(), e); }
        }
    }

    /**
     * Counts puzzles matching AppConstants.puzzleFilter with a negative pack_no and unlocks every
     * tier at or below that count, largest first; e.g. 120 unlocks the 100, 50, 10 and 1 tiers. An
     * exception stops the remaining unlocks.
     */
    public void unlockPackAchievements(Activity activity) {
        if (database != null && achievements.isSignedIn()) {
            try {
                int packSize = database.countPuzzles(AppConstants.puzzleFilter + " AND pack_no < 0");
                if (packSize >= 1000)
                    achievements.unlock(
                            activity, getString(R.string.j));
                if (packSize >= 500)
                    achievements.unlock(
                            activity, getString(R.string.d));
                if (packSize >= 100)
                    achievements.unlock(
                            activity, getString(R.string.k));
                if (packSize >= 50)
                    achievements.unlock(
                            activity, getString(R.string.o));
                if (packSize >= 10)
                    achievements.unlock(
                            activity, getString(R.string.c));
                if (packSize >= 1)
                    achievements.unlock(
                            activity, getString(R.string.g));
            } catch (Exception e) { Log.e(TAG, e.getMessage(), e); }
        }
    }

    /**
     * Plays at half of the current media volume.
     */
    public void playSound(int soundCode) {
        playSoundAtVolume(soundCode, 0.5f);
    }

    /**
     * Does nothing unless the R.string.s4 setting is true. Volume is the music stream's current
     * fraction times soundVolume; e.g. level 6 of 15 with 0.5 gives 0.4 × 0.5 = 0.2 on both
     * channels, played once at normal rate. A missing sound entry or a null database throws and is
     * only logged.
     */
    public void playSoundAtVolume(int soundCode, float soundVolume) {
        try {
            if (database.getBoolean(R.string.s4)) {
                float currentVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                        (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                sounds.get(soundCode).getKey().play(
                        sounds.get(soundCode).getValue(),
                        currentVolume * soundVolume,
                        currentVolume * soundVolume,
                        1, 0, 1.0f);
            }
        } catch (Exception e) { Log.e(TAG, "Error while playing sound.", e); }
    }

    /**
     * Queued on the timer thread shared with initialization, so a task scheduled during startup
     * waits until the init task finishes.
     */
    public void scheduleTask(TimerTask task, long delay) {
        timer.schedule(task, delay);
    }

    /**
     * Fixed-delay repetition: each run is timed from when the previous one actually started, so
     * delays push later runs back.
     */
    public void schedulePeriodicTask(TimerTask task, long delay, long period) {
        timer.schedule(task, delay, period);
    }

    /**
     * Ignores negative ids. In a Firestore transaction, an existing puzzle document's column is
     * read, a missing field counts as 0, delta is added and the result is clamped at 0; e.g. 0
     * with delta -1 stores 0. A missing document is left alone. Firestore may run the function
     * again if the document changes concurrently, so the counter is reread each time.
     */
    public void updateCloudCounter(long puzzleId, String column, int delta) {
        if (puzzleId >= 0 && getFirestore() != null) {
            getFirestore().runTransaction(transaction -> {
                try {
                    com.google.firebase.firestore.DocumentReference ref = getFirestore()
                            .collection("puzzles")
                            .document(String.valueOf(puzzleId));
                    DocumentSnapshot snapshot = transaction.get(ref);
                    if (snapshot.exists()) {
                        Long counter = snapshot.getLong(column);
                        if (counter == null)
                            counter = 0L;
                        counter += delta;
                        transaction.update(ref, column, counter >= 0 ? counter : 0);
                    }
                } catch (Exception e) { Log.e(TAG, e.getMessage(), e); }
                return null;
            });
        }
    }

    /**
     * Score work runs only while signed in to achievements. The completed count must be positive
     * and differ from lastCompletedCount; then the score is submitted and every tier at or below
     * it unlocked, e.g. 750 unlocks the 500, 100 and 10 tiers plus R.string.l, which any positive
     * count unlocks. A missing or non-numeric field throws, is logged, and skips everything after
     * it, the Firestore write included.
     */
    public void submitScores(Activity activity, Map<String, Object> userDoc) {
        try {
            if (achievements.isSignedIn()) {
                int playCount = ((Number)userDoc.get("completed_puzzle_count")).intValue();
                if (playCount > 0 && playCount != lastCompletedCount) {
                    achievements.submitScore(
                            activity, getString(R.string.B3),
                            playCount);
                    if (playCount >= 21 * 1000)
                        achievements.unlock(activity, getString(R.string.f));
                    if (playCount >= 20 * 1000)
                        achievements.unlock(activity, getString(R.string.p));
                    if (playCount >= 10 * 1000)
                        achievements.unlock(activity, getString(R.string.e));
                    if (playCount >= 5 * 1000)
                        achievements.unlock(activity, getString(R.string.n));
                    if (playCount >= 1000)
                        achievements.unlock(activity, getString(R.string.q));
                    if (playCount >= 500)
                        achievements.unlock(activity, getString(R.string.i));
                    if (playCount >= 100)
                        achievements.unlock(activity, getString(R.string.b));
                    if (playCount >= 10)
                        achievements.unlock(activity, getString(R.string.m));
                    achievements.unlock(activity, getString(R.string.l));
                    lastCompletedCount = playCount;
                }

                long playTime = ((Number)userDoc.get("total_play_time")).longValue();
                // Unlocks only when the total exceeds 3,600,000,000 and differs from the last
                // value seen, so each new value sends the unlock once.
                if (lastPlayTime != playTime && playTime > 3600 * 1000000L) {
                    achievements.unlock(
                            activity, getString(R.string.a));
                    lastPlayTime = playTime;
                }
            }
            // Written even when achievements are not signed in, but only for a non-anonymous
            // Firebase user; the merge keeps document fields that userDoc lacks.
            if (getFirestore() != null && isUserSignedIn(true))
                getFirestore()
                        .collection("users")
                        .document(getAuth().getUid())
                        .set(userDoc, SetOptions.merge());
        } catch (Exception e) { Log.e(TAG, "Error while submitting scores.", e); }
    }
}
