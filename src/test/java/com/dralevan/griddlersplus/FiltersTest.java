/*
 * Checks the home screen's filter list: the progress count in a row, creating, refusing and
 * deleting filters, reordering and trashing app filters, and the privacy menu entry. startTheApp
 * builds the home activity through Screens.homeController and waits until the list shows more than
 * two rows. row then scrolls a position into view so that its view holder exists. Each test acts
 * through the options menu or a row's context menu and checks both the adapter and the database.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.AdManager;
import unnamed.PuzzleDatabase;
import unnamed.SavedFilter;

/** The home screen's filters: their progress, their menu, new filters, and the privacy entry. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
    private ActivityController<GrFiltersActivity> controller;
    private GrFiltersActivity home;
    private PuzzleDatabase database;

    @Before
    public void startTheApp() throws Exception {
        controller = Screens.homeController();
        home = controller.get();
        database = home.getGrApplication().getDatabase(false);
        Screens.waitFor(() -> home.filterList.getChildCount() > 2);
    }

    /** The row at the position, scrolled into view. */
    private BackupViewHolder row(int position) {
        home.filterList.scrollToPosition(position);
        // A RecyclerView binds holders only for rows in view, and findViewHolderForAdapterPosition
        // returns null for any other row, so the scroll is carried out by idling the main looper
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (BackupViewHolder) home.filterList.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void showsNewProgressWhenItComesBackAfterAPuzzleIsSolved() throws Exception {
        Screens.waitFor(() -> "0".equals(row(1).progressText.getText().toString()));
        // The puzzle is solved while the activity is paused, so the row can show the new count
        // only after the resume.
        controller.pause();
        // A finished board saved for puzzle 1 raises row 1's progress from 0 to 1.
        GridState played = new GridState(home.getGrApplication(), 1, true, null);
        played.setFinished(true);
        played.save(false, null);
        controller.resume();
        Screens.waitFor(() -> "1".equals(row(1).progressText.getText().toString()));
    }

    @Test
    public void aNewFilterListsItsPuzzlesIsRefusedWhenTakenOrInvalidAndIsDeleted() throws Exception {
        int count = home.adapter.getItemCount();
        shadowOf(home).clickMenuItem(R.id.menu_new_filter);
        // The condition is written over the puzzle columns, and four of the app's puzzles have
        // more than 100 cells.
        Screens.answer("Big", "width*height > 100");
        assertEquals(count + 1, home.adapter.getItemCount());
        SavedFilter big = home.adapter.getItem(count);
        home.startActivity(new Intent(home, GrListActivity.class).putExtra("filter", big));
        GrListActivity list = Robolectric.buildActivity(GrListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(4, list.adapter.getItemCount());

        // The first filter reuses the name Big and the second has an incomplete condition. Each
        // must show R.string.filter_refused and leave the count unchanged.
        for (String[] refused : new String[][]{{"Big", "width > 1"}, {"Other", "width >"}}) {
            shadowOf(home).clickMenuItem(R.id.menu_new_filter);
            Screens.answer(refused);
            assertEquals(home.getString(R.string.filter_refused), ShadowToast.getTextOfLatestToast());
            assertEquals(count + 1, home.adapter.getItemCount());
        }

        Screens.chooseInContextMenu(row(count).itemView, home.getString(R.string.menu_delete));
        assertEquals(count, home.adapter.getItemCount());
        assertEquals(null, database.getFilterByName("Big"));
    }

    @Test
    public void movesAFilterUpAndDownAndPutsAnAppFilterInTheTrash() throws Exception {
        // Moving row 1 up puts small first, both in the adapter and in the stored order that
        // listFilters returns.
        Screens.chooseInContextMenu(row(1).itemView, home.getString(R.string.menu_move_up));
        assertEquals("small", home.adapter.getItem(0).getName());
        assertEquals("small", ((SavedFilter) database.listFilters("source <> 2").get(0)).getName());
        Screens.chooseInContextMenu(row(0).itemView, home.getString(R.string.menu_move_down));
        assertEquals("search", ((SavedFilter) database.listFilters("source <> 2").get(0)).getName());

        // Deleting small, an app filter, only changes its source to TRASH, and medium moves up
        // into row 1.
        Screens.chooseInContextMenu(row(1).itemView, home.getString(R.string.menu_delete));
        assertEquals("medium", home.adapter.getItem(1).getName());
        assertEquals(Enums.SourceEnum.TRASH, database.getFilterByName("small").getSource());
    }

    @Test
    public void offersThePrivacyOptionsOnlyWhenTheConsentServiceAsksForThem() throws Exception {
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        // The privacy entry stays hidden until the ad controller asks for consent.
        assertFalse(menu.findItem(R.id.menu_privacy).isVisible());

        Screens.waitFor(() -> home.getGrApplication().getAdController() instanceof AdManager);
        // A one-element array lets the anonymous class record the call, since it can only use
        // effectively final locals.
        boolean[] shown = {false};
        // Replaces the app's ad controller with one built from the same config that always asks
        // for consent.
        home.getGrApplication().adController = new AdManager(((AdManager) home.getGrApplication().getAdController()).config) {
            @Override
            public boolean isConsentRequired() {
                return true;
            }

            @Override
            public void showPrivacyOptions(Activity activity) {
                shown[0] = true;
            }
        };
        // The menu is built again so that onCreateOptionsMenu sees the new controller.
        menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_privacy).isVisible());
        shadowOf(home).clickMenuItem(R.id.menu_privacy);
        assertTrue(shown[0]);
    }
}
