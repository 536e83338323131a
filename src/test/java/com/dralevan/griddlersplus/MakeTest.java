/*
 * Exercises puzzle making on GridActivity, opened with play_mode false on a new 10×10 user puzzle,
 * and the image cropper. Native graphics mode is used so bitmaps hold real pixels. Tests draw a
 * cell by touch, add a colour and save; import a picked half-black picture through the cropper;
 * read a QR code naming a URL served by a local HTTP server and load that picture; check that a
 * failing import keeps the stored count; and check crop output sizes and colour reduction.
 * halfBlack makes the test picture, and cropWithTheCropper carries a crop intent through
 * CropImageActivity and back to the caller.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.dralevan.griddlersplus.ci.CropImageActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Making a puzzle on GridActivity in edit mode, and cropping a picture, as the program starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeTest {
    private GrFiltersActivity home;

    @Before
    public void startTheApp() throws Exception {
        home = Screens.startHome();
    }

    private GridActivity edit(long id) throws Exception {
        // Builds the same kind of intent the list uses for editing, with play_mode false.
        return Screens.openPuzzle(new Intent(home, GridActivity.class).putExtra("id", id).putExtra("play_mode", false)).get();
    }

    /**
     * Every call inserts a new "Mine" puzzle of 10×10 and returns its id, so no two tests edit the
     * same board.
     */
    private long newPuzzle() {
        return home.getGrApplication().getDatabase(false).insertUserPuzzle("Mine", 10, 10, "", 0, 0, 0);
    }

    /** A picture the size of the board: the left half black, the rest white. */
    private static File halfBlack(File file) throws Exception {
        // At 100 pixels to 10 cells, columns 0–4 come out black and 5–9 white; the import test
        // checks exactly that at (0,5) and (9,5).
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 100; x++)
                bitmap.setPixel(x, y, x < 50 ? Color.BLACK : Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Crops as the user would: the cropper opens on the picture, and its save button is pressed. */
    private static void cropWithTheCropper(GridActivity activity) throws Exception {
        // The cropper must be the activity most recently started by the caller. After the save
        // click, the test waits for the cropper to finish, then passes its result code and intent
        // back to the caller, as the system would deliver them.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().visible().get();
        Screens.waitFor(() -> cropper.cropOverlay != null);
        cropper.findViewById(R.id.u2).performClick();
        Screens.waitFor(cropper::isFinishing);
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void editsByHandAddsAColourAndSavesTheSolution() throws Exception {
        long id = newPuzzle();
        GridActivity activity = edit(id);
        assertTrue(activity.gridLayout.getMainView() instanceof NewGridView);
        GridBoardView board = activity.gridLayout.getMainView();
        // Aims at the centre of cell (1,1): its screen origin plus half a square in each
        // direction.
        float px = board.cellToScreenX(1) + board.squareSize / 2, py = board.cellToScreenY(1) + board.squareSize / 2;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        assertTrue(activity.gridState.getCell(1, 1).isFilled(false));

        // Picks the PatternGridView bar for colour index 0. Once it shows one child per colour
        // plus one more, the last child (index colours) is clicked and the dialog's positive
        // button pressed, which must raise the colour count by one.
        PatternGridView palette = (PatternGridView) activity.gridLayout.bars.stream()
                .filter(bar -> bar instanceof PatternGridView && ((PatternGridView) bar).colorIndex == 0).findFirst().get();
        int colours = activity.gridState.getColorCount(0);
        Screens.waitFor(() -> palette.getChildCount() == colours + 1);
        palette.getChildAt(colours).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(colours + 1, activity.gridState.getColorCount(0));

        shadowOf(activity).clickMenuItem(R.id.T1);
        // The menu click must store the board: an editor newly opened on the same id must see cell
        // (1,1) filled.
        assertTrue(edit(id).gridState.getCell(1, 1).isFilled(false));
    }

    @Test
    public void fillsTheBoardFromAPickedPictureAndSpendsACredit() throws Exception {
        GridActivity activity = edit(newPuzzle());
        Screens.tool(activity, ToolMode.IMPORT_IMAGE).performClick();
        Screens.clickInLatestDialog(activity.getString(R.string.x3));
        // The dialog option must start an ACTION_GET_CONTENT pick. The picked half-black picture
        // is returned through the cropper.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = halfBlack(new File(activity.getCacheDir(), "picked.png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        cropWithTheCropper(activity);

        // colorCount is set on the activity directly before the import control is clicked. The
        // board must then be filled on the black left half and empty on the right, and the stored
        // count must read 4.
        activity.colorCount = 2;
        Screens.findText(activity.importDialog.getWindow().getDecorView(), activity.getString(R.string.U)).performClick();
        assertTrue(activity.gridState.getCell(0, 5).isFilled(false));
        assertFalse(activity.gridState.getCell(9, 5).isFilled(false));
        assertEquals(4, activity.getAttemptCount());
    }

    @Test
    public void readsAQrCodeAndLoadsThePictureItNamesFromThisMachine() throws Exception {
        byte[] served = Files.readAllBytes(halfBlack(File.createTempFile("served", ".png")).toPath());
        // Binding to port 0 on loopback lets the system choose a free port. The handler sends the
        // PNG with its exact length, and the finally block stops the server even when an assertion
        // fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png";
            // The URL is encoded as a 200×200 QR matrix and copied pixel by pixel into a bitmap,
            // black where a module is set.
            BitMatrix code = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 200, 200);
            Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 200; y++)
                for (int x = 0; x < 200; x++)
                    qr.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);

            GridActivity activity = edit(newPuzzle());
            activity.showImportDialog();
            // The QR picture is written straight into sourceImageFile after the import dialog is
            // shown, and detectQrCode must return the URL exactly.
            try (FileOutputStream out = new FileOutputStream(activity.sourceImageFile)) {
                qr.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            assertEquals(url, activity.detectQrCode());

            // The same picture then goes through the pick route. After the dialog answer, the test
            // waits for a started activity, and sourceImageFile must hold exactly the served
            // bytes, so the picture was fetched from the URL.
            File picked = new File(activity.getCacheDir(), "qr.png");
            Files.copy(activity.sourceImageFile.toPath(), picked.toPath());
            Screens.clickInLatestDialog(activity.getString(R.string.x3));
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picked)));
            Screens.clickInLatestDialog(activity.getString(R.string.p0));
            Screens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertTrue(Arrays.equals(served, Files.readAllBytes(activity.sourceImageFile.toPath())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAiPromptFailsThroughTheStandInWithoutSpendingCredits() throws Exception {
        GridActivity activity = edit(newPuzzle());
        // 30 is stored under a preference key before the dialog opens. The test chooses the option
        // whose label is formatted with 25, presses load, and waits until the input text starts
        // with another string's trimmed text; the count must still read 30.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(activity.getString(R.string.B4), 30).apply();
        activity.showImportDialog();
        Screens.clickInLatestDialog(activity.getString(R.string.w3, 25));
        activity.loadButton.performClick();
        Screens.waitFor(() -> activity.inputText.getText().toString().startsWith(activity.getString(R.string.b9, "").trim()));
        assertEquals(30, activity.getAttemptCount());
    }

    @Test
    public void aCircleCropKeepsItsSquare() throws Exception {
        File source = halfBlack(new File(home.getCacheDir(), "circle.png"));
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, new Intent(home, CropImageActivity.class)
                .putExtra("image-path", source.getPath()).putExtra("circleCrop", "true")).setup().visible().get();
        Screens.waitFor(() -> cropper.cropOverlay != null);
        assertTrue(cropper.cropOverlay.fixedAspect);
    }

    @Test
    public void cropsToASquareAndWritesTheOutputOrReturnsTheBitmap() throws Exception {
        File source = halfBlack(new File(home.getCacheDir(), "wide.png"));
        // The picture is rescaled to 160×100 and written back, so a 1:1 crop can't cover all of
        // it. The saved output must be square and 80 pixels wide.
        Bitmap wide = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(source.getPath()), 160, 100, true);
        try (FileOutputStream out = new FileOutputStream(source)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File output = new File(home.getCacheDir(), "square.png");
        Intent intent = new Intent(home, CropImageActivity.class).putExtra("image-path", source.getPath())
                .putExtra("output", output.getPath()).putExtra("aspectX", 1).putExtra("aspectY", 1);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, intent).setup().visible().get();
        Screens.waitFor(() -> cropper.cropOverlay != null);
        cropper.findViewById(R.id.u2).performClick();
        Screens.waitFor(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Bitmap square = BitmapFactory.decodeFile(output.getPath());
        assertEquals(square.getWidth(), square.getHeight());
        assertEquals(80, square.getWidth());

        // The second cropper copies the intent and adds return-data with outputX and outputY of
        // 20, so the crop comes back as a bitmap in the result's "data" extra, 20 pixels wide.
        CropImageActivity inline = Robolectric.buildActivity(CropImageActivity.class, new Intent(intent)
                .putExtra("return-data", true).putExtra("outputX", 20).putExtra("outputY", 20)).setup().visible().get();
        Screens.waitFor(() -> inline.cropOverlay != null);
        inline.findViewById(R.id.u2).performClick();
        Bitmap data = shadowOf(inline).getResultIntent().getParcelableExtra("data");
        assertEquals(20, data.getWidth());
    }

    @Test
    public void reducesAPictureToTheAskedNumberOfColours() throws Exception {
        GridActivity activity = edit(newPuzzle());
        // Two near-reds and two near-blues reduced to two colours: both reds must map to the same
        // palette entry, and red and blue to different ones.
        int[] pixels = {Color.rgb(250, 0, 0), Color.rgb(240, 10, 0), Color.rgb(0, 0, 250), Color.rgb(0, 10, 240)};
        List<Integer> palette = activity.quantizeColors(pixels, 2);
        assertEquals(2, palette.size());
        assertEquals(activity.nearestColor(pixels[0], palette), activity.nearestColor(pixels[1], palette));
        assertFalse(activity.nearestColor(pixels[0], palette) == activity.nearestColor(pixels[2], palette));
    }
}
