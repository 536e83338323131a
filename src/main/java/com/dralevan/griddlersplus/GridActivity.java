/*
 * Hosts one puzzle board. onCreate shows a loading layout, and PuzzleLoadTask later fills
 * gridState and gridLayout; from then on the activity receives the board's events in
 * onDataChanged. Menu items, back handling and finishPuzzle save, reset, reload or close the
 * board, and each path records its outcome in resultIntent for the caller. An import sheet gets a
 * picture from the gallery, a URL, a generative model, the clipboard or the camera. The picture is
 * cropped to the board's aspect ratio and reduced to cell colors with a median cut
 * (quantizeColors, ColorBox, nearestColor). Imports spend credits stored in preferences under
 * R.string.B4, which rewarded ads and purchases raise.
 */
package com.dralevan.griddlersplus;

import androidx.appcompat.app.AppCompatActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResult;
import android.preference.PreferenceManager;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dralevan.griddlersplus.ci.CropImageActivity;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.ai.FirebaseAI;
import com.google.firebase.ai.java.GenerativeModelFutures;
import com.google.firebase.ai.type.Content;
import com.google.firebase.ai.type.GenerateContentResponse;
import com.google.firebase.ai.type.GenerationConfig;
import com.google.firebase.ai.type.GenerativeBackend;
import com.google.firebase.ai.type.ImagePart;
import com.google.firebase.ai.type.Part;
import com.google.firebase.ai.type.ResponseModality;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import unnamed.ActionEvent;
import unnamed.AppConstants;
import unnamed.DataListener;
import unnamed.TintPalette;

/**
 * The activity adds itself as the board's only listener after each load and each settings change,
 * so board events reach onDataChanged.
 */
public class GridActivity extends AppCompatActivity implements DataListener {
    public static final String LOG_TAG;
    /**
     * The crop screen writes here and updatePreview reads from here; the path comes from
     * GriddlerUtils.getImageFile(puzzle id, 2) in showImportDialog.
     */
    public File croppedImageFile;
    public ImageView previewImage;
    public EditText inputText;
    public ImageButton loadButton;
    /**
     * Every import source writes the picture here before cropping, and detectQrCode reads it; the
     * path comes from GriddlerUtils.getImageFile(puzzle id, 1).
     */
    public File sourceImageFile;
    /**
     * Taken from the starting intent's "id" extra, or -1 when that extra is absent. finishPuzzle
     * reloads this id when the board it is closing has a negative id.
     */
    public long puzzleId;
    /**
     * True unless the intent explicitly sets "play_mode" to false. PuzzleLoadTask compares it with
     * isRoot() of the application's board to decide whether that board can be reused.
     */
    public boolean playMode;
    public SharedPreferences prefs;
    /**
     * startPuzzleLoad writes id, multi_x and multi_y here, and onSaveInstanceState copies them
     * out, so a recreated activity reloads the same board or sub-board.
     */
    public final Bundle savedState;
    /**
     * The same intent is passed to every setResult call. It gathers id, puzzle_finished and, on
     * failure, an "exception" extra.
     */
    public final Intent resultIntent;
    public GrLayout gridLayout;
    public View loadingView;
    /**
     * Shown while a board loads and passed to the save calls. BackPressCallback tags it "cancel"
     * before a board exists, and PuzzleLoadTask clears the tag when loading fails.
     */
    public ProgressBar progressBar;
    public ImageView loadingImage;
    public TextView statusText;
    public TextView attemptCountText;
    /**
     * Stays null until PuzzleLoadTask finishes its background step, which is why the back handler,
     * the menu, the banner and the import code all check it first.
     */
    public GridState gridState;
    /**
     * Kept so that showImportDialog can dismiss the open sheet before building a fresh one.
     */
    public BottomSheetDialog importDialog;
    /**
     * Each of these five flags lets its help sheet appear once per load. PuzzleLoadTask resets all
     * of them after every load, setting them to true on multi or finished boards so no help
     * appears there.
     */
    public boolean blockHelpShown;
    public boolean scrollHelpShown;
    public boolean skipHelpShown;
    public boolean colorHelpShown;
    public boolean rectHelpShown;

    /**
     * Palette size for the import preview. It is kept in step with the sheet's text field and with
     * the seek bar, whose progress is colorCount - 2; the value 2 selects two-color mode in
     * updatePreview.
     */
    public int colorCount = 32;
    public final ActivityResultLauncher<Intent> pickImageLauncher;
    public final ActivityResultLauncher<Intent> cameraLauncher;
    public final ActivityResultLauncher<Intent> cropLauncher;
    public final ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * updatePreview uses this to turn each quantized pixel into the color stored in a cell.
     */
    public final TintPalette tintPalette;

    public GridActivity() {
        savedState = new Bundle();
        resultIntent = new Intent();

        // registerForActivityResult must be called before the activity reaches the started state,
        // so all four launchers are created in the constructor.
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            ActivityResult ar = (ActivityResult) result;
            if (ar.getResultCode() == Activity.RESULT_OK && ar.getData() != null) {
                try {
                    // The pick is copied into sourceImageFile first, because both the QR scan and
                    // the crop screen read that file.
                    GriddlerUtils.copyStreamToFile(getContentResolver().openInputStream(ar.getData().getData()), sourceImageFile);
                    // If the picture holds a readable barcode, the user chooses between cropping
                    // the picture and passing the decoded text to loadImage as an image address.
                    final String detectQrCode = detectQrCode();
                    if (detectQrCode != null) {
                        new BottomSheetBuilder(this)
                                .setTitle(R.string.D7)
                                .addButton(R.string.T, v2 -> cropImage())
                                .addButton(R.string.p0, v2 -> loadImage(detectQrCode))
                                .show(); }
                    else {
                        cropImage();
                    }
                } catch (final Exception ex) {
                    // Failures are only logged; the sheet stays as it was and nothing is cropped.
                    Log.e(GridActivity.LOG_TAG, ex.getLocalizedMessage(), ex);
                }
            }
        });

        // The camera writes straight into sourceImageFile through the "output" extra set in
        // showImportDialog, so nothing is copied here.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            ActivityResult ar = (ActivityResult) result;
            if (ar.getResultCode() == Activity.RESULT_OK) {
                final String detectQrCode = detectQrCode();
                if (detectQrCode != null) {
                    new BottomSheetBuilder(this)
                            .setTitle("Image contains QR Code. Do you want to use it?")
                            .addButton(R.string.T, v2 -> cropImage())
                            .addButton(R.string.p0, v2 -> {
                                // Unlike the gallery path, the decoded text is not loaded at once;
                                // it goes into the input field for the user to send with the load
                                // button.
                                inputText.setEnabled(true);
                                inputText.setText(detectQrCode);
                                loadButton.setVisibility(View.VISIBLE); })
                            .show(); }
                else {
                    cropImage();
                }
            }
        });

        cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            ActivityResult ar = (ActivityResult) result;
            if (ar.getResultCode() == Activity.RESULT_OK) {
                if (ar.getData() != null) {
                    // When the crop screen returns a bitmap in the "data" extra, it is written as
                    // a PNG over sourceImageFile; updatePreview itself reads croppedImageFile.
                    if (ar.getData().getExtras().containsKey("data")) {
                        try (final FileOutputStream fileOutputStream = new FileOutputStream(sourceImageFile)) {
                            ((Bitmap) ar.getData().getExtras().getParcelable("data")).compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        } catch (final Exception ex) {
                            Log.e(GridActivity.LOG_TAG, ex.getLocalizedMessage(), ex);
                        }
                    }
                    // Only the preview is redrawn here. Cells are written only when the user
                    // confirms with R.string.U in the import sheet.
                    updatePreview(false);
                } else {
                    // A RESULT_OK without a data intent disables the input row and shows
                    // R.string.c9.
                    loadButton.setVisibility(View.GONE);
                    inputText.setEnabled(false);
                    inputText.setText(R.string.c9);
                }
            }
        });

        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            ActivityResult ar = (ActivityResult) result;
            if (ar.getResultCode() == Activity.RESULT_OK) {
                // Settings can change how the board behaves, so the listener is attached again. A
                // single, non-multi root board also recomputes all its hints.
                if (gridState != null) {
                    gridState.clearListeners();
                    gridState.addListener(GridActivity.this);
                    if (gridState.isRoot() && !gridState.isMulti()) {
                        gridState.refreshAllHints();
                    }
                }
                // The views are rebuilt, and gridLayout is registered again as a global layout
                // listener before a new layout pass is requested.
                if (gridLayout != null) {
                    gridLayout.buildViews();
                    gridLayout.applyLayout();
                    gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(gridLayout);
                    gridLayout.requestLayout();
                }
            }
        });

        tintPalette = new TintPalette();
    }

    GrApplication getGrApplication() {
        return (GrApplication)getApplicationContext();
    }

    public final int getAttemptCount() {
        // The credit count defaults to 5 when the key has never been written. Every import button
        // reads it, and every charge or reward writes it back under the same key.
        return prefs.getInt(getString(R.string.B4), 5);
    }

    public ActivityResultLauncher<Intent> getSettingsLauncher() {
        return settingsLauncher;
    }

    public final void loadImage(final String input) {
        // doInBackground runs fetchImage and onPostExecute passes its exception to onFetched. A
        // null exception means success, and onFetched then opens the crop screen.
        new BackgroundTask() {
            public AlertDialog progressDialog;

            public Exception fetchImage(final String... array) {
                // The tag on inputText picks the source. With "ai", the field's text is sent as a
                // prompt to the model named by remote config R.string.A4, asking for image output
                // only; any other tag treats array[0] as a URL.
                if ("ai".equals(inputText.getTag())) {
                    try {
                        // get() waits on the model's future; this runs in doInBackground, off the
                        // main thread.
                        final GenerateContentResponse generateContentResponse = GenerativeModelFutures.from(
                                        FirebaseAI.getInstance(GenerativeBackend.googleAI()).generativeModel(
                                                getGrApplication().getStringConfig(R.string.A4),
                                                new GenerationConfig.Builder()
                                                        .setResponseModalities(List.of(ResponseModality.IMAGE))
                                                        .build()))
                                .generateContent(new Content.Builder().addText(inputText.getText().toString()).build()).get();
                        Bitmap image = null;
                        if (generateContentResponse != null && !generateContentResponse.getCandidates().isEmpty()) {
                            // Only the first candidate is searched, and the first ImagePart found
                            // in it is used.
                            final Iterator<Part> iterator = generateContentResponse.getCandidates().get(0).getContent().getParts().iterator();
                            while (iterator.hasNext()) {
                                final Part next = iterator.next();
                                if (next instanceof ImagePart) {
                                    image = ((ImagePart)next).getImage();
                                    break;
                                }
                            }
                        }
                        // In this branch the tag is "ai", so 25 credits are taken. The charge
                        // comes before the image check, so a reply without an image still costs
                        // 25; for example, 30 credits drop to 5.
                        prefs.edit().putInt(getString(R.string.B4), getAttemptCount() - ("ai".equals(inputText.getTag()) ? 25 : 1)).apply();
                        if (image != null) {
                            try (final FileOutputStream out = new FileOutputStream(sourceImageFile)) {
                                image.compress(Bitmap.CompressFormat.PNG, 100, out);
                            }
                            // Views may only be touched on the UI thread, so the credit label is
                            // updated through runOnUiThread.
                            runOnUiThread(() -> attemptCountText.setText(getString(R.string.v3, getAttemptCount())));
                        } else {
                            runOnUiThread(() -> attemptCountText.setText("No image in the response."));
                        }
                    } catch (final Exception ex) {
                        Log.e(GridActivity.LOG_TAG, ex.getLocalizedMessage(), ex);
                        return ex;
                    }
                } else {
                    try {
                        // The URL path takes no credits here; one credit is charged later, when
                        // the image is applied to the board from the sheet.
                        GriddlerUtils.copyStreamToFile(new URL(array[0]).openConnection().getInputStream(), sourceImageFile);
                        return null;
                    } catch (final Exception ex2) {
                        return ex2;
                    }
                }
                return null;
            }

            public void onFetched(final Exception ex) {
                try {
                    // Any exception from dismiss is ignored so that the result is still handled.
                    progressDialog.dismiss();
                } catch (final Exception ex2) {
                }
                if (ex == null) {
                    cropImage();
                } else {
                    // On failure the input row is disabled and shows the error message through
                    // R.string.b9.
                    loadButton.setVisibility(View.GONE);
                    inputText.setEnabled(false);
                    inputText.setText(getString(R.string.b9, ex.getLocalizedMessage()));
                }
            }

            @Override
            public Object doInBackground(final Object[] array) {
                return this.fetchImage((String[])array);
            }

            @Override
            public void onPostExecute(final Object o) {
                this.onFetched((Exception)o);
            }

            @Override
            public void onPreExecute() {
                // Builds a non-cancelable dialog around an indeterminate spinner.
                final ProgressBar progressBar = new ProgressBar(GridActivity.this); progressBar.setIndeterminate(true);
                progressDialog = new MaterialAlertDialogBuilder(GridActivity.this).setTitle(getString(R.string.Y8)).setCancelable(false).setView(progressBar).create();
            }
        }.execute(new String[]{input});
    }

    /**
     * Quantizes croppedImageFile to colorCount colors at the board's size. Without apply it only
     * draws the result in previewImage. With apply it clears the board and writes every pixel as
     * a cell color, with history recording off during the bulk write.
     */
    public void updatePreview(final boolean apply) {
        // updatePreview needs a loaded board and both file paths, which showImportDialog sets.
        if (gridState == null || sourceImageFile == null || croppedImageFile == null) {
            return;
        }
        // Every call disables the input row and hides the load button, including each change of
        // the color count.
        inputText.setEnabled(false);
        loadButton.setVisibility(View.GONE);
        if (croppedImageFile.exists()) {
            if (apply) {
                // Before the image replaces the solution, existing colors, progress and hints are
                // cleared. History recording stays off during the per-cell writes and is turned
                // back on after the loop.
                gridState.clearColors(true);
                gridState.resetPuzzle(false);
                gridState.clearHints();
                gridState.setRecordHistory(false);
            }
            // Decoding and copying gives an ARGB_8888 bitmap. Scaling to the board size then
            // leaves one pixel per cell; for example, a 20x15 board yields 300 pixels.
            Bitmap bitmap = BitmapFactory.decodeFile(croppedImageFile.getAbsolutePath()).copy(Bitmap.Config.ARGB_8888, true);
            bitmap = Bitmap.createScaledBitmap(bitmap, gridState.getWidth(), gridState.getHeight(), true);
            final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            final List<Integer> colors = this.quantizeColors(pixels, colorCount);
            final Set<Integer> usedColors = new HashSet<Integer>();
            // Each pixel is replaced in place by its nearest palette color. usedColors collects
            // the distinct results, which can be fewer than colorCount.
            for (int i = 0; i < pixels.length; ++i) {
                usedColors.add(pixels[i] = this.nearestColor(pixels[i], colors));
            }
            // Pixels are opaque, so their ints compare by red, then green, then blue; e.g.
            // rgb(10,200,200) is below rgb(20,0,0). In two-color mode the smallest one becomes
            // black and every other pixel becomes the main area color.
            final int darkest = Collections.min(usedColors);
            for (int j = 0; j < pixels.length; ++j) {
                if (colorCount == 2) {
                    pixels[j] = ((pixels[j] == darkest) ? Color.BLACK : ColorRole.MAIN_AREA.color);
                }
                if (apply) {
                    // Pixels are in row-major order, so pixel j becomes cell (j % width, j /
                    // width); with width 20, j = 45 maps to column 5, row 2.
                    gridState.setCell(j % gridState.getWidth(), j / gridState.getWidth(), tintPalette.mapColor(ShapeOption.SQUARE, pixels[j], ColorRole.MAIN_AREA.color));
                }
            }
            // The input field reports how many distinct colors the result actually uses.
            inputText.setText(String.format(Locale.getDefault(), "%s: %d", getString(R.string.L3), usedColors.size()));
            if (apply) {
                // Notifications are sent only after history recording is back on. BAR_DATA and
                // SOLUTION also make onDataChanged refresh the options menu.
                gridState.setRecordHistory(true);
                gridState.notifyListeners(ActionEvent.SOLUTION);
                gridState.notifyListeners(ActionEvent.BAR_DATA);
            } else {
                // In preview mode the quantized pixels are written back into the scaled bitmap and
                // shown in place of the previous preview.
                bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                previewImage.setImageBitmap(bitmap);
            }
        }
    }

    // Median cut: keeps splitting the most populated box until the requested number of colors is reached
    public final List<Integer> quantizeColors(final int[] pixels, final int colorCount) {
        // Every pixel goes into the list, duplicates included, so frequent colors weigh more in
        // the box averages.
        final ArrayList<Integer> allPixels = new ArrayList<Integer>();
        for (int length = pixels.length, i = 0; i < length; ++i) {
            allPixels.add(pixels[i]);
        }
        // The queue orders boxes by ColorBox.compareTo, which puts the box with the most colors at
        // the head, so poll() takes the most populated box.
        final PriorityQueue<ColorBox> boxes = new PriorityQueue<ColorBox>();
        boxes.add(new ColorBox(allPixels));
        // Each pass replaces the most populated box with two, so the loop ends with exactly colorCount
        // boxes; e.g. colorCount = 4 takes three splits. When colorCount is 1 or less, the single average color is
        // returned.
        while (boxes.size() < colorCount) {
            final ColorBox largest = boxes.poll();
            // Splitting a one-color box gives an empty box and a one-color box. The loop still
            // ends, and an empty box averages to black.
            if (largest != null) {
                Collections.addAll(boxes, largest.splitLongestAxis());
            }
        }
        final ArrayList<Integer> palette = new ArrayList<Integer>();
        final Iterator<ColorBox> iterator = boxes.iterator();
        while (iterator.hasNext()) {
            // The palette gets one entry per box. Two boxes can average to the same color, so the
            // palette can repeat entries.
            palette.add(iterator.next().averageColor());
        }
        return palette;
    }

    /**
     * Shown at most once per load. It appears only when overwrite mode is SKIP and the user has
     * not turned it off through R.string.H0. Throwables are logged so a help sheet never breaks input
     * handling.
     */
    public final void showSkipHelp() {
        try {
            if (skipHelpShown || gridState.getPref(R.string.h4) != Enums.ConflictPolicy.SKIP || gridState.getSetting(R.string.H0)) {
                return;
            }
            // The flag is set before the sheet is built, so a second event during the same load
            // does not queue another sheet.
            skipHelpShown = true;
            // R.string.H stores R.string.H0 as true, which turns this sheet off for later loads;
            // R.string.U has no action of its own.
            new BottomSheetBuilder(this)
                    .setTitle(R.string.u0)
                    .addMessage(R.string.y5)
                    .setIconResId(R.drawable.ic_block_selection_method)
                    .addButton(R.string.U)
                    .addButton(R.string.H, v2 -> gridState.setPref(R.string.H0, Boolean.TRUE))
                    .show();
        } catch (Throwable ex) {
            Log.e(GridActivity.LOG_TAG, "Error", ex);
        }
    }

    /**
     * At most one sheet appears per call. Block-selection help is checked first, then scroll help,
     * each once per load and each silenced by its own setting (R.string.I0 or R.string.K0).
     */
    public final void showBlockAndScrollHelp() {
        try {
            if (!blockHelpShown && gridState.isPointerMode(Enums.ControlMode.BLOCK_SELECTION) && !gridState.getSetting(R.string.I0)) {
                blockHelpShown = true;
                String text = getString(R.string.Z5);
                if (gridState.getPref(R.string.k4) == Enums.ControlMode.DISABLED) {
                    // When R.string.k4 is DISABLED, only the text between the first and the last
                    // "<br><br>" of R.string.Z5 is kept; the + 8 skips the eight characters of
                    // that separator.
                    text = text.substring(text.indexOf("<br><br>") + 8, text.lastIndexOf("<br><br>"));
                }
                new BottomSheetBuilder(this)
                        .setTitle(R.string.z0)
                        .addMessage(Html.fromHtml(text), new GrHelpView.LinkTouchHandler(navId -> {
                            // Tapping a link in the help text opens GrHelpActivity at the tapped
                            // id.
                            startActivity(new Intent(this, GrHelpActivity.class).putExtra("id", navId));
                            return true;
                        }))
                        .setIconResId(gridState.getPref(R.string.k4) == Enums.ControlMode.DISABLED ? 0 : R.drawable.ic_drag_mode)
                        .addButton(R.string.U)
                        .addButton(R.string.H, v -> gridState.setPref(R.string.I0, Boolean.TRUE))
                        .show();
            } else if (!scrollHelpShown && gridState.isPointerMode(Enums.ControlMode.SCROLL) && !gridState.getSetting(R.string.K0)) {
                scrollHelpShown = true;
                new BottomSheetBuilder(this)
                        .setTitle(R.string.z0)
                        .addMessage(Html.fromHtml(getString(R.string.a6)), new GrHelpView.LinkTouchHandler(s2 -> {
                            startActivity(new Intent(this, GrHelpActivity.class).putExtra("id", s2));
                            return true;
                        }))
                        .setIconResId(R.drawable.ic_drag_mode)
                        .addButton(R.string.U)
                        .addButton(R.string.H, v2 -> gridState.setPref(R.string.K0, Boolean.TRUE))
                        .show();
            }
        } catch (Throwable ex) {
            Log.e(GridActivity.LOG_TAG, "Error", ex);
        }
    }

    public void showImportDialog() {
        // Several buttons call this method again when credits fall short, so the old sheet is
        // dismissed first and each rebuild reads the current credit count for enabling buttons.
        if (importDialog != null) {
            importDialog.dismiss();
            importDialog = null;
        }

        // Both files are derived from the board's puzzle id: index 1 holds the imported picture
        // and index 2 the cropped result.
        sourceImageFile = GriddlerUtils.getImageFile(gridState.getPuzzleId(), 1);
        croppedImageFile = GriddlerUtils.getImageFile(gridState.getPuzzleId(), 2);
        final ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.sheet_import_image, null);
        final EditText editText = viewGroup.findViewById(R.id.m0);

        previewImage = viewGroup.findViewById(R.id.T0);
        // An earlier crop for this puzzle is shown at once, and tapping the preview reopens the
        // crop screen.
        if (croppedImageFile.exists()) {
            previewImage.setImageURI(Uri.fromFile(croppedImageFile));
        }
        previewImage.setOnClickListener(v -> cropImage());

        inputText = (EditText) viewGroup.findViewById(R.id.j0);
        // The field stays disabled until the URL, AI or clipboard-text choice enables it.
        inputText.setEnabled(false);
        loadButton = (ImageButton) viewGroup.findViewById(R.id.k0);
        loadButton.setOnClickListener(v -> {
            // The text is remembered per source under "import_image_input_" plus the tag, such as
            // "import_image_input_url", and is filled in the next time that source is chosen.
            if (inputText.isEnabled() && inputText.getTag() != null) {
                prefs.edit().putString("import_image_input_" + inputText.getTag(), inputText.getText().toString()).apply();
            }
            // An AI request with fewer than 25 credits only rebuilds the sheet, whose AI button is
            // then disabled.
            if ("ai".equals(inputText.getTag()) && getAttemptCount() < 25) {
                showImportDialog();
                return;
            }
            loadImage(inputText.getText().toString());
        });
        attemptCountText = (TextView) viewGroup.findViewById(R.id.E3);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Text that does not parse, such as an empty field, falls back to two colors.
                    colorCount = Integer.parseInt(editText.getText().toString());
                } catch (Exception ex) {
                    colorCount = 2;
                }
                // Each change of the count redraws the preview without touching the board.
                updatePreview(false);
            }
        });

        // Setting the text fires the watcher above, so the preview is drawn as the sheet opens.
        editText.setText(String.valueOf(colorCount));
        attemptCountText.setText(getString(R.string.v3, getAttemptCount()));

        SeekBar seek = (SeekBar) viewGroup.findViewById(R.id.v2);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write the field, with an offset of 2 so that progress 0 means
                // two colors; the setProgress call below does not feed back into the text.
                if (fromUser) {
                    editText.setText(String.valueOf(progress + 2));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seek.setProgress(colorCount - 2);

        BottomSheetBuilder bottomSheetBuilder = new BottomSheetBuilder(this)
                .setTitle(R.string.A0)
                .setCustomView(viewGroup)
                .addButton(R.string.x3, getAttemptCount() > 0, v -> {
                    // Each source button checks credits again when tapped; with none left, the
                    // sheet is rebuilt instead of proceeding.
                    if (getAttemptCount() <= 0) {
                        showImportDialog();
                        return;
                    }
                    inputText.setEnabled(false);
                    // A null tag marks a source that has no typed input, so the load button saves
                    // no text for it.
                    inputText.setTag(null);
                    loadButton.setVisibility(View.GONE);
                    // Asks for any image, and pickImageLauncher receives the result.
                    pickImageLauncher.launch(new Intent("android.intent.action.GET_CONTENT").setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*"));
                }, dialogInterface -> false)
                .addButton(R.string.A3, getAttemptCount() > 0, arg_0 -> {
                    if (getAttemptCount() <= 0) {
                        showImportDialog();
                        return;
                    }
                    inputText.setEnabled(true);
                    // The URL field starts from the last saved URL, or from R.string.q3 when none
                    // was saved.
                    inputText.setTag("url");
                    inputText.setText(prefs.getString("import_image_input_" + inputText.getTag(), getString(R.string.q3)));
                    inputText.requestFocus();
                    loadButton.setVisibility(View.VISIBLE);
                }, dialogInterface -> false);
        // The AI option appears only when flag R.string.Z3 is set or remote config names a model. Its
        // label shows the 25-credit cost.
        if (getGrApplication().getDatabase(false).getBoolean(R.string.Z3) || !getGrApplication().getStringConfig(R.string.A4).isEmpty()) {
            bottomSheetBuilder.addTextButton(getString(R.string.w3, 25), getAttemptCount() >= 25, arg -> {
                if (getAttemptCount() < 25) {
                    showImportDialog();
                    return;
                }
                inputText.setEnabled(true);
                // Prompts can span several lines, unlike URLs.
                inputText.setSingleLine(false);
                inputText.setTag("ai");
                inputText.setText(prefs.getString("import_image_input_" + inputText.getTag(),
                        "Generate a low resolution pixel image containing an astronaut cat chasing alien mouse on Mars."));
                inputText.requestFocus();
                loadButton.setVisibility(View.VISIBLE);
            }, dialogInterface -> false);
        }

        bottomSheetBuilder.addButton(-1)
                .addButton(R.string.z3, getAttemptCount() > 0, v -> {
                    if (getAttemptCount() <= 0) {
                        showImportDialog();
                        return;
                    }
                    inputText.setEnabled(false);
                    inputText.setTag(null);
                    loadButton.setVisibility(View.GONE);
                    final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    final ClipDescription primaryClipDescription = clipboardManager.getPrimaryClipDescription();
                    // Only the first clip item is used. PNG or JPEG clips are copied into
                    // sourceImageFile and cropped; plain text or HTML goes into the input field
                    // instead.
                    if (clipboardManager.hasPrimaryClip() && primaryClipDescription != null) {
                        final ClipData.Item itemAt = clipboardManager.getPrimaryClip().getItemAt(0);
                        if (primaryClipDescription.hasMimeType("image/png") || primaryClipDescription.hasMimeType("image/jpeg")) {
                            try {
                                GriddlerUtils.copyStreamToFile(getContentResolver().openInputStream(itemAt.getUri()), sourceImageFile);
                                cropImage();
                            } catch (final Exception ex4) {
                                Log.e(GridActivity.LOG_TAG, ex4.getLocalizedMessage(), ex4);
                                inputText.setText(getString(R.string.s0, ex4.getLocalizedMessage()));

                            }
                            return;
                        }
                        // The tag is still null here, so pressing load later sends this text to
                        // loadImage, which treats it as a URL.
                        if (primaryClipDescription.hasMimeType("text/plain") || primaryClipDescription.hasMimeType("text/html")) {
                            final String string3 = itemAt.getText().toString();
                            inputText.setEnabled(true);
                            inputText.setText(string3);
                            inputText.requestFocus();
                            loadButton.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // This message appears only when the clipboard has no primary clip; a clip
                        // of another type changes nothing.
                        inputText.setText(getString(R.string.s0, "No image!"));
                    }
                }, dialogInterface -> false)
                .addButton(R.string.y3, getAttemptCount() > 0, v -> {
                    if (getAttemptCount() <= 0) {
                        showImportDialog();
                        return;
                    }
                    inputText.setEnabled(false);
                    inputText.setTag(null);
                    loadButton.setVisibility(View.GONE);
                    // On a device without any camera, the tap does nothing further. The capture
                    // intent's "output" extra points the camera app at sourceImageFile through
                    // this app's FileProvider authority.
                    if (getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
                        cameraLauncher.launch(new Intent("android.media.action.IMAGE_CAPTURE")
                                .putExtra("output", FileProvider.getUriForFile(this,
                                        getPackageName() + ".provider", sourceImageFile)));
                    }
                }, dialogInterface -> false)
                .addButton(-1)
                .addButton(-1)
                .addTextButton(getString(getGrApplication().getAdController().isRewardedReady() ? R.string.I : R.string.J, 5), getGrApplication().getAdController().isRewardedReady(), 0, 0, R.drawable.ic_rewarded_ad, 0, 0.8f, v -> getGrApplication().getAdController().showRewardedAd(this, () -> {
                    // The button is enabled only when an ad is ready. A finished reward adds 5
                    // credits, and the sheet is rebuilt to show the new count.
                    prefs.edit().putInt(getString(R.string.B4), getAttemptCount() + 5).apply();
                    showImportDialog();
                }))
                .addIconButton(R.string.V, 1 != 0, 0, 0, R.drawable.ic_purchase, 0, 0.8f, v -> {
                    GriddlerUtils.showPurchaseDialog(this, getGrApplication().getBilling(), getGrApplication().getBilling().getImportImageProducts(), purchases -> {
                        // Each purchase key ends in its credit amount after the last underscore,
                        // which is multiplied by the quantity bought; for example, a key ending in
                        // "_10" bought twice adds 20.
                        int i = getAttemptCount();
                        for (final String key : purchases.keySet()) {
                            i += (Integer) purchases.get(key) * Integer.parseInt(key.substring(key.lastIndexOf("_") + 1));
                        }
                        prefs.edit().putInt(getString(R.string.B4), i).apply();
                    });
                })
                .addButton(-1)
                .addButton(R.string.U, getAttemptCount() > 0 ? 1 != 0 : false, v -> {
                    // Applying costs 1 credit and writes the cropped image into the board through
                    // updatePreview(true). Without an existing crop nothing happens and nothing is
                    // charged.
                    if (croppedImageFile.exists()) {
                        prefs.edit().putInt(getString(R.string.B4), getAttemptCount() - 1).apply();
                        updatePreview(true);
                    }
                }, dialogInterface -> true)
                .addButton(R.string.A);

        // The shown dialog is kept so that the next rebuild can dismiss it.
        importDialog = bottomSheetBuilder.show();
    }

    public final void showColorHelp() {
        try {
            // Shown once per load, only while setting R.string.q4 is on and R.string.L0 has not turned it
            // off.
            if (!colorHelpShown && gridState.getSetting(R.string.q4) && !gridState.getSetting(R.string.L0)) {
                // The flag is set before the sheet so that later events in the same load skip it.
                colorHelpShown = true;
                new BottomSheetBuilder(this)
                        .setTitle(R.string.D0)
                        .addMessage(R.string.s8).setIconResId(R.drawable.ic_enable_quick_cell_draw)
                        .addButton(R.string.U)
                        .addButton(R.string.H, v2 -> gridState.setPref(R.string.L0, Boolean.TRUE))
                        .show();
            }
        } catch (Throwable ex) {
            Log.e(GridActivity.LOG_TAG, "Error", ex);
        }
    }

    public final void showRectHelp() {
        try {
            // Shown once per load, only while setting R.string.r4 is off and R.string.M0 has not turned it
            // off.
            if (!rectHelpShown && !gridState.getSetting(R.string.r4) && !gridState.getSetting(R.string.M0)) {
                rectHelpShown = true;
                new BottomSheetBuilder(this)
                        .setTitle(R.string.E0)
                        .addMessage(R.string.w8).setIconResId(R.drawable.ic_draw_mode)
                        .addButton(R.string.U)
                        .addButton(R.string.H, v2 -> gridState.setPref(R.string.M0, Boolean.TRUE))
                        .show();
            }
        } catch (Throwable ex) {
            Log.e(GridActivity.LOG_TAG, "Error", ex);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        // The banner is checked again, the main board view re-measures itself, and gridLayout is
        // registered once more for the next global layout pass.
        super.onConfigurationChanged(configuration);
        updateAdBanner();
        if (gridLayout != null) {
            if (gridLayout.getMainView() != null) {
                gridLayout.getMainView().refreshSize();
            }
            gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(gridLayout);
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {

        // Theme styles are applied before super.onCreate and before any inflation so that every
        // view picks them up; R.style.a is layered over the application theme.
        getTheme().applyStyle(getGrApplication().getThemeResId(), true);
        getTheme().applyStyle(R.style.a, true);
        super.onCreate(bundle);
        this.getWindow().setFlags(16777216, 16777216);
        this.setVolumeControlStream(3);
        // The loading layout is kept in a field because PuzzleLoadTask and finishPuzzle show it
        // again whenever a board is reloaded or saved.
        loadingView = getLayoutInflater().inflate(R.layout.activity_progress, (ViewGroup) findViewById(android.R.id.content), false);
        setContentView(loadingView);

        progressBar = (ProgressBar) this.findViewById(R.id.o2);
        loadingImage = (ImageView) this.findViewById(R.id.Y0);
        statusText = (TextView) this.findViewById(R.id.H3);
        ((TextView) this.findViewById(R.id.H3)).setText(R.string.H7);
        if (getGrApplication().getProgressAnimation() != null) {
            loadingImage.setImageDrawable(getGrApplication().getProgressAnimation());
            loadingImage.setVisibility(View.VISIBLE);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getGrApplication());
        this.getGrApplication().getBilling().attach(this);
        // A missing "id" extra becomes -1. A missing "play_mode" extra means play mode.
        puzzleId = ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("id")) ? getIntent().getExtras().getLong("id") : -1L;
        playMode = ((getIntent().getExtras() == null) || !getIntent().getExtras().containsKey("play_mode") || getIntent().getExtras().getBoolean("play_mode"));
        resultIntent.putExtra("id", puzzleId);
        // The play count rises here and falls again in onDestroy, so each open screen counts once.
        this.getGrApplication().updateCloudCounter(puzzleId, "current_play_count", 1);
        // R.string.E4 holds the open puzzle id while this screen lives; onDestroy removes it.
        prefs.edit().putLong(getString(R.string.E4), puzzleId).apply();
        final long puzzleId = this.puzzleId;
        // A fresh start loads puzzleId. A recreated activity reloads the id and sub-board
        // coordinates that startPuzzleLoad stored in savedState, where -1 means the whole board.
        if (bundle == null) {
            this.reloadPuzzle(puzzleId, false);
        } else {
            this.loadPuzzle(bundle.getLong("id", puzzleId), bundle.getInt("multi_x", -1), bundle.getInt("multi_y", -1), false);
        }
        this.getOnBackPressedDispatcher().addCallback(new BackPressCallback(this, true));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // No menu is inflated before a board has loaded. A finished root board gets the finish
        // menu. Otherwise item T1 is hidden on a multi-board root, and it is enabled and fully
        // opaque (alpha 255 rather than 130) only while the board is dirty.
        if (gridState != null) {
            if (gridState.isFinished() && gridState.isRoot()) {
                this.getMenuInflater().inflate(R.menu.finish, menu);
            } else {
                this.getMenuInflater().inflate(R.menu.griddlers, menu);
                final MenuItem item = menu.findItem(R.id.T1);
                item.setVisible(!gridState.isMulti() || !gridState.isRoot());
                item.setEnabled(gridState.isDirty());
                item.getIcon().setAlpha(gridState.isDirty() ? 255 : 130);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A backup is queued only for a saved root board whose source is not USER, with setting
        // R.string.m4 on.
        if (gridState != null && gridState.isRoot() && gridState.isSaved() && gridState.getSource() != Enums.SourceEnum.USER && gridState.getSetting(R.string.m4)) {
            GrBackupRestoreWorker.enqueueBackupWork(getGrApplication(), BackupRestoreSheet.BackupOperation.BACKUP, false);
        }
        // These cleanups mirror onCreate: the banner is destroyed, the play count is lowered again
        // and the open-puzzle key is removed.
        this.getGrApplication().getAdController().destroyBanner();
        this.getGrApplication().updateCloudCounter(puzzleId, "current_play_count", -1);
        prefs.edit().remove(getString(R.string.E4)).apply();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The up arrow goes through the back dispatcher, so BackPressCallback decides what
            // happens.
            this.getOnBackPressedDispatcher().onBackPressed();
        } else if (menuItem.getItemId() == R.id.A1) {
            final BottomSheetBuilder builder = new BottomSheetBuilder(this).setTitle(gridState.isRoot() && gridState.isFinished() ? R.string.Z8 : R.string.k5).addButton(R.string.x);
            if (gridState.isRoot() && gridState.isFinished()) {
                // Only a finished root board offers to unfinish: the flag is cleared, the board is
                // saved and it is reloaded from the same id.
                builder.addButton(R.string.H3, v -> {
                    gridState.setFinished(false);
                    gridState.save(!gridState.getSetting(R.string.f4), progressBar);
                    reloadPuzzle(gridState.getPuzzleId(), false);
                });
            }
            builder.addButton(R.string.z, v -> {
                // A finished board is reset, saved and reloaded. An unfinished board is reset in
                // place, and a sub-board also loses its hints.
                if (gridState.isFinished()) {
                    gridState.resetPuzzle(true);
                    gridState.save(!gridState.getSetting(R.string.f4), progressBar);
                    reloadPuzzle(gridState.getPuzzleId(), false);
                } else {
                    gridState.resetPuzzle(true);
                    if (!gridState.isRoot()) { gridState.clearHints(); }
                }
            }).show();
        } else {
            if(menuItem.getItemId() == R.id.T1) {
                // The save uses the negated R.string.f4 setting as its first argument, like the
                // other explicit saves here. The menu is then redrawn so that T1 shows the clean
                // state.
                gridState.save(!gridState.getSetting(R.string.f4), null);
                invalidateOptionsMenu();
            } else if(menuItem.getItemId() == R.id.R1) {
                // A screenshot of the whole layout is saved under AppConstants.externalDir and
                // attached to a send chooser, with the puzzle title in the subject.
                final File file = new File(AppConstants.externalDir, "ss.png");
                GriddlerUtils.saveViewAsPng(gridLayout, file);
                startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("image/png")
                                .putExtra("android.intent.extra.EMAIL", new String[]{ "feedback@mail.example" })
                                .putExtra("android.intent.extra.SUBJECT", String.format(Locale.ENGLISH, "About puzzle %s of %s", gridState.getTitle(), getString(R.string.s)))
                                .putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file)),
                        getString(R.string.H8)));
            } else if(menuItem.getItemId() == R.id.W1) {
                // Settings open in PLAYVIEW mode, and settingsLauncher rebuilds the board views
                // when they return RESULT_OK.
                settingsLauncher.launch(new Intent(this, GrSettingsActivity.class).putExtra("settings_mode", Enums.ScreenType.PLAYVIEW.ordinal()));
            } else if(menuItem.getItemId() == R.id.E1) {
                this.startActivity(new Intent(this, GrHelpActivity.class));
            } else if(menuItem.getItemId() == R.id.X1) {
                // A finished board shares its preview bitmap; otherwise the main view is rendered
                // to share.png in the cache directory. The share text rounds total checkpoints
                // down to a whole thousand, for example 12,345 to 12,000.
                try {
                    final File file2 = new File(this.getCacheDir(), "share.png");
                    final GridBoardView mainView = this.gridLayout.getMainView();
                    if (mainView instanceof FinishGridView) {
                        try (final FileOutputStream out = new FileOutputStream(file2)) {
                            ((FinishGridView)mainView).getBmPreview().compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                    }
                    else {
                        GriddlerUtils.saveViewAsPng(mainView, file2);
                    }
                    // Share
                    this.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("image/png")
                            .putExtra("android.intent.extra.SUBJECT", this.getString(R.string.J8, new Object[] { this.getString(R.string.s) }))
                            .putExtra("android.intent.extra.TEXT", this.getString(R.string.K8, new Object[] {
                                    this.gridState.getName(),
                                    GriddlerUtils.formatDuration(this.gridState.getSolveTime()),
                                    this.getString(R.string.s),
                                    this.gridState.getTotalCheckpoints() / 1000 * 1000,
                                    Enums.Market.GPLAY.getStoreUrl()
                            }))
                            .putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file2)), ""));
                }
                catch (final Exception ex) {
                    Log.e(GridActivity.LOG_TAG, "Error", ex);
                }
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This clears window flag 128, which PuzzleLoadTask adds when R.string.C4 is on.
        this.getWindow().clearFlags(128);
        // Autosaves on pause when R.string.f4 is on, except on a multi-board root.
        if (gridState != null && gridState.getSetting(R.string.f4) && (!gridState.isMulti() || !gridState.isRoot())) {
            // The autosave passes true as the first argument, where explicit saves pass the
            // negated setting.
            gridState.save(true, progressBar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gridLayout != null && gridLayout.getMainView() != null) {
            // The board is redrawn and the menu rebuilt, so any state changed while paused shows
            // on return.
            gridLayout.getMainView().invalidate();
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // savedState is copied in before the call to super, so the coordinates of the last load
        // reach onCreate after a recreation.
        outState.putAll(this.savedState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDataChanged(final ActionEvent action) {
        // Events that arrive before the first board layout exists are ignored.
        if (gridLayout == null) {
            return;
        }
        if (action == ActionEvent.REQUEST_LAYOUT) {
            // REQUEST_LAYOUT may be raised off the main thread, and the view work is then posted
            // to the UI thread.
            if (Looper.getMainLooper().isCurrentThread()) {
                gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(gridLayout);
                gridLayout.requestLayout();
            } else {
                runOnUiThread(() -> {
                    gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(gridLayout);
                    gridLayout.requestLayout();
                });
            }
        } else if (action == ActionEvent.DRAG_MODE) {
            this.showBlockAndScrollHelp();
        } else if (action == ActionEvent.BLOCK_SELECTION_METHOD) {
            this.showSkipHelp();
        } else if (action == ActionEvent.RECREATE_LAYOUT) {
            this.showColorHelp();
            // Only this activity is listening after the reset, and then the views are rebuilt and
            // laid out again.
            gridState.clearListeners();
            gridState.addListener(this);
            gridLayout.buildViews();
            gridLayout.applyLayout();
            gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(gridLayout);
            gridLayout.requestLayout();
        } else if (action == ActionEvent.RECT_BLOCK_SELECTION) {
            this.showRectHelp();
        } else if (action == ActionEvent.BAR_DATA || action == ActionEvent.SOLUTION) {
            this.invalidateOptionsMenu();
        } else if (action == ActionEvent.DPAD) {
            this.gridLayout.toggleDpad();
        }
    }

    /**
     * save saves the board and returns RESULT_OK; otherwise the result is RESULT_CANCELED. close closes
     * the screen, except that a board with a negative id is reloaded from puzzleId with resetState
     * set.
     */
    public void finishPuzzle(final boolean save, final boolean close) {
        resultIntent.putExtra("puzzle_finished", gridState.isFinished());
        if (save) {
            // The loading view replaces the board while the save runs.
            this.setContentView(loadingView);
            statusText.setText(R.string.E8);
            // The first save follows the R.string.f4 rule. A board with a negative id is then
            // saved again with true, the same sequence PuzzleLoadTask uses for a solved board with
            // a negative id.
            gridState.save(!gridState.getSetting(R.string.f4), progressBar);
            if (gridState.getPuzzleId() < 0L) {
                gridState.save(true, progressBar);
            }
            this.setResult(Activity.RESULT_OK, resultIntent);
        } else {
            this.setResult(Activity.RESULT_CANCELED, resultIntent);
        }
        if (close) {
            if (gridState.getPuzzleId() < 0L) {
                // Instead of closing, the screen reloads puzzleId with resetState set, so
                // PuzzleLoadTask can mark a solved board finished.
                this.reloadPuzzle(puzzleId, true);
                return;
            }
            // Changes left unsaved are dropped with the application's board, so that the next
            // open reads the database.
            if (gridState.isDirty()) {
                this.getGrApplication().setGridState(null);
            }
            // The dirty flag is cleared just before the screen finishes.
            gridState.setDirty(false);
            try {
                this.finish();
            } catch (final Throwable t) {
                // If finish throws, the throwable goes into the result under "exception" and
                // finish is called once more.
                this.setResult(Activity.RESULT_CANCELED, resultIntent.putExtra("exception", t));
                this.finish();
            }
        }
    }

    /**
     * Squared Euclidean distance over red, green and blue, ignoring alpha; only comparisons use
     * it, so no square root is taken. For example, (10,0,0) against (13,4,0) gives 9 + 16 = 25,
     * and the largest value, 3 * 255², fits in an int.
     */
    public int colorDistance(final int first, final int second) {
        final int red = Color.red(first) - Color.red(second);
        final int green = Color.green(first) - Color.green(second);
        final int blue = Color.blue(first) - Color.blue(second);
        return red * red + green * green + blue * blue;
    }

    /**
     * The banner shows only for users without premium, on an unfinished board that is not a
     * multi-board root. In every other case, including before a board loads, the container is
     * emptied and the banner destroyed. When R.id.a is not in the current content view, nothing
     * happens.
     */
    public final void updateAdBanner() {
        final FrameLayout frameLayout = findViewById(R.id.a);
        if (frameLayout != null) {
            if (!this.getGrApplication().getBilling().isPremiumActive()) {
                if (this.gridState != null && (!this.gridState.isMulti() || !this.gridState.isRoot()) && !this.gridState.isFinished()) {
                    this.getGrApplication().getAdController().loadBannerAd(frameLayout);
                    return;
                }
            }
            frameLayout.removeAllViews();
            this.getGrApplication().getAdController().destroyBanner();
        }
    }

    public void loadPuzzle(final long puzzleId, final int multiX, final int multiY, final boolean subBoard) {
        // Loads keep the board's state: resetState is false.
        this.startPuzzleLoad(puzzleId, multiX, multiY, subBoard, false);
    }

    public final void startPuzzleLoad(final long puzzleId, final int multiX, final int multiY, final boolean subBoard, final boolean resetState) {
        // The target is stored in savedState before the task starts, so a recreation during
        // loading still restores it.
        this.savedState.putLong("id", puzzleId);
        this.savedState.putInt("multi_x", multiX);
        this.savedState.putInt("multi_y", multiY);
        final PuzzleLoadTask task = new PuzzleLoadTask(this, puzzleId, multiX, multiY, subBoard, resetState);
        // The task is started 300 ms later on the main looper, not at once.
        new Handler(Looper.getMainLooper()).postDelayed(() -> task.execute(new Void[0]), 300L);
    }

    public void reloadPuzzle(final long puzzleId, final boolean resetState) {
        this.startPuzzleLoad(puzzleId, -1, -1, false, resetState);
    }

    public final void cropImage() {
        // Nothing happens until a board and both files exist. The aspect extras are the board's
        // width and height, for example 20x15, so the crop matches the grid of cells.
        if (this.gridState != null && this.sourceImageFile != null) {
            if (this.croppedImageFile != null) {
                this.cropLauncher.launch(new Intent(this, CropImageActivity.class).putExtra("image-path", this.sourceImageFile.getAbsolutePath())
                        .putExtra("output", this.croppedImageFile.getAbsolutePath())
                        .putExtra("scale", true).putExtra("aspectX", this.gridState.getWidth())
                        .putExtra("aspectY", this.gridState.getHeight()));
            }
        }
    }

    /**
     * Any failure gives null, which callers treat as no code; this includes a file that cannot be
     * decoded and a picture with no barcode. TRY_HARDER is set and every BarcodeFormat is allowed,
     * so other barcode types are also accepted.
     */
    public String detectQrCode() {
        try {
            final Bitmap decodeFile = BitmapFactory.decodeFile(sourceImageFile.getAbsolutePath());
            final int[] pixels = new int[decodeFile.getWidth() * decodeFile.getHeight()];
            decodeFile.getPixels(pixels, 0, decodeFile.getWidth(), 0, 0, decodeFile.getWidth(), decodeFile.getHeight());
            final BinaryBitmap binaryImage = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(decodeFile.getWidth(), decodeFile.getHeight(), pixels)));
            final Map<DecodeHintType, Object> decodeHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            decodeHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
            return new MultiFormatReader().decode(binaryImage, decodeHints).getText();
        }
        catch (final Exception ex) {
            return null;
        }
    }

    /**
     * A linear scan. A tie keeps the earlier palette entry, because only a strictly smaller
     * distance replaces the current best. An empty palette returns 0.
     */
    public final int nearestColor(final int color, final List<Integer> palette) {
        int nearest = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (final int candidate : palette) {
            final int distance = this.colorDistance(color, candidate);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    static {
        LOG_TAG = "GridActivity";
    }

    // A box of colors in RGB space; boxes holding more colors sort first
    public static class ColorBox implements Comparable<ColorBox>
    {
        /**
         * The list is held as given: splitAlong sorts it in place, and the root box uses
         * quantizeColors' allPixels list itself.
         */
        public final List<Integer> colors;
        /**
         * These per-channel bounds are computed once in the constructor; splitLongestAxis reads
         * them to choose the split axis.
         */
        public int minRed;
        public int maxRed;
        public int minGreen;
        public int maxGreen;
        public int minBlue;
        public int maxBlue;

        public ColorBox(final List<Integer> colors) {
            this.colors = colors;
            this.computeBounds();
        }

        @Override
        public int compareTo(final ColorBox colorBox) {
            return this.compareCount(colorBox);
        }

        /**
         * Minima start at 255 and maxima at 0 so that the first color sets both. An empty box
         * keeps these values, which gives each channel a range of -255.
         */
        public final void computeBounds() {
            final int minRed = 255;
            this.maxRed = (this.maxGreen = (this.maxBlue = 0));
            this.minGreen = minRed;
            this.minRed = minRed;
            this.minBlue = minRed;
            for (final int color : this.colors) {
                final int red = Color.red(color);
                final int green = Color.green(color);
                final int blue = Color.blue(color);
                if (red < this.minRed) {
                    this.minRed = red;
                }
                if (red > this.maxRed) {
                    this.maxRed = red;
                }
                if (green < this.minGreen) {
                    this.minGreen = green;
                }
                if (green > this.maxGreen) {
                    this.maxGreen = green;
                }
                if (blue < this.minBlue) {
                    this.minBlue = blue;
                }
                if (blue > this.maxBlue) {
                    this.maxBlue = blue;
                }
            }
        }

        public int size() {
            return this.colors.size();
        }

        public int compareCount(final ColorBox colorBox) {
            // Subtracting this size from the other's puts larger boxes first; both sizes are list
            // lengths, so the difference cannot overflow.
            return colorBox.size() - this.size();
        }

        public ColorBox[] splitLongestAxis() {
            final int redRange = this.maxRed - this.minRed;
            final int greenRange = this.maxGreen - this.minGreen;
            final int blueRange = this.maxBlue - this.minBlue;
            // Ties go to red first, then green; for example, ranges (40, 40, 10) split on red.
            if (redRange >= greenRange && redRange >= blueRange) {
                return this.splitAlong(this.colors, 0);
            }
            if (greenRange >= redRange && greenRange >= blueRange) {
                return this.splitAlong(this.colors, 1);
            }
            return this.splitAlong(this.colors, 2);
        }

        public final ColorBox[] splitAlong(final List<Integer> colors, final int axis) {
            // The box's own list is sorted by the chosen channel and cut at the middle index. With
            // an odd count the upper half gets the extra color, so 5 colors split into 2 and 3.
            colors.sort((color1, color2) -> channelValue(color1, axis) - channelValue(color2, axis));
            final int half = colors.size() / 2;
            final ArrayList<Integer> lower = new ArrayList<Integer>(colors.subList(0, half));
            final ArrayList<Integer> upper = new ArrayList<Integer>(colors.subList(half, colors.size()));
            return new ColorBox[] { new ColorBox(lower), new ColorBox(upper) };
        }

        /**
         * Each channel mean is an integer division that truncates, and an empty box yields opaque
         * black. Each sum stays within int while the box holds at most Integer.MAX_VALUE / 255 =
         * 8,421,504 colors.
         */
        public int averageColor() {
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            for (final int color : this.colors) {
                redSum += Color.red(color);
                greenSum += Color.green(color);
                blueSum += Color.blue(color);
            }
            final int size = this.colors.size();
            int red = 0;
            int green = 0;
            int blue = 0;
            if (size != 0) {
                red = redSum / size;
                green = greenSum / size;
                blue = blueSum / size;
            }
            return Color.rgb(red, green, blue);
        }

        /**
         * Axis 0, 1 and 2 pick red, green and blue; any other axis logs an error and returns 0.
         */
        public int channelValue(final int color, final int axis) {
            if (axis == 0) {
                return Color.red(color);
            }
            if (axis == 1) {
                return Color.green(color);
            }
            if (axis == 2) {
                return Color.blue(color);
            }
            Log.e(LOG_TAG, "Invalid dimension");
            return 0;
        }
    }
}
