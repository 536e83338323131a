/*
 * Exercises the settings and help screens through the intents that the home screen and a board
 * send. It checks that switches, spinners, long presses and reset menus write through to
 * PuzzleDatabase, and that a board rebuilds when settings return. Each test starts a fresh home
 * with Screens.startHome and takes the database from the application, so stored values are checked
 * directly rather than through the UI. Help tests move the smooth scroll forward by drawing
 * frames, and they change the device locale with Robolectric qualifiers.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Locale;

import unnamed.PuzzleDatabase;

/** The settings and help screens, opened as the home screen and a puzzle open them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {
    private GrFiltersActivity home;
    private PuzzleDatabase database;

    @Before
    public void startTheApp() throws Exception {
        home = Screens.startHome();
        database = home.getGrApplication().getDatabase(false);
    }

    /**
     * A key named X is shown under the string label_X, found with getIdentifier. The tests cast
     * the match to SwitchCompat, since a switch is itself the TextView carrying the label. For a
     * choice they take the match's parent's second child as its Spinner.
     */
    private static android.view.View row(GrSettingsActivity settings, int key) {
        return Screens.findText(settings.list, settings.getString(settings.getResources().getIdentifier(
                "label_" + settings.getResources().getResourceEntryName(key), "string", settings.getPackageName())));
    }

    @Test
    public void aPuzzlesSettingsChangeItsBoardAndComeBackOk() throws Exception {
        GridActivity board = Screens.openPuzzle(new Intent(home, GridActivity.class).putExtra("id", 1L)).get();
        // From the board, W1 starts settings with settings_mode set to the PLAYVIEW ordinal, which
        // the next line asserts.
        shadowOf(board).clickMenuItem(R.id.W1);
        Intent open = shadowOf(board).getNextStartedActivity();
        assertEquals(Enums.ScreenType.PLAYVIEW.ordinal(), open.getIntExtra("settings_mode", -1));
        GrSettingsActivity settings = Robolectric.buildActivity(GrSettingsActivity.class, open).setup().get();

        ((SwitchCompat) row(settings, R.string.f4)).performClick();
        // One click stores false and a second stores true again, and the result code stays
        // RESULT_OK throughout.
        assertFalse(database.getBoolean(R.string.f4));
        ((SwitchCompat) row(settings, R.string.f4)).performClick();
        assertTrue(database.getBoolean(R.string.f4));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Z4 is changed directly in the database. Delivering the result afterwards must make the
        // board build a new main view rather than keep the old one.
        database.putSetting(R.string.Z4, false);
        GridBoardView before = board.gridLayout.getMainView();
        shadowOf(board).receiveResult(open, Activity.RESULT_OK, null);
        assertTrue(board.gridLayout.getMainView() != before);
    }

    @Test
    public void aChoiceIsStoredAsItsEnumAndALongPressOrTheMenuSetsDefaultsBack() throws Exception {
        shadowOf(home).clickMenuItem(R.id.W1);
        GrSettingsActivity settings = Robolectric.buildActivity(GrSettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        android.view.ViewGroup language = (android.view.ViewGroup) row(settings, R.string.P4).getParent();
        // The O4 choice starts on Weekly, read from the spinner that sits second in its row.
        assertEquals("Weekly", ((Spinner) ((android.view.ViewGroup) row(settings, R.string.O4).getParent()).getChildAt(1)).getSelectedItem());
        ((Spinner) language.getChildAt(1)).setSelection(Language.EN.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        // The stored value is the enum itself: selecting position EN.ordinal() reads back as
        // Language.EN.
        assertEquals(Language.EN, database.getEnum(R.string.P4));

        // A long press on the row sets the choice back to its default, SYSTEM.
        language.performLongClick();
        assertEquals(Language.SYSTEM, database.getEnum(R.string.P4));

        database.putSetting(R.string.m4, true);
        // The reset menu returns every setting to its default: m4, set to true just above, reads
        // false, and the f4 switch shows as checked again.
        shadowOf(settings).clickMenuItem(R.id.menu_reset_settings);
        assertFalse(database.getBoolean(R.string.m4));
        assertTrue(((SwitchCompat) row(settings, R.string.f4)).isChecked());
    }

    @Test
    public void theSoundsSwitchSilencesTheGameAndTheMarkerChoiceStoresItsNumber() throws Exception {
        GrSettingsActivity settings = Robolectric.buildActivity(GrSettingsActivity.class, new Intent(home, GrSettingsActivity.class)
                .putExtra("settings_mode", Enums.ScreenType.PLAYVIEW.ordinal())).setup().get();
        GrApplication app = home.getGrApplication();
        // The SoundPool comes from the key of the sounds map entry for block_fill, and its shadow
        // records which resources were played.
        org.robolectric.shadows.ShadowSoundPool sounds = shadowOf(app.sounds.get(R.raw.block_fill).getKey());
        app.playSound(R.raw.block_fill);
        assertTrue(sounds.wasResourcePlayed(R.raw.block_fill));
        sounds.clearPlayed();
        ((SwitchCompat) row(settings, R.string.s4)).performClick();
        // With s4 switched off, the same call plays nothing.
        app.playSound(R.raw.block_fill);
        assertFalse(sounds.wasResourcePlayed(R.raw.block_fill));

        Spinner marker = (Spinner) ((android.view.ViewGroup) row(settings, R.string.l4).getParent()).getChildAt(1);
        assertEquals("Cross", marker.getSelectedItem());
        // Position 1 is stored as the int 1 under l4, not as the item's text.
        marker.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, database.getInt(R.string.l4));
    }

    @Test
    public void resettingTheDatabaseBringsBackTheDefaultSettings() throws Exception {
        database.putSetting(R.string.s4, false);
        GrSettingsActivity settings = Robolectric.buildActivity(GrSettingsActivity.class, new Intent(home, GrSettingsActivity.class)).setup().get();
        shadowOf(settings).clickMenuItem(R.id.menu_reset_database);
        // The database reset asks in a dialog, answered with its p0 button; afterwards s4, set to
        // false above, reads true again.
        Screens.clickInLatestDialog(settings.getString(R.string.p0));
        assertTrue(database.getBoolean(R.string.s4));
    }

    @Test
    public void helpOpensFromTheHomeScreenAndScrollsToAReferencedTopic() throws Exception {
        shadowOf(home).clickMenuItem(R.id.E1);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(GrHelpActivity.class.getName(), open.getComponent().getClassName());
        // The id extra is a resource reference string, and the help view scrolls to the tree node
        // for string r1.
        GrHelpActivity help = Robolectric.buildActivity(GrHelpActivity.class, open.putExtra("id", "@string/r1"))
                .setup().visible().get();
        // The scroll is smooth: it moves as frames are drawn.
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888));
        // Thirty 50 ms steps give 1.5 s of looper time, and each draw lets the scroller advance.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            help.getWindow().getDecorView().draw(frame);
        }
        android.view.View topic = GrHelpView.HELP_TREE.find(new GrHelpView.ResourceSpec("string", R.string.r1)).getView();
        int scrollY = ((android.widget.ScrollView) help.helpView.getParent()).getScrollY();
        // Passes once the view has scrolled and has stopped within a quarter of the help view's
        // height of the topic's top.
        assertTrue(scrollY > 0 && Math.abs(scrollY - topic.getTop()) < help.helpView.getHeight() / 4);
    }

    private static android.widget.TextView languageLink(GrHelpActivity help) {
        // The language link is the first child of the help view's first child.
        return (android.widget.TextView) ((android.view.ViewGroup) help.helpView.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void helpOffersEnglishOnlyOnADeviceInAnotherLanguage() {
        // On an English device the link is empty. On a German one it offers English, and each
        // click switches it between English and Deutsch.
        RuntimeEnvironment.setQualifiers("en-rUS");
        Locale.setDefault(Locale.US);
        GrHelpActivity help = Robolectric.buildActivity(GrHelpActivity.class, new Intent(home, GrHelpActivity.class)).setup().get();
        assertEquals("", languageLink(help).getText().toString());

        RuntimeEnvironment.setQualifiers("de-rDE");
        Locale.setDefault(Locale.GERMANY);
        help = Robolectric.buildActivity(GrHelpActivity.class, new Intent(home, GrHelpActivity.class)).setup().get();
        assertEquals("English", languageLink(help).getText().toString());
        languageLink(help).performClick();
        assertEquals("Deutsch", languageLink(help).getText().toString());
        languageLink(help).performClick();
        assertEquals("English", languageLink(help).getText().toString());
    }
}
