/*
 * Helpers shared by the Robolectric screen tests. They reset process-wide singletons between
 * tests, start the home and puzzle activities, poll the main looper until a condition holds, and
 * find or drive views in the latest dialog. waitFor underlies nearly all the others: each start
 * and dialog helper blocks on it, so the test fails through its assertion when the UI never
 * reaches the wanted state. find walks a view tree depth-first, and findText, findEntry and answer
 * build on it. Static caches must be cleared before an activity is built so that it creates fresh
 * ones.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What the screen tests share: waiting for the app's threads, and finding views. */
final class Screens {
    private Screens() {
    }

    /** Each test has its own application, so WorkManager and the settings cache start again for it. */
    static void restartWorkManager() throws Exception {
        unnamed.PuzzleDatabase.OPTION_CACHE.clear();
        // WorkManagerImpl keeps its instances in these static fields. Nulling both by reflection
        // lets the next application set WorkManager up again instead of keeping the first test's
        // instance.
        for (String field : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            java.lang.reflect.Field instance = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** FileProvider keeps the roots of the first test's data folder; each test has its own. */
    static void forgetFileProviderRoots() throws Exception {
        // sCache is static and keyed by authority, so it keeps the path strategy built for
        // whichever context asked first; clearing it makes the next call rebuild it.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the app at its home screen, fresh for the test, and waits for the filters. */
    static GrFiltersActivity startHome() throws Exception {
        return homeController().get();
    }

    /**
     * Same start-up as startHome, but it returns the controller so a test can drive the lifecycle
     * further. Both resets run before buildActivity, since an activity built first would pick up
     * the old caches.
     */
    static ActivityController<GrFiltersActivity> homeController() throws Exception {
        restartWorkManager();
        forgetFileProviderRoots();
        ActivityController<GrFiltersActivity> home = org.robolectric.Robolectric.buildActivity(GrFiltersActivity.class).setup().visible();
        // A non-null adapter is the sign that the filters have loaded.
        waitFor(() -> home.get().adapter != null);
        return home;
    }

    /** Starts GridActivity with the intent and waits until its board is laid out. */
    static ActivityController<GridActivity> openPuzzle(android.content.Intent intent) throws Exception {
        ActivityController<GridActivity> puzzle = org.robolectric.Robolectric.buildActivity(GridActivity.class, intent).setup().visible();
        // Advancing the looper clock by 300 ms runs posted and delayed start-up tasks. The poll
        // then waits for a main view wider than 0, which means layout has happened.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        waitFor(() -> puzzle.get().gridLayout != null && puzzle.get().gridLayout.getMainView().getWidth() > 0);
        return puzzle;
    }

    /** The button of a tool, in whichever of the board's palettes holds it. */
    static ToolButton tool(GridActivity activity, ToolMode mode) throws Exception {
        // Palettes can appear after layout, so this first waits for a ToolPalette that has the
        // mode's view, then returns that view from the first such palette.
        waitFor(() -> activity.gridLayout.bars.stream().anyMatch(bar -> bar instanceof ToolPalette && ((ToolPalette) bar).findToolView(mode) != null));
        return activity.gridLayout.bars.stream().filter(bar -> bar instanceof ToolPalette && ((ToolPalette) bar).findToolView(mode) != null)
                .map(bar -> ((ToolPalette) bar).findToolView(mode)).findFirst().get();
    }

    /**
     * Polls up to 400 times, idling the main looper and sleeping 25 ms each round, which gives
     * other threads about 10 s of real time. A final idle and assert fail the test if the
     * condition is still false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Pre-order search: checks the view itself, then each child in index order, and returns the
     * first match or null.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null)
                    return found;
            }
        return null;
    }

    static View findText(View view, String text) {
        // Needs exact equality, so a partial string or different spacing is not found.
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** The radio button of a backup source's entry, tagged with the entry. */
    static RadioButton findEntry(View view, String entry) {
        // String.valueOf turns a null tag into "null", so untagged buttons never match an ordinary
        // entry name.
        return (RadioButton) find(view, v -> v instanceof RadioButton && entry.equals(String.valueOf(v.getTag())));
    }

    /** Types the texts into the fields of the sheet shown last, in order, and presses OK. */
    static void answer(String... texts) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText) != null);
        // The parent of the first EditText is taken as the field container, and texts go into its
        // children by index. The container must therefore hold EditTexts only, in order, and at
        // least as many as there are texts.
        ViewGroup fields = (ViewGroup) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText).getParent();
        for (int i = 0; i < texts.length; i++)
            ((EditText) fields.getChildAt(i)).setText(texts[i]);
        clickInLatestDialog(RuntimeEnvironment.getApplication().getString(R.string.ok));
    }

    /** Long-presses the view and chooses the entry with this text in the context menu that opens. */
    static void chooseInContextMenu(View view, String text) {
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Expects the long press to have opened an AlertDialog with a list; any other dialog fails
        // at the cast.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every entry with equal text is clicked, not just the first, and nothing is clicked if no
        // entry matches.
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(text))
                entries.performItemClick(null, i, i);
        // The list lays out its change on the next frames.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** Presses the button with this text in the sheet or dialog shown last. */
    static void clickInLatestDialog(String text) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        // Idling after the click runs its handlers before the caller asserts on their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
