/*
 * Downloads puzzle files from Firebase into the local puzzle database as a WorkManager worker, and
 * reports progress through notifications and WorkManager progress data. Static helpers enqueue a
 * unique one-time request or a periodic check, and observe, cancel or query the one-time request.
 * doWork reads the "action" input: the check action only compares remote and local counts and may
 * post an alert, and any other action runs downloadPuzzles. Remote ids are walked either by
 * Firestore query windows of 1000 or, when firestore is null, by listing Storage folders over
 * REST; files are then fetched up to five at a time and applied by their existence state. The id
 * lists and followingUserIds are shared: batches fill them, showNotification reports them, and the
 * constructor's background profile fetch fills the followed-user set.
 */
package com.dralevan.griddlersplus;

import androidx.work.WorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkInfo;
import androidx.work.PeriodicWorkRequest;
import androidx.work.OneTimeWorkRequest;
import androidx.work.NetworkType;
import androidx.work.ForegroundInfo;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.Constraints;
import androidx.work.BackoffPolicy;
import androidx.lifecycle.Observer;
import androidx.core.app.NotificationCompat;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.functions.HttpsCallableResult;
import unnamed.AppConstants;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.StorageReference;
import unnamed.FileUtils;
import unnamed.PuzzleDatabase;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;

public class GrDownloadWorker extends Worker
{
	/**
	 * Tag used for every log entry this worker writes.
	 */
	public static final String TAG = GrDownloadWorker.class.getSimpleName();
	// The address of Cloud Storage's REST interface; a run may point the setting at this machine.
	public static String storageRestUrl()
	{
		// Read on each call, so puzzleUrl and listStoragePaths pick up the property even if it is
		// set after the worker is built; without it, requests go to the public Cloud Storage host.
		return System.getProperty("storage.rest.url", "https://firebasestorage.googleapis.com");
	}

	public final Context                     context;
	public final NotificationManager         notificationManager;
	public final PuzzleDatabase              database;
	public final FirebaseStorage             storage;
	public final FirebaseFirestore           firestore;
	/**
	 * Both builders post on channel "2000" and are reused for every notification in a run:
	 * progressBuilder feeds the ongoing notification 2000, which is also the foreground notice,
	 * and alertBuilder feeds the dismissable notification 2001.
	 */
	public final NotificationCompat.Builder       progressBuilder;
	public final NotificationCompat.Builder       alertBuilder;
	/**
	 * Ids gathered during this run; showNotification puts the first two sizes into progress data
	 * and passes all three lists as extras to the filters screen. They are only appended on the
	 * thread that drains the batch futures.
	 */
	public final ArrayList<Long>             updatedPuzzles   = new ArrayList<>();
	public final ArrayList<Long>             newPuzzles       = new ArrayList<>();
	public final ArrayList<Long>             followingPuzzles = new ArrayList<>();
	/**
	 * Filled by the constructor's task callback, which may run on a different thread than doWork,
	 * so each access locks on this set. It can still be empty when downloads start, and the
	 * following checks skip matching while it is empty.
	 */
	public final Set<String>                 followingUserIds = new HashSet<>();
	/**
	 * Per-user data maps loaded from a database setting; it stays null when no user is signed in,
	 * and the following checks test for that.
	 */
	public Map<String, Map<String, Object>> usersData;
	/**
	 * Highest id found in Firestore. Only the Firestore branch of downloadPuzzles sets it, so on
	 * the REST branch it stays 0, the progress text shows 0 and the download-more action is not
	 * offered.
	 */
	public long                              latestPuzzleId;

	public GrDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);
		this.context = context;
		notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The database, storage and Firestore handles come from the application object; a null
		// firestore selects the Storage REST paths in checkForNewPuzzles and downloadPuzzles.
		database = this.getApp().getDatabase(true);
		storage = this.getApp().getStorage();
		firestore = this.getApp().getFirestore();
		progressBuilder = new NotificationCompat.Builder(context, "2000").setSmallIcon(R.drawable.ic_notification).setPriority(NotificationCompat.PRIORITY_DEFAULT).setDefaults(0).setOngoing(true);
		alertBuilder = new NotificationCompat.Builder(context, "2000").setSmallIcon(R.drawable.ic_notification).setContentTitle("").setContentText("").setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(false);
		// For a signed-in user, profile data is fetched in the background, first for the user and
		// then for each followed user. An entry without a "uid" key counts as not yet fetched, and
		// the constructor does not wait for these tasks.
		if (this.getApp().isUserSignedIn(true))
		{
			usersData = database.getMap(R.string.e5);
			String userId = this.getApp().getAuth().getUid();
			Task<?> userDataTask;
			// Assumes the stored map already holds an entry for the signed-in user, even before
			// that user's data has been fetched.
			if (!usersData.get(userId).containsKey("uid")) //Need to download
				userDataTask = this.getApp().getFunctions().getHttpsCallable("get_user_data").call(Map.of("id", userId)).continueWith(task ->
				{
					if (task.isSuccessful())
					{
						// The profile photo download starts only when no cached copy exists and is
						// not awaited. The function's result is merged into the in-memory entry,
						// and a failed call rethrows so the completion listener sees the failure.
						File file = new File(AppConstants.imagesDir, "user_photo_" + userId + ".png");
						if (!file.exists())
							storage.getReferenceFromUrl("gs://storage-bucket.example/GriddlersPlus").child("Users").child(userId).child("photo.png").getFile(file);
						usersData.get(userId).putAll((Map<String, Object>)((HttpsCallableResult)task.getResult()).getData());
						return Tasks.forResult(null);
					}
					else throw task.getException();
				});
			else userDataTask = Tasks.forResult(null);
			// Runs only after the user's own data is present, because the "following" list is read
			// from it; on failure nothing below runs and followingUserIds stays empty.
			userDataTask.addOnCompleteListener(completedTask ->
			{
				if (completedTask.isSuccessful())
				{
					List<String> followingIds = (List<String>)usersData.get(userId).get("following");
					synchronized (followingUserIds)
					{followingUserIds.addAll(followingIds);}
					List<Task<?>> tasks = new ArrayList<>();
					// Same fetch as above for each followed user; it also assumes an entry already
					// exists for every followed id.
					for (String followingId : followingIds)
						if (!usersData.get(followingId).containsKey("uid")) //Need to download
							tasks.add(getApp().getFunctions().getHttpsCallable("get_user_data").call(Map.of("id", followingId)).continueWith(followingTask ->
							{
								if (followingTask.isSuccessful())
								{
									File file = new File(AppConstants.imagesDir, "user_photo_" + followingId + ".png");
									if (!file.exists())
										storage.getReferenceFromUrl("gs://storage-bucket.example/GriddlersPlus").child("Users").child(followingId).child("photo.png").getFile(file);
									usersData.get(followingId).putAll((Map<String, Object>)((HttpsCallableResult)followingTask.getResult()).getData());
									return Tasks.forResult(null);
								}
								else throw followingTask.getException();
							}));
					Tasks.whenAllComplete(tasks);
				}
			});
		}
	}

	/**
	 * Blocks on the WorkManager future, then attaches or detaches the observer on each WorkInfo of
	 * the one-time unique work; the periodic work is not observed. LiveData requires
	 * observeForever and removeObserver to be called on the main thread. Lookup failures are only
	 * logged.
	 */
	public static void observeWork(@NonNull Context context, @NonNull Observer observer, boolean observe)
	{
		try
		{
			List<WorkInfo> info = WorkManager.getInstance(context.getApplicationContext()).getWorkInfosForUniqueWork("Download Worker").get();
			for (WorkInfo work : info)
				if (observe)
					WorkManager.getInstance(context.getApplicationContext()).getWorkInfoByIdLiveData(work.getId()).observeForever(observer);
				else
					WorkManager.getInstance(context.getApplicationContext()).getWorkInfoByIdLiveData(work.getId()).removeObserver(observer);
		}
		catch (Exception e)
		{Log.e(TAG, "Error while setting observer", e);}
	}

	public static void cancelWork(@NonNull Context context)
	{
		// Cancels only the one-time unique work and leaves the periodic schedule in place.
		WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork("Download Worker");
	}

	public static boolean isWorking(@NonNull Context context)
	{
		try
		{
			boolean isWorking = false;
			// Only the RUNNING state counts, so an enqueued or blocked request gives false, as
			// does a failed lookup.
			List<WorkInfo> info = WorkManager.getInstance(context.getApplicationContext()).getWorkInfosForUniqueWork("Download Worker").get();
			for (WorkInfo work : info)
				isWorking |= work.getState() == WorkInfo.State.RUNNING;
			return isWorking;
		}
		catch (Exception e)
		{Log.e(TAG, "Error while getting status of worker", e);}
		return false;
	}

	public static void enqueueDownload(@NonNull Context context, boolean check, boolean update, boolean downloadAll)
	{
		// With check set, the action is the check-only one and doWork ignores update and
		// downloadAll; otherwise the run starts a full download.
		WorkRequest.Builder workRequest = new OneTimeWorkRequest.Builder(GrDownloadWorker.class)
			.setInputData(new Data.Builder().putBoolean("update", update).putBoolean("download_all", downloadAll).putString("action", check ? "com.dralevan.griddlersplus.DOWNLOAD_CHECK_FOR_PUZZLES" : "com.dralevan.griddlersplus.DOWNLOAD_START").build())
			.addTag(GrDownloadWorker.class.getName());
		// REPLACE cancels any queued or running one-time download before this request takes its
		// place.
		WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork("Download Worker", ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest)workRequest.build());
	}

	public static void schedulePeriodicDownload(@NonNull Context context, boolean forceReschedule)
	{
		try
		{
			PuzzleDatabase db = ((GrApplication)context.getApplicationContext()).getDatabase(true);
			// The interval comes from an enum setting; a value of 0 removes the schedule instead
			// of creating one.
			long interval = ((Enums.BackupInterval) db.getEnum(R.string.O4)).getMillis();
			if (interval == 0) //Never run
			{
				WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork("Periodic Download Worker");
				return;
			}
			Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
			// Periodic runs only check for new puzzles, need a network connection, and retry with
			// a linear back-off starting at 10 seconds.
			PeriodicWorkRequest.Builder workRequest = new PeriodicWorkRequest.Builder(GrDownloadWorker.class, interval, TimeUnit.MILLISECONDS)
				.setInputData(new Data.Builder().putString("action", "com.dralevan.griddlersplus.DOWNLOAD_CHECK_FOR_PUZZLES").build())
				.addTag(GrDownloadWorker.class.getName())
				.setConstraints(constraints)
				.setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				// The first run is lined up with the last check time stored in setting F4 and
				// clamped at zero. Example: with a 24 h interval and the last check 2 h ago, the
				// delay is 22 h; a check 30 h ago gives -6 h, so the work runs at once.
				long delay = db.getLong(R.string.F4) + interval - System.currentTimeMillis();
				workRequest.setInitialDelay(delay > 0 ? delay : 0, TimeUnit.MILLISECONDS);
			}
			// UPDATE rewrites an existing schedule with this request; KEEP leaves an existing
			// schedule as it is and only enqueues when none exists.
			WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork("Periodic Download Worker", forceReschedule ? ExistingPeriodicWorkPolicy.UPDATE : ExistingPeriodicWorkPolicy.KEEP, (PeriodicWorkRequest)workRequest.build());
		}
		catch (Exception e)
		{Log.e(TAG, "Error while creating periodic work", e);}
	}

	/**
	 * Show notification and push new details to progress.
	 *
	 * @param title       notification title to show
	 * @param description notification description to show
	 * @param action      notification download action
	 * @param update      if the ongoing progress notification should be used instead of a separate one
	 */
	public final void showNotification(String title, String description, String action, boolean update)
	{
		NotificationCompat.Builder builder = update ? progressBuilder : alertBuilder;
		builder.setContentTitle(title)
			.setContentText(description);
		// The builders are reused across calls, so earlier action buttons must be removed or they
		// would pile up.
		clearActions(builder);
		if (action != null)
		{
			PendingIntent downloadIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, GrBroadcastReceiver.class).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// The button label is the part of the action after its first underscore:
			// "...DOWNLOAD_START" gives "START" and "...DOWNLOAD_DOWNLOAD_MORE" gives
			// "DOWNLOAD_MORE".
			builder.addAction(new NotificationCompat.Action(0, action.substring(action.indexOf('_') + 1), downloadIntent));
		}
		// The request code and intent are the same on each call, and FLAG_UPDATE_CURRENT swaps in
		// the current id lists as extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, GrFiltersActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
			.putExtra("new_puzzles", newPuzzles)
			.putExtra("updated_puzzles", updatedPuzzles)
			.putExtra("following_puzzles", followingPuzzles), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(contentIntent);
		if (update)
			notificationManager.notify(2000, builder.build());
		else
			notificationManager.notify(2001, builder.build());
		// Progress data mirrors the notification text and adds the counts, for observers of this
		// work.
		setProgressAsync(new Data.Builder().putString("title", title).putString("text", description).putInt("new_puzzles", newPuzzles.size()).putInt("updated_puzzles", updatedPuzzles.size()).build());
	}

	@NonNull
	@Override
	public Result doWork()
	{
		// Clears the previous run's summary alert before the new run starts.
		notificationManager.cancel(2001);
		// Promotes the worker to the foreground with notification 2000, passing the data-sync type
		// on Android Q and newer and 0 before that.
		setForegroundAsync(new ForegroundInfo(2000, progressBuilder.build(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0));
		showNotification(context.getString(R.string.k8), null, "com.dralevan.griddlersplus.DOWNLOAD_SETTINGS", true);
		// Errors from either branch are logged, and the worker still reports success.
		try
		{
			if ("com.dralevan.griddlersplus.DOWNLOAD_CHECK_FOR_PUZZLES".equals(getInputData().getString("action")))
				checkForNewPuzzles();
			else
				downloadPuzzles(getInputData().getBoolean("update", false), getInputData().getBoolean("download_all", false));
		}
		catch (Exception e)
		{Log.e(TAG, "Error", e);}
		// This cleanup runs on every path: the progress notification is removed and the progress
		// data is reset to empty, so observers see the end of the run.
		database.refreshProgress(null);
		notificationManager.cancel(2000);
		setProgressAsync(new Data.Builder().build());
		return Result.success();
	}

	public final byte[] downloadBytes(StorageReference task) throws InterruptedException, ExecutionException, TimeoutException
	{
		// Downloads to a temp file in the cache directory named after the object, waits at most
		// 120 s and returns the file's bytes, or null if the download task failed. A timeout
		// reaches the caller as a TimeoutException.
		File file = new File(context.getCacheDir(), task.getName() + ".tmp");
		byte[] bytes;
		bytes = Tasks.await(task.getFile(file).continueWith(fileTask -> fileTask.isSuccessful() ? FileUtils.readBytes(file) : null), 120000, TimeUnit.MILLISECONDS);
		file.delete();
		return bytes;
	}

	public final void checkForNewPuzzles()
	{
		try
		{
			if (firestore != null)
			{
				// Firestore path: the highest id is compared with the local puzzle count, which
				// treats ids as dense from 1. Example: with highest 12005 and local 12000 the
				// alert is shown; with highest 12000 the method returns quietly.
				Query collectionReference = firestore.collection("puzzles");
				QuerySnapshot windowsSnapshot = Tasks.await(collectionReference
					.orderBy("id", Query.Direction.DESCENDING)
					.limit(1)
					.get());
				// An empty collection makes get(0) throw; the catch logs it and returns without an
				// alert.
				long latestId = windowsSnapshot.getDocuments().get(0).getLong("id");
				// The check time is recorded before the comparison, so it is kept whether or not
				// new puzzles exist; schedulePeriodicDownload reads it.
				database.putSetting(R.string.F4, System.currentTimeMillis());
				if (latestId <= database.countAllPuzzles())
					return;
			}
			else
			{
				// REST path: the top-level folders under Puzzles/ are listed, and only the
				// highest-numbered one is inspected.
				List<String> downloadableFiles = listStoragePaths(null);
				if (downloadableFiles.isEmpty())
					return;
				String latest = downloadableFiles.get(0);
				// Picks the folder whose last path segment parses highest, e.g. 3 in
				// "GriddlersPlus/Puzzles/3/". Names that fail to parse are logged and skipped, and the
				// first entry remains the fallback.
				for (String file : downloadableFiles)
					try
					{
						if (Long.parseLong(file.replaceAll(".*/(\\d+)/$", "$1")) > Long.parseLong(latest.replaceAll(".*/(\\d+)/$", "$1")))
							latest = file;
					}
					catch (Exception e)
					{Log.e(TAG, e.getMessage(), e);}
				// A non-null prefix lists every object under that folder.
				downloadableFiles = listStoragePaths(latest);
				long count = 0;
				long min = Long.MAX_VALUE;
				long max = 0;
				// Counts the .grp names and takes each id from between the last slash and the
				// first dot, so ".../3/2005.grp" gives 2005. If ids 2001..2500 are present, a
				// count of 500 is compared with the local puzzles in 2001..2500.
				for (String file : downloadableFiles)
					if (file.endsWith("grp"))
					{
						count++;
						long puzzleId = Long.parseLong(file.substring(file.lastIndexOf("/") + 1, file.indexOf(".")));
						if (puzzleId < min)
							min = puzzleId;
						if (puzzleId > max)
							max = puzzleId;
					}
				if (count <= database.countPuzzlesInRange(min, max))
					return;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error", e);
			return;
		}
		// Reached only when the remote side holds more puzzles than the local database; the alert
		// offers the start-download action.
		showNotification(context.getString(R.string.o8), null, "com.dralevan.griddlersplus.DOWNLOAD_START", false);
	}

	public final void clearActions(NotificationCompat.Builder builder)
	{
		// mActions is read directly first; if that throws, the same field is cleared through
		// reflection, and a failure there is only logged, which leaves the actions in place.
		if (builder != null)
			try
			{
				builder.mActions.clear();
			}
			catch (Exception e)
			{
				try
				{
					Field field = builder.getClass().getDeclaredField("mActions");
					field.setAccessible(true);
					Object actions = field.get(builder);
					if (actions instanceof ArrayList)
						((ArrayList<?>)actions).clear();
				}
				catch (Exception ex)
				{Log.e(TAG, "Error", ex);}
			}
	}

	public final void downloadPuzzles(final boolean update, final boolean downloadAll)
	{
		try
		{
			// REST branch: each top-level folder is listed, then fetched when update is set or
			// when the local puzzles in its id range number fewer than its span. Example: a folder
			// with ids 1001..2000 has a span of 1000, so with 998 held locally it is downloaded.
			if (firestore == null)
			{
				List<String> primaryFolders = listStoragePaths(null);
				for (String primaryFolder : primaryFolders)
				{
					List<String> secondaryFiles = listStoragePaths(primaryFolder);
					long min = Long.MAX_VALUE;
					long max = 0;
					for (String path : secondaryFiles)
					{
						if (path.endsWith("grp"))
						{
							long puzzleId = Long.parseLong(path.substring(path.lastIndexOf("/") + 1, path.indexOf(".")));
							if (puzzleId < min)
								min = puzzleId;
							if (puzzleId > max)
								max = puzzleId;
						}
						// Stopping ends the scan early and leaves min and max partial; the check
						// below then breaks the outer loop.
						if (isStopped())
							break;
					}
					// A folder with no .grp names keeps min at Long.MAX_VALUE and max at 0, so its
					// span is negative and it is skipped unless update is set.
					if (update || (max - min + 1) > database.countPuzzlesInRange(min, max)) // Download new and update existing puzzles in range
						downloadHttpBatch(secondaryFiles);
					// Without downloadAll, a run pauses once at least 500 puzzles are new and the
					// local total is a multiple of 1000: 520 new with a total of 13000 stops,
					// while a total of 12999 continues.
					if (isStopped() || (!downloadAll && newPuzzles.size() >= 500 && database.countAllPuzzles() % 1000 == 0))
						break;
				}
				// The last check time is written only for a run that was not stopped.
				if (!isStopped())
					database.putSetting(R.string.F4, System.currentTimeMillis());
			}
			else
			{
				Query collectionReference = firestore.collection("puzzles");
				QuerySnapshot windowsSnapshot = Tasks.await(collectionReference
					.orderBy("id", Query.Direction.DESCENDING)
					.limit(1)
					.get());
				if (!windowsSnapshot.getDocuments().isEmpty())
				{
					latestPuzzleId = windowsSnapshot.getDocuments().get(0).getLong("id");
					// Firestore branch: ids are split into windows (start, end] of at most 1000.
					// Example: a highest id of 2350 gives 1..1000, 1001..2000 and 2001..2350.
					for (long windowStart = 0; windowStart < latestPuzzleId; windowStart += 1000)
					{
						long windowEnd = windowStart + Math.min(1000, latestPuzzleId - windowStart);
						// A window is fetched when update is set or when the local count in it is
						// below the window size; the range query's documents feed the batch.
						if (update || (windowEnd - windowStart) > database.countPuzzlesInRange(windowStart + 1, windowEnd)) // Download new and update existing puzzles in range
							downloadFirestoreBatch(Tasks.await(collectionReference
								.whereGreaterThanOrEqualTo("id", windowStart + 1)
								.whereLessThanOrEqualTo("id", windowEnd)
								.orderBy("id", Query.Direction.ASCENDING)
								.get()).getDocuments());
						if (isStopped() || (!downloadAll && newPuzzles.size() >= 500 && database.countAllPuzzles() % 1000 == 0))
							break;
					}
					if (!isStopped())
						database.putSetting(R.string.F4, System.currentTimeMillis());
				}
			}
			// Re-inserts the user puzzles set aside by the USER_GRIDDLERS cases. This runs after
			// either branch, also when stopped, but not after an exception above.
			importDownloadedFiles();
		}
		catch (Exception e)
		{Log.e(TAG, "Error", e);}
		// The summary alert appears only when something was added or updated; the download-more
		// action appears when the highest Firestore id exceeds the local total.
		if (!newPuzzles.isEmpty() || !updatedPuzzles.isEmpty())
			showNotification(context.getString(R.string.m8), context.getString(R.string.q8, newPuzzles.size(), updatedPuzzles.size()), latestPuzzleId > database.countAllPuzzles() ? "com.dralevan.griddlersplus.DOWNLOAD_DOWNLOAD_MORE" : null, false);
	}

	public GrApplication getApp()
	{
		// Assumes the application class is GrApplication; the cast fails otherwise.
		return (GrApplication)getApplicationContext();
	}

	public final String puzzleUrl(long puzzleId) throws UnsupportedEncodingException
	{
		// Builds the REST media URL: the gs URI's host is the bucket, and its path without the
		// leading slash starts the object name. The whole name, slashes included, is URL-encoded
		// as one segment. The folder is (id - 1) / 1000 + 1, so id 1000 is in folder 1 and id 1001
		// in folder 2.
		URI uri = URI.create("gs://storage-bucket.example/GriddlersPlus");
		String encodedPath = URLEncoder.encode(uri.getPath().replaceFirst("^/", "") +
			"/Puzzles/" + (((puzzleId - 1) / 1000) + 1) + "/" + puzzleId + ".grp", "UTF-8");
		return storageRestUrl() + "/v0/b/" + uri.getHost() + "/o/" + encodedPath + "?alt=media";
	}

	public final List<String> listStoragePaths(String pathPrefix) throws IOException, JSONException
	{
		URI uri = URI.create("gs://storage-bucket.example/GriddlersPlus");
		// With a null prefix, the Puzzles root is listed with delimiter "/" and folder prefixes
		// are returned; otherwise no delimiter is sent and every object name under the prefix is
		// returned.
		String encodedPrefix = URLEncoder.encode(pathPrefix != null ? pathPrefix : uri.getPath().replaceFirst("^/", "") + "/Puzzles/", "UTF-8");
		List<String> result = new ArrayList<>();
		String nextPageToken = null;
		do
		{
			String urlStr = storageRestUrl() + "/v0/b/" + uri.getHost() + "/o?prefix=" + encodedPrefix + (pathPrefix == null ? "&delimiter=/" : "");
			// Pages are followed through nextPageToken until a response has none, and the results
			// of all pages are appended in order.
			if (nextPageToken != null)
				urlStr += "&pageToken=" + URLEncoder.encode(nextPageToken, "UTF-8");
			HttpURLConnection connection = (HttpURLConnection)new URL(urlStr).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// An error status makes getInputStream throw an IOException, which reaches the caller.
			InputStream stream = connection.getInputStream();
			byte[] json = GriddlerUtils.readStreamBytes(stream);
			JSONObject jsonObject = new JSONObject(new String(json, StandardCharsets.UTF_8));
			if (pathPrefix == null)
			{
				JSONArray prefixes = jsonObject.optJSONArray("prefixes");
				if (prefixes != null)
					for (int i = 0; i < prefixes.length(); i++)
						result.add(prefixes.getString(i));
			}
			else
			{
				JSONArray items = jsonObject.optJSONArray("items");
				if (items != null)
					for (int i = 0; i < items.length(); i++)
						result.add(items.getJSONObject(i).getString("name"));
			}
			if (jsonObject.has("nextPageToken"))
				nextPageToken = jsonObject.getString("nextPageToken");
			else
				nextPageToken = null;
		}
		while (nextPageToken != null);
		return result;
	}

	public final void importDownloadedFiles()
	{
		// Each .grp file in the user's puzzle folder is read back and inserted with id -1, so the
		// database assigns a new id; image files 1 and 2 are then renamed from the old id to the
		// new one.
		File[] files = AppConstants.myPuzzlesDir.listFiles((dir, name) -> name.endsWith("grp"));
		for (File file : files)
		{
			try
			{
				byte[] content = FileUtils.readBytes(file);
				GrGriddlersTableData puzzle = (GrGriddlersTableData)GriddlerUtils.deserialize(content);
				if (puzzle != null)
				{
					long oldPuzzleId = puzzle.getId();
					puzzle.setId(-1);
					long newPuzzleId = database.insertPuzzle(puzzle);
					GriddlerUtils.getImageFile(oldPuzzleId, 1).renameTo(GriddlerUtils.getImageFile(newPuzzleId, 1));
					GriddlerUtils.getImageFile(oldPuzzleId, 2).renameTo(GriddlerUtils.getImageFile(newPuzzleId, 2));
				}
				// The file is deleted after a successful insert or when it deserializes to null;
				// after an exception it stays for the next import.
				file.delete();
			}
			catch (Exception e)
			{Log.e(TAG, e.getMessage(), e);}
		}
	}

	public final void downloadFirestoreBatch(List<DocumentSnapshot> puzzles)
	{
		// Documents are handled in groups of five, each group fetched in parallel on a pool sized
		// to it; the try-with-resources shuts the pool down on every exit path.
		for (int index = 0; index < puzzles.size(); index += 5)
		{
			if (isStopped())
				break;
			List<DocumentSnapshot> batch = puzzles.subList(index, Math.min(index + 5, puzzles.size()));
			ExecutorService service = Executors.newFixedThreadPool(batch.size()); try (AutoCloseable shutdown = service::shutdown)
			{
				List<Future<Object[]>> futures = new ArrayList<>();
				for (DocumentSnapshot puzzleDoc : batch)
					if (!isStopped())
					{
						futures.add(service.submit(() ->
						{
							// Runs on a pool thread. A status of EXISTS or NONE returns without
							// content; otherwise the file is fetched through the Storage SDK from
							// folder (id - 1) / 1000 + 1.
							Long puzzleId = puzzleDoc.getLong("id");
							long id = puzzleId;
							int version = puzzleDoc.getLong("version").intValue();
							byte[] content = null;
							Enums.ExistenceState state = database.getPuzzleStatus(id, version);
							if (state == Enums.ExistenceState.EXISTS || state == Enums.ExistenceState.NONE) // nothing to download for this puzzle
								return new Object[]{puzzleId, version, state, content};
							StorageReference puzzleRef = storage.getReferenceFromUrl("gs://storage-bucket.example/GriddlersPlus").child("Puzzles").child(String.valueOf(((id - 1) / 1000) + 1)).child((id + ".grp"));
							content = downloadBytes(puzzleRef);
							return new Object[]{puzzleId, version, state, content};
						}));
					}
				// Waits up to ten minutes for the group, then reads the results in submission
				// order, so database writes and notifications happen on this thread in id order.
				service.shutdown();
				service.awaitTermination(600000, TimeUnit.MILLISECONDS);
				for (Future<Object[]> future : futures)
				{
					// A failed task rethrows here; the catch calls stop(), and isStopped then
					// skips the remaining groups.
					Object[] result = future.get();
					long id = (Long)result[0];
					int version = (int)result[1];
					Enums.ExistenceState state = (Enums.ExistenceState)result[2];
					byte[] content = (byte[])result[3];
					GrGriddlersTableData puzzle;
					switch (state)
					{
						// For a new id, the downloaded puzzle is inserted under its Firestore id
						// and version, and it is flagged as following when its author's "uid" is
						// in followingUserIds. This assumes usersData holds an entry for the
						// author key parsed from the creator.
						case DOESNT_EXIST:
							showNotification(context.getString(R.string.p8), context.getString(R.string.l8, newPuzzles.size(), updatedPuzzles.size(), id, latestPuzzleId), "com.dralevan.griddlersplus.DOWNLOAD_CANCEL", true);
							puzzle = (GrGriddlersTableData)GriddlerUtils.deserialize(content);
							puzzle.setSource(Enums.SourceEnum.APPLICATION);
							puzzle.setVersion(version);
							puzzle.setId(id);
							database.insertPuzzle(puzzle);
							GriddlerUtils.getImageFile(puzzle.getId(), 0).delete();
							newPuzzles.add(id);
							synchronized (followingUserIds)
							{
								if (usersData != null && !followingUserIds.isEmpty() && followingUserIds.contains(usersData.get(GriddlerUtils.parseAuthor(puzzle.getCreator(), false)[1]).get("uid")))
									followingPuzzles.add(id);
							}
							break;
						// copied is true when the grid data or the solution changed. A puzzle with
						// progress above 0 keeps the user's state and takes over the new base
						// data; otherwise it is replaced. Only a changed puzzle counts as updated,
						// and a finished one gets the new solution as its user solution. The save
						// happens in either case, so the new version is stored.
						case NEEDS_UPDATE:
							showNotification(context.getString(R.string.p8), context.getString(R.string.l8, newPuzzles.size(), updatedPuzzles.size(), id, latestPuzzleId), "com.dralevan.griddlersplus.DOWNLOAD_CANCEL", true);
							GrGriddlersTableData oldPuzzle = database.getPuzzle(id);
							puzzle = (GrGriddlersTableData)GriddlerUtils.deserialize(content);
							boolean copied = !Arrays.equals(oldPuzzle.getData(), puzzle.getData()) || !Arrays.equals(oldPuzzle.getSolution(), puzzle.getSolution());
							if (oldPuzzle.getProgress() > 0)
								oldPuzzle.takeoverBaseData(puzzle);
							else
								oldPuzzle = puzzle;
							oldPuzzle.setSource(Enums.SourceEnum.APPLICATION);
							oldPuzzle.setVersion(version);
							oldPuzzle.setId(id);
							if (copied)
							{
								updatedPuzzles.add(id);
								GriddlerUtils.getImageFile(oldPuzzle.getId(), 0).delete();
								if (oldPuzzle.isFinished())
									oldPuzzle.setUserSolution(puzzle.getSolution());
							}
							database.savePuzzle(oldPuzzle, Enums.ColumnSet.ALL_DATA);
							break;
						// The local slot holds a user's puzzle. It is serialized to the user's
						// puzzle folder under this id and then overwritten by the download;
						// importDownloadedFiles later inserts the saved copy under a new id.
						case USER_GRIDDLERS:
							showNotification(context.getString(R.string.p8), context.getString(R.string.l8, newPuzzles.size(), updatedPuzzles.size(), id, latestPuzzleId), "com.dralevan.griddlersplus.DOWNLOAD_CANCEL", true);
							try
							{
								FileUtils.writeBytes(GriddlerUtils.serializeObject(database.getPuzzle(id)), new File(AppConstants.myPuzzlesDir, id + ".grp"));
							}
							catch (Exception e)
							{
								// Without its saved copy the user's puzzle is kept and this one is skipped.
								Log.e(TAG, e.getMessage(), e);
								break;
							}
							puzzle = (GrGriddlersTableData)GriddlerUtils.deserialize(content);
							puzzle.setSource(Enums.SourceEnum.APPLICATION);
							puzzle.setVersion(version);
							puzzle.setId(id);
							database.savePuzzle(puzzle, Enums.ColumnSet.ALL_DATA);
							GriddlerUtils.getImageFile(puzzle.getId(), 0).delete();
							newPuzzles.add(id);
							synchronized (followingUserIds)
							{
								if (usersData != null && !followingUserIds.isEmpty() && followingUserIds.contains(usersData.get(GriddlerUtils.parseAuthor(puzzle.getCreator(), false)[1]).get("uid")))
									followingPuzzles.add(id);
							}
							break;
						// EXISTS only refreshes the progress notification; NONE matches no case
						// and is skipped silently.
						case EXISTS:
							showNotification(context.getString(R.string.p8), context.getString(R.string.l8, newPuzzles.size(), updatedPuzzles.size(), id, latestPuzzleId), "com.dralevan.griddlersplus.DOWNLOAD_CANCEL", true);
							break;
					}
				}
			}
			catch (Exception e)
			{
				stop();
				Log.e(TAG, "Error", e);
			}
		}
	}

	public final void downloadHttpBatch(List<String> paths)
	{
		// Follows the same flow as downloadFirestoreBatch, for paths listed by listStoragePaths
		// and fetched over HTTP with puzzleUrl.
		for (int index = 0; index < paths.size(); index += 5)
		{
			if (isStopped())
				break;
			List<String> batch = paths.subList(index, Math.min(index + 5, paths.size()));
			ExecutorService service = Executors.newFixedThreadPool(batch.size()); try (AutoCloseable shutdown = service::shutdown)
			{
				List<Future<Object[]>> futures = new ArrayList<>();
				for (String path : batch)
					if (!isStopped())
					{
						// Only names ending in ".grp" are fetched; other entries in the group
						// produce no future.
						if (path.endsWith(".grp"))
						{
							futures.add(service.submit(() ->
							{
								long id = Long.parseLong(path.substring(path.lastIndexOf("/") + 1, path.indexOf(".")));
								byte[] content = null;
								// Version -1 is passed because the listing carries no version, and
								// these puzzles are stored with version 0.
								Enums.ExistenceState state = database.getPuzzleStatus(id, -1);
								if (state == Enums.ExistenceState.EXISTS || state == Enums.ExistenceState.NONE) // nothing to download for this puzzle
									return new Object[]{id, state, content};
								HttpURLConnection connection = (HttpURLConnection)new URL(puzzleUrl(id)).openConnection();
								connection.setConnectTimeout(15000);
								connection.setReadTimeout(30000);
								content = GriddlerUtils.readStreamBytes(connection.getInputStream());
								return new Object[]{id, state, content};
							}));
						}
					}
				service.shutdown();
				service.awaitTermination(600000, TimeUnit.MILLISECONDS);
				for (Future<Object[]> future : futures)
				{
					Object[] result = future.get();
					long id = (long)result[0];
					Enums.ExistenceState state = (Enums.ExistenceState)result[1];
					byte[] content = (byte[])result[2];
					GrGriddlersTableData puzzle;
					switch (state)
					{
						case DOESNT_EXIST:
							showNotification(context.getString(R.string.p8), context.getString(R.string.l8, newPuzzles.size(), updatedPuzzles.size(), id, latestPuzzleId), "com.dralevan.griddlersplus.DOWNLOAD_CANCEL", true);
							puzzle = (GrGriddlersTableData)GriddlerUtils.deserialize(content);
							puzzle.setSource(Enums.SourceEnum.APPLICATION);
							puzzle.setVersion(0);
							puzzle.setId(id);
							database.insertPuzzle(puzzle);
							GriddlerUtils.getImageFile(puzzle.getId(), 0).delete();
							newPuzzles.add(id);
							synchronized (followingUserIds)
							{
								if (usersData != null && !followingUserIds.isEmpty() && followingUserIds.contains(usersData.get(GriddlerUtils.parseAuthor(puzzle.getCreator(), false)[1]).get("uid")))
									followingPuzzles.add(id);
							}
							break;
						case USER_GRIDDLERS:
							showNotification(context.getString(R.string.p8), context.getString(R.string.l8, newPuzzles.size(), updatedPuzzles.size(), id, latestPuzzleId), "com.dralevan.griddlersplus.DOWNLOAD_CANCEL", true);
							try
							{
								FileUtils.writeBytes(GriddlerUtils.serializeObject(database.getPuzzle(id)), new File(AppConstants.myPuzzlesDir, id + ".grp"));
							}
							catch (Exception e)
							{
								// Without its saved copy the user's puzzle is kept and this one is skipped.
								Log.e(TAG, e.getMessage(), e);
								break;
							}
							puzzle = (GrGriddlersTableData)GriddlerUtils.deserialize(content);
							puzzle.setSource(Enums.SourceEnum.APPLICATION);
							puzzle.setVersion(0);
							puzzle.setId(id);
							database.savePuzzle(puzzle, Enums.ColumnSet.ALL_DATA);
							GriddlerUtils.getImageFile(puzzle.getId(), 0).delete();
							newPuzzles.add(id);
							synchronized (followingUserIds)
							{
								if (usersData != null && !followingUserIds.isEmpty() && followingUserIds.contains(usersData.get(GriddlerUtils.parseAuthor(puzzle.getCreator(), false)[1]).get("uid")))
									followingPuzzles.add(id);
							}
							break;
						case EXISTS:
							showNotification(context.getString(R.string.p8), context.getString(R.string.l8, newPuzzles.size(), updatedPuzzles.size(), id, latestPuzzleId), "com.dralevan.griddlersplus.DOWNLOAD_CANCEL", true);
							break;
						// A NEEDS_UPDATE status throws; the catch below turns that into stop(),
						// which ends the remaining groups.
						case NEEDS_UPDATE:
							throw new RuntimeException("Not possible");
					}
				}
			}
			catch (Exception e)
			{
				stop();
				Log.e(TAG, "Error", e);
			}
		}
	}
}
