/*
 * Drives the puzzle list the way a user reaches it. Each test starts the home activity, taps a
 * filter row by its name, and builds GrListActivity from the intent the home screen started.
 * Helpers send synthetic down/up touches at a view's centre, read the adapter's names in its name
 * language, and fetch row view holders. The tests check names, sizes, view modes, search, sorting,
 * favourite and finish counts held in Firestore, thumbnails, author links, results handed back
 * after play, and the user's own puzzles. All tests share the home field set before each test, the
 * list's database and the Firestore instance.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AppConstants;
import unnamed.SavedFilter;
import unnamed.SortColumn;

/** The puzzle list, opened from the home screen as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {
    /**
     * Rebuilt before every test; open() taps its rows and reads the activity it started.
     */
    private GrFiltersActivity home;

    @Before
    public void startTheApp() throws Exception {
        Screens.restartWorkManager();
        // Each test gets a new, empty temporary directory under this property, set before the
        // activity is built.
        System.setProperty("firebase.stub.dir", Files.createTempDirectory("firebase-stub").toString());
        home = Robolectric.buildActivity(GrFiltersActivity.class).setup().visible().get();
        // open() looks rows up by view holder, so the test waits until the adapter exists and more
        // than one row has been laid out.
        Screens.waitFor(() -> home.adapter != null && home.filterList.getChildCount() > 1);
    }

    /**
     * Sends an ACTION_DOWN and, 50 ms later in event time, an ACTION_UP at the view's centre in
     * window coordinates through the root view. The touch therefore goes through normal hit
     * testing and dispatch, not performClick. The looper is idled afterwards so handlers the click
     * posts get to run. For example, a view at (0,120) that is 480 wide and 96 high is tapped at
     * (240,168).
     */
    private static void tapOn(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps every adapter row whose filter name equals filterName, first scrolling it into view so
     * it has a view holder. It then expects the next started activity to be GrListActivity, and
     * builds and shows it from that intent. If no row matches, getNextStartedActivity gives null
     * and the component check throws.
     */
    private GrListActivity open(String filterName) throws Exception {
        // A second tap within the double-tap time would be no tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        for (int i = 0; i < home.adapter.getItemCount(); i++)
            if (home.adapter.getItem(i).getName().equals(filterName)) {
                home.filterList.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                tapOn(home.filterList.findViewHolderForAdapterPosition(i).itemView);
            }
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(GrListActivity.class.getName(), opened.getComponent().getClassName());
        GrListActivity list = Robolectric.buildActivity(GrListActivity.class, opened).setup().visible().get();
        // Waiting until there is one child per item means the whole list must fit on screen; row()
        // depends on that to find any position.
        Screens.waitFor(() -> list.puzzleList.getChildCount() == list.adapter.getItemCount());
        return list;
    }

    /**
     * Reads names in adapter order using the adapter's current name language, so assertions follow
     * the displayed sort and filtering.
     */
    private static List<String> names(GrListActivity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.adapter.getItemCount(); i++)
            names.add(list.adapter.getItem(i).getDefaultName(list.adapter.nameLanguage.getLanguageCode()));
        return names;
    }

    /**
     * Gives null when the position has no laid-out view holder; some waits below test for that.
     */
    private static PuzzleViewHolder row(GrListActivity list, int position) {
        return (PuzzleViewHolder) list.puzzleList.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void opensAFiltersPuzzlesWithTheirDetailsInListAndGalleryViews() throws Exception {
        GrListActivity list = open("small");
        assertEquals(3, list.adapter.getItemCount());
        assertTrue(names(list).contains("Heart"));
        assertEquals("7×7, 2 colours", row(list, names(list).indexOf("Heart")).sizeView.getText().toString());
        // In the starting view mode the preview is gone; after the view-mode menu item, the
        // adapter must be in GALLERY and the preview visible.
        assertEquals(View.GONE, row(list, 0).previewImage.getVisibility());

        shadowOf(list).clickMenuItem(R.id.menu_view_mode);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Enums.ViewMode.GALLERY, list.adapter.viewMode);
        assertEquals(View.VISIBLE, row(list, 0).previewImage.getVisibility());
    }

    @Test
    public void theSearchFilterAsksForItsTermAndCancellingTheQuestionGoesBack() throws Exception {
        // Opening the search filter asks for a term in a dialog. "hou" must leave only House, and
        // a term that matches nothing leaves an empty list. The third open clicks a dialog button
        // instead of answering, and the list must then be finishing. Each open taps the same home
        // row again, which is why open() idles 500 ms first.
        GrListActivity list = open("search");
        Screens.answer("hou");
        assertEquals(List.of("House"), names(list));

        list = open("search");
        Screens.answer("nothing by this name");
        assertEquals(0, list.adapter.getItemCount());

        list = open("search");
        Screens.clickInLatestDialog(list.getString(R.string.x));
        assertTrue(list.isFinishing());
    }

    @Test
    public void theListsSearchNarrowsAFilterByName() throws Exception {
        GrListActivity list = open("small");
        // The menu search works inside the current filter: among the three "small" puzzles, "ear"
        // matches only Heart.
        shadowOf(list).clickMenuItem(R.id.menu_search);
        Screens.answer("ear");
        assertEquals(List.of("Heart"), names(list));
    }

    @Test
    public void sortsByNameInTheListAndBySizeInTheDatabase() throws Exception {
        GrListActivity list = open("colored");
        // Name order must equal the names sorted by String.compareTo, which compares UTF-16
        // values, so upper case sorts before lower case.
        list.sortBy(SortColumn.NAME);
        List<String> byName = names(list);
        List<String> sorted = new ArrayList<>(byName);
        sorted.sort(String::compareTo);
        assertEquals(sorted, byName);

        // Size is the cell count, width×height, and must not fall from one item to the next unless
        // the later item is finished. For example, 25 then 49 passes, while 49 then 25 passes only
        // if the 25-cell puzzle is finished. previous always takes the current size.
        list.sortBy(SortColumn.SIZE);
        int previous = 0;
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            int size = list.adapter.getItem(i).getWidth() * list.adapter.getItem(i).getHeight();
            assertTrue(size >= previous || list.adapter.getItem(i).isFinished());
            previous = size;
        }
    }

    @Test
    public void marksAFavouriteAndCountsItInTheCloud() throws Exception {
        // Puzzle 1's document is seeded with favourite_count 3 before the list opens, so one
        // favourite click must bring it to 4.
        FirebaseFirestore.getInstance().collection("puzzles").document("1").set(Map.of("favourite_count", 3L));
        GrListActivity list = open("small");
        // ids holds puzzle ids as Long; indexOf(1L) finds puzzle 1's row whatever the sort order
        // is.
        int position = list.adapter.ids.indexOf(1L);
        row(list, position).favouriteButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.database.getPuzzle(1).getFavourite());
        assertEquals(R.drawable.bg_favourite, shadowOf(row(list, position).favouriteButton.getBackground()).getCreatedFromResId());
        // The cloud count changes asynchronously, so the test polls the document until it reads 4.
        // The second click must then clear the local favourite back to 0.
        Screens.waitFor(() -> Long.valueOf(4).equals(FirebaseFirestore.getInstance().collection("puzzles").document("1")
                .get().getResult().getLong("favourite_count")));
        row(list, position).favouriteButton.performClick();
        assertEquals(0, list.database.getPuzzle(1).getFavourite());
    }

    @Test
    public void showsLiveStatsAndABlurredPeek() throws Exception {
        // finish_count 12 is seeded for puzzle 1. After the stats menu item, the test waits until
        // that row's stats layout shows "12".
        FirebaseFirestore.getInstance().collection("puzzles").document("1").set(Map.of("finish_count", 12L));
        GrListActivity list = open("small");
        shadowOf(list).clickMenuItem(R.id.menu_stats);
        int position = list.adapter.ids.indexOf(1L);
        Screens.waitFor(() -> row(list, position) != null && Screens.findText(row(list, position).statsLayout, "12") != null);

        shadowOf(list).clickMenuItem(R.id.menu_stats);
        // The stats item is toggled again and a setting is stored. After the adapter rebinds, the
        // row's preview button must become visible, and clicking it must load a drawable into the
        // preview image.
        list.database.putSetting(R.string.N4, true);
        list.adapter.notifyDataSetChanged();
        Screens.waitFor(() -> row(list, position) != null && row(list, position).previewButton.getVisibility() == View.VISIBLE);
        row(list, position).previewButton.performClick();
        Screens.waitFor(() -> row(list, position).previewImage.getDrawable() != null);
    }

    @Test
    public void savesTheThumbnailOfAPlayedPuzzle() throws Exception {
        GrListActivity list = open("small");
        list.database.getPuzzle(1);
        // A play state for puzzle 1 is saved with cell (0,0) set to the cross palette of cell
        // (3,3). After the view-mode switch and a reload of ids, the image file for puzzle 1,
        // index 0, must come to exist.
        GridState played = new GridState(list.getApp(), 1, true, null);
        played.setCell(0, 0, played.getCell(3, 3).getCrossPalette());
        played.save(false, null);
        shadowOf(list).clickMenuItem(R.id.menu_view_mode);
        list.loadIds(null);
        Screens.waitFor(() -> GriddlerUtils.getImageFile(1, 0).exists());
    }

    @Test
    public void anAuthorsLinkOpensTheirPuzzles() throws Exception {
        GrListActivity list = open("small");
        TextView author = row(list, 0).creatorView;
        // Takes the first URLSpan in the first row's creator text and hands its URL straight to
        // the movement method's listener, as a click on the link would. The started intent must
        // carry a SavedFilter whose description is that creator, and a list built from it must
        // include the first row's puzzle.
        URLSpan link = ((Spannable) author.getText()).getSpans(0, author.length(), URLSpan.class)[0];
        ((GrHelpView.LinkTouchHandler) author.getMovementMethod()).listener.onUrlClicked(link.getURL());
        Intent byAuthor = shadowOf(list).getNextStartedActivity();
        SavedFilter filter = (SavedFilter) byAuthor.getSerializableExtra("filter");
        assertEquals(list.adapter.getItem(0).getCreator(), filter.getDescription());
        GrListActivity authorList = Robolectric.buildActivity(GrListActivity.class, byAuthor).setup().get();
        assertTrue(authorList.adapter.ids.contains(list.adapter.ids.get(0)));
    }

    @Test
    public void playsAPuzzleAndShowsItsProgressWhenItComesBack() throws Exception {
        GrListActivity list = open("small");
        int position = list.adapter.ids.indexOf(1L);
        // Tapping the title must start play for id 1 with play_mode true. A saved state with one
        // filled cell, followed by an OK result carrying id 1, must make that row report progress
        // above zero.
        tapOn(row(list, position).titleView);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(1L, play.getLongExtra("id", -1));
        assertTrue(play.getBooleanExtra("play_mode", false));

        GridState played = new GridState(list.getApp(), 1, true, null);
        played.setCell(0, 0, new unnamed.TintPalette(ShapeOption.SQUARE, new int[]{0xFF000000}));
        played.save(false, null);
        shadowOf(list).receiveResult(play, Activity.RESULT_OK, new Intent().putExtra("id", 1L));
        assertTrue(list.adapter.getItem(position).getProgress() > 0);
    }

    @Test
    public void startsANewPuzzleOfTheUsersOwnInEditMode() throws Exception {
        GrListActivity list = open("mygriddlers");
        int before = list.adapter.getItemCount();
        // The new-puzzle menu item must start edit mode (play_mode false), add one row at once,
        // and pass an id the database already holds.
        shadowOf(list).clickMenuItem(R.id.menu_new_puzzle);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertFalse(edit.getBooleanExtra("play_mode", true));
        assertEquals(before + 1, list.adapter.getItemCount());
        assertNotNull(list.database.getPuzzle(edit.getLongExtra("id", -1)));
    }

    @Test
    public void theUsersOwnPuzzleIsEditedAgainAfterBeingPlayedAndIsDeleted() throws Exception {
        // The user puzzle is inserted before the list is opened, so it is among the rows open()
        // waits for.
        long id = home.getGrApplication().getDatabase(false).insertUserPuzzle("Mine", 10, 10, "", 0, 0, 0);
        GrListActivity list = open("mygriddlers");
        int position = list.adapter.ids.indexOf(id);
        tapOn(row(list, position).titleView);
        // A plain tap opens the user's puzzle with a GridView board; the context menu's edit entry
        // opens it with a NewGridView board.
        assertTrue(Screens.openPuzzle(shadowOf(list).getNextStartedActivity()).get().gridLayout.getMainView() instanceof GridView);

        Screens.chooseInContextMenu(row(list, position).itemView, list.getString(R.string.menu_edit));
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertFalse(edit.getBooleanExtra("play_mode", true));
        assertTrue(Screens.openPuzzle(edit).get().gridLayout.getMainView() instanceof NewGridView);

        Screens.chooseInContextMenu(row(list, position).itemView, list.getString(R.string.menu_delete));
        // The delete entry must remove the id from the adapter and from the database.
        assertFalse(list.adapter.ids.contains(id));
        assertEquals(null, list.database.getPuzzle(id));
    }
}
