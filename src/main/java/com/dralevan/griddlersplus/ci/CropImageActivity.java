/*
 * Shows an image in a crop view with a movable crop window and returns or writes the cropped
 * bitmap. onCreate reads the intent extras (source path, output path, aspect ratio, output size,
 * circle mode), then decodes and rotates the source. On a worker thread it computes the starting
 * window, which is attached on the main thread as a CropOverlay. The save button runs
 * saveCroppedImage, which does nothing until that overlay exists; it then either returns the
 * bitmap inline or writes it via writeBitmap on a worker thread. showProgressDuring and
 * ProgressTask pair each worker thread with a progress dialog that follows the activity lifecycle.
 */
package com.dralevan.griddlersplus.ci;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.graphics.Insets;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import androidx.core.content.FileProvider;

import com.dralevan.griddlersplus.GrApplication;
import com.dralevan.griddlersplus.R;
import com.dralevan.griddlersplus.GriddlerUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;


public class CropImageActivity extends CropBaseActivity {

    public int aspectX;
    public int aspectY;

    public final Bitmap.CompressFormat mOutputFormat =
            Bitmap.CompressFormat.PNG;
    public Uri saveUri = null;
    public boolean saving;

    public Bitmap sourceBitmap;

    public int outputX;
    public int outputY;
    public boolean scale;
    public boolean scaleUpIfNeeded = true;

    public ContentResolver resolver;

    public CropImageView cropView;
    public CropOverlay cropOverlay;
    public boolean circleCrop = false;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns null when opening, decoding or reading EXIF fails, and onCreate handles that by
     * finishing. The stream is opened through the FileProvider URI, while EXIF is read from the
     * same string used as a path.
     */
    public final Bitmap loadBitmap(String uri) {
        Uri photoUri = toUri(uri);
        try {
            InputStream is = resolver.openInputStream(photoUri);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();

            ExifInterface exif = new ExifInterface(uri);
            int orientation = exif.getAttributeInt("Orientation", 0);

            Matrix matrix = new Matrix();
            // Only EXIF orientations 6, 3 and 8 rotate, by 90, 180 and 270 degrees. Any other
            // value leaves the matrix at identity, and the decoded bitmap is returned as is.
            switch (orientation) {
                case 6:
                    matrix.postRotate(90);
                    break;
                case 3:
                    matrix.postRotate(180);
                    break;
                case 8:
                    matrix.postRotate(270);
                    break;
            }
            return matrix.isIdentity() ? bitmap : Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix, true);
        } catch (Exception e) {
            Log.e("CropImage", "file " + uri + " not found");
            return null;
        }
    }

    public final Uri toUri(String file) {
        // The authority is the package name plus .provider. A FileProvider must be declared for it
        // with a path covering the file, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(file));
    }

    public final void saveCroppedImage() {
        // saving blocks repeated taps and is not reset in this class. A null cropOverlay means the
        // crop window has not been attached yet.
        if (saving) return;
        if (cropOverlay == null) return;

        saving = true;

        Rect cropRect = cropOverlay.getCropRect();

        int width = cropRect.width();
        int height = cropRect.height();

        // Circle crops need ARGB_8888 for the transparent corners cleared below, because RGB_565
        // has no alpha channel.
        Bitmap croppedImage = Bitmap.createBitmap(width, height, circleCrop
                ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(croppedImage);
        Rect dstRect = new Rect(0, 0, width, height);
        // The source pixels under cropRect are copied at 1:1 scale into the new bitmap.
        canvas.drawBitmap(sourceBitmap, cropRect, dstRect, null);

        if (circleCrop) {
            canvas = new Canvas(croppedImage);
            Path path = new Path();
            path.addCircle(
                    (float) width / 2F,
                    (float) height / 2F,
                    (float) width / 2F,
                    Path.Direction.CW);
            // DIFFERENCE limits drawing to the area outside the circle, so CLEAR erases only the
            // corners. The radius is width / 2, which fits the bitmap when the 1:1 aspect of
            // circle mode holds.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        // The output size applies only when both outputX and outputY are non-zero; otherwise the
        // crop keeps its own size.
        if (outputX != 0 && outputY != 0) {
            if (scale) {
                final Bitmap scaledBitmap = GriddlerUtils.scaleAndCrop(new Matrix(), croppedImage,
                        outputX, outputY, scaleUpIfNeeded);
                // scaleAndCrop may return its input unchanged; recycling is skipped then so the
                // returned bitmap stays usable.
                if (croppedImage != scaledBitmap) {
                    croppedImage.recycle();
                }
                croppedImage = scaledBitmap;
            } else {
                final Bitmap scaledBitmap = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.RGB_565);
                final Canvas scaledCanvas = new Canvas(scaledBitmap);
                final Rect source = cropOverlay.getCropRect();
                final Rect dest = new Rect(0, 0, outputX, outputY);
                // Without scaling, the crop is centred on the output: a larger side is trimmed
                // equally from the source, and a smaller side is padded on the destination. A
                // 400x300 crop into 200x200 gives dx 100 and dy 50 and takes the central 200x200.
                // A 100x100 crop gives dx -50 and is drawn from 50,50 to 150,150.
                final int dx = (source.width() - dest.width()) / 2;
                final int dy = (source.height() - dest.height()) / 2;
                source.inset(Math.max(0, dx), Math.max(0, dy));
                dest.inset(Math.max(0, -dx), Math.max(0, -dy));
                scaledCanvas.drawBitmap(sourceBitmap, source, dest, null);
                croppedImage.recycle();
                croppedImage = scaledBitmap;
            }
        }

        Bundle myExtras = getIntent().getExtras();
        // A data parcelable or a true return-data extra asks for the bitmap in the result intent;
        // otherwise it is written to saveUri.
        if (myExtras != null && (myExtras.getParcelable("data") != null
                || myExtras.getBoolean("return-data"))) {
            Bundle extras = new Bundle();
            extras.putParcelable("data", croppedImage);
            setResult(RESULT_OK, new Intent()
                    .setAction("inline-data")
                    .putExtras(extras));
            finish();
        } else {
            final Bitmap savedImage = croppedImage;
            showProgressDuring(this, null, "Saving image", () -> writeBitmap(savedImage),
                    handler);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        // The themes are applied before super.onCreate so the layout inflated below uses them,
        // with style b layered over the app theme.
        getTheme().applyStyle(
                    ((GrApplication) getApplicationContext()).getThemeResId(), true);

        getTheme().applyStyle(R.style.b, true);

        super.onCreate(icicle);

        resolver = getContentResolver();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_crop_image);

        cropView = (CropImageView) findViewById(R.id.M0);

        // The navigation bar's right and bottom insets become padding on view J so its content
        // stays clear of the bar. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            findViewById(R.id.J).setPadding(0, 0,
                    navigationBarInsets.right, navigationBarInsets.bottom);

            return windowInsets;
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Any non-null circleCrop string turns on circle mode with a 1:1 aspect. aspectX and
            // aspectY extras read below still override that, since the current values serve only
            // as their defaults.
            if (extras.getString("circleCrop") != null) {
                circleCrop = true;
                aspectX = 1;
                aspectY = 1;
            }
            String file = extras.getString("image-path");
            // Without an output extra, the result is written over the source file's URI.
            if (extras.getString("output") != null) {
                saveUri = toUri(extras.getString("output"));
            } else {
                saveUri = toUri(file);
            }

            sourceBitmap = loadBitmap(file);

            aspectX = extras.getInt("aspectX", aspectX);
            aspectY = extras.getInt("aspectY", aspectY);
            outputX = extras.getInt("outputX");
            outputY = extras.getInt("outputY");
            scale = extras.getBoolean("scale", true);
            scaleUpIfNeeded = extras.getBoolean("scaleUpIfNeeded", true);
        }

        // With no extras or a failed load, sourceBitmap stays null, and the activity finishes with
        // RESULT_OK and no data.
        if (sourceBitmap == null) {
            Log.d("CropImage", "finish!!!");
            setResult(RESULT_OK);
            finish();
            return;
        }

        findViewById(R.id.N).setOnClickListener(
                v -> {
                    setResult(RESULT_CANCELED);
                    finish();
                });

        findViewById(R.id.u2).setOnClickListener(
                v -> saveCroppedImage());

        if (isFinishing()) {
            return;
        }
        cropView.setBitmap(sourceBitmap, true);
        showProgressDuring(this,
                null,
                "Please wait...", () -> {
                    // The latch makes the worker wait until the main thread has centred the
                    // unscaled image before the crop window is computed.
                    CountDownLatch latch = new CountDownLatch(1);
                    handler.post(() -> {
                        if (cropView.getScale() == 1F) {
                            cropView.center(true, true);
                        }
                        latch.countDown();
                    });
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }

                    CropOverlay overlay = new CropOverlay(cropView);
                    int width = sourceBitmap.getWidth();
                    int height = sourceBitmap.getHeight();

                    Rect imageRect = new Rect(0, 0, width, height);

                    // Initialize the crop window
                    int cropWidth, cropHeight;
                    // The window starts at four fifths of the shorter side, and the larger aspect
                    // term keeps that length. For a 1000x800 image at 16:9 this gives 640x360 at x
                    // 180, y 220. At 3:4 it gives 480x640 at x 260, y 80.
                    cropWidth = cropHeight = Math.min(width, height) * 4 / 5;

                    if (aspectX != 0 && aspectY != 0) {
                        if (aspectX > aspectY) {
                            cropHeight = cropWidth * aspectY / aspectX;
                        } else {
                            cropWidth = cropHeight * aspectX / aspectY;
                        }
                    }

                    int x = (width - cropWidth) / 2;
                    int y = (height - cropHeight) / 2;

                    RectF cropRect = new RectF(x, y,
                            x + cropWidth,
                            y + cropHeight);

                    // The view and its overlays are changed on the main thread.
                    handler.post(() -> {
                        overlay.setup(cropView.getImageMatrix(), imageRect, cropRect, circleCrop,
                                aspectX != 0 && aspectY != 0);
                        cropView.addOverlay(overlay);

                        cropView.invalidate();

                        // cropOverlay is set only when this is the sole overlay; until then
                        // saveCroppedImage returns early.
                        if (cropView.overlays.size() == 1) {
                            cropOverlay = (CropOverlay) cropView.overlays.get(0);
                            cropOverlay.setFocused(true);
                        }
                    });
                }, handler);
    }

    // Write image data to the file
    public final void writeBitmap(final Bitmap croppedImage) {
        // A failed write is only logged, and RESULT_OK with the saveUri string as the intent
        // action is still set. The bitmap is recycled and the activity finishes in every case.
        // This runs on the worker thread started by showProgressDuring.
        if (saveUri != null) {
            try (OutputStream outputStream =
                         resolver.openOutputStream(saveUri)) {
                croppedImage.compress(mOutputFormat, 75, outputStream);
            } catch (Exception e) {
                Log.e("CropImage",
                        "Cannot open file: " + saveUri, e);
            }
            Bundle extras = new Bundle();
            setResult(RESULT_OK, new Intent(saveUri.toString())
                    .putExtras(extras));
        } else {
            Log.e("CropImage", "neni definovana adresa pro ulozeni");
        }
        croppedImage.recycle();
        finish();
    }

    /**
     * The dialog is only created here. ProgressTask shows it on the activity's start callback and
     * hides it on stop, while the task runs on a new thread.
     */
    public final void showProgressDuring(CropBaseActivity activity,
            String title, String message, Runnable task, Handler handler) {
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        AlertDialog progressDialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setView(progressBar)
                .create();
        new Thread(new ProgressTask(activity, task, progressDialog,
                handler)).start();
    }

    public static class ProgressTask extends LifecycleListener implements Runnable {

        public final CropBaseActivity activity;
        public final AlertDialog dialog;
        public final Runnable task;
        public final Handler handler;

        public ProgressTask(CropBaseActivity activity,
                Runnable task,
                AlertDialog dialog,
                Handler handler) {
            this.activity = activity;
            this.dialog = dialog;
            this.task = task;
            // Registering in the constructor puts the listener in place before the thread starts,
            // and finishRunnable removes it again.
            activity.addLifecycleListener(this);
            this.handler = handler;
        }

        @Override
        public void onActivityStarted(CropBaseActivity activity) {
            dialog.show();
        }

        @Override
        public void onActivityDestroyed(CropBaseActivity activity) {
            // If the activity is destroyed before the task ends, cleanup runs now, and any copy
            // already posted to the handler is removed.
            finishRunnable.run();
            handler.removeCallbacks(finishRunnable);
        }

        @Override
        public void onActivityStopped(CropBaseActivity activity) {
            dialog.hide();
        }

        @Override
        public void run() {
            try {
                // The finally block posts the cleanup even when the task throws, so the dialog and
                // listener are always released on the main thread.
                task.run();
            } finally {
                handler.post(finishRunnable);
            }
        }

        public final Runnable finishRunnable = new Runnable() {

            @Override
            public void run() {
                activity.removeLifecycleListener(ProgressTask.this);
                // dismiss is called only while the dialog still has a window.
                if (dialog.getWindow() != null) {
                    dialog.dismiss();
                }
            }

        };
    }
}
