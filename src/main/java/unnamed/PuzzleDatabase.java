package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.dralevan.griddlersplus.Enums;
import com.dralevan.griddlersplus.GriddlerUtils;
import com.dralevan.griddlersplus.Language;
import com.dralevan.griddlersplus.R;
import com.dralevan.griddlersplus.db.AGrTableData;
import com.dralevan.griddlersplus.db.GrDatabaseHelper;
import com.dralevan.griddlersplus.db.GrGriddlersTableData;
import kotlin.io.FilesKt;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PuzzleDatabase {
	public static final String LOG_TAG = "PuzzleDatabase";

	// Registry of all table handlers by table name, passed to GrDatabaseHelper.
	public static final HashMap TABLES = new HashMap();

	// Cache of loaded setting values, keyed by the setting's resource id.
	public static final Map OPTION_CACHE = Collections.synchronizedMap(new HashMap());

	static {
		AGrTableData puzzles = new GrGriddlersTableData();
		TABLES.put(puzzles.getTableName(), puzzles);
		AGrTableData options = new OptionsTable();
		TABLES.put(options.getTableName(), options);
		AGrTableData filters = new SavedFilter();
		TABLES.put(filters.getTableName(), filters);
	}

	// Default values for all known settings/options.
	// The DB may store override values, but these defaults are always available
	// as fallback when no value is stored yet.
	public static final Map DEFAULTS = new HashMap() {
		{
			put(R.string.d4, "");
			put(R.string.D4, "");
			put(R.string.t4, true);
			put(R.string.s4, true);
			put(R.string.z4, Enums.Difficulty.MEDIUM);
			put(R.string.Y4, "theme_blue");
			put(R.string.P4, Language.SYSTEM);
			put(R.string.e4, false);
			put(R.string.G4, false);
			put(R.string.h4, Enums.ConflictPolicy.OVERWRITE);
			put(R.string.C4, false);
			put(R.string.g4, Enums.Corner.BOTTOM_RIGHT);
			put(R.string.q4, false);
			put(R.string.l4, 0);
			put(R.string.r4, true);
			put(R.string.F4, 0l);
			put(R.string.O4, Enums.BackupInterval.WEEKLY);
			put(R.string.W4, Enums.SizeOption.NONE);
			put(R.string.k4, Enums.ControlMode.DISABLED);
			put(R.string.m4, false);
			put(R.string.n4, false);
			put(R.string.Q4, 30l);
			// This is evaluated once when the class loads, so the default is the date at that
			// moment.
			put(R.string.R4, DbConstants.DATE_FORMAT.format(Calendar.getInstance().getTime()));
			put(R.string.S4, 3l);
			put(R.string.O3, 60);
			put(R.string.w4, 15);
			put(R.string.u4, 2);
			put(R.string.v4, true);
			put(R.string.J4, 5);
			put(R.string.H4, 2);
			put(R.string.I4, false);
			put(R.string.p4, false);
			put(R.string.j4, 0.0d);
			put(R.string.U4, 0l);
			put(R.string.T4, 0l);
			put(R.string.f4, true);
			put(R.string.b5, 0);
			put(R.string.L4, false);
			put(R.string.i4, true);
			put(R.string.Y3, 0);
			put(R.string.X3, false);
			put(R.string.V3, "");
			put(R.string.S3, "");
			put(R.string.W3, "test");
			put(R.string.T3, "action");
			put(R.string.U3, "com.dralevan.griddlersplus.DOWNLOAD_CHECK_FOR_PUZZLES");
			put(R.string.o4, false);
			put(R.string.f5, 0);
			put(R.string.Z4, true);
			put(R.string.X4, 0);
			put(R.string.N4, false);
			put(R.string.a5, false);
			put(R.string.A4, "gemini-3.1-flash-image");

			for (int i : new int[]{
					R.string.L0,
					R.string.M0,
					R.string.O0,
					R.string.N0,
					R.string.H0,
					R.string.I0,
					R.string.K0,
					R.string.J0
			}) {
				put(i, false);
			}
			for (int i : new int[]{
					R.string.Z3,
					R.string.P3,
					R.string.Q3,
					R.string.R3
			}) {
				put(i, false);
			}
			for (int i : new int[]{
					R.string.a4,
					R.string.b4
			}) {
				put(i, 0l);
			}
			put(R.string.V4, 0);
			for (int i : new int[]{
					R.string.M4,
					R.string.c5,
					R.string.d5
			}) {
				put(i, 0l);
			}
			// Map-backed settings use DbAware instances, which are bound to
			// a PuzzleDatabase + key so they can write themselves back on change.
			put(R.string.K4, new PersistentMap());
			// The "default" entry makes get return 0 for any missing key.
			put(R.string.c4, new PersistentMap(Map.of("default", 0)));
			put(R.string.e5, new UserMap());
			put(R.string.pref_premium_purchase_time, 0l);
			put(R.string.pref_show_hidden_products, false);
			put(R.string.pref_block_help_dismissed, false);
			put(R.string.pref_debug_overlay, false);
			put(R.string.pref_scroll_hint_count, 0);
		}
	};

	// Android context used for resources and file paths.
	public final Context context;

	// Currently opened writable SQLite connection
	public SQLiteDatabase database;

	// Cache of saved filter statistics. Keyed by filter name, then by stat name
	// ("progress", "max"). Filled by the background thread of refreshProgress().
	public final Map progressCache = new ConcurrentHashMap();

	// Helper responsible for creating/upgrading the database
	public GrDatabaseHelper helper;

	// Main database file
	public File dbFile;

	// Stores the initialisation error, if DB setup/open fails
	public Exception initError;

	// Aggregate definitions: maps aggregate name → Aggregate (SQL expression + cached results).
	// Results are filled by queryAggregates().
	public final Map aggregates = new LinkedHashMap() {
		{
			put("total_puzzle_count", new Aggregate("COUNT(*)"));
			put("completed_puzzle_count", new Aggregate("SUM(finished)"));
			put("average_progress", new Aggregate("AVG(progress)"));
			put("total_play_time", new Aggregate("SUM(solve_time)"));
			put("min", new Aggregate("MIN(%s)"));
			put("max", new Aggregate("MAX(%s)"));
			// Reading progress as a percentage, this gives solved cells per minute. A 10x10 puzzle
			// at progress 100 with 120000 ms solve time gives 100 cells / 2 min = 50.
			put("speed",
					new Aggregate("(SUM(width*height*progress)/100.0)/(SUM(solve_time)/1000.0/60.0)"));
		}
	};

	// Background thread that calculates filter statistics once and writes them into progressCache.
	public Thread updateThread;

	// Pattern used by isValidQuery() to replace named placeholders like ?search_term?
	// with a neutral numeric value before asking SQLite to validate SQL syntax.
	public final Pattern searchTermPattern = Pattern.compile("\\?\\S+\\?");

	// True while the constructor is still running; isReady() reports false until then.
	public boolean loading = true;

	/**
	 * Interface for settings that need persistence.
	 * When one of these objects is bound to a PuzzleDatabase + option name,
	 * later modifications are written back to the database.
	 */
	public static interface DbAware {
		public void bind(PuzzleDatabase db, String optionName);
	}

	/**
	 * An aggregate SQL expression together with the last values read for it,
	 * keyed by the column the expression was applied to.
	 */
	public static class Aggregate {
		public final Map results = new HashMap();
		public String expression;

		public Aggregate(String expression) {
			this.expression = expression;
		}
	}

	/**
	 * Thread-safe map implementation that persists changes to the options table.
	 * Nested maps report changes to their parent so the root option is saved
	 * as a single setting value. Keys starting with "." are not persisted on change.
	 */
	public static class PersistentMap extends ConcurrentHashMap implements DbAware {

		public PuzzleDatabase db;
		public String option;
		public PersistentMap parent;

		public PersistentMap(PersistentMap parent, Map map) {
			super(map == null ? new HashMap() : map);
			this.parent = parent;
		}

		public PersistentMap(Map map) {
			super(map);
		}

		public PersistentMap() {
		}

		@Override
		public void bind(PuzzleDatabase db, String option) {
			this.db = db;
			this.option = option;
		}

		/**
		 * Every single-key write goes through here. A key starting with "." is stored but does not
		 * trigger a save. It reaches the database only when a later change saves the whole map.
		 */
		public Object putRaw(String string, Object value) {
			Object object = super.put(string, value);
			if (!string.startsWith("."))
				notifyChanged();
			return object;
		}

		public final void notifyChanged() {
			if (parent != null) {
				// Child changes are saved through the top-level map.
				parent.notifyChanged();
				return;
			}
			// Only a bound root map writes; until bind has run, changes stay in memory.
			if (db != null && option != null) {
				db.writeSetting(option, this);
			}
		}

		@Override
		public void clear() {
			super.clear();
			notifyChanged();
		}

		@Override
		public Object get(Object key) {
			// Missing keys fall back to the "default" entry. get returns null only when "default"
			// is absent too.
			if (super.get(key) != null) {
				return super.get(key);
			}
			return super.get("default");
		}

		@Override
		public Object put(Object key, Object value) {
			return putRaw((String) key, value);
		}

		@Override
		public void putAll(Map t) {
			// The whole batch is saved once, even when every key starts with ".".
			super.putAll(t);
			notifyChanged();
		}

		@Override
		public Object remove(Object key) {
			Object object = super.remove(key);
			if (!key.toString().startsWith("."))
				notifyChanged();
			return object;
		}

		@Override
		public boolean remove(Object key, Object value) {
			boolean object = super.remove(key, value);
			if (!key.toString().startsWith("."))
				notifyChanged();
			return object;
		}
	}

	/**
	 * Persistent map of user records.
	 * It normalises the social lists to CopyOnWriteArrayList and, when loading,
	 * drops users whose timestamp is older than 30 days.
	 */
	public static class UserMap extends PersistentMap {

		public UserMap() {
			this(new HashMap());
		}

		public UserMap(Map map) {
			super(map);
		}

		public static List toCopyOnWriteList(List list) {
			if (list == null) {
				return new CopyOnWriteArrayList();
			} else {
				if (list instanceof CopyOnWriteArrayList) {
					return list;
				}
				return new CopyOnWriteArrayList(list);
			}
		}

		public static Map wrapUserMap(PersistentMap parent, Map map) {
			// A map that is already a PersistentMap is kept as it is, with its own parent. Any
			// other map, or null, is copied into a new record whose parent is this UserMap.
			return (map instanceof PersistentMap) ? map
					: new PersistentMap(parent, map) {
						{
							// Each of these puts goes through putRaw and reports to the parent.
							// When the parent is bound, wrapping a record saves the root option
							// three times.
							putRaw("followers", UserMap.toCopyOnWriteList((List) get("followers")));
							putRaw("following", UserMap.toCopyOnWriteList((List) get("following")));
							putRaw("blocked", UserMap.toCopyOnWriteList((List) get("blocked")));
						}

						@Override
						public Object putRaw(String string, Object value) {
							// Every list value is swapped for a CopyOnWriteArrayList. The social
							// lists can then be iterated while other threads change them, without
							// ConcurrentModificationException.
							return super.putRaw(string, value instanceof List
									? UserMap.toCopyOnWriteList((List) value) : value);
						}

						@Override
						public void clear() {
							// After clearing, the three lists are put back empty, so a cleared
							// record still has them.
							super.clear();
							putRaw("followers", UserMap.toCopyOnWriteList(null));
							putRaw("following", UserMap.toCopyOnWriteList(null));
							putRaw("blocked", UserMap.toCopyOnWriteList(null));
						}

						@Override
						public Object put(Object key, Object value) {
							return putRaw((String) key, value);
						}

						@Override
						public void putAll(Map t) {
							if (t != null) {
								Map tmp = new HashMap();
								for (Object k : t.keySet()) {
									tmp.put((String) k, t.get(k));
								}
								super.putAll(tmp);
							}
						}
					};
		}

		@Override
		public Object putRaw(String string, Object value) {
			// Values must be maps; anything else fails the cast here.
			return putUser(string, (Map) value);
		}

		@Override
		public Map get(Object key) {
			if (key == null) {
				// A null key gives a blank record that is not stored.
				return wrapUserMap(this, null);
			}
			Map map = (Map) super.get(key);
			// Unknown keys that look like an e-mail address are matched against the users' "email" entries.
			if (map == null && Patterns.EMAIL_ADDRESS.matcher((String) key).matches()) {
				Iterator iterator = values().iterator();
				while (iterator.hasNext()) {
					Map candidate = (Map) iterator.next();
					if (key.equals(candidate.get("email"))) {
						map = candidate;
						break;
					}
				}
			}
			if (map == null) {
				// An unknown key creates an empty record and stores it, which also saves the root
				// option when it is bound. An e-mail key with no match is stored under that e-mail
				// text.
				Map created = wrapUserMap(this, null);
				super.putRaw((String) key, created);
				return created;
			}
			return map;
		}

		public Map putUser(String key, Map t) {
			return (Map) super.putRaw(key, UserMap.wrapUserMap(this, t));
		}

		@Override
		public Object put(Object key, Object value) {
			return putUser((String) key, (Map) value);
		}

		@Override
		public void putAll(Map t) {
			// loadSetting adds stored records through this method, so expired records are dropped
			// whenever the setting is read.
			Map tmp = new HashMap();
			for (Object k : t.keySet()) {
				Map v = (Map) t.get(k);
				// The trailing l makes the last multiplication long. 1000*60*60*24 is 86,400,000
				// and still fits in an int, but times 30 it is 2,592,000,000, which is above the
				// int maximum of 2,147,483,647. Records whose timestamp is older than 30 days are
				// left out of the loaded map, and each value must hold its "timestamp" as a Long.
				if (!GriddlerUtils.isExpired((Long) v.get("timestamp"), 1000 * 60 * 60 * 24 * 30l)) {
					tmp.put((String) k, wrapUserMap(this, (Map) t.get(k)));
				}
			}
			super.putAll(tmp);
		}
	}

	/**
	 * Locates or copies the database file, opens it and binds all DbAware
	 * default option objects to this instance. Any failure is kept in initError.
	 */
	public PuzzleDatabase(Context context) {
		this.context = context;
		try {
			// The file must be chosen, and copied if missing, before the helper is built on it.
			openOrCopyDatabase();
			this.helper = new GrDatabaseHelper(context, dbFile, TABLES);
			reopenDatabase();
			// Binding happens after the database is open, so bound defaults can save at once. A
			// failure anywhere above leaves them unbound.
			for (Map.Entry value : (Set<Map.Entry>) DEFAULTS.entrySet()) {
				if (value.getValue() instanceof DbAware) {
					// Bind nested objects so this instance can save them
					((DbAware) value.getValue()).bind(this, context.getString((Integer) value.getKey()));
				}
			}
		} catch (Exception e) {
			initError = e;
		}
		// This is set whether or not setup failed, so isReady can report the error instead of
		// waiting.
		loading = false;
	}

	/**
	 * Starts the background progress refresh thread.
	 * The thread walks all filters outside the trash, counts matching puzzles and
	 * stores progress/max values into progressCache. The optional callback is invoked
	 * when calculation finishes, or at once if a refresh is already running.
	 */
	public void refreshProgress(final Runnable callback) {
		// A call while a refresh is running does not wait. Its callback runs at once on the
		// caller's thread, before any new values exist.
		if (updateThread == null) {
			updateThread = new Thread() {
				@Override
				public void run() {
					ArrayList filters = listFilters("source <> " + Enums.SourceEnum.TRASH.ordinal());
					for (Object item : filters) {
						SavedFilter filter = (SavedFilter) item;
						try {
							String name = filter.getName();
							// Every listed filter gets an entry. Filters with isBuiltInApplication
							// get both values. Complete and incomplete filters get "progress", and
							// only complete ones also get "max". All others stay empty.
							if (!progressCache.containsKey(name)) {
								progressCache.put(name, new ConcurrentHashMap());
							}
							if (filter.isBuiltInApplication()) {
								((Map) progressCache.get(name)).put("progress", countPuzzles(filter
										.getFilter() + " AND finished = 1"));
								((Map) progressCache.get(name)).put("max", countPuzzles(filter
										.getFilter()));
							} else if (filter.isComplete() || filter.isIncomplete()) {
								((Map) progressCache.get(name)).put("progress", countPuzzles(filter
										.getFilter()));
								if (filter.isComplete()) {
									((Map) progressCache.get(name)).put("max",
											countAllPuzzles());
								}
							}
						} catch (Exception e) {
							// A failing filter is logged, and the walk goes on with the next one.
							Log.e(LOG_TAG, e.getMessage(), e);
						}
					}
					// The callback runs on the worker thread, not the caller's.
					if (callback != null) {
						callback.run();
					}
					// Clearing the field lets the next call start a new thread.
					updateThread = null;
				}
			};
			updateThread.start();
		} else {
			if (callback != null) {
				callback.run();
			}
		}
	}

	/**
	 * Calculates the requested aggregates ("aggregate" or "aggregate:column") over the
	 * puzzles matching the where clause. With {@code cached} set, values read earlier are
	 * reused; all others are calculated in one query and cached.
	 */
	public final Map queryAggregates(List list, String where, boolean cached) {
		Map results = new LinkedHashMap();
		for (Object bucket : list) {
			// Every requested key is present from the start with 0. Callers can therefore read and
			// unbox any key even when there is no database, the name is unknown or the result is
			// NULL.
			results.put(bucket, 0);
		}
		if (database == null) {
			return results;
		}
		Aggregate totalPlayTime = ((Aggregate) aggregates.get("total_play_time"));
		// A positive setting value (in minutes) replaces the summed solve time.
		totalPlayTime.expression = getInt(R.string.Y3) > 0 ? String.valueOf(getInt(R.string.Y3) * 60000L)
				: "SUM(solve_time)";
		List queries = new ArrayList();
		for (int i = 0, s = list.size(); i < s; i++) {
			// An entry may be either "aggregate" or "aggregate:column"
			String name = (String) list.get(i);
			String[] parsedName = name.split(":");
			String statistic = parsedName.length > 1 ? parsedName[1] : "";
			Aggregate aggregate = (Aggregate) aggregates.get(parsedName[0]);
			if (aggregate != null) {
				// Cached results are keyed by aggregate and column only, not by the where clause.
				// With cached set, a value read under one where clause is returned for any other.
				if (cached && aggregate.results.get(statistic) != null) {
					// Use cached values if present
					results.put(name, ((Number) aggregate.results.get(statistic)));
				} else {
					// One aggregate expression is rendered for this stat entry.
					queries.add(new StringBuilder(String.format(aggregate.expression, statistic))
							.append(" AS '").append(name).append("'").toString());
				}
			}
		}
		if (queries.isEmpty()) {
			return results;
		}
		// With two keys this is, for example, SELECT COUNT(*) AS 'total_puzzle_count', MAX(width)
		// AS 'max:width' FROM griddlers WHERE <where>. Only one row comes back.
		Cursor cursor = database.rawQuery(String.format(Locale.ENGLISH, //
				"SELECT %s FROM %s WHERE %s", //
				TextUtils.join(", ", queries), //
				"griddlers", where), null);
		try {
			if (cursor.moveToFirst()) {
				// One row is returned and each aliased column becomes a stat result.
				for (int x = 0, s = cursor.getColumnCount(); x < s; x++) {
					String name = cursor.getColumnName(x);
					String[] parsedName = name.split(":");
					String statistic = parsedName.length > 1 ? parsedName[1] : "";
					// A NULL result, such as MIN or AVG over no matching rows, matches neither
					// case. The entry keeps the 0 put in at the start, and nothing is cached for
					// it.
					switch (cursor.getType(x)) {
					case Cursor.FIELD_TYPE_FLOAT:
						results.put(name, cursor.getFloat(x));
						((Aggregate) aggregates.get(parsedName[0])).results.put(statistic,
								cursor.getFloat(x));
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						results.put(name, cursor.getLong(x));
						((Aggregate) aggregates.get(parsedName[0])).results.put(statistic,
								cursor.getLong(x));
						break;
					}
				}
			}
		} finally {
			cursor.close();
		}
		return results;
	}

	/**
	 * Inserts the filter as a new row, keeping its id if it is not negative.
	 */
	public static long insertFilterRow(SQLiteDatabase db, SavedFilter filter) {
		return writeFilter(db, true, filter.getId(), filter.getName(), filter.getDescription(),
				filter.getFilter(), filter.getSource(), filter.getRank(), filter.getViewType(),
				filter.getIconName());
	}

	/**
	 * Updates the filter row with the filter's id.
	 */
	public static long updateFilterRow(SQLiteDatabase db, SavedFilter filter) {
		return writeFilter(db, false, filter.getId(), filter.getName(), filter.getDescription(),
				filter.getFilter(), filter.getSource(), filter.getRank(), filter.getViewType(),
				filter.getIconName());
	}

	/**
	 * Deletes the filter row with the given id.
	 */
	public static void deleteFilterRow(SQLiteDatabase db, long id) {
		db.delete("filters", "id=" + id, null);
	}

	/**
	 * Reads the filter row with the given id, or null if there is none.
	 */
	public static SavedFilter readFilter(SQLiteDatabase db, long id) {
		Cursor cursor = db.query("filters", null, "id=" + id, null, null, null, null);
		try {
			return cursor.moveToFirst() ? new SavedFilter(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Inserts or updates a filter row in the filters table.
	 * Returns the new row id or the number of updated rows, -1 on error.
	 */
	public static long writeFilter(SQLiteDatabase db, boolean insert, long id, String name,
			String description, String filter, Enums.SourceEnum source, long rank,
			Enums.ViewMode viewType, String iconName) {
		try {
			ContentValues contentValues = new ContentValues();
			// A negative id leaves the column out so SQLite assigns one. On update the id only
			// selects the row.
			if (id >= 0 && insert) {
				contentValues.put("id", id);
			}
			contentValues.put("name", name);
			contentValues.put("description", description);
			contentValues.put("filter", filter);
			contentValues.put("source", source.ordinal());
			contentValues.put("rank", rank);
			contentValues.put("view_type", viewType.ordinal());
			contentValues.put("icon", iconName);
			if (insert) {
				return db.insert("filters", null, contentValues);
			} else {
				return db.update("filters", contentValues, "id=" + id, null);
			}
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, "Error", e);
			return -1;
		}
	}

	/**
	 * Counts all visible puzzles.
	 */
	public int countAllPuzzles() {
		return countPuzzlesInRange(0, Long.MAX_VALUE);
	}

	/**
	 * Counts the visible puzzles whose id lies between min and max.
	 */
	public int countPuzzlesInRange(long min, long max) {
		return ((Number) queryAggregates(//
				List.of("total_puzzle_count"), //
				DbConstants.VISIBLE_FILTER + " AND "
						+ String.format(Locale.ENGLISH, "%s BETWEEN %s AND %s", //
								"id", min, max), //
				false).get("total_puzzle_count")).intValue();
	}

	/**
	 * Counts the puzzles matching the where clause.
	 */
	public int countPuzzles(String where) {
		return ((Number) queryAggregates(//
				List.of("total_puzzle_count"), //
				where, //
				false).get("total_puzzle_count")).intValue();
	}

	/**
	 * Looks up the full name of an application puzzle whose name contains the given
	 * English name; returns the given name if none is found.
	 */
	public String findPuzzleName(String englishName) {
		try {
			// This matches names containing "en:<name>," with quotes doubled for SQL. Any error
			// returns the input unchanged.
			Cursor cursor = queryPuzzles("source = " + Enums.SourceEnum.APPLICATION.ordinal()
					+ " AND name LIKE '%en:" + englishName.replace("'", "''") + ",%'", null,
					Enums.ColumnSet.LIST_DATA);
			try {
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex("name"));
				}
			} finally {
				cursor.close();
			}
			return englishName;
		} catch (Exception e) {
			return englishName;
		}
	}

	/**
	 * Gives the name unchanged when no puzzle has it, else the name with the first free number
	 * in brackets, for example "Cat (2)".
	 */
	public String uniqueName(String name) {
		String candidate = name;
		for (int number = 2; ; number++) {
			try (Cursor cursor = database.query("griddlers", new String[]{"id"}, "name = ?",
					new String[]{candidate}, null, null, null)) {
				if (!cursor.moveToFirst())
					return candidate;
			}
			candidate = name + " (" + number + ")";
		}
	}

	/** The schema version of the open database. */
	public int getValue() {
		return database.getVersion();
	}

	/**
	 * @return the initialisation error, or null
	 */
	public Exception getInitError() {
		return initError;
	}

	/**
	 * Clears the stored initialisation error.
	 */
	public void clearInitError() {
		this.initError = null;
	}

	/**
	 * @return the current database file
	 */
	public File getDatabaseFile() {
		return dbFile;
	}

	/**
	 * Runs the SQL query and returns the result as CSV text; blob values are shown as "<BLOB>".
	 */
	public String exportQueryAsCsv(String sql) {
		StringBuilder csv = new StringBuilder();
		Cursor cursor = database.rawQuery(sql, null);
		try {
			String[] columns = cursor.getColumnNames();
			for (int i = 0; i < columns.length; i++) {
				csv.append(columns[i]);
				if (i < columns.length - 1) {
					csv.append(" ,");
				}
			}
			csv.append("\n");
			// Fields are separated by " ,". SQL NULL prints as the text null, because
			// String.valueOf turns a null string into "null".
			while (cursor.moveToNext()) {
				for (int i = 0; i < columns.length; i++) {
					String value = cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<BLOB>" : String
							.valueOf(cursor.getString(i));
					// Handle commas, quotes and newlines in field values
					if (value.contains(",") || value.contains("\"") || value.contains("\n")
							|| value.contains("\r")) {
						// For example, say "hi" becomes "say ""hi""" with surrounding quotes.
						value = "\"" + value.replace("\"", "\"\"") + "\"";
					}
					csv.append(value);
					if (i < columns.length - 1) {
						csv.append(" ,");
					}
				}
				csv.append("\n");
			}
		} finally {
			cursor.close();
		}
		return csv.toString();
	}

	/**
	 * Loads the stored option value, or the default when nothing has been saved yet.
	 * Values are cached in OPTION_CACHE so that repeated getter calls do not hit the DB.
	 */
	public final Object getSetting(int resId) {
		// The cache is static and shared by all instances, keyed by resource id. A null default is
		// never cached, so it is reloaded and reported on each call.
		if (OPTION_CACHE.get(resId) == null) {
			OPTION_CACHE.put(resId, loadSetting(context.getString(resId), getDefault(resId)));
		}
		return OPTION_CACHE.get(resId);
	}

	/**
	 * Stores an option value in the options table.
	 * Sets are saved as JSON arrays, maps as JSON objects and enums as their ordinal value.
	 */
	public final void writeSetting(String name, Object value) {
		if (database != null) {
			String string = null;
			if (value instanceof Set) {
				string = new JSONArray((Set) value).toString();
			} else if (value instanceof Map) {
				string = new JSONObject((Map) value).toString();
			} else if (value instanceof Enum) {
				string = String.valueOf(((Enum) value).ordinal());
			} else {
				string = String.valueOf(value);
			}
			ContentValues contentValues = new ContentValues();
			contentValues.put("name", name);
			contentValues.put("value", string);
			// Try update row first.
			// If updating row does not affect, insert new row.
			if (database.update("options", contentValues, new StringBuilder(
					"name").append("='").append(name).append("'").toString(), null) == 0) {
				try {
					database.insert("options", null, contentValues);
				} catch (Throwable t) {
					Log.e("GrDatabase::setSetting", "Setting can not be set: " + t);
				}
			}
		}
	}

	/**
	 * Reads an option from the options table and converts it to the type of the
	 * given default value. Returns the default if no usable value is stored, and
	 * null (after reporting) if the default is null.
	 */
	public final Object loadSetting(String setting, Object value) {
		if (value == null) {
			Guards.reportError("Default value can not be null!");
			return null;
		}
		if (database == null) {
			return value;
		}
		Cursor cursor = database.query("options", null, new StringBuilder(
				"name").append("='").append(setting).append("'").toString(), null,
				null, null, null);
		try {
			Object result = null;
			if (cursor.moveToFirst()) {
				String rawValue = cursor.getString(cursor
						.getColumnIndex("value"));
				// Parse the text back into the type of the default value.
				if (value instanceof String) {
					result = rawValue;
				} else {
					if (value instanceof Boolean) {
						// Only "1" or "true", in any case, read as true; any other text reads as
						// false.
						result = "1".equalsIgnoreCase(rawValue) || "true".equalsIgnoreCase(rawValue);
					} else if (value instanceof Integer) {
						// A non-numeric value throws out of loadSetting. The typed getters catch
						// it and store the default over it.
						result = Integer.parseInt(rawValue);
					} else if (value instanceof Long) {
						result = Long.parseLong(rawValue);
					} else if (value instanceof Double) {
						result = Double.parseDouble(rawValue);
					} else if (value instanceof Set) {
						try {
							// The default's own class is copied and the stored values are added on
							// top, so default entries stay unless the stored JSON overrides them.
							// The copy is bound again so it saves under this setting.
							result = value.getClass().getConstructor(Collection.class)
									.newInstance(value);
							((Set) result).addAll(GriddlerUtils.jsonToSet(rawValue));
							if (value instanceof DbAware) {
								((DbAware) result).bind(this, setting);
							}
						} catch (Exception e) {
							Log.e(LOG_TAG, e.getMessage(), e);
						}
					} else if (value instanceof Map) {
						try {
							result = value.getClass().getConstructor(Map.class).newInstance(value);
							((Map) result).putAll(GriddlerUtils.jsonToMap(rawValue));
							if (value instanceof DbAware) {
								((DbAware) result).bind(this, setting);
							}
						} catch (Exception e) {
							Log.e(LOG_TAG, e.getMessage(), e);
						}
					} else if (value instanceof Enum) {
						int ordinal = 0;
						// Enums are stored by ordinal value and converted back through values().
						try {
							// Unparsable text falls back to ordinal 0. An ordinal past the end
							// makes Array.get throw, which is logged, and the default is returned.
							ordinal = Integer.parseInt(rawValue);
						} catch (Exception e1) {}
						try {
							result = Array.get(
									value.getClass().getMethod("values").invoke(null, (Object[]) null),
									ordinal);
						} catch (Exception e) {
							Log.e(LOG_TAG, e.getMessage(), e);
						}
					}
				}
			}
			// When no row is stored, or nothing could be parsed, the default object itself is
			// returned. For DbAware defaults that is the shared instance in DEFAULTS, which the
			// constructor has already bound. Changing it therefore both alters the default and
			// writes the setting.
			return result != null ? result : value;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Writes a non-null setting value and also updates the in-memory cache.
	 * The same value object is returned.
	 */
	public Object putSetting(int resId, Object value) {
		// A null value is ignored: nothing is cached or written, and null is returned.
		if (value != null) {
			OPTION_CACHE.put(resId, value);
			writeSetting(context.getString(resId), value);
		}
		return value;
	}

	/**
	 * Returns true if a non-empty value is stored for the setting.
	 */
	public boolean hasStoredSetting(int resId) {
		// Passing "" as the default makes loadSetting return the raw text. The result is false for
		// no row, a NULL value or an empty stored string.
		return !((String) loadSetting(context.getString(resId), "")).isEmpty();
	}

	/**
	 * Closes the current writable connection.
	 */
	public final void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}

	/**
	 * Opens the writable connection through the helper.
	 */
	public final void reopenDatabase() {
		// Another file holds other options.
		OPTION_CACHE.clear();
		database = helper.getWritableDatabase();
	}

	/**
	 * Replaces the current database file with the given file.
	 * Unless {@code skipCheck} is set, the source file must pass an
	 * integrity check before the copy is allowed.
	 */
	public void restoreFrom(File inputFile, boolean skipCheck) throws Exception {
		if (skipCheck || isIntegrityOk(inputFile.getAbsolutePath())) {
			// The integrity check runs on the source before the current connection is closed, so a
			// rejected file leaves the open database untouched.
			closeDatabase();
			FilesKt.copyTo(inputFile, dbFile, true, 8192);
			reopenDatabase();
		} else {
			throw new Exception("Db integrity check failed!");
		}
	}

	/**
	 * Exports the full database file to the provided stream.
	 */
	public void exportTo(OutputStream outputStream) throws IOException {
		// The connection is closed while the file is copied so the stream gets a complete file,
		// then it is reopened, also when the copy fails.
		closeDatabase();
		try {
			GriddlerUtils.copyFileToStream(dbFile, outputStream);
		} finally {
			reopenDatabase();
		}
	}

	/**
	 * Copies the current database file to the requested backup location.
	 */
	public void backupTo(File backupFile) {
		// The connection is closed during the copy so the backup holds a complete file, and
		// reopened also when the copy fails.
		closeDatabase();
		try {
			FilesKt.copyTo(dbFile, backupFile, true, 8192);
		} finally {
			reopenDatabase();
		}
	}

	/**
	 * Switches to the database file in the given directory. With {@code keep} the current
	 * database (and its journal) is moved there; otherwise it is backed up and deleted.
	 */
	public void replaceDatabase(File filesDir, boolean keep) {
		closeDatabase();
		File dbFile = this.dbFile;
		String exteralDbFileName = this.dbFile.getAbsolutePath() + "-journal";
		File journal = new File(exteralDbFileName);
		File newDb = new File(filesDir, "gridswan.db");
		if (keep) {
			// The rollback journal moves with the file, so pending changes stay with it.
			FilesKt.copyTo(this.dbFile, newDb, true, 8192);
			this.dbFile.delete();
			if (journal.exists()) {
				FilesKt.copyTo(journal, new File(newDb.getAbsolutePath() + "-journal"), true, 8192);
				journal.delete();
			}
		} else {
			// The current file is backed up under a generated name before it is deleted.
			backupTo(new File(AppConstants.dbBackupDir, GriddlerUtils.createDatabaseName()));
			// backupTo reopened the old file.
			closeDatabase();
			dbFile.delete();
			journal.delete();
		}
		this.dbFile = newDb;
		// The helper is tied to a file path, so a new one is built for the new file.
		helper = new GrDatabaseHelper(context, newDb, TABLES);
		reopenDatabase();
	}

	public void setFavourite(long puzzleId, int newFavouriteValue) {
		ContentValues values = new ContentValues();
		values.put("favourite", newFavouriteValue);
		database.update("griddlers", values, "id="
				+ puzzleId, null);
	}

	public void setMiscData(long puzzleId, HashMap miscData) {
		ContentValues values = new ContentValues();
		values.put("misc_data", GriddlerUtils.serializeObject(miscData));
		database.update("griddlers", values, "id="
				+ puzzleId, null);
	}

	/**
	 * Sets the puzzle's pack number to -1.
	 */
	public void clearPackNo(long puzzleId) {
		ContentValues values = new ContentValues();
		values.put("pack_no", -1);
		database.update("griddlers", values, "id="
				+ puzzleId, null);
	}

	/**
	 * Changes the source of a puzzle and returns the number of updated rows.
	 */
	public int setPuzzleSource(long puzzleId, Enums.SourceEnum source) {
		ContentValues values = new ContentValues();
		values.put("source", source.ordinal());
		return database.update("griddlers", values, "id=" + puzzleId, null);
	}

	/**
	 * Inserts one saved-filter record.
	 */
	public long insertFilter(SavedFilter filter) {
		return insertFilterRow(database, filter);
	}

	/**
	 * Updates an existing saved-filter record.
	 */
	public long updateFilter(SavedFilter filter) {
		if ((database == null) || filter == null) {
			return -1;
		}
		return updateFilterRow(database, filter);
	}

	/**
	 * Finds a filter by id in the database, then among the built-in defaults.
	 */
	public SavedFilter getFilterById(long id) {
		for (Object item : listFilters("id=" + id)) {
			SavedFilter filter = (SavedFilter) item;
			// listFilters falls back to the built-in list when nothing matches, so the result may
			// hold filters with other ids. This check drops them.
			if (filter.getId() == id) {
				return filter;
			}
		}
		// Ids 1 to 12 resolve from the built-in list even if the filters table has no such row.
		for (Object item : fillDefaultFilters(null)) {
			SavedFilter filter = (SavedFilter) item;
			if (filter.getId() == id) {
				return filter;
			}
		}
		return null;
	}

	/**
	 * Finds a filter by name in the database, then among the built-in defaults.
	 */
	public SavedFilter getFilterByName(String name) {
		for (Object item : listFilters("name = '" + name.replace("'", "''") + "'")) {
			SavedFilter filter = (SavedFilter) item;
			if (filter.getName().equals(name)) {
				return filter;
			}
		}
		for (Object item : fillDefaultFilters(null)) {
			SavedFilter filter = (SavedFilter) item;
			if (filter.getName().equals(name)) {
				return filter;
			}
		}
		return null;
	}

	/**
	 * Loads preview data of up to {@code limit} puzzles matching the where clause,
	 * sorted by id.
	 */
	public List listPuzzles(String where, String orderBy, int limit) {
		List puzzles = new ArrayList();
		Cursor puzzleCursor = database.query("griddlers", //
				Enums.ColumnSet.PREVIEW_DATA.getColumns(), //
				where, null, null, null, orderBy, String.valueOf(limit));
		GrGriddlersTableData puzzle;
		try {
			if (puzzleCursor.moveToFirst()) {
				do {
					puzzle = new GrGriddlersTableData(puzzleCursor, Enums.ColumnSet.PREVIEW_DATA);
					puzzles.add(puzzle);
				} while (puzzleCursor.moveToNext());
			}
		} finally {
			puzzleCursor.close();
		}
		// Rows are sorted again by id after the query. So orderBy only decides which rows the
		// limit keeps, not the order they come back in.
		puzzles.sort(new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return Long.compare(((GrGriddlersTableData) lhs != null ? ((GrGriddlersTableData) lhs).getId() : 0),
						((GrGriddlersTableData) rhs != null ? ((GrGriddlersTableData) rhs).getId() : 0));
			}
		});
		return puzzles;
	}

	/**
	 * Returns the largest width multiplied by the largest height of the visible puzzles.
	 */
	public int getTotalCellCount() {
		// Max width and max height may come from different puzzles: 30x10 and 10x40 give 30*40 =
		// 1200. The values are taken from the cache when present.
		Map values = queryAggregates(//
				List.of("max:width", "max:height"), //
				DbConstants.VISIBLE_FILTER, true);
		return //
		(((Number) values.get("max:width")).intValue()) * //
				((Number) values.get("max:height")).intValue();
	}

	/**
	 * Returns the minimum and maximum of the column over the visible puzzles.
	 */
	public int[] getRange(String column) {
		int[] range = new int[2];
		Map values = queryAggregates(//
				List.of("min:" + column, "max:" + column), //
				DbConstants.VISIBLE_FILTER, true);
		// With no visible puzzles, both ends are 0.
		range[0] = ((Number) values.get("min:" + column)).intValue();
		range[1] = ((Number) values.get("max:" + column)).intValue();
		return range;
	}

	public Map queryStats(List aggregates) {
		return queryAggregates(aggregates, DbConstants.VISIBLE_FILTER, false);
	}

	/**
	 * @return the total play time of the visible puzzles in milliseconds
	 */
	public long getTotalPlayTime() {
		return ((Number) queryAggregates(List.of("total_play_time"),
				DbConstants.VISIBLE_FILTER, true).get("total_play_time")).longValue();
	}

	/**
	 * Clears the given list (or a new one) and fills it with the built-in application filters.
	 */
	public final ArrayList fillDefaultFilters(ArrayList result) {
		if (result == null) {
			result = new ArrayList();
		}
		result.clear();
		final String defaultFilter = DbConstants.BASE_CLAUSE //
				+ " AND (color_count <= 2)" //
				+ " AND (triangle = 0)" //
				+ " AND (multi = 0)" //
				;
		// The ?search_term? placeholders stay in the stored clause. isValidQuery replaces them
		// with 0 when checking syntax.
		result.add(new SavedFilter(1, "search", null, DbConstants.BASE_CLAUSE
				+ " AND ((name LIKE '%?search_term?%')"
				+ " OR (creator LIKE '%?search_term?%')"
				+ " OR (id = '?search_term?'))", Enums.SourceEnum.APPLICATION, 1,
				Enums.ViewMode.LIST, null));
		// Cell-count bands: 15x15 = 225 is medium, 20x20 = 400 is still medium and 20x21 = 420 is
		// large. These three also exclude puzzles with more than two colours, triangle puzzles and
		// multi puzzles.
		result.add(//
				new SavedFilter(2, "small", null, defaultFilter + "AND (width*height <= 200)",
						Enums.SourceEnum.APPLICATION, 2, Enums.ViewMode.LIST, null));
		result.add(//
				new SavedFilter(3, "medium", null, defaultFilter
						+ " AND (width*height > 200) AND (width*height <= 400)",
						Enums.SourceEnum.APPLICATION, 3, Enums.ViewMode.LIST, null));
		result.add(//
				new SavedFilter(4, "large", null, defaultFilter + " AND (width*height > 400)",
						Enums.SourceEnum.APPLICATION, 4, Enums.ViewMode.LIST, null));
		result.add(//
				new SavedFilter(5, "colored", null, DbConstants.BASE_CLAUSE + " AND (color_count > 2)",
						Enums.SourceEnum.APPLICATION, 5, Enums.ViewMode.LIST, null));
		result.add(//
				new SavedFilter(6, "advanced", null, DbConstants.BASE_CLAUSE
						+ " AND (color_count <= 2) AND (multi > 0)",
						Enums.SourceEnum.APPLICATION, 6, Enums.ViewMode.LIST, null));
		result.add(//
				new SavedFilter(7, "triangle", null, DbConstants.BASE_CLAUSE + " AND (triangle > 0)",
						Enums.SourceEnum.APPLICATION, 7, Enums.ViewMode.LIST, null));
		result.add(//
				new SavedFilter(8, "incomplete", null, DbConstants.BASE_CLAUSE + " AND (progress > 0)",
						Enums.SourceEnum.APPLICATION, 8, Enums.ViewMode.LIST, null));
		result.add(//
				new SavedFilter(9, "complete", null, DbConstants.BASE_CLAUSE + " AND (finished > 0)",
						Enums.SourceEnum.APPLICATION, 9, Enums.ViewMode.LIST, null));
		result.add(//
				new SavedFilter(10, "myfavourites", null, DbConstants.BASE_CLAUSE + " AND (favourite = 1)",
						Enums.SourceEnum.APPLICATION, 10, Enums.ViewMode.LIST, null));
		result.add(//
				new SavedFilter(11, "mygriddlers", null,
						DbConstants.MY_GRIDDLERS_FILTER, Enums.SourceEnum.APPLICATION, 11,
						Enums.ViewMode.LIST, null));
		result.add(//
				new SavedFilter(12, "trash", null, DbConstants.TRASH_FILTER,
						Enums.SourceEnum.TRASH, 12, Enums.ViewMode.LIST, null));
		return result;
	}

	/**
	 * Loads the filters matching the where clause, ordered by rank. If none are found
	 * or the query fails, the built-in application filters are returned instead.
	 */
	public ArrayList listFilters(String where) {
		// An empty table, a where clause that matches nothing and a failed query all yield the
		// twelve built-in filters.
		ArrayList filters = new ArrayList();
		try {
			Cursor filterCursor = database.query("filters", null, where, null, null, null,
					"rank ASC");
			try {
				if (filterCursor.moveToFirst()) {
					do {
						filters.add(new SavedFilter(filterCursor));
					} while (filterCursor.moveToNext());
				} else {
					Log.e(LOG_TAG, "No filters found!");
					fillDefaultFilters(filters);
				}
			} finally {
				filterCursor.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error", e);
			fillDefaultFilters(filters);
		}
		return filters;
	}

	public GrGriddlersTableData getPuzzle(long puzzleId) {
		return readPuzzle(database, puzzleId, Enums.ColumnSet.ALL_DATA);
	}

	public GrGriddlersTableData loadPuzzle(long puzzleId, Enums.ColumnSet type) {
		return readPuzzle(database, puzzleId, type);
	}

	/**
	 * Returns whether a puzzle exists locally, is a user puzzle or needs an update
	 * to the given version.
	 */
	public Enums.ExistenceState getPuzzleStatus(long puzzleId, int remoteVersion) {
		// No database gives NONE, which differs from DOESNT_EXIST.
		if (database == null) {
			return Enums.ExistenceState.NONE;
		}
		Enums.ExistenceState result = Enums.ExistenceState.DOESNT_EXIST;
		Cursor remotePuzzleCursor = database
				.rawQuery(String.format(Locale.ENGLISH, //
						"SELECT %s, %s, %s FROM %s WHERE %s = %d", //
						"id", //
						"source", //
						"version", //
						"griddlers", //
						"id", //
						puzzleId), null);
		try {
			if (remotePuzzleCursor.moveToFirst() && remotePuzzleCursor.getCount() > 0) {
				Enums.SourceEnum source = Enums.SourceEnum.value(
						remotePuzzleCursor.getInt(remotePuzzleCursor
								.getColumnIndex("source")));
				int localVersion = remotePuzzleCursor.getInt(remotePuzzleCursor
						.getColumnIndex("version"));
				// A user puzzle is reported as such whatever the versions. A negative
				// remoteVersion never yields NEEDS_UPDATE.
				if (source == Enums.SourceEnum.USER) {
					result = Enums.ExistenceState.USER_GRIDDLERS;
				} else if (remoteVersion >= 0 && remoteVersion > localVersion) {
					result = Enums.ExistenceState.NEEDS_UPDATE;
				} else {
					result = Enums.ExistenceState.EXISTS;
				}
			}
		} finally {
			remotePuzzleCursor.close();
		}
		return result;
	}

	/**
	 * Queries puzzles; unfinished puzzles come first unless the order already uses "finished".
	 */
	public Cursor queryPuzzles(String where, String order, Enums.ColumnSet type) {
		// A null order becomes "finished ASC, null". The constant NULL term does not change the
		// sort.
		if (order == null || !order.contains("finished")) {
			order = "finished ASC, " + order;
		}
		return database
				.query("griddlers", type.getColumns(), where, null,
						null, null, order);
	}

	/**
	 * Inserts a puzzle that contains actual game data into the database and
	 * returns the generated row id.
	 */
	public long insertPuzzleWithData(String name, int width, int height, byte[] data,
			byte[] solution, Enums.SourceEnum source, int colorCount, String creator, int triangle,
			int multi, int multiWidth, int multiHeight) {

		return writePuzzle(database, true, -1, name, source, width, height, data, null, solution,
				colorCount, creator, triangle, multi, multiWidth, multiHeight, null, 0, 0, 0, 0, 0,
				0, 0, 0);

	}

	/**
	 * Inserts an empty two-colour user puzzle and returns the generated row id.
	 */
	public long insertUserPuzzle(String name, int width, int height, String creator, int multi,
			int multiWidth, int multiHeight) {
		return writePuzzle(database, true, -1, name, Enums.SourceEnum.USER, width, height, null,
				null, null, 2, creator, 0, multi, multiWidth, multiHeight, null, 0, 0, 0, 0, 0,
				0, 0, 0);
	}

	/**
	 * Deletes the puzzle row with the given id.
	 */
	public void deletePuzzleById(long puzzleId) {
		deletePuzzleRow(database, puzzleId);
	}

	public static void deletePuzzleRow(SQLiteDatabase db, long puzzleId) {
		db.delete("griddlers", "id=" + puzzleId, null);
	}

	/**
	 * Deletes the saved filter with the given id.
	 */
	public void deleteFilterById(long filterId) {
		deleteFilterRow(database, filterId);
	}

	/**
	 * Sets the backup time of a puzzle and returns the number of updated rows.
	 */
	public int updateBackupTime(long puzzleId, long backupTime) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("backup_time", backupTime);
		return database.update("griddlers", contentValues, "id"
				+ "=" + puzzleId, null);
	}

	/**
	 * Returns a boolean setting. If the stored value cannot be used, the default
	 * (or false) is stored and returned.
	 */
	public boolean getBoolean(int resId) {
		try {
			return (Boolean) getSetting(resId);
		} catch (Exception e) {
			// Reaching here means the stored value was not a Boolean. Storing the default
			// overwrites it, so the next read succeeds.
			return (Boolean) putSetting(resId, (Boolean) GriddlerUtils
					.firstNonNull(new Boolean[]{(Boolean) getDefault(resId), Boolean.FALSE}));
		}
	}

	/**
	 * Returns a long setting. If the stored value cannot be used, the default
	 * (or 0) is stored and returned.
	 */
	public long getLong(int resId) {
		try {
			return (Long) getSetting(resId);
		} catch (Exception e) {
			return (Long) putSetting(resId,
					(Long) GriddlerUtils.firstNonNull(new Long[]{(Long) getDefault(resId), 0L}));
		}
	}

	/**
	 * Returns a map setting. If the stored value cannot be used, the default
	 * (or an empty map) is stored and returned.
	 */
	public Map getMap(int resId) {
		try {
			return (Map) getSetting(resId);
		} catch (Exception e) {
			return (Map) putSetting(resId, //
					(ConcurrentHashMap) GriddlerUtils
							.firstNonNull(new ConcurrentHashMap[]{(ConcurrentHashMap) getDefault(resId),
									new ConcurrentHashMap()}));
		}
	}

	/**
	 * Returns the default value declared for a setting.
	 */
	public static Object getDefault(int key) {
		return DEFAULTS.get(key);
	}

	/**
	 * Returns an enum setting. If the stored value cannot be used, the default
	 * (or the first constant of its enum) is stored and returned.
	 */
	public Enum getEnum(int resId) {
		try {
			return (Enum) getSetting(resId);
		} catch (Exception e) {
			// With no default, getClass throws and the catch swallows it. putSetting then ignores
			// the null and null is returned.
			Enum defaultValue = (Enum) getDefault(resId);
			Enum[] candidates = new Enum[]{defaultValue, null};
			try {
				candidates[1] = (Enum) Array.get(defaultValue.getClass().getMethod("values")
						.invoke(null, (Object[]) null), 0);
				defaultValue = (Enum) GriddlerUtils.firstNonNull(candidates);
			} catch (Exception e1) {}
			return (Enum) putSetting(resId, defaultValue);
		}
	}

	/**
	 * Returns an int setting. If the stored value cannot be used, the default
	 * (or 0) is stored and returned.
	 */
	public int getInt(int resId) {
		try {
			return (Integer) getSetting(resId);
		} catch (Exception e) {
			return (Integer) putSetting(resId,
					(Integer) GriddlerUtils.firstNonNull(new Integer[]{(Integer) getDefault(resId), 0}));
		}
	}

	/**
	 * @return true once construction is done and either an initialisation error
	 *         was recorded or the helper reports it is ready
	 */
	public boolean isReady() {
		// A recorded initError counts as ready, so callers stop waiting and can show the error.
		return loading == false
				&& (initError != null || (helper != null && helper.isNotUpgrading()));
	}

	/**
	 * Returns a string setting. If the stored value cannot be used, the default
	 * (or an empty string) is stored and returned.
	 */
	public String getString(int resId) {
		try {
			return (String) getSetting(resId);
		} catch (Exception e) {
			return (String) putSetting(resId,
					(String) GriddlerUtils.firstNonNull(new String[]{(String) getDefault(resId), ""}));
		}
	}

	/**
	 * Returns the in-memory cache that stores filter progress values.
	 */
	public Map getProgressCache() {
		return progressCache;
	}

	/**
	 * Chooses the database file and copies the bundled database from assets
	 * if the file does not exist yet.
	 */
	public final void openOrCopyDatabase() throws IOException {
		// Prefer a database file in DATA_DIR; otherwise use the app's database path.
		File backupDbFile = new File(AppConstants.dbDir, "gridswan.db");
		// A file in DATA_DIR takes precedence over the app's own database path.
		if (backupDbFile.exists()) {
			this.dbFile = backupDbFile;
		} else {
			this.dbFile = context.getDatabasePath("gridswan.db");
		}
		if (dbFile.exists()) {
			// Opening with NO_LOCALIZED_COLLATORS skips Android's locale setup, so this open works
			// even when android_metadata is absent.
			SQLiteDatabase database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			try {
				// Android keeps the database locale in this table.
				database.execSQL("CREATE TABLE android_metadata (locale TEXT);");
			} catch (Exception t) {
				// An existing table is also accepted here.
			}
			database.close();
		} else {
			// A missing file is filled from the bundled asset.
			GriddlerUtils.copyAssetToFile(context, dbFile, "gridswan.db");
		}
	}

	/**
	 * Updates the columns of the given load mode for an existing puzzle.
	 */
	public long savePuzzle(GrGriddlersTableData data, Enums.ColumnSet type) {
		return writePuzzleColumns(database, data, type);
	}

	/**
	 * Selects only the columns of the given load mode and returns the mapped row, or null.
	 */
	public static GrGriddlersTableData readPuzzle(SQLiteDatabase database, long puzzleId,
			Enums.ColumnSet type) {
		Cursor cursor = database.query("griddlers", type.getColumns(), "id"
				+ "=" + puzzleId, null, null,
				null, null);
		try {
			return cursor.moveToFirst() ? new GrGriddlersTableData(cursor, type) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Inserts a new puzzle row with reset progress; a negative id lets SQLite generate one.
	 */
	public static long insertPuzzleRow(SQLiteDatabase database, GrGriddlersTableData data) {
		// Progress, solve time, finished, modify time and backup time are always written as 0.
		return writePuzzle(database, true, data.getId(), data.getName(), data.getSource(),
				data.getWidth(), data.getHeight(), data.getData(),
				data.getUserSolution(), data.getSolution(), data.getColorCount(),
				data.getCreator(), data.getTriangle(), data.getMulti(), data.getMultiWidth(),
				data.getMultiHeight(), data.getMiscData(), 0, 0, 0, 0, 0, data.getVersion(), data.getFavourite(), data.getPackNo());
	}

	/**
	 * Inserts a new puzzle row with reset progress.
	 */
	public long insertPuzzle(GrGriddlersTableData data) {
		return insertPuzzleRow(database, data);
	}

	/**
	 * Inserts or updates a full puzzle row.
	 * Returns the new row id or the number of updated rows, -1 on error.
	 */
	public static long writePuzzle(SQLiteDatabase database, boolean insert, long id, String name,
			Enums.SourceEnum source, int width, int height, byte[] data,
			byte[] userSolution, byte[] solution, int colorCount,
			String creator, int triangle, int multi, int multiWidth, int multiHeight,
			byte[] miscData, int progress, long solveTime, int finished, long modifyTime,
			long backupTime, int version, int favourite, int packNo) {
		try {
			ContentValues contentValues = new ContentValues();
			if (id >= 0 && insert) {
				contentValues.put("id", id);
			}
			contentValues.put("name", name);
			contentValues.put("data", data);
			contentValues.put("user_solution", userSolution);
			contentValues.put("solution", solution);
			contentValues.put("source", source.ordinal());
			contentValues.put("width", width);
			contentValues.put("height", height);
			contentValues.put("progress", progress);
			contentValues.put("solve_time", solveTime);
			contentValues.put("color_count", colorCount);
			contentValues.put("finished", finished);
			contentValues.put("creator", creator);
			contentValues.put("triangle", triangle);
			contentValues.put("multi", multi);
			contentValues.put("multi_width", multiWidth);
			contentValues.put("multi_height", multiHeight);
			contentValues.put("misc_data", miscData);
			contentValues.put("modify_time", modifyTime);
			contentValues.put("backup_time", backupTime);
			contentValues.put("version", version);
			contentValues.put("favourite", favourite);
			contentValues.put("pack_no", packNo);
			if (insert) {
				return database.insert("griddlers", null, contentValues);
			} else {
				return database.update("griddlers", contentValues, "id"
						+ "=" + id, null);
			}
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, "Error", e);
			return -1;
		}
	}

	/**
	 * Writes only player-controlled columns and the bookkeeping fields.
	 */
	public static long writeUserSolution(SQLiteDatabase database, boolean insert, long id,
			byte[] userSolution, byte[] miscData,
			int progress, long solveTime, int finished, long modifyTime, long backupTime) {
		try {
			ContentValues contentValues = new ContentValues();
			if (id >= 0 && insert) {
				contentValues.put("id", id);
			}
			contentValues.put("user_solution", userSolution);
			contentValues.put("progress", progress);
			contentValues.put("solve_time", solveTime);
			contentValues.put("finished", finished);
			contentValues.put("misc_data", miscData);
			contentValues.put("modify_time", modifyTime);
			contentValues.put("backup_time", backupTime);
			if (insert) {
				return database.insert("griddlers", null, contentValues);
			} else {
				return database.update("griddlers", contentValues, "id"
						+ "=" + id, null);
			}
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, "Error", e);
			return -1;
		}
	}

	/**
	 * Writes the metadata used by list views, leaving solve progress untouched.
	 */
	public static long writeGriddlerList(SQLiteDatabase database, boolean insert, long id, String name,
			int width, int height, String creator, int multi, int multiWidth,
			int multiHeight) {
		try {
			ContentValues contentValues = new ContentValues();
			if (id >= 0 && insert) {
				contentValues.put("id", id);
			}
			contentValues.put("name", name);
			contentValues.put("width", width);
			contentValues.put("height", height);
			contentValues.put("creator", creator);
			contentValues.put("multi", multi);
			contentValues.put("multi_width", multiWidth);
			contentValues.put("multi_height", multiHeight);
			if (insert) {
				return database.insert("griddlers", null, contentValues);
			} else {
				return database.update("griddlers", contentValues, "id"
						+ "=" + id, null);
			}
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, "Error", e);
			return -1;
		}
	}

	/**
	 * Updates the columns belonging to the given load mode; other modes return -1.
	 */
	public static long writePuzzleColumns(SQLiteDatabase database, GrGriddlersTableData data, Enums.ColumnSet type) {
		switch (type) {
		case ALL_DATA: {
			return writePuzzle(database, false, data.getId(), data.getName(), //
					data.getSource(), data.getWidth(), data.getHeight(), //
					data.getData(), data.getUserSolution(), data.getSolution(), //
					data.getColorCount(), data.getCreator(), data.getTriangle(), //
					data.getMulti(), data.getMultiWidth(), data.getMultiHeight(), //
					data.getMiscData(), data.getProgress(), data.getSolveTime(), //
					data.getFinished(), data.getModifyTime(), data.getBackupTime(), //
					data.getVersion(), data.getFavourite(), data.getPackNo() //
			);
		}
		case USER_DATA: {
			return writeUserSolution(database, false, data.getId(), //
					data.getUserSolution(), data.getMiscData(), //
					data.getProgress(), data.getSolveTime(), data.getFinished(), //
					data.getModifyTime(), data.getBackupTime() //
			);
		}
		case LIST_DATA: {
			return writeGriddlerList(database, false, data.getId(), data.getName(), //
					data.getWidth(), data.getHeight(), //
					data.getCreator(), data.getMulti(), //
					data.getMultiWidth(), data.getMultiHeight() //
			);
		}
		}
		// Any other load mode writes nothing.
		return -1;
	}

	/**
	 * Opens the SQLite file read-only and runs an integrity check.
	 * The method returns false on any exception instead of failing hard.
	 */
	public static boolean isIntegrityOk(String path) {
		// The file is opened read-only. Any failure, including a missing file or one that is not a
		// database, gives false.
		try (SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
			return database.isDatabaseIntegrityOk();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks whether the where clause is accepted by SQLite. With {@code explicit} set,
	 * placeholders like ?search_term? are replaced by 0 first.
	 */
	public boolean isValidQuery(String query, boolean explicit) {
		try {
			if (explicit) {
				// For example, "name LIKE '%?search_term?%'" becomes "name LIKE '%0%'". The query
				// is run and closed only to see whether SQLite accepts it.
				query = searchTermPattern.matcher(query).replaceAll("0");
			}
			database.query("griddlers", new String[]{"id"}, query, null, null, null, null).close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Resets all progress and options, tidies the creator column, compacts the
	 * database and copies it to the export directory.
	 */
	public void cleanUpAndCompact() {
		// Every row gets source ordinal 0 and loses its progress, user solution and misc data.
		database.execSQL("UPDATE griddlers " //
				+ "SET source = 0, solve_time = 0, user_solution = NULL, misc_data = NULL, " //
				+ "progress = 0, finished = 0;");
		database.execSQL("UPDATE griddlers " //
				+ "SET multi_width = 0, multi_height = 0 WHERE multi = 0;");
		// This strips line feeds (10) and carriage returns (13) from creator names.
		database.execSQL("UPDATE griddlers SET creator = " //
				+ "REPLACE(REPLACE(creator, CHAR(10), ''), CHAR(13), '') " //
				+ "WHERE creator LIKE '%' || CHAR(10) || '%' " //
				+ "OR creator LIKE '%' || CHAR(13) || '%';");
		database.execSQL("UPDATE griddlers " //
				+ "SET creator = NULL WHERE TRIM(creator) = '' OR creator = 'sample_author';");
		database.execSQL("DELETE FROM options;");
		// VACUUM runs last so the space freed by the updates and the options delete is reclaimed.
		// SQLite does not allow VACUUM inside a transaction.
		database.execSQL("VACUUM");
		// The database is closed before the copy so the exported file is complete.
		closeDatabase();
		try {
			FilesKt.copyTo(dbFile, new File(AppConstants.externalDir, "gridswan.db.ext"), true, 8192);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error", e);
		}
		reopenDatabase();
	}

	/**
	 * Executes the given SQL statement.
	 */
	public void execSql(String sql) {
		database.execSQL(sql);
	}

	/**
	 * Replaces the current database file with a fresh packaged database copy.
	 * User puzzles may be preserved by reading them first and reinserting them after
	 * the asset database is used again.
	 */
	public void resetDatabase(boolean keepUserPuzzles) throws IOException {
		ArrayList userPuzzles = new ArrayList();
		// User puzzles are read fully before the file is overwritten. Until they are reinserted
		// they exist only in memory.
		if (keepUserPuzzles) {
			Cursor puzzleCursor = queryPuzzles("source = "
					+ Enums.SourceEnum.USER.ordinal(), null, Enums.ColumnSet.ALL_DATA);
			try {
				if (puzzleCursor.moveToFirst()) {
					do {
						userPuzzles.add(new GrGriddlersTableData(puzzleCursor, Enums.ColumnSet.ALL_DATA));
					} while (puzzleCursor.moveToNext());
				}
			} finally {
				puzzleCursor.close();
			}
		}
		closeDatabase();
		GriddlerUtils.copyAssetToFile(context, dbFile, "gridswan.db");
		reopenDatabase();
		for (Object item : userPuzzles) {
			GrGriddlersTableData puzzle = (GrGriddlersTableData) item;
			// Clearing the id lets SQLite assign a new one that cannot clash with packaged rows.
			// insertPuzzleRow also writes progress, solve time and finished as 0, so kept puzzles
			// start unsolved.
			puzzle.setId(-1L);
			insertPuzzle(puzzle);
		}
	}

	/**
	 * Removes all persisted options and clears the cache in memory.
	 */
	public void resetAllSettings() {
		database.delete("options", null, null);
		OPTION_CACHE.clear();
	}

	/**
	 * Deletes one persisted option and removes the same entry from the cache.
	 */
	public void resetSetting(int resId) {
		if (database == null) {
			return;
		}
		// Removing the cache entry makes the next read go back to the database, which now yields
		// the default.
		database.delete("options", "name='" + context.getString(resId) + "'", null);
		OPTION_CACHE.remove(resId);
	}
}
