/*
 * Keeps the user's puzzle database in step with the database shipped in the app's assets. onCreate
 * builds every table from the AGrTableData definitions in the tables map. onUpgrade copies the
 * bundled "gridswan.db" asset to a cache file, opens it read-only, and calls applyV<i>Changes by
 * reflection for each version from oldVersion+1 up to newVersion, in ascending order. Each step
 * either copies a chosen id range of griddler or filter rows from the bundled database into the
 * user's one, or adds missing tables and columns through createOrUpdateTable. The upgrading flag
 * is true while onCreate or onUpgrade runs, and isNotUpgrading reports it.
 */
package com.dralevan.griddlersplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dralevan.griddlersplus.Enums;
import com.dralevan.griddlersplus.R;
import com.dralevan.griddlersplus.GriddlerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.PuzzleDatabase;
import unnamed.SavedFilter;

/**
 * Abstraction for setting up and maintaining the databases.
 */
public class GrDatabaseHelper extends SQLiteOpenHelper {
	public static final String TAG = "GrDatabaseHelper";
	public final Context context;
	/**
	 * Maps a table name such as "griddlers" or "filters" to its AGrTableData definition; each
	 * value is cast to AGrTableData, so any other value type fails at the lookup.
	 */
	public final Map tables;
	/**
	 * Scratch copy of the bundled database, named after the user's database file plus ".tmp" and
	 * kept in the cache directory; onUpgrade creates and deletes it.
	 */
	public final File tempFile;
	public boolean upgrading;
	
	public GrDatabaseHelper(Context context, File dbFile, Map tableObjects) {
		// Schema version 50: a newer number makes onUpgrade look for an applyV51Changes method and
		// onward, which must be added with exactly that name and two SQLiteDatabase parameters.
		super(context, dbFile.getAbsolutePath(), null, 50);
		
		tables = tableObjects;
		this.context = context;
		this.tempFile = new File(context.getCacheDir(), dbFile.getName() + ".tmp");
	}

	public void applyV10Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		// The selection is a half-open id range: "750>=id AND id>725" picks ids 726 to 750, so
		// consecutive steps share no ids.
		upgradeGriddlers(oldDb, newDb, true, "750>=id AND id>725");
	}
	
	public void applyV12Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "800>=id AND id>750");
	}
	
	public void applyV13Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "826>=id AND id>800");
	}
	
	public void applyV14Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "850>=id AND id>826");
	}
	
	public void applyV15Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "875>=id AND id>850");
		// With addBaseData false, only the base data of row 828 already in the user's database is
		// refreshed; nothing is inserted.
		upgradeGriddlers(oldDb, newDb, false, "id=828");
	}
	
	public void applyV16Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "945>=id AND id>875");
	}
	
	public void applyV17Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "1085>=id AND id>945");
	}

	public void applyV18Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "1150>=id AND id>1085");
		upgradeGriddlers(oldDb, newDb, false, "id=977");
	}
	
	public void applyV19Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "1500>=id AND id>1150");
	}
	
	public void applyV22Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "1600>=id AND id>1500");
		// Makes sure the filters table and all its columns exist in newDb before filter rows are
		// copied into it.
		createOrUpdateTable(newDb, "filters");
		upgradeFilters(oldDb, newDb, true, "7>=id AND id>0");
		upgradeGriddlers(oldDb, newDb, false, "id=938");
		upgradeGriddlers(oldDb, newDb, false, "id=1073");
		upgradeGriddlers(oldDb, newDb, false, "id=1017");
		ContentValues values = new ContentValues();
		values.put("source", Integer.valueOf(1));
		// Any griddler row whose source is 2 or higher gets source 1; rows with source 0 or 1 are
		// left as they are.
		newDb.update("griddlers", values, "source>1", null);
	}
	
	public void applyV23Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "1700>=id AND id>1600");
	}
	
	public void applyV24Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		// Clears every filter row so that ids 1 to 10 are copied fresh from the bundled database,
		// with no older rows to collide with.
		newDb.delete("filters", null, null);
		upgradeFilters(oldDb, newDb, true, "10>=id AND id>0");
		upgradeGriddlers(oldDb, newDb, false, "id=1631");
		upgradeGriddlers(oldDb, newDb, true, "1800>=id AND id>1700");
	}
	
	public void applyV25Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		// Even for a single id, addBaseData true inserts the row when it is missing and moves a
		// conflicting user row to a new id.
		upgradeGriddlers(oldDb, newDb, true, "id=1787");
		upgradeGriddlers(oldDb, newDb, true, "id=1799");
		upgradeGriddlers(oldDb, newDb, true, "1900>=id AND id>1800");
	}
	
	public void applyV26Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, false, "id=1756");
		upgradeGriddlers(oldDb, newDb, false, "id=1699");
		upgradeGriddlers(oldDb, newDb, true, "2000>=id AND id>1900");
	}
	
	public void applyV27Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "2100>=id AND id>2000");
	}
	
	
	public void applyV28Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "2200>=id AND id>2100");
		upgradeGriddlers(oldDb, newDb, false, "id=2008");
		upgradeGriddlers(oldDb, newDb, false, "id=2073");
	}
	
	
	public void applyV29Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "2300>=id AND id>2200");
		upgradeGriddlers(oldDb, newDb, false, "id=2116");
		upgradeGriddlers(oldDb, newDb, false, "id=2157");
	}
	
	public void applyV2Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeTableSchemas(oldDb, newDb);
	}
	
	public void applyV30Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "2400>=id AND id>2300");
	}
	
	public void applyV31Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, false, "id=1185");
		upgradeGriddlers(oldDb, newDb, false, "id=1948");
		upgradeGriddlers(oldDb, newDb, false, "id=1657");
	}
	
	public void applyV32Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "2500>=id AND id>2400");
		upgradeGriddlers(oldDb, newDb, false, "id=155");
		upgradeGriddlers(oldDb, newDb, false, "id=860");
		upgradeGriddlers(oldDb, newDb, false, "id=1051");
		upgradeGriddlers(oldDb, newDb, false, "id=1483");
		upgradeGriddlers(oldDb, newDb, false, "id=1622");
		upgradeGriddlers(oldDb, newDb, false, "id=1652");
		upgradeGriddlers(oldDb, newDb, false, "id=1668");
		upgradeGriddlers(oldDb, newDb, false, "id=1687");
		upgradeGriddlers(oldDb, newDb, false, "id=1698");
		upgradeGriddlers(oldDb, newDb, false, "id=1808");
		upgradeGriddlers(oldDb, newDb, false, "id=2071");
		upgradeGriddlers(oldDb, newDb, false, "id=2121");
		upgradeGriddlers(oldDb, newDb, false, "id=2217");
		upgradeGriddlers(oldDb, newDb, false, "id=1720");
	}

	public void applyV33Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeFilters(oldDb, newDb, false, "id=5");
	}

	public void applyV34Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "2700>=id AND id>2500");
	}
	public void applyV35Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "2850>=id AND id>2700");
		// Removes the options row whose name equals the reset_option_name string resource.
		newDb.delete("options", "name=?", new String[] { context.getString(R.string.reset_option_name) });
	}
	public void applyV36Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "2900>=id AND id>2850");
	}
	public void applyV37Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		createOrUpdateTable(newDb, "griddlers");
		upgradeGriddlers(oldDb, newDb, true, "3000>=id AND id>2900");
	}
	public void applyV38Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "3150>=id AND id>3000");
	}
	public void applyV39Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, false, "id=2907");
		upgradeGriddlers(oldDb, newDb, false, "id=2465");
		upgradeGriddlers(oldDb, newDb, false, "id=2579");
	}
	public void applyV3Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "410>=id AND id>382");
	}
	public void applyV40Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "3350>=id AND id>3150");
		upgradeGriddlers(oldDb, newDb, false, "id=2402");
		upgradeGriddlers(oldDb, newDb, false, "id=2850");
	}
	public void applyV41Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "3500>=id AND id>3350");
		upgradeGriddlers(oldDb, newDb, false, "id=2890");
		upgradeGriddlers(oldDb, newDb, false, "id=3188");
	}
	public void applyV42Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "3650>=id AND id>3500");
		upgradeGriddlers(oldDb, newDb, false, "id=3367");
		createOrUpdateTable(newDb, "filters");
		upgradeFilters(oldDb, newDb, false, "id = 9");
		newDb.delete("options", "name=?", new String[] { context.getString(R.string.reset_option_name) });
	}
	public void applyV43Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, false, "id=3584");
	}
	public void applyV44Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, false, "id=3602");
		upgradeGriddlers(oldDb, newDb, false, "id=2068");
		upgradeGriddlers(oldDb, newDb, true, "3700>=id AND id>3650");
	}
	public void applyV45Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "3850>=id AND id>3700");
		upgradeGriddlers(oldDb, newDb, false, "id=3680");
	}
	public void applyV46Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "4000>=id AND id>3850");
	}
	public void applyV47Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		createOrUpdateTable(newDb, "griddlers");
	}
	public void applyV48Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		createOrUpdateTable(newDb, "filters");
	}
	public void applyV49Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		createOrUpdateTable(newDb, "griddlers");
		newDb.delete("filters", null, null);
		// A null selection makes the query return every filter in the bundled database.
		upgradeFilters(oldDb, newDb, true, null);
	}
	public void applyV4Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "460>=id AND id>410");
	}
	public void applyV50Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeFilters(oldDb, newDb, false, "id = 11");
		upgradeFilters(oldDb, newDb, true, "id = 12");
	}
	public void applyV5Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "480>=id AND id>460");
	}
	public void applyV6Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		// One selection can name several ids; each matching row present in the user's database
		// gets its base data refreshed.
		upgradeGriddlers(oldDb, newDb, false, "id=473 OR id=475 OR id=479");
	}
	public void applyV7Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, false, "id=479");
		upgradeGriddlers(oldDb, newDb, true, "580>=id AND id>480");
	}
	public void applyV8Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeGriddlers(oldDb, newDb, true, "700>=id AND id>580");
	}
	public void applyV9Changes(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		upgradeTableSchemas(oldDb, newDb);
		upgradeGriddlers(oldDb, newDb, true, "725>=id AND id>700");
	}
	
	/**
	 * Adds data in a filters table of the database shipped with the app to the user's database.
	 * General method that covers all cases.
	 * @param oldDb the database shipped with the app, source of the data
	 * @param newDb the user's database
	 * @param addBaseData true to insert missing rows and move conflicting user rows to new ids,
	 * false to only update the base data of existing rows
	 * @param filterFilter the selection for which filters from oldDb to add to newDb
	 */
	public final void upgradeFilters(SQLiteDatabase oldDb, SQLiteDatabase newDb, boolean addBaseData, String filterFilter) {
		// Failures outside the per-row loop, such as a null oldDb or a missing "filters" entry,
		// land in the outer catch and are only logged, so the upgrade step carries on.
		try {
			AGrTableData filtersData = (AGrTableData) tables.get("filters");
			try (Cursor c = oldDb.query(filtersData.getTableName(), null, filterFilter, null, null, null, null)) {
				if (c.moveToFirst()) {
					// User-made filters displaced from their ids; they are reinserted only after
					// every bundled row has been written.
					List<SavedFilter> toAdd = new ArrayList();
					do {
						try {
							SavedFilter filter = new SavedFilter(c);
							if (addBaseData) {
								SavedFilter existingFilter = PuzzleDatabase.readFilter(newDb, filter.getId());
								if (existingFilter == null) {
									PuzzleDatabase.insertFilterRow(newDb, filter);
								} else if (existingFilter.getSource() == Enums.SourceEnum.USER) {
									toAdd.add(existingFilter);
									// A bundled filter shares its id with a user filter: the
									// bundled one takes over that id and the user's copy is kept
									// for reinsertion.
									PuzzleDatabase.updateFilterRow(newDb, filter);
								} else {
									// A non-user row with the same id keeps its own state and
									// takes only the bundled row's base data.
									existingFilter.takeoverBaseData(filter);
									PuzzleDatabase.updateFilterRow(newDb, existingFilter);
								}
							} else {
								SavedFilter existingFilter = PuzzleDatabase.readFilter(newDb, filter.getId());
								existingFilter.takeoverBaseData(filter);
								PuzzleDatabase.updateFilterRow(newDb, existingFilter);
							}
						} catch (Exception e) {
							// An error on one filter is logged and the loop moves on to the next
							// cursor row.
							Log.e(TAG, "Error", e);
						}
					} while (c.moveToNext());
					for (SavedFilter filter : toAdd) {
						// Setting id to -1 before insertion stops the user filter from reusing the
						// id the bundled filter now holds.
						filter.setId(-1L);
						PuzzleDatabase.insertFilterRow(newDb, filter);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not insert or update filters: ", e);
		}
	}
	
	/**
	 * Adds data in a griddlers table of the database shipped with the app to the user's database.
	 * General method that covers all cases.
	 * @param oldDb the database shipped with the app, source of the data
	 * @param newDb the user's database
	 * @param addBaseData true to insert missing rows and move conflicting user rows to new ids,
	 * false to only update the base data of existing rows
	 * @param gridFilter the selection for which griddlers from oldDb to add to newDb
	 */
	public final void upgradeGriddlers(SQLiteDatabase oldDb, SQLiteDatabase newDb, boolean addBaseData, String gridFilter) {
		try {
			// Without the bundled database, which is the case when copying or opening the asset
			// failed, no griddler rows are changed.
			if (oldDb != null) {
				AGrTableData gridsData = (AGrTableData) tables.get("griddlers");
				try (Cursor c = oldDb.query(gridsData.getTableName(), null, gridFilter, null, null, null, null)) {
					if (c.moveToFirst()) {
						List<GrGriddlersTableData> grids = new ArrayList();
						do {
							try {
								// Rows are read and written with every column, so takeoverBaseData
								// and writePuzzleColumns work on the full row.
								Enums.ColumnSet loadMode = Enums.ColumnSet.ALL_DATA;
								GrGriddlersTableData grid = new GrGriddlersTableData(c, loadMode);
								GrGriddlersTableData existingRow = PuzzleDatabase.readPuzzle(newDb, grid.getId(), loadMode);
								if (addBaseData) {
									if (existingRow == null) {
										PuzzleDatabase.insertPuzzleRow(newDb, grid);
									} else if (existingRow.getSource() == Enums.SourceEnum.USER) {
										grids.add(existingRow);
										// The bundled puzzle's columns are written over the user
										// puzzle at the shared id, while the user's version waits
										// in grids for a new id.
										PuzzleDatabase.writePuzzleColumns(newDb, grid, loadMode);
									} else {
										existingRow.takeoverBaseData(grid);
										PuzzleDatabase.writePuzzleColumns(newDb, existingRow, loadMode);
									}
								} else {
									existingRow.takeoverBaseData(grid);
									PuzzleDatabase.writePuzzleColumns(newDb, existingRow, loadMode);
								}
								// Deletes the file GriddlerUtils.getImageFile returns for this
								// row's id and index 0, once the row's data has been written.
								GriddlerUtils.getImageFile(existingRow.getId(), 0).delete();
							} catch (Exception e) {
							}
						} while (c.moveToNext());
						for (GrGriddlersTableData grid : grids) {
							// Reinserting with id -1 after the loop keeps every shipped id with
							// the shipped puzzle; for example, a user puzzle at id 2050 ends up
							// under a different id.
							grid.setId(-1L);
							PuzzleDatabase.insertPuzzleRow(newDb, grid);
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors that are not tied to one row, such as a failing query, are logged here and
			// leave the rest of the upgrade to go on.
			Log.e(TAG, "Can not insert or update griddlers: ", e);
		}
	}

	public boolean isNotUpgrading() {
		return !upgrading;
	}
	
	/**
	 * Works for both new and existing tables: the create runs first, then each column is added in
	 * turn, so columns from a newer definition get added to an older table.
	 */
	public final void createOrUpdateTable(SQLiteDatabase db, String tableName) {
		AGrTableData table = (AGrTableData) tables.get(tableName);
		try {
			// When the table already exists this statement throws, and the catch just moves on to
			// the column step.
			db.execSQL(table.getCreateSql());
		} catch (Exception e) {
			// the table may already exist
		}
		// An "alter table ... add" for a column that is already there throws and is logged; each
		// column has its own try, so one failure never blocks the others. Right after a fresh
		// create, every one of these fails this way.
		for (String ccolumn : table.getColumnNames()) {
			try {
				db.execSQL(table.getAddColumnSql(ccolumn));
			} catch (Exception e) {
				Log.e(TAG, "Error", e);
			}
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The flag is true while the tables are built, so isNotUpgrading returns false during this
		// time.
		upgrading = true;
		try {
			// Tables are created in the map's iteration order, and one failed statement stops the
			// creation of the tables after it.
			for (AGrTableData table :  (Collection<? extends AGrTableData>) tables.values()) {
				db.execSQL(table.getCreateSql());
			}
		} catch (Exception e) {
			Log.e(TAG, "Create table exception", e);
		}
		upgrading = false;
	}
	@Override
	public void onUpgrade(SQLiteDatabase newDb, int oldVersion,
			int newVersion) {
		upgrading = true;
		Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ".");
		SQLiteDatabase oldDB = null;
		try {
			// The asset is copied to a plain file first so that SQLiteDatabase.openDatabase can
			// open it by path; if this fails, oldDB stays null.
			GriddlerUtils.copyAssetToFile(context, tempFile, "gridswan.db");
			oldDB = SQLiteDatabase.openDatabase(tempFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			Log.e(TAG, "Error during upgrade", e);
		} 
		// Each skipped version applies its step in turn: from 47 to 50, applyV48Changes,
		// applyV49Changes and applyV50Changes run in that order.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			try {
				// getDeclaredMethod looks only at the runtime class; a version with no matching
				// method, such as 11, throws NoSuchMethodException, which is logged and skipped.
				getClass().getDeclaredMethod("applyV" + i + "Changes",
						SQLiteDatabase.class, SQLiteDatabase.class).invoke(this, oldDB, newDb);
			} catch (Exception e) {
				Log.e(TAG, "Error during upgrade", e);
			}
		}
		if (oldDB != null) {
			oldDB.close();
		}
		// The scratch copy is removed even when opening it failed.
		tempFile.delete();
		upgrading = false;
	}
	
	/**
	 * Checks to see if each table exists and has all its columns.  If not, creates/updates it.
	 * Does not set the table's data.
	 * @param oldDb the database shipped with the app (not used)
	 * @param newDb the database whose tables are created or updated
	 */
	public final void upgradeTableSchemas(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		try {
			// Every table in the map is checked, in the map's key order; oldDb is never read here.
			for (String tableName : ((Set<String>) tables.keySet())) {
				createOrUpdateTable(newDb, tableName);
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not upgrade table schemas: ", e);
		}
	}
}
