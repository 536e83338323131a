/*
 * Hosts one puzzle session: it loads a PuzzleModel in the background while a progress layout is
 * shown, then swaps in the griddlers_main layout with a GrLayout bound to that model, and reports
 * the id, the finished state or a load exception to its caller through resultIntent. The loaded
 * model is shared with GrApplication as the current puzzle and calls back into onSettingChanged,
 * which relayouts the grid or shows a help dialog once. Menu actions save, clear, share a
 * snapshot, open settings, or import an image that travels from a picker, camera, URL or scan
 * result through cropImage into the main view. Lifecycle hooks auto-save on pause, keep a
 * per-puzzle play counter balanced, and cancel or restart a repeating banner refresh. savedState
 * keeps the id and block coordinates of the last load so a recreated activity reopens the same
 * puzzle or sub-block.
 */
package com.dralevan.griddlersplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dralevan.griddlersplus.ci.CropImageActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.TimerTask;

import z1.c_2;
import z1.r_2;

/**
 * Registered with the model as its SettingListener during loading, so onSettingChanged can run
 * before gridLayout exists and must tolerate that.
 */
public class GriddlersActivity extends c.b_2 implements SettingListener {

    private final static String LOG_TAG = "GriddlersActivity";
    /**
     * Filled by loadPuzzle before the load starts and copied out in onSaveInstanceState; onCreate
     * reads the keys "id", "multi_x" and "multi_y" back from the restored bundle.
     */
    private final Bundle savedState = new Bundle();
    /**
     * One intent reused for every setResult call, so extras pile up across calls: "id" from
     * onCreate, "puzzle_finished" from finishPuzzle and "exception" from a failed load or a failed
     * back navigation.
     */
    private final Intent resultIntent = new Intent();
    /**
     * Handed to GrApplication.initializeAds in onCreate; its callback resizes the bar data of the
     * current puzzle and publishes it to the application.
     */
    private final r_2 dataLoadedListener = new r_2() {
        @Override
        public void a(p2.a_2 event) {
            // puzzle is still null if the callback arrives before the load finishes, so any
            // exception here, including that null access, is swallowed and the update is simply
            // lost.
            try {
                puzzle.setBarDataSize(10);
                puzzle.notifySettingChanged(Enums.HelpTopic.BAR_DATA);
                getGrApplication().setBarData(puzzle.getBarData());
            } catch (Exception e) {
                /* do nothing */
            }
        }
    };
    private z1.i_2 adView;
    /**
     * Kept so that dismissing the rating dialog can cancel the list it is still loading.
     */
    private BackgroundTask<TableRow, ImageView, Void> loadTask;
    private TimerTask bannerRefreshTask;
    /**
     * These five flags stop each help dialog from appearing twice in one load; onPostExecute sets
     * them all to true for view-only or finished puzzles so no help shows there at all.
     */
    private boolean dragModeBlockHelpShown;
    private boolean dragModeScrollHelpShown;
    private boolean quickCellHelpShown;
    private boolean rectSelectionHelpShown;
    private boolean blockSelectionHelpShown;
    /**
     * True unless the launching intent carries "play_mode" set to false; it is passed to every
     * newly built PuzzleModel.
     */
    private boolean playMode;
    private View progressView;
    private ProgressBar progressBar;
    private TextView messageView;
    private ImageView progressImage;
    private GrLayout gridLayout;
    /**
     * Scratch image in the cache dir, named and freshly deleted by showLoadImageDialog; the
     * camera, URL download and crop output all write to it.
     */
    private File tempImageFile;
    /**
     * Tolerance typed in the load-image dialog, passed to the main view when the cropped image is
     * imported; 0 when the text does not parse.
     */
    private float cropScale;

    /**
     * The id from the launching intent, or -1 when absent; unlike puzzle.getId() it never changes
     * to a sub-puzzle, so the play counter and the return from a negative-id puzzle both key on
     * it.
     */
    private long puzzleId;

    private PuzzleModel puzzle;

    /**
     * Stores the usage time negated; showRatingPrompt acts only on a stored 0, Long.MAX_VALUE or
     * positive value, so a negative one keeps the prompt from being shown again.
     */
    private static void postponeRating(final com.dralevan.griddlersplus.db.SettingsStore appOption, long nowTime, final View v) {
        appOption.putLong(R.string.setting_afs_check_time, -nowTime);
    }

    /**
     * Raw-typed helper so the delayed lambda in loadPuzzle can start a task declared with a raw
     * type.
     */
    private static void executeTask(final BackgroundTask t) {
        t.execute();
    }

    /**
     * Assumes the application object is a GrApplication; the cast fails otherwise.
     */
    private GrApplication getGrApplication() {
        return ((GrApplication) getApplicationContext());
    }

    /**
     * Sets RESULT_CANCELED but leaves the activity open, so the user keeps playing with unsaved
     * changes.
     */
    private void onCancelSaveClicked(final View v) {
        finishPuzzle(false, false);
    }

    private void onNoSaveClicked(final View v) {
        finishPuzzle(false, true);
    }

    private void onYesSaveClicked(final View v) {
        finishPuzzle(true, true);
    }

    private void hideBlockSelectionHelp(final View v) {
        puzzle.setBooleanSetting(R.string.dont_show_help_block_selection_method_skip, true);
    }

    private void hideDragModeBlockHelp(final View v) {
        puzzle.setBooleanSetting(R.string.dont_show_help_drag_mode_block_selection, true);
    }

    private void hideDragModeScrollHelp(final View v) {
        puzzle.setBooleanSetting(R.string.dont_show_help_drag_mode_scroll, true);
    }

    private void hideQuickCellHelp(final View v) {
        puzzle.setBooleanSetting(R.string.dont_show_help_quick_cell_draw, true);
    }

    private void hideRectSelectionHelp(final View v) {
        puzzle.setBooleanSetting(R.string.dont_show_help_rectanglar_block_selection, true);
    }

    /**
     * Used after recreation; xblock and yblock select a sub-puzzle, while -1 for either means the
     * whole puzzle.
     */
    protected void restorePuzzle(final long id, final int xblock, final int yblock, final boolean xb) {
        loadPuzzle(id, xblock, yblock, xb, false);
    }

    /**
     * Loads the whole puzzle; playedNow asks the load to record a finished puzzle as done.
     */
    protected void openPuzzle(final long id, final boolean playedNow) {
        loadPuzzle(id, -1, -1, false, playedNow);
    }

    private void loadPuzzle(final long id, final int xblock, final int yblock, final boolean changeBlockSize, final boolean playedNow) {
        // Recorded before the task runs so a rotation during the load still recreates the same
        // request.
        savedState.putLong("id", id);
        savedState.putInt("multi_x", xblock);
        savedState.putInt("multi_y", yblock);

        final BackgroundTask task;
        task = new BackgroundTask<Void, Void, Exception>() {

            @Override
            protected Exception doInBackground(final Void... params) {
                // Called with true on the background thread before the model is touched; what true
                // requests is left to GrApplication.
                getGrApplication().getSettings(true);

                try {
                    // A new model is built only when the application holds no puzzle or one with
                    // another id; otherwise the shared instance is reused so its in-memory state
                    // survives a recreation.
                    if (getGrApplication().getCurrentPuzzle() == null || getGrApplication().getCurrentPuzzle().getId() != id) {
                        puzzle = new PuzzleModel(getGrApplication(), id, playMode, progressBar);
                        getGrApplication().setCurrentPuzzle(puzzle);
                    }
                    else {
                        puzzle = getGrApplication().getCurrentPuzzle();
                        // A reused view-only puzzle in play mode is saved first; the flag passed
                        // is the negation of the auto-save-on-close setting.
                        if (puzzle.isViewOnly() && puzzle.isPlayMode()) {
                            final boolean autoSave = !puzzle.getBooleanSetting(R.string.setting_auto_save_on_close);

                            puzzle.save(autoSave, progressBar);
                        }
                    }

                    // Both coordinates must be non-negative; openPuzzle passes -1 for both, so it
                    // always stays on the full puzzle.
                    if (xblock >= 0 && yblock >= 0) {
                        puzzle = puzzle.getSubPuzzle(xblock, yblock, changeBlockSize);
                    }

                    // For a just-played puzzle, wasInProgress is captured before setFinished so
                    // the save decision reflects the state on entry.
                    if (playedNow) {
                        final boolean wasInProgress;

                        wasInProgress = puzzle.getProgress() > 0;
                        if (puzzle.isSolved()) {
                            // Stored puzzles (id 0 or more) are marked finished; only
                            // application-sourced ones also bump the shared "finish_count" by 1.
                            if (puzzle.getId() >= 0) {
                                puzzle.setFinished(true);
                                if (!wasInProgress) {
                                    puzzle.save(false, null);
                                }
                                if (puzzle.getSource() == Enums.SourceEnum.APPLICATION) {
                                    getGrApplication().updatePuzzleCounter(puzzle.getId(), "finish_count", 1);
                                }
                            }
                            else if (!wasInProgress) {
                                // Puzzles with a negative id are saved with the inverted auto-save
                                // flag and then saved again with true whenever the id is still
                                // negative afterwards, the same two-step save finishPuzzle uses.
                                puzzle.save(!puzzle.getBooleanSetting(R.string.setting_auto_save_on_close), progressBar);
                                if (puzzle.getId() < 0) {
                                    puzzle.save(true, progressBar);
                                }
                            }
                        }
                    }

                    // A view-only puzzle in play mode starts out unmodified, so the
                    // unsaved-changes prompt in onBackPressed does not fire just for opening it.
                    if (puzzle.isViewOnly() && puzzle.isPlayMode()) {
                        puzzle.setModified(false);
                    }

                    // initialize runs last, after any sub-puzzle switch, so it prepares the model
                    // that will actually be shown.
                    puzzle.initialize();
                    // The listener is added on the background thread, which is why
                    // onSettingChanged checks the looper before touching views.
                    puzzle.addSettingListener(GriddlersActivity.this);
                }
                catch (Exception e) {
                    // Clears the "cancel" mark that onBackPressed puts on progressBar while
                    // nothing is loaded, then hands the exception to onPostExecute.
                    progressBar.setTag(null);
                    return e;
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                // Shows the progress layout again, which matters when a puzzle is reopened from an
                // already loaded screen.
                setContentView(progressView);
                messageView.setText(R.string.text_loading);
                progressImage.setVisibility(View.VISIBLE);
                // The drawable is only started when the application supplied one in onCreate; the
                // cast assumes it is an AnimationDrawable.
                if (progressImage.getDrawable() != null) {
                    ((AnimationDrawable) progressImage.getDrawable()).start();
                }
            }

            @Override
            protected void onPostExecute(final Exception e) {
                final LayoutAnimationController controller;
                // The error is reported when no puzzle was assigned or its loading failed.
                if (puzzle == null || e != null) {
                    if (e != null) {
                        // A failed load finishes the activity with RESULT_CANCELED; the caller
                        // finds the cause under "exception".
                        resultIntent.putExtra("exception", e);
                    }
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                }
                else {
                    setTitle(puzzle.getTitle());

                    final LinearLayout mainView;

                    // The root is passed only for layout parameters; false keeps the inflated view
                    // unattached until setContentView.
                    mainView = (LinearLayout)getLayoutInflater().inflate(R.layout.griddlers_main, (ViewGroup) findViewById(android.R.id.content), false);
                    setContentView(mainView);
                    // gridLayout is assigned here and nowhere else, so every callback that checks
                    // it for null is ignored until the first load succeeds.
                    gridLayout = (GrLayout) mainView.findViewById(R.id.ll_gr_layout);
                    gridLayout.setDataHolder(puzzle);
                    // buildViews must follow setDataHolder so the views are built from the model,
                    // and onGlobalLayout then sizes them.
                    gridLayout.buildViews();
                    gridLayout.onGlobalLayout();
                    // Rebuilds the menu now that puzzle is set; before that onCreateOptionsMenu
                    // inflates nothing.
                    invalidateOptionsMenu();
                    getGrApplication().onPuzzleLoaded();

                    // The rating prompt is only considered for editable puzzles in play mode.
                    if (!puzzle.isViewOnly() && puzzle.isPlayMode()) {
                        showRatingPrompt(getGrApplication().getSettings(false));
                    }

                    if (puzzle.getBooleanSetting(R.string.setting_keep_screen_on)) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    // All five help flags start true for view-only or finished puzzles, which
                    // suppresses every help dialog for them.
                    quickCellHelpShown = rectSelectionHelpShown = blockSelectionHelpShown = dragModeBlockHelpShown =
                            dragModeScrollHelpShown = (puzzle.isViewOnly() || puzzle.isFinished());

                    final Animation a = AnimationUtils.loadAnimation(GriddlersActivity.this, android.R.anim.fade_in);

                    // The drag-mode help waits for the fade-in to end so the dialog appears over a
                    // finished layout.
                    a.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            showDragModeHelp();
                        }
                    });
                    controller = new LayoutAnimationController(a);
                    mainView.setLayoutAnimation(controller);

                    // Runs after setContentView, because the banner container is looked up in the
                    // newly shown layout.
                    updateAdBanner();

                    if (puzzle.isFinished()) {
                        // A puzzle that is already finished, including one just marked finished
                        // above, plays the finish sound on open.
                        gridLayout.getMainView().playSound(R.raw.game_finished);
                    }
                }
            }

        };

        (new Handler(Looper.getMainLooper())).postDelayed(() -> executeTask(task), 300);
    }

    /**
     * Needs tempImageFile to be set already, since the cropper writes its output there;
     * showLoadImageDialog sets it.
     */
    private void cropImage(File file) {
        Intent cropIntent;

        // A missing input, such as a capture that never wrote the file, is reported to the user
        // instead of starting the cropper.
        if (!file.exists()) {
            Snackbar.make(findViewById(android.R.id.content), "Image file doesn't exist!", Snackbar.LENGTH_LONG).show();
            return;
        }
        cropIntent = new Intent(GriddlersActivity.this, CropImageActivity.class);
        cropIntent.putExtra("image-path", file.getAbsolutePath());
        cropIntent.putExtra("output", tempImageFile.getAbsolutePath());
        cropIntent.putExtra("scale", true);
        // The crop aspect equals the puzzle grid, so a 20 by 15 puzzle crops to a 20:15 rectangle
        // that maps onto its cells.
        cropIntent.putExtra("aspectX", puzzle.getWidth());
        cropIntent.putExtra("aspectY", puzzle.getHeight());

        // Request codes are enum ordinals, decoded again by Enums.ActivityRequest.fromIndex in
        // onActivityResult.
        startActivityForResult(cropIntent, Enums.ActivityRequest.CROP_IMAGE.ordinal());
    }

    /**
     * The stored check time works as a small state machine: 0 or Long.MAX_VALUE starts it at the
     * current usage time, a positive value shows the dialog once usage has grown by at least
     * 10800000, and a negative value, written by either the don't-ask or the rate button, keeps it
     * quiet.
     */
    private void showRatingPrompt(final com.dralevan.griddlersplus.db.SettingsStore appOption) {
        try {
            final long lastAfsCheckTime;
            final long idx;

            idx = appOption.getUsageTime();
            lastAfsCheckTime = appOption.getLong(R.string.setting_afs_check_time);

            if (lastAfsCheckTime == 0 || lastAfsCheckTime == Long.MAX_VALUE) {
                // First visit only records the baseline; no dialog is shown.
                appOption.putLong(R.string.setting_afs_check_time, idx);
            }
            else if (lastAfsCheckTime > 0 && idx - lastAfsCheckTime >= 10800000L) {
                final ViewGroup v;
                final AlertDialogBuilder builder;

                // Resetting the baseline before building the dialog means "Later" simply waits for
                // another full interval.
                appOption.putLong(R.string.setting_afs_check_time, idx);
                builder = new AlertDialogBuilder(this);
                builder.setTitle(R.string.app_name);
                v = (ViewGroup)getLayoutInflater().inflate(R.layout.afs, null);
                // The app list is made visible only when a random number in [0,1) exceeds the
                // stored probability plus 0.001; with a stored 0.5 that holds about half the time,
                // and with 0.999 or more never.
                if (Math.random() > getGrApplication().getDoubleSetting(R.string.setting_display_offered_apps_prob) + 0.001) {
                    v.findViewById(R.id.sv_app_list).setVisibility(View.VISIBLE);
                }
                // The list loads in a background task kept in loadTask so the dismiss listener can
                // stop it.
                loadTask = CellAction.loadOfferedApps(getPackageManager(), v);
                builder.setView(v);
                // The don't-ask button appears only once usage time has reached 43200000.
                if (idx >= 43200000L) {
                    builder.addButton(R.string.button_dont_ask, view -> postponeRating(appOption, idx, view));
                }
                // The dialog cannot be cancelled by touching outside, so it always ends through
                // one of its buttons and the dismiss listener always runs.
                builder.addButton(R.string.button_later, null)
                        .addButton(R.string.button_rate, view -> openRatingPage(appOption, idx, view))
                        .setCancelable(false).setOnDismissListener(dialog -> onRatingDialogDismissed(dialog))
                        .show();
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Error", e);
        }
    }

    private void onRatingDialogDismissed(final DialogInterface dialog) {
        // Only a still-running task is cancelled; cancel(false) lets work already in progress
        // finish.
        if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.RUNNING) {
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    private void openRatingPage(final com.dralevan.griddlersplus.db.SettingsStore appOption, final long nowTime, final View v) {
        // Storing the negated time before leaving means the prompt stays silent after the user has
        // gone to the rating page.
        appOption.putLong(R.string.setting_afs_check_time, -nowTime);
        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(ApiKeys.INSTANCE.getRatingUrl())));
    }

    private void clearPuzzle(final View v) {
        // A finished puzzle is cleared, saved and reopened so it leaves the finished state and the
        // menu and banner are rebuilt.
        if (puzzle.isFinished()) {
            puzzle.clear(true);
            puzzle.save(!puzzle.getBooleanSetting(R.string.setting_auto_save_on_close), progressBar);
            openPuzzle(puzzle.getId(), false);
        }
        else {
            // An unfinished puzzle is cleared in place; outside play mode the clues are recomputed
            // as well, since they follow the drawn cells there.
            puzzle.clear(true);

            if (!puzzle.isPlayMode()) {
                puzzle.updateClues();
            }
        }
    }

    private void handleLoadImageChoice(final EditText tolerance, final Spinner sources, final ViewGroup layout, final View v) {
        final Enums.ImageSource source;

        try {
            // The tolerance field is free text; any parse failure, such as empty text, sets
            // cropScale to 0.
            cropScale = Float.parseFloat(tolerance.getText().toString());
        }
        catch (Exception e) {
            cropScale = 0;
        }
        // The spinner position is mapped to an ImageSource through its index, so the spinner
        // entries must keep the enum order.
        source = Enums.ImageSource.fromIndex(sources.getSelectedItemPosition());
        switch (source) {
            case BROWSE: {
                // The picker result comes back as SELECT_IMAGE and is copied to a cache file
                // before cropping.
                final Intent browseIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.INTERNAL_CONTENT_URI);

                browseIntent.setType("image/*");
                startActivityForResult(browseIntent, Enums.ActivityRequest.SELECT_IMAGE.ordinal());
            }
            break;
            case CAMERA: {
                // On a device without any camera this choice silently does nothing.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    final Intent cameraIntent;

                    cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture writes into tempImageFile through the app's FileProvider
                    // authority; onActivityResult then crops that same file.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.dralevan.griddlersplus.provider", tempImageFile));
                    startActivityForResult(cameraIntent, Enums.ActivityRequest.CAMERA.ordinal());
                }
            }
            break;
            case URL: {
                // The URL is read from the dialog's text field, which is only visible when this
                // source is selected.
                loadImageFromUrl(((EditText) layout.findViewById(R.id.et_load_image_enter_url)).getText().toString());
            }
            break;
            case QR_CODE: {
                // Starts an external scanner by intent action; its text result returns under
                // "SCAN_RESULT" and is fetched as an image URL.
                final Intent qrCodeIntent = new Intent("com.google.zxing.client.android.SCAN");
                qrCodeIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                startActivityForResult(qrCodeIntent, Enums.ActivityRequest.QR_CODE.ordinal());
            }
            break;
            default:
            break;
        }
    }

    /**
     * Downloads str into tempImageFile on a background task and crops it on success; the task's
     * Boolean result means "error occurred", not "success".
     */
    private void loadImageFromUrl(final String str) {
        final BackgroundTask<Object, Object, Boolean> imageLoader;

        imageLoader = new BackgroundTask<Object, Object, Boolean>() {
            private AlertDialog dialog;

            @Override
            protected Boolean doInBackground(final Object... params) {
                try {
                    final URL url;
                    final InputStream input;
                    final OutputStream output;
                    final URLConnection connection;

                    url = new URL(str);
                    connection = url.openConnection();
                    output = new FileOutputStream(tempImageFile);
                    input = connection.getInputStream();
                    CellAction.copyStream(input, output, true);
                }
                catch (Exception e) {
                    // Any failure, whether a malformed URL, a network error or a write error, is
                    // reported as true.
                    return true;
                }

                return false;
            }

            @Override
            protected void onPreExecute() {
                final ProgressBar bar;

                bar = new ProgressBar(GriddlersActivity.this);
                bar.setIndeterminate(true);
                // A non-cancelable dialog with an indeterminate bar blocks the screen until
                // onPostExecute dismisses it.
                dialog = new AlertDialog.Builder(GriddlersActivity.this).setTitle(getString(R.string.text_wait)).setCancelable(false).setView(bar).show();
            }

            @Override
            protected void onPostExecute(final Boolean error) {
                try {
                    // Dismissal may fail if the activity window is already gone; that is ignored
                    // so the result is still handled.
                    dialog.dismiss();
                }
                catch (Exception e) {
                    /* do nothing */
                }

                // false means the copy finished, so the downloaded file is handed to the cropper.
                if (!error) {
                    cropImage(tempImageFile);
                }
                else {
                    Snackbar.make(findViewById(android.R.id.content), "URL can't be fetched!", Snackbar.LENGTH_LONG).show();
                }
            }
        };
        imageLoader.execute();
    }

    private void showLoadImageDialog() {
        final ViewGroup v;
        final Spinner sources;
        final SeekBar tolerance;
        final EditText toleranceValue;

        (tempImageFile = new File(getCacheDir(), "griddlers_plus.jpg")).delete();
        v = (ViewGroup) getLayoutInflater().inflate(R.layout.load_image, null);
        toleranceValue = (EditText) v.findViewById(R.id.et_griddlers_color_res);
        sources = (Spinner) v.findViewById(R.id.sp_load_image_srcs);
        sources.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long idx) {
                // The URL field is toggled with INVISIBLE rather than GONE, so the dialog keeps
                // the same size while the user switches sources.
                if (pos == Enums.ImageSource.URL.ordinal()) {
                    v.findViewById(R.id.et_load_image_enter_url).setVisibility(View.VISIBLE);
                }
                else {
                    v.findViewById(R.id.et_load_image_enter_url).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        tolerance = (SeekBar) v.findViewById(R.id.sb_griddlers_color_res);
        tolerance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(final SeekBar seek, final int progress, final boolean isUser) {
              // Only user drags update the text; progress is shown in tenths, so a progress of 25
              // becomes "2.5".
              if (isUser) {
                  toleranceValue.setText(String.valueOf(1.0D * progress / 10.0));
              }
          }

          @Override
          public void onStartTrackingTouch(final SeekBar seek) {
          }

          @Override
          public void onStopTrackingTouch(final SeekBar seek) {
          }

        });
        // The OK button hands the typed tolerance, not the seek bar position, so a value typed by
        // hand wins.
        new AlertDialogBuilder(this).setTitle(R.string.menu_load_image).setView(v)
                .addButton(R.string.button_cancel, null)
                .addButton(R.string.button_ok, view -> handleLoadImageChoice(toleranceValue, sources, v, view))
                .show();
    }

    private void scheduleBannerRefresh() {
        // Cancelling the previous task keeps a single refresh task alive across repeated onResume
        // calls.
        if (bannerRefreshTask != null) {
            bannerRefreshTask.cancel();
        }
        bannerRefreshTask = new TimerTask() {

            @Override
            public void run() {
                // The task runs off the UI thread, so the refresh is posted with runOnUiThread,
                // and adView is checked again there because updateAdBanner may have cleared it in
                // between.
                if (adView != null) {
                    runOnUiThread(() -> refresh());
                }
            }

            private void refresh() {
                if (adView != null) {
                    adView.b(getGrApplication().getAdRequest());
                }
            }
        };
        // The same setting value is passed as both the second and the third argument of
        // scheduleTask.
        final long bannerRefreshTime = getGrApplication().getLongSetting(R.string.setting_banner_ad_refresh_time);

        getGrApplication().scheduleTask(bannerRefreshTask, bannerRefreshTime, bannerRefreshTime);
    }

    private void updateAdBanner() {
        // The container exists only in the main puzzle layout; while the progress layout is
        // showing, for example on a rotation during a load, this lookup returns null and nothing
        // happens.
        final FrameLayout adViewContainer = (FrameLayout)findViewById(R.id.adView_container);

        if (adViewContainer != null) {
            // No banner for ad-free users, for a missing puzzle, or for view-only or finished
            // puzzles; the container is emptied so an earlier banner disappears.
            if (getGrApplication().isAdFree() || puzzle == null || puzzle.isViewOnly() || puzzle.isFinished()) {
                adViewContainer.removeAllViews();
                adView = null;
            }
            else {
                adView = new z1.i_2(this);
                adView.setAdListener(new c_2() {
                    @Override
                    public void m() {
                        // The callback only marks the view with Boolean.TRUE in its tag.
                        adView.setTag(Boolean.TRUE);
                    }
                });
                // In this case, we set the ad size manually.
                if (adView.getAdSize() == null) {
                    try {
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        WindowManager m = (WindowManager) getSystemService(WINDOW_SERVICE);
                        m.getDefaultDisplay().getMetrics(outMetrics);
                        // The width passed is in density-independent units: 1080 pixels at a
                        // density of 2.625 gives 411.
                        final z1.g_2 adSize = z1.g_2.a(this, (int) (outMetrics.widthPixels / outMetrics.density));

                        adView.setAdSize(adSize);
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG, "Error", e);
                    }
                }
                // The unit id and the first request are set before the view is attached to the
                // container.
                adView.setAdUnitId(ApiKeys.INSTANCE.getAdUnitId());
                adView.b(getGrApplication().getAdRequest());
                // A banner from an earlier call gives way to the new one.
                adViewContainer.removeAllViews();
                adViewContainer.addView(adView);
            }
        }
    }

    private void showBlockSelectionHelp() {
        try {
            // Shown once per load, only when the block selection method is SKIP and the user has
            // not chosen "don't show".
            if (!blockSelectionHelpShown && puzzle.getIntSetting(R.string.setting_block_selection_method) == Enums.ConflictPolicy.SKIP.ordinal() &&
                    !puzzle.getBooleanSetting(R.string.dont_show_help_block_selection_method_skip)) {
                blockSelectionHelpShown = true;

                new AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_block_selection_method)
                        .setMessage(R.string.text_block_selection_method_skip)
                        .setIcon(R.drawable.ic_block_selection_method)
                        .addButton(R.string.button_ok, null)
                        .addButton(R.string.button_dont_show, view -> hideBlockSelectionHelp(view))
                        .show();
            }
        }
        catch (Throwable t) {
            Log.e(LOG_TAG, "Error", t);
        }
    }

    private void showDragModeHelp() {
        try {
            // At most one drag-mode dialog per call: block-selection mode is checked first, scroll
            // mode only otherwise, and each has its own once-per-load flag.
            if (!dragModeBlockHelpShown && puzzle.getIntSetting(R.string.setting_drag_mode) == Enums.ControlMode.BLOCK_SELECTION.ordinal() &&
                    !puzzle.getBooleanSetting(R.string.dont_show_help_drag_mode_block_selection)) {
                dragModeBlockHelpShown = true;

                new AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_drag_mode)
                        .setMessage(R.string.text_drag_mode_block_selection)
                        .setIcon(R.drawable.ic_drag_mode)
                        .addButton(R.string.button_ok, null)
                        .addButton(R.string.button_dont_show, view -> hideDragModeBlockHelp(view))
                        .show();
            }
            else if (!dragModeScrollHelpShown && puzzle.getIntSetting(R.string.setting_drag_mode) == Enums.ControlMode.SCROLL.ordinal() &&
                    !puzzle.getBooleanSetting(R.string.dont_show_help_drag_mode_scroll)) {
                dragModeScrollHelpShown = true;

                new AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_drag_mode)
                        .setMessage(R.string.text_drag_mode_scroll)
                        .setIcon(R.drawable.ic_drag_mode)
                        .addButton(R.string.button_ok, null)
                        .addButton(R.string.button_dont_show, view -> hideDragModeScrollHelp(view))
                        .show();
            }
        }
        catch (Throwable t) {
            Log.e(LOG_TAG, "Error", t);
        }
    }

    private void showQuickCellHelp() {
        try {
            // Shown when quick cell drawing is enabled and the user has not opted out.
            if (!quickCellHelpShown && puzzle.getBooleanSetting(R.string.setting_enable_quick_cell_draw) &&
                    !puzzle.getBooleanSetting(R.string.dont_show_help_quick_cell_draw)) {
                quickCellHelpShown = true;

                new AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_quick_cell_draw)
                        .setMessage(R.string.text_quick_cell_draw)
                        .setIcon(R.drawable.ic_enable_quick_cell_draw)
                        .addButton(R.string.button_ok, null)
                        .addButton(R.string.button_dont_show, view -> hideQuickCellHelp(view))
                        .show();
            }
        }
        catch (Throwable t) {
            Log.e(LOG_TAG, "Error", t);
        }
    }

    private void showRectSelectionHelp() {
        try {
            // Unlike the others, this one fires when rectangular block selection is switched off.
            if (!rectSelectionHelpShown && !puzzle.getBooleanSetting(R.string.setting_enable_rectanglar_block_selection) &&
                    !puzzle.getBooleanSetting(R.string.dont_show_help_rectanglar_block_selection)) {
                rectSelectionHelpShown = true;

                new AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_rectangular_block_selection)
                        .setMessage(R.string.text_rectangular_block_selection)
                        .setIcon(R.drawable.ic_draw_mode)
                        .addButton(R.string.button_ok, null)
                        .addButton(R.string.button_dont_show, view -> hideRectSelectionHelp(view))
                        .show();
            }
        }
        catch (Throwable t) {
            Log.e(LOG_TAG, "Error", t);
        }
    }

    /**
     * save chooses RESULT_OK with a save, or RESULT_CANCELED without; finishActivity decides
     * whether to leave afterwards, and the three back-dialog buttons use the combinations
     * (false,false), (false,true) and (true,true).
     */
    public void finishPuzzle(final boolean save, final boolean finishActivity) {
        // Written before any branch so the caller learns the finished state whichever button was
        // used.
        resultIntent.putExtra("puzzle_finished", puzzle.isFinished());
        if (save) {
            // The progress layout replaces the grid while the save runs on the UI thread.
            setContentView(progressView);
            messageView.setText(R.string.text_saving);
            puzzle.save(!puzzle.getBooleanSetting(R.string.setting_auto_save_on_close), progressBar);
            // A puzzle with a negative id gets a second save with true; the same two-step save is
            // used during loading.
            if (puzzle.getId() < 0) {
                puzzle.save(true, progressBar);
            }
            setResult(RESULT_OK, resultIntent);
        }
        else {
            setResult(RESULT_CANCELED, resultIntent);
        }
        if (finishActivity) {
            // A negative-id puzzle is not left but replaced by reopening puzzleId with playedNow
            // set, so the result is recorded against the intent's puzzle.
            if (puzzle.getId() < 0) {
                openPuzzle(puzzleId, true);
            }
            else {
                // The model is marked inactive before the activity navigates back.
                puzzle.setActive(false);
                try {
                    // super.onBackPressed is used directly because this class overrides
                    // onBackPressed to show the save dialog.
                    super.onBackPressed();
                }
                catch (Throwable t) {
                    // If navigating back throws, the activity still finishes, with the cause
                    // attached under "exception".
                    setResult(RESULT_CANCELED, resultIntent.putExtra("exception", t));
                    finish();
                }
            }
        }
    }

    @Override
    public void onSettingChanged(final Enums.HelpTopic topic) {
        // Notifications that arrive before the first successful load are dropped, because
        // gridLayout is still null.
        if (gridLayout != null) {
            if (topic == Enums.HelpTopic.BAR_LOCATION) {
                // The model may call this from its loading thread, so the layout pass runs
                // directly only on the main thread and is posted otherwise.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    gridLayout.onGlobalLayout();
                }
                else {
                    runOnUiThread(gridLayout::onGlobalLayout);
                }
            }
            else if (topic == Enums.HelpTopic.DRAG_MODE) {
                showDragModeHelp();
            }
            else if (topic == Enums.HelpTopic.BLOCK_SELECTION_METHOD) {
                showBlockSelectionHelp();
            }
            else if (topic == Enums.HelpTopic.QUICK_CELL_DRAW) {
                showQuickCellHelp();
            }
            else if (topic == Enums.HelpTopic.RECT_BLOCK_SELECTION) {
                showRectSelectionHelp();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored entirely, so a backed-out camera or cropper
        // leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            final Enums.ActivityRequest req;

            req = Enums.ActivityRequest.fromIndex(requestCode);
            switch (req) {
                case CAMERA: {
                    // The capture was written to tempImageFile through EXTRA_OUTPUT, so that file
                    // goes to the cropper.
                    cropImage(tempImageFile);
                }
                break;
                case CROP_IMAGE: {
                    final Bitmap bmp;
                    final GrLayout layout;

                    // A bitmap returned in the "data" extra is preferred; when there is none, the
                    // image is read from tempImageFile, where the cropper was told to write.
                    bmp = data.getExtras().getParcelable("data");
                    layout = gridLayout;

                    // The cast assumes the main view is a NewGriddlersView, which holds when the
                    // load-image menu item is reachable outside play mode.
                    if (layout != null) {
                        if (bmp != null) {
                            ((NewGriddlersView)layout.getMainView()).importBitmap(bmp, cropScale);
                        }
                        else {
                            ((NewGriddlersView)layout.getMainView()).importImageFile(tempImageFile, cropScale);
                        }
                    }
                }
                    break;
                case QR_CODE: {
                    final String url = data.getStringExtra("SCAN_RESULT");

                    loadImageFromUrl(url);
                }
                break;
                case SELECT_IMAGE: {
                    final byte[] imgBytes;
                    final File cropFile;

                    // The picked content is copied into a cache file because the cropper takes a
                    // file path, not a content URI.
                    imgBytes = CellAction.readBytes(getContentResolver(), data.getData());
                    cropFile = new File(getCacheDir(), "crop_image");
                    CellAction.writeBytes(imgBytes, cropFile);
                    cropImage(cropFile);
                }
                break;
                case SETTINGS: {
                    // Settings are pushed into the model only for editable puzzles in play mode,
                    // but the views are always rebuilt since display settings may have changed.
                    if (puzzle != null && puzzle.isPlayMode() && !puzzle.isViewOnly()) {
                        puzzle.applySettings();
                    }
                    if (gridLayout != null) {
                        // clearViews comes first so buildViews does not add a second set of views.
                        gridLayout.clearViews();
                        gridLayout.buildViews();
                        gridLayout.onGlobalLayout();
                    }
                }
                break;
                default: /* do nothing */ break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Once loaded, unsaved changes open a Cancel/No/Yes dialog, and without changes the
        // activity is left without saving.
        if (puzzle != null) {
            if (puzzle.hasUnsavedChanges()) {
                new AlertDialogBuilder(this).setTitle(R.string.text_save_changes)
                        .addButton(R.string.button_cancel, view -> onCancelSaveClicked(view))
                        .addButton(R.string.button_no, view -> onNoSaveClicked(view))
                        .addButton(R.string.button_yes, view -> onYesSaveClicked(view))
                        .show();
            }
            else {
                finishPuzzle(false, true);
            }
        }
        else if (progressBar != null) {
            // Before a puzzle exists, back only tags progressBar with "cancel"; a failed load
            // clears that tag again.
            progressBar.setTag("cancel");
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner is rebuilt because its size was derived from the old screen width.
        updateAdBanner();
        if (gridLayout != null) {
            gridLayout.onGlobalLayout();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware acceleration is requested only when settings are already available and enable
        // it; a null settings object skips this step.
        if (getGrApplication().getSettings(false) != null && getGrApplication().getSettings(false).getBoolean(R.string.setting_enable_hw_accel)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // The volume keys then control the music stream used for the game sounds.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (Q() != null) {
            Q().r(true);
        }
        getGrApplication().initializeAds(dataLoadedListener);
        // The progress layout is inflated once and kept in progressView so loading and saving can
        // switch back to it later.
        progressView = getLayoutInflater().inflate(R.layout.progress, (ViewGroup) findViewById(android.R.id.content), false);
        setContentView(progressView);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        progressImage = (ImageView) findViewById(R.id.iv_progress);
        messageView = (TextView) findViewById(R.id.tv_message);
        messageView = (TextView) findViewById(R.id.tv_message);
        messageView.setText(R.string.text_loading);
        if (getGrApplication().getProgressDrawable() != null) {
            progressImage.setImageDrawable(getGrApplication().getProgressDrawable());
            progressImage.setVisibility(View.VISIBLE);
        }
        // puzzleId becomes -1 when the intent has no extras or no "id" key.
        puzzleId = getIntent().getExtras() != null && getIntent().getExtras().containsKey("id") ?
                getIntent().getExtras().getLong("id") : -1;
        // playMode is false only when "play_mode" is present and false; a missing key or a true
        // value both give true.
        playMode = (getIntent().getExtras() != null && getIntent().getExtras().containsKey("play_mode") &&
                !getIntent().getExtras().getBoolean("play_mode")) ? false : true;
        // The id is put into the result first, so even a load failure tells the caller which
        // puzzle failed.
        resultIntent.putExtra("id", puzzleId);
        // A fresh start opens the whole puzzle; after recreation the saved id and block
        // coordinates are reused, and the block size is not changed.
        if (savedInstanceState == null) {
            openPuzzle(puzzleId, false);
        }
        else {
            restorePuzzle(savedInstanceState.getLong("id", puzzleId), savedInstanceState.getInt("multi_x", -1),
                    savedInstanceState.getInt("multi_y", -1), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Nothing is inflated until a puzzle is loaded; loadPuzzle calls invalidateOptionsMenu to
        // rebuild it afterwards.
        if (puzzle != null) {
            if (puzzle.isFinished()) {
                getMenuInflater().inflate(R.menu.finish, menu);
            }
            else {
                getMenuInflater().inflate(R.menu.griddlers, menu);
                // Loading an image is offered only outside play mode and only when feature 1 or
                // feature 8 is enabled.
                menu.findItem(R.id.menu_load_image).setVisible(!puzzle.isPlayMode() &&
                        (CellAction.isFeatureEnabled(1) || CellAction.isFeatureEnabled(8)));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home button follows the same path as the back key, including the unsaved-changes
        // dialog.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        else {
            int id = item.getItemId();

            if (id == R.id.menu_clear) {
                new AlertDialogBuilder(this)
                        .setTitle(R.string.text_are_you_sure)
                        .addButton(R.string.button_cancel, null)
                        .addButton(R.string.button_clear, view -> clearPuzzle(view))
                        .show();
            }
            else if (id == R.id.menu_save) {
                // Saves in place without a progress bar and without leaving.
                puzzle.save(!puzzle.getBooleanSetting(R.string.setting_auto_save_on_close), null);
            }
            else if (id == R.id.menu_settings) {
                final Intent intent = new Intent(this, GrSettingsActivity.class);
                // The settings screen is opened in PLAYVIEW mode, and its result triggers a
                // rebuild under SETTINGS in onActivityResult.
                intent.putExtra("settings_mode", Enums.ScreenType.PLAYVIEW.ordinal());
                startActivityForResult(intent, Enums.ActivityRequest.SETTINGS.ordinal());
            }
            else if (id == R.id.menu_help) {
                startActivity(new Intent(this, GrHelpActivity.class));
            }
            else if (id == R.id.menu_load_image) {
                showLoadImageDialog();
            }
            else if (id == R.id.menu_share) {
                try {
                    File imageFile;
                    Canvas canvas;
                    Bitmap bitmap;
                    FileOutputStream outputStream;
                    Intent emailIntent;
                    Uri uri;

                    imageFile = new File(getCacheDir(), "griddlers_plus.jpg");
                    // The bitmap matches the main view's current size, so the share shows what is
                    // on screen after prepareForSharing.
                    bitmap = Bitmap.createBitmap(gridLayout.getMainView().getWidth(), gridLayout.getMainView().getHeight(), Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                    // prepareForSharing must run before draw so its changes appear in the
                    // snapshot.
                    gridLayout.getMainView().prepareForSharing();
                    gridLayout.getMainView().draw(canvas);
                    outputStream = new FileOutputStream(imageFile);
                    // The image is written as PNG at full quality; the quality value has no effect
                    // on PNG output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.close();
                    emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("image/png");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_share_final_picture_subject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_share_final_picture_text, puzzle.getTitle(),
                            CellAction.formatTime(puzzle.getElapsedTime())));
                    // The cache file is shared through the FileProvider authority so the receiving
                    // app can read it without file access.
                    uri = FileProvider.getUriForFile(this, "com.dralevan.griddlersplus.provider", imageFile);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(emailIntent);
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "Error", e);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keep-screen-on flag is dropped on pause; onPostExecute adds it only after a new
        // load, so it does not come back on resume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancelling stops the banner refresh while paused; onResume schedules a fresh task.
        if (bannerRefreshTask != null) {
            bannerRefreshTask.cancel();
        }
        if (puzzle != null && puzzle.getBooleanSetting(R.string.setting_auto_save_on_close)) {
            // Auto-save on pause skips only view-only puzzles in play mode.
            if (!puzzle.isViewOnly() || !puzzle.isPlayMode()) {
                puzzle.save(true, progressBar);
            }
        }
        // This -1 pairs with the +1 in onResume, both keyed on puzzleId, so the count stays
        // balanced even when a sub-puzzle is shown.
        getGrApplication().updatePuzzleCounter(puzzleId, "current_play_count", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the banner refresh cancelled in onPause.
        scheduleBannerRefresh();
        if (gridLayout != null && gridLayout.getMainView() != null) {
            // A redraw refreshes the grid after the activity becomes visible again.
            gridLayout.getMainView().invalidate();
        }
        getGrApplication().updatePuzzleCounter(puzzleId, "current_play_count", 1);
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        // Copying savedState makes the recreated activity reload the same id and block through
        // restorePuzzle.
        state.putAll(savedState);
        super.onSaveInstanceState(state);
    }
}
