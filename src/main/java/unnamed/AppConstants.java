/*
 * Holds the app-wide folders, date formats and fixed lists as static fields. The folder fields
 * start out null and are assigned from outside. Everything else is final and set once, when the
 * class first loads.
 */
package unnamed;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Folders and formats shared by the whole app. GrApplication.prepareStorage sets the folders at
 * start, before the database opens.
 */
public class AppConstants {
    /**
     * All six stay null until assigned, since nothing in this class sets them.
     */
    public static File workingDir, dbDir, dbBackupDir, myPuzzlesDir, imagesDir, externalDir;
    // Backup files are named by the time they were made, so the names sort by date.
    public static final SimpleDateFormat backupDateFormat =
            new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    /**
     * Short date plus short time, in the default locale the device has when the class first loads.
     */
    public static final DateFormat dateTimeFormat =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    // The puzzles that count for statistics and achievements: all but those in the trash.
    public static final String puzzleFilter = DbConstants.VISIBLE_FILTER;
    // The devices that get test ads; none.
    public static final String[] adExtras = new String[0];
    // The one-time products of the store; the number after the last "_" is the amount bought.
    public static final List<String> interstitialExtras = Arrays.asList("sku_remove_ads",
            "checkpoint_enable", "tips_amount_10", "tips_amount_50", "import_image_amount_5",
            "import_image_amount_20");
}
