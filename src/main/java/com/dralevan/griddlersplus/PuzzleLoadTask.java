/*
 * Loads or reuses the puzzle board for GridActivity on BackgroundTask. onPreExecute shows the
 * loading view and starts the timer. loadPuzzleInBackground prepares theme colors, shape settings
 * and the GridState off the main thread, then onPuzzleLoaded builds the board layout on the main
 * thread, or closes the activity on failure. The task writes the activity's gridState, gridLayout
 * and help flags directly through owner. The exception returned from the background step, null on
 * success, is the only value passed between the phases.
 */
package com.dralevan.griddlersplus;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;


public class PuzzleLoadTask extends BackgroundTask {
    private final long puzzleId;
    /**
     * A sub-board is selected only when both coordinates are zero or more; -1, as reloadPuzzle
     * passes, keeps the whole board.
     */
    private final int multiX, multiY;
    private final boolean subBoard;
    /**
     * When set, a solved board is marked finished during loading.
     */
    private final boolean resetState;
    final GridActivity owner;
    /**
     * Set in onPreExecute; onPuzzleLoaded turns it into the "lt" load time.
     */
    public long startTime;

    public PuzzleLoadTask(final GridActivity oActivity, final long puzzleId, final int multiX, final int multiY, final boolean subBoard, final boolean resetState) {
        this.puzzleId = puzzleId;
        this.multiX = multiX;
        this.multiY = multiY;
        this.subBoard = subBoard;
        this.resetState = resetState;
        this.owner = oActivity;
    }

    public Exception loadPuzzleInBackground(final Void... array) {
        owner.getGrApplication().getDatabase(true);
        try {
            // Theme colors are read from the ThemeColors attributes of the application theme. A
            // failure is only logged, and loading goes on.
            try (final TypedArray c = owner.obtainStyledAttributes(owner.getGrApplication().getThemeResId(), R.styleable.ThemeColors)) {
                ColorRole.loadColors(c);
            } catch (final Exception ex) {
                Log.e(GridActivity.LOG_TAG, ex.getLocalizedMessage(), ex);
            }
            ShapeOption.loadSettings(owner.getGrApplication());
            // The application holds one board. It is reused when the id and the mode match, and a
            // reused multi-board root is saved first; otherwise a new board is created and
            // registered.
            if (owner.getGrApplication().getGridState() != null && owner.getGrApplication().getGridState().getPuzzleId() == puzzleId
                    && owner.getGrApplication().getGridState().isRoot() == owner.playMode) {
                owner.gridState = owner.getGrApplication().getGridState();
                if (owner.gridState.isMulti() && owner.gridState.isRoot()) {
                    owner.gridState.save(!owner.gridState.getSetting(R.string.f4), owner.progressBar);
                }
            } else {
                owner.gridState = new GridState(owner.getGrApplication(), puzzleId, owner.playMode, owner.progressBar);
                owner.getGrApplication().setGridState(owner.gridState);
            }
            if (multiX >= 0 && multiY >= 0) {
                // The sub-board replaces gridState on the activity, while the application keeps
                // the root board it registered.
                owner.gridState = owner.gridState.getSubBoard(multiX, multiY, subBoard);
            }
            if (resetState) {
                // whether the puzzle had been finished before
                final boolean wasFinished = owner.gridState.getFinished() > 0;
                // Only a solved board is touched. One with a non-negative id is marked finished,
                // saved once if it was not finished before, and increments the cloud finish_count
                // when its source is APPLICATION. One with a negative id that was not finished
                // before is saved the way finishPuzzle saves it.
                if (owner.gridState.isSolved()) {
                    if (owner.gridState.getPuzzleId() >= 0L) {
                        owner.gridState.setFinished(true);
                        if (!wasFinished) {
                            owner.gridState.save(false, null);
                        }
                        if (owner.gridState.getSource() == Enums.SourceEnum.APPLICATION) {
                            owner.getGrApplication().updateCloudCounter(owner.gridState.getPuzzleId(), "finish_count", 1);
                        }
                    } else if (!wasFinished) {
                        owner.gridState.save(!owner.gridState.getSetting(R.string.f4), owner.progressBar);
                        if (owner.gridState.getPuzzleId() < 0L) {
                            owner.gridState.save(true, owner.progressBar);
                        }
                    }
                }
            }
            if (owner.gridState.isMulti() && owner.gridState.isRoot()) {
                // A multi-board root loads with history recording off.
                owner.gridState.setRecordHistory(false);
            }
            // After loading, the activity is the board's only listener.
            owner.gridState.clearListeners();
            owner.gridState.addListener(owner);
            return null;
        } catch (final Exception error) {
            // On failure, any tag on the progress bar, such as "cancel" from BackPressCallback, is
            // cleared.
            owner.progressBar.setTag(null);
            return error;
        }
    }

    public void onPuzzleLoaded(final Exception ex) {
        // No board, or an error while it was prepared, means loading failed. The exception, if
        // any, goes back to the caller and the activity closes with RESULT_CANCELED.
        if (owner.gridState == null || ex != null) {
            if (ex != null) {
                owner.resultIntent.putExtra("exception", ex);
                Log.e(GridActivity.LOG_TAG, ex.getLocalizedMessage(), ex);
            }
            owner.setResult(Activity.RESULT_CANCELED, owner.resultIntent);
            owner.finish();
            return;
        }
        // The "sat_as_modified" extra marks the board dirty, so leaving later brings up the save
        // choices in BackPressCallback.
        if (owner.getIntent().getExtras() != null && owner.getIntent().getExtras().getBoolean("sat_as_modified")) {
            owner.gridState.setDirty(true);
        }
        // Load time in milliseconds is stored as extra "lt"; a task started 1,200 ms before this
        // line records 1200.
        owner.gridState.putExtra("lt", System.currentTimeMillis() - startTime);
        // The id is appended when setting R.string.Z3 is on, e.g. "Cat (42)".
        owner.setTitle(String.format("%s%s", owner.gridState.getName(), owner.gridState.getSetting(R.string.Z3) ? String.format(Locale.getDefault(), " (%d)", owner.gridState.getPuzzleId()) : ""));
        final ViewGroup viewGroup = (ViewGroup) owner.getLayoutInflater().inflate(R.layout.activity_grid, (ViewGroup) owner.findViewById(android.R.id.content), false);
        // The board layout replaces the loading view. It is built and laid out against the new
        // gridState before the toolbar becomes the action bar.
        owner.setContentView(viewGroup);
        owner.gridLayout = (GrLayout) viewGroup.findViewById(R.id.k1);
        owner.gridLayout.setDataModel(owner.gridState);
        owner.gridLayout.buildViews();
        owner.gridLayout.applyLayout();
        final Toolbar viewById = (Toolbar) viewGroup.findViewById(R.id.o3);
        owner.setSupportActionBar(viewById);
        // Top and right system-bar insets pad the toolbar. The board gets the right inset, and the
        // bottom inset only in portrait when the R.string.g4 corner is at the bottom.
        ViewCompat.setOnApplyWindowInsetsListener(owner.gridLayout, (view, windowInsetsCompat) -> {
            final Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
            viewById.setPadding(0, insets.top, insets.right, 0);
            owner.gridLayout.setPadding(0, 0, insets.right, owner.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT || !((Enums.Corner)owner.gridState.getPref(R.string.g4)).isAtBottom() ? 0 : insets.bottom);
            return windowInsetsCompat;
        });
        ViewCompat.requestApplyInsets(owner.gridLayout);
        if (owner.getSupportActionBar() != null) {
            owner.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        owner.invalidateOptionsMenu();
        // When R.string.C4 is on, window flag 128 is added; onPause clears it again.
        if (owner.gridState.getSetting(R.string.C4)) {
            owner.getWindow().addFlags(128);
        }
        // Every load re-arms all five help sheets, except on multi or finished boards, where all
        // are marked as already shown.
        owner.scrollHelpShown = (owner.blockHelpShown = (owner.skipHelpShown = (owner.colorHelpShown = (owner.rectHelpShown = owner.gridState.isMulti() || owner.gridState.isFinished()))));
        final Animation loadAnimation = AnimationUtils.loadAnimation(owner, android.R.anim.fade_in);
        // The fade-in runs over the new layout, and its end may show help through
        // LoadAnimationListener.
        loadAnimation.setAnimationListener(new LoadAnimationListener(this));
        viewGroup.setLayoutAnimation(new LayoutAnimationController(loadAnimation));
        owner.updateAdBanner();
        if (owner.gridState.isFinished()) {
            owner.getGrApplication().playSoundAtVolume(R.raw.game_finished, 1.0f);
        }
    }

    @Override
    public Object doInBackground(final Object[] array) {
        return this.loadPuzzleInBackground((Void[]) array);
    }

    @Override
    public void onPostExecute(final Object o) {
        this.onPuzzleLoaded((Exception)o);
    }

    @Override
    public void onPreExecute() {
        // Reloads can happen over an existing board, so the loading view is shown again and its
        // animation drawable started if one is set.
        owner.setContentView(owner.loadingView);
        owner.statusText.setText(R.string.H7);
        owner.loadingImage.setVisibility(View.VISIBLE);
        if (owner.loadingImage.getDrawable() != null) {
            ((AnimationDrawable) owner.loadingImage.getDrawable()).start();
        }
        startTime = System.currentTimeMillis();
    }
}
