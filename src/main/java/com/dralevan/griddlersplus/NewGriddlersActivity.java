/*
 * Lets the user edit a new griddler by drawing on the grid or by importing an image into it.
 * showLoadImageDialog picks a source (browse, camera, QR scan or URL), and each one either starts
 * another activity or a background download. onActivityResult routes results by request-code
 * ordinal, and each successful path reaches startCrop. The cropped image then goes to the
 * NewGriddlersView together with colorResolution. initGriddler sets griddler, which initTools,
 * initPages and the menu handlers use afterwards.
 */
package com.dralevan.griddlersplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.dralevan.griddlersplus.ci.CropImageActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class NewGriddlersActivity extends GriddlersBaseActivity
		implements ViewTreeObserver.OnGlobalLayoutListener {
            
	/**
	 * Fixed cache file, set in onResume. It is the camera's output, the download target and the
	 * crop output, and it is the fallback source when the crop returns no bitmap.
	 */
	private File			imageFile;
	/**
	 * Parsed from the dialog's text field on OK and kept until the crop result arrives, when it is
	 * passed to the view.
	 */
	private float			colorResolution;
	
	/**
	 * Shows a snackbar instead of cropping when the source file is missing.
	 */
	private void startCrop(File imgFile) {
		if (!imgFile.exists()) {
			Snackbar.make(findViewById(android.R.id.content).getRootView(),
					"Image file doesn't exist!", Snackbar.LENGTH_LONG).show();
		} else {
			// Passes the grid's width and height as the crop aspect ratio, so a 20x15 grid gives
			// aspectX 20 and aspectY 15 and the crop has the grid's shape; the result comes back
			// as CROP_IMAGE.
			Intent cropIntent = new Intent(this, CropImageActivity.class);
			cropIntent.putExtra("image-path",
					imgFile.getAbsolutePath());
			cropIntent.putExtra("output",
					imageFile.getAbsolutePath());
			cropIntent.putExtra("scale", true);
			cropIntent.putExtra("aspectX",
					griddler.getWidth());
			cropIntent.putExtra("aspectY",
					griddler.getHeight());
			startActivityForResult(cropIntent,
					Enums.RequestCode.CROP_IMAGE.ordinal());
		}
	}

	/**
	 * Fetches the URL into imageFile off the UI thread while a non-cancelable progress dialog is
	 * shown, then crops on success or shows a snackbar on failure.
	 */
	private void downloadImage(final String url) {
		new BasicBackgroundTask<Object, Object, Boolean>() {
			private AlertDialog dialog;

			// Returns true when the download failed
			@Override
			protected Boolean doInBackground(Object... params) {
				// Any exception while opening the URL, creating the file or copying the stream
				// makes the task report failure.
				try {
					URLConnection urlConnection = new URL(url)
							.openConnection();
					FileOutputStream fileStream = new FileOutputStream(
							imageFile);
					FileUtils.copyStream(urlConnection.getInputStream(),
							fileStream, true);
				} catch (Exception e) {
					return true;
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// An exception from dismissing the dialog is ignored, so the result is still
				// handled.
				try {
					dialog.dismiss();
				} catch (Exception ex) {
				}
				if (!result)
					startCrop(imageFile);
				else {
					Snackbar.make(NewGriddlersActivity.this.findViewById(android.R.id.content).getRootView(),
							"URL can't be fetched!", Snackbar.LENGTH_LONG).show();
				}
			}

			@Override
			protected void onPreExecute() {
				ProgressBar progressBar = new ProgressBar(
						NewGriddlersActivity.this);
				progressBar.setIndeterminate(true);
				dialog = new AlertDialog.Builder(NewGriddlersActivity.this)
						.setTitle(NewGriddlersActivity.this.getString(R.string.text_wait))
						.setCancelable(false).setView(progressBar).show();
			}
		}.execute();
	}
	
	@SuppressLint("InflateParams")
	private void showLoadImageDialog() {
		// Removes the previous import so a stale image is never loaded by the crop fallback.
		imageFile.delete();
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.menu_load_image);
		final ViewGroup dialogLayout = (ViewGroup)getLayoutInflater()
				.inflate(R.layout.load_image, null);
		
		final EditText et = (EditText)dialogLayout.
				findViewById(R.id.et_griddlers_color_res);
		final Spinner sp = (Spinner)dialogLayout.
				findViewById(R.id.sp_load_image_srcs);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The URL field is only shown for the URL source
				View v = dialogLayout.findViewById(R.id.et_load_image_enter_url);
				// The spinner position is compared with the enum ordinal, so the spinner's item
				// order must match ImageSource's order.
				if (position == Enums.ImageSource.URL.ordinal())
					v.setVisibility(View.VISIBLE);
				else v.setVisibility(View.INVISIBLE);
			}

			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		SeekBar seekBar = (SeekBar)dialogLayout.findViewById(
				R.id.sb_griddlers_color_res);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, 
					int progress, boolean fromUser) {
				// Maps progress to tenths, so progress 25 writes "2.5". Only user moves update the
				// text field.
				if (fromUser)
					et.setText(String.valueOf((double)progress / 10.0));
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
        			// For example, "2.5" gives 2.5f, while empty or non-numeric text gives 0.0f.
        			colorResolution = Float.parseFloat(et.getText().toString());
        		} catch (Exception ex) {
        			colorResolution = 0.0f;
        		}
				// Selects the source by spinner position, again relying on item order matching the
				// ImageSource ordinals.
				switch(Enums.ImageSource.fromOrdinal(
						sp.getSelectedItemPosition())) {
					case BROWSE:
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT,
								MediaStore.Images.Media.INTERNAL_CONTENT_URI);
						intent.setType("image/*");
						startActivityForResult(intent, 
								Enums.RequestCode.SELECT_IMAGE.ordinal());
						break;
						
					case CAMERA:
						// Without a camera feature, nothing happens and the dialog just closes.
						if (getPackageManager().hasSystemFeature(
								PackageManager.FEATURE_CAMERA)) {
							intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes its image to imageFile through a FileProvider
							// content URI. The authority string must match the app's declared
							// provider.
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									FileProvider.getUriForFile(
											NewGriddlersActivity.this,
											"com.dralevan.griddlersplus.provider", 
											imageFile));
							startActivityForResult(intent,
									Enums.RequestCode.CAMERA.ordinal());
						}
						break;
						
					case QR_CODE:
						// Starts an external QR scanner. Its SCAN_RESULT text is later treated as
						// an image URL.
						intent = new Intent("com.google.zxing.client.android.SCAN");
			        	intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			        	startActivityForResult(intent,
			        			Enums.RequestCode.QR_CODE.ordinal());
						break;
						
					case URL:
						EditText et = (EditText)dialogLayout.
								findViewById(R.id.et_load_image_enter_url);
						downloadImage(et.getText().toString());
				}
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setView(dialogLayout);
		dialog.show();
	}
	
	@Override
	protected void initGriddler() {
		// -1 stands for "no id extra" and creates no griddler.
		long gid = ((getIntent().getExtras() != null &&
				getIntent().getExtras().containsKey("id")) ?
				getIntent().getExtras().getLong("id") : -1);
		
		// Reuses the data manager's current griddler when its id matches. Otherwise a new one is
		// built for a valid id. When neither applies, griddler keeps its prior value.
		if (getDataManager().getCurrentGriddler() != null && getDataManager().
				getCurrentGriddler().getId() == gid) {
			griddler = getDataManager().getCurrentGriddler();
		} else if (gid >= 0) {
			griddler = new Griddler(getDataManager(),
					gid, false, callback);
		}
		
		if (griddler != null) {
			// The griddler is loaded before being attached to this activity.
			griddler.load();
			griddler.attach(this);
		}
	}
	
	@Override
	protected void initTools() {
		if (griddler != null) {
			griddler.clearTools();
			griddler.addTool(Enums.ToolType.DRAW);
			// The eraser is added only when quick cell draw is off.
			if (!griddler.getBoolSetting(R.string.setting_enable_quick_cell_draw))
				griddler.addTool(Enums.ToolType.ERASER);
			griddler.addTool(Enums.ToolType.BUCKET_FILL);
			griddler.addTool(Enums.ToolType.COLOR_PICKER);
			griddler.addTool(Enums.ToolType.CROP);
			griddler.addToolSeparator();
			griddler.addTool(Enums.ToolType.DRAW_MODE);
			griddler.addToolSeparator();
			griddler.addTool(Enums.ToolType.UNDO);
			griddler.addTool(Enums.ToolType.REDO);
			griddler.addToolSeparator();
			griddler.addTool(Enums.ToolType.DRAG_MODE);
	        // DRAW is the tool selected at start.
	        griddler.selectTool(Enums.ToolType.DRAW);
		}
	}

	@Override
	protected void initPages() {
		pages.add(new GriddlerTabPage(this, this.griddler));
		pages.add(new GriddlerColorPage(this, this.griddler));
		// Set after both pages are added, so the count is 2.
		griddler.setPageCount(pages.size());

        // Inflates the image-capable view and binds it to the same griddler as the pages.
        griddlersView = (NewGriddlersView)getLayoutInflater().inflate(R.layout.grview_new, null);
        NewGriddlersView nView = (NewGriddlersView)griddlersView;
        nView.setDataHolder(this.griddler);
	}
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as cancelled picks, are ignored.
        if (resultCode == RESULT_OK) {
        	Bitmap bitmap;
        	
        	switch(Enums.RequestCode.fromOrdinal(requestCode)) {
	        	case SELECT_IMAGE:
	        		// The picked content is copied to a cache file because the crop activity takes
	        		// a file path, not a content URI.
	        		byte[] bytes = FileUtils.readBytes(
	        				getContentResolver(), data.getData());
	        		File srcFile = new File(getCacheDir(), "crop_image");
	        		FileUtils.writeToFile(bytes, srcFile);
	        		startCrop(srcFile);
	        		break;
	        	
	        	case CAMERA:
	        		startCrop(imageFile);
	        		break;
	
	            case CROP_IMAGE:
	                // The crop may return the image as a bitmap extra. If not, the output it wrote
	                // to imageFile is loaded instead.
	                bitmap = data.getExtras().getParcelable("data");
	                if (bitmap != null)
	                	((NewGriddlersView)griddlersView).loadBitmap(bitmap, colorResolution);
	                else ((NewGriddlersView)griddlersView).loadImage(imageFile, colorResolution);
	                break;

	            case QR_CODE:
	            	// A scanned QR code goes through the same download-then-crop path as a typed
	            	// URL.
	            	downloadImage(data.getStringExtra("SCAN_RESULT"));
        	}
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (griddler != null) {
			getMenuInflater().inflate(R.menu.new_griddlers, menu);
			// The load-image item is shown only when FileUtils.isFeatureEnabled allows it.
			menu.findItem(R.id.menu_load_image).setVisible(FileUtils.isFeatureEnabled(1));
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {			
			case android.R.id.home:
				// Home and settings break rather than return, so they also reach the superclass
				// handler.
				onBackPressed();
				break;
				
	    	case R.id.menu_save:
	    		// The first argument is the negation of the auto-save-on-close setting.
	    		griddler.save(
	    				!griddler.getBoolSetting(
	    						R.string.setting_auto_save_on_close), null);
	    		return true;
	    		
	    	case R.id.menu_clear:
	    		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    		dialog.setTitle(R.string.text_are_you_sure);
	    		dialog.setPositiveButton(R.string.button_clear,
	    				new DialogInterface.OnClickListener() {
	    			@Override public void onClick(DialogInterface dialog, int which) {
	    				// The grid is cleared and then refreshed so the view shows the empty grid.
	    				griddler.clear(true);
	    				griddler.refresh();
	    			}
	    		});
	    		dialog.setNegativeButton(R.string.button_cancel, null);
	    		dialog.show();
	    		return true;
	    		
	    	case R.id.menu_load_image:
	    		showLoadImageDialog();
	    		return true;
	    		
	    	case R.id.menu_settings:
				Intent iSettings = new Intent(this, GrSettingsActivity.class);
				iSettings.putExtra("settings_mode", 
						Enums.SettingsMode.PLAYVIEW.ordinal());
				startActivityForResult(iSettings,
					Enums.RequestCode.SETTINGS.ordinal());
				break;
				
	    	case R.id.menu_help:
	    		Intent iHelp = new Intent(this, GrHelpActivity.class);
	    		startActivity(iHelp);
	    		return true;
		}
        return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Recreated on each resume from the current cache directory, before any import dialog can
		// use it.
		imageFile = new File(getCacheDir(), "griddlers_plus.jpg");
		applyStatus(getDataManager().getStatus(false));
	}
}
