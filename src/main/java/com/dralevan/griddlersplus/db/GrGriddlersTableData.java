/*
 * Holds one row of the griddlers table. The no-argument constructor gives the base class the table
 * name and an ordered map of column names to SQL type declarations, and the fields hold that row's
 * values. The cursor constructor reads id and name, then only the columns that belong to the
 * chosen ColumnSet; the other fields keep Java defaults. All localized names are stored as one
 * "lang:name, lang:name" string: parseName splits it into localizedNames and constructName joins
 * it back. clearUserData resets per-user progress, takeoverBaseData copies the puzzle definition
 * from another row, and equality depends on id alone.
 */
package com.dralevan.griddlersplus.db;

import android.database.Cursor;

import com.dralevan.griddlersplus.Enums;
import com.dralevan.griddlersplus.Language;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;


public class GrGriddlersTableData extends AGrTableData
{
	/**
	 * Fixed serial version; changing it makes instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 5004244210009969982L;
	public static final String TABLE_NAME = "griddlers";
	/**
	 * Each COLUMN_NAME_* is a column name, and the COLUMN_INFO_* next to it is the SQL type text
	 * put into the schema map by the no-argument constructor.
	 */
	public static final String COLUMN_NAME_ID = "id";
	public static final String COLUMN_INFO_ID = "integer primary key autoincrement";
	public static final String COLUMN_NAME_NAME = "name";
	public static final String COLUMN_INFO_NAME = "text";
	public static final String COLUMN_NAME_USER_SOLUTION = "user_solution";
	public static final String COLUMN_INFO_USER_SOLUTION = "blob";
	public static final String COLUMN_NAME_SOLUTION = "solution";
	public static final String COLUMN_INFO_SOLUTION = "blob";
	public static final String COLUMN_NAME_SOURCE = "source";
	public static final String COLUMN_INFO_SOURCE = "integer";
	public static final String COLUMN_NAME_DATA = "data";
	public static final String COLUMN_INFO_DATA = "blob";
	public static final String COLUMN_NAME_WIDTH = "width";
	public static final String COLUMN_INFO_WIDTH = "integer";
	public static final String COLUMN_NAME_HEIGHT = "height";
	public static final String COLUMN_INFO_HEIGHT = "integer";
	public static final String COLUMN_NAME_PROGRESS = "progress";
	public static final String COLUMN_INFO_PROGRESS = "integer";
	public static final String COLUMN_NAME_FINISHED = "finished";
	public static final String COLUMN_INFO_FINISHED = "integer";
	public static final String COLUMN_NAME_COLOR_COUNT = "color_count";
	public static final String COLUMN_INFO_COLOR_COUNT = "integer";
	public static final String COLUMN_NAME_SOLVE_TIME = "solve_time";
	public static final String COLUMN_INFO_SOLVE_TIME = "integer";
	public static final String COLUMN_NAME_CREATOR = "creator";
	public static final String COLUMN_INFO_CREATOR = "text";
	public static final String COLUMN_NAME_TRIANGLE = "triangle";
	public static final String COLUMN_INFO_TRIANGLE = "integer";
	public static final String COLUMN_NAME_MULTI = "multi";
	public static final String COLUMN_INFO_MULTI = "integer";
	public static final String COLUMN_NAME_MULTI_WIDTH = "multi_width";
	public static final String COLUMN_INFO_MULTI_WIDTH = "integer";
	public static final String COLUMN_NAME_MULTI_HEIGHT = "multi_height";
	public static final String COLUMN_INFO_MULTI_HEIGHT = "integer";
	public static final String COLUMN_NAME_MISC_DATA = "misc_data";
	public static final String COLUMN_INFO_MISC_DATA = "blob";
	public static final String COLUMN_NAME_MODIFY_TIME = "modify_time";
	public static final String COLUMN_INFO_MODIFY_TIME = "integer";
	public static final String COLUMN_NAME_VERSION = "version";
	public static final String COLUMN_INFO_VERSION = "integer";
	public static final String COLUMN_NAME_FAVOURITE = "favourite";
	public static final String COLUMN_INFO_FAVOURITE = "integer";
	public static final String COLUMN_NAME_PACK_NO = "pack_no";
	public static final String COLUMN_INFO_PACK_NO = "integer";
	public static final String COLUMN_NAME_BACKUP_TIME = "backup_time";
	public static final String COLUMN_INFO_BACKUP_TIME = "integer";
	
	/**
	 * Maps language code to name. A HashMap has no defined iteration order, so the order
	 * constructName writes and the last-resort entry chosen by getDefaultName and getUniqueName
	 * are not predictable. getLocalizedNames returns this live map, so caller edits change the
	 * row.
	 */
	private final HashMap<String,String> localizedNames = new HashMap<String,String>();
	/**
	 * Transient, so it is left out of serialization and made anew by readObject; the concurrent
	 * map allows access from several threads.
	 */
	private transient Map<String,Long> mStats = new ConcurrentHashMap<String,Long>();
	
	/**
	 * Set to -1 by clearUserData; equals and hashCode use only this value.
	 */
	private long id;
	/**
	 * Stays null unless set by ALL_DATA, LIST_DATA, the five-argument constructor, clearUserData
	 * or setSource.
	 */
	private Enums.SourceEnum source;
	private int width;
	private int height;
	private int colorCount;
	private byte[] solution;
	private byte[] userSolution;
	private int progress;
	private long solveTime;
	/**
	 * Any value above zero counts as finished, and getProgress then reports 100.
	 */
	private int finished;
	private long modifyTime;
	private long backupTime;
	private byte[] miscData;
	private int favourite;
	private String creator;
	private int triangle;
	private int multi;
	private int multiWidth;
	private int multiHeight;
	/**
	 * A negative value is raised to 0 by clearUserData and is never copied over by
	 * takeoverBaseData.
	 */
	private int packNo;
	private byte[] data;
	private int version;
	
	/**
	 * Every getColumnIndex call here must find its column, so a query for a given load mode has to
	 * select the columns its case reads. A mode not listed in the switch reads only id and name.
	 */
	public GrGriddlersTableData(Cursor cursor, Enums.ColumnSet loadMode)
	{
		// Runs the no-argument constructor first so the base class gets the table name and column
		// map.
		this();
		
		id = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ID));
		// A null name leaves localizedNames empty, because parseName ignores null.
		parseName(localizedNames, cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME)));
		
		// the load mode decides which columns the cursor provides
		switch (loadMode) {
		// Reads all 23 columns of the schema, id and name included.
		case ALL_DATA:
			progress = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PROGRESS));
			solveTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SOLVE_TIME));
			finished = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FINISHED));
			source = Enums.SourceEnum.value(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SOURCE)));
			width = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WIDTH));
			height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));
			colorCount = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COLOR_COUNT));
			creator = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CREATOR));
			triangle = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TRIANGLE));
			multi = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_MULTI));
			multiWidth = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_MULTI_WIDTH));
			multiHeight = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_MULTI_HEIGHT));
			modifyTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_MODIFY_TIME));
			backupTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_BACKUP_TIME));
			data = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_DATA));
			userSolution = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_USER_SOLUTION));
			solution = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_SOLUTION));
			miscData = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_MISC_DATA));
			version = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_VERSION));
			favourite = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FAVOURITE));
			packNo = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PACK_NO));
			break;
		// Same as ALL_DATA except the four blobs, modify and backup times and version, which keep
		// defaults.
		case LIST_DATA:
			progress = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PROGRESS));
			solveTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SOLVE_TIME));
			finished = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FINISHED));
			source = Enums.SourceEnum.value(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SOURCE)));
			width = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WIDTH));
			height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));
			colorCount = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COLOR_COUNT));
			creator = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CREATOR));
			triangle = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TRIANGLE));
			multi = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_MULTI));
			multiWidth = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_MULTI_WIDTH));
			multiHeight = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_MULTI_HEIGHT));
			favourite = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FAVOURITE));
			packNo = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PACK_NO));
			break;
		// Only per-user progress state; puzzle definition fields such as width, height and
		// solution stay 0 or null.
		case USER_DATA:
			progress = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PROGRESS));
			solveTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SOLVE_TIME));
			finished = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FINISHED));
			modifyTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_MODIFY_TIME));
			backupTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_BACKUP_TIME));
			userSolution = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_USER_SOLUTION));
			miscData = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_MISC_DATA));
			favourite = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FAVOURITE));
			break;
		// USER_DATA without the blobs and favourite.
		case USER_DATA_MIN:
			progress = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PROGRESS));
			solveTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SOLVE_TIME));
			finished = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FINISHED));
			modifyTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_MODIFY_TIME));
			backupTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_BACKUP_TIME));
			break;
		// Only size and the two grids; source stays null and finished 0, so getProgress returns 0
		// for such a row.
		case PREVIEW_DATA:
			width = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WIDTH));
			height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));
			solution = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_SOLUTION));
			userSolution = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_USER_SOLUTION));
			break;
		}
	}
	
	/**
	 * Builds the schema; later column constructors all call this first.
	 */
	public GrGriddlersTableData()
	{
		// LinkedHashMap keeps the put order, so any iteration of the map sees id first and pack_no
		// last.
		super(TABLE_NAME, new LinkedHashMap<String,String>()
		{
			// The anonymous subclass of a serializable map needs its own serial version.
			private static final long serialVersionUID = 1L;
			{
				put(COLUMN_NAME_ID, COLUMN_INFO_ID);
				put(COLUMN_NAME_NAME, COLUMN_INFO_NAME);
				put(COLUMN_NAME_DATA, COLUMN_INFO_DATA);
				put(COLUMN_NAME_USER_SOLUTION, COLUMN_INFO_USER_SOLUTION);
				put(COLUMN_NAME_SOLUTION, COLUMN_INFO_SOLUTION);
				put(COLUMN_NAME_PROGRESS, COLUMN_INFO_PROGRESS);
				put(COLUMN_NAME_FINISHED, COLUMN_INFO_FINISHED);
				put(COLUMN_NAME_SOURCE, COLUMN_INFO_SOURCE);
				put(COLUMN_NAME_HEIGHT, COLUMN_INFO_HEIGHT);
				put(COLUMN_NAME_WIDTH, COLUMN_INFO_WIDTH);
				put(COLUMN_NAME_COLOR_COUNT, COLUMN_INFO_COLOR_COUNT);
				put(COLUMN_NAME_SOLVE_TIME, COLUMN_INFO_SOLVE_TIME);
				put(COLUMN_NAME_CREATOR, COLUMN_INFO_CREATOR);
				put(COLUMN_NAME_TRIANGLE, COLUMN_INFO_TRIANGLE);
				put(COLUMN_NAME_MULTI, COLUMN_INFO_MULTI);
				put(COLUMN_NAME_MULTI_WIDTH, COLUMN_INFO_MULTI_WIDTH);
				put(COLUMN_NAME_MULTI_HEIGHT, COLUMN_INFO_MULTI_HEIGHT);
				put(COLUMN_NAME_MISC_DATA, COLUMN_INFO_MISC_DATA);
				put(COLUMN_NAME_MODIFY_TIME, COLUMN_INFO_MODIFY_TIME);
				put(COLUMN_NAME_BACKUP_TIME, COLUMN_INFO_BACKUP_TIME);
				put(COLUMN_NAME_VERSION, COLUMN_INFO_VERSION);
				put(COLUMN_NAME_FAVOURITE, COLUMN_INFO_FAVOURITE);
				put(COLUMN_NAME_PACK_NO, COLUMN_INFO_PACK_NO);
			}
		});
	}
	
	/**
	 * Name, solutions and user state stay empty or zero; only these five values are set.
	 */
	public GrGriddlersTableData(long id, Enums.SourceEnum source, int width, int height, int colorCount)
	{
		this();
		this.id = id;
		this.source = source;
		this.width = width;
		this.height = height;
		this.colorCount = colorCount;
	}
	
	/**
	 * Builds the stored name string in the form "lang:name, lang:name".
	 */
	public static String constructName(Map<String,String> names)
	{
		// No names gives null, which parseName and setName treat as "leave unchanged".
		if (names.isEmpty()) return null;
		
		StringBuilder sb = new StringBuilder();
		
		for (String key : names.keySet()) {
			sb.append(key);
			sb.append(":");
			// Colons and commas are the separators of the format, so they are stripped from each
			// name to keep the result parseable; keys are written as they are. For example "A,
			// B:C" is stored as "A BC".
			sb.append(names.get(key).replaceAll("[:,]", ""));
			sb.append(", ");
		}
		
		// Drops the trailing ", ". For example {en=Cat, de=Katze} gives "en:Cat, de:Katze", with
		// the order set by the map's iteration.
		return sb.substring(0, sb.length() - 2);
	}
	
	/**
	 * Parses a "lang:name, lang:name" string; entries without a language
	 * are stored under the default locale's language.
	 */
	public static Map<String,String> parseName(Map<String,String> names, String name)
	{
		// A null input returns the map untouched; any other input, even an empty string, replaces
		// its contents.
		if (name != null)
		{
			names.clear();
		
			// StringTokenizer skips empty tokens, so ",," adds no entries.
			StringTokenizer st = new StringTokenizer(name, ",");
			while (st.hasMoreTokens()) {
				String tmp = st.nextToken().trim();;
				// An entry with no colon is filed under the default locale's language.
				String lang = Locale.getDefault().getLanguage();
				// Splits at the first colon only. For example "en:Cat, Dog" with a German default
				// locale gives en=Cat and de=Dog; a repeated language keeps the later name.
				if (tmp.contains(":")) {
					lang = tmp.substring(0, tmp.indexOf(":")).trim();
					tmp = tmp.substring(tmp.indexOf(":") + 1).trim();
				}
				names.put(lang, tmp);
			}
		}
		
		// Returns the same map it was given, not a copy.
		return names;
	}
	
	/**
	 * Resets per-user state but keeps the definition: data, solution, size, names, creator, multi
	 * fields and version stay as they are.
	 */
	public void clearUserData()
	{
		id = -1;
		userSolution = null;
		progress = 0;
		source = Enums.SourceEnum.APPLICATION;
		solveTime = 0;
		finished = 0;
		miscData = null;
		modifyTime = 0;
		backupTime = 0;
		favourite = 0;
		// Only a negative pack number is changed; zero and positive values stay.
		if (packNo < 0) packNo = 0;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Content is ignored, so any two rows with the same id are equal, including two rows
		// cleared to id -1.
		return o instanceof GrGriddlersTableData && ((GrGriddlersTableData)o).getId() == getId();
	}

	@Override
	public int hashCode()
	{
		// Matches equals by hashing only the id.
		return Long.hashCode(getId());
	}
	
	/**
	 * @return the backupTime
	 */
	public long getBackupTime()
	{
		return backupTime;
	}
	
	/**
	 * @return the colorCount
	 */
	public int getColorCount()
	{
		return colorCount;
	}
	
	/**
	 * @return the creator
	 */
	public String getCreator()
	{
		return creator;
	}
	
	/**
	 * @return the data
	 */
	public byte[] getData()
	{
		return data;
	}
	
	/**
	 * Tries the requested language, then English ("en"), then whatever entry the map yields first;
	 * "-" only when there are no names.
	 */
	public String getDefaultName(String language)
	{
		String result = "-";
		
		if (localizedNames.isEmpty())
			return result;
		
		// Preset to the first entry as the last-resort fallback before the two lookups below.
		result = localizedNames.values().iterator().next();
		
		if (localizedNames.containsKey(language))
			result = localizedNames.get(language);
		else if (localizedNames.containsKey(Locale.ENGLISH.getLanguage().toLowerCase(Locale.ENGLISH)))
			result = localizedNames.get(Locale.ENGLISH.getLanguage().toLowerCase(Locale.ENGLISH));
		
		return result;
	}
	
	/**
	 * @return the favourite
	 */
	public int getFavourite()
	{
		return favourite;
	}
	
	/**
	 * @return the finished
	 */
	public int getFinished()
	{
		return finished;
	}
	
	/**
	 * @return the height
	 */
	public int getHeight()
	{
		return height;
	}
	
	/**
	 * @return the id
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * @return the localizedNames
	 */
	public HashMap<String,String> getLocalizedNames()
	{
		return localizedNames;
	}
	
	/**
	 * @return the miscData
	 */
	public byte[] getMiscData()
	{
		return miscData;
	}
	
	/**
	 * @return the modifyTime
	 */
	public long getModifyTime()
	{
		return modifyTime;
	}
	
	/**
	 * @return the multi
	 */
	public int getMulti()
	{
		return multi;
	}
	
	/**
	 * @return the multiHeight
	 */
	public int getMultiHeight()
	{
		return multiHeight;
	}
	
	/**
	 * @return the multiWidth
	 */
	public int getMultiWidth()
	{
		return multiWidth;
	}
	
	/**
	 * @return the name
	 */
	public String getName()
	{
		// Rebuilt from localizedNames on each call; returns null when there are no names.
		return constructName(localizedNames);
	}
	
	public String getName(String language)
	{
		// Returns null when this language is missing, with no fallback, unlike getDefaultName.
		return localizedNames.get(language);
	}
	
	/**
	 * @return the packNo
	 */
	public int getPackNo()
	{
		return packNo;
	}
	
	/**
	 * @return the progress
	 */
	public int getProgress()
	{
		// A finished row always reports 100; for example stored progress 40 with finished 1
		// returns 100.
		return isFinished() ? 100 : progress;
	}
	
	/**
	 * @return the solution
	 */
	public byte[] getSolution()
	{
		return solution;
	}
	
	/**
	 * @return the solveTime
	 */
	public long getSolveTime()
	{
		return solveTime;
	}
	
	/**
	 * @return the source
	 */
	public Enums.SourceEnum getSource()
	{
		return source;
	}
	
	/**
	 * @return the stats
	 */
	public Map<String,Long> getStats()
	{
		// Returns the live concurrent map; its contents are never written to the table.
		return mStats;
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
	{
		// Restores the non-transient fields; the transient mStats comes back null and would stay
		// null without the next line.
		in.defaultReadObject();
		mStats = new ConcurrentHashMap<String,Long>();
	}
	
	/**
	 * @return the triangle
	 */
	public int getTriangle()
	{
		return triangle;
	}
	
	/**
	 * Uses the same name fallback as getDefaultName and appends the current time in milliseconds
	 * as 16 hex digits; for example "Cat" at 255 ms gives "Cat-00000000000000ff".
	 */
	public String getUniqueName(String language)
	{
		String result;
		
		if (localizedNames.isEmpty()) {
			// With no names the result is only the hex time.
			result = String.format(Locale.ENGLISH, "%016x", System.currentTimeMillis());
		}
		else {
			result = localizedNames.values().iterator().next();
			
			if (localizedNames.containsKey(language))
				result = localizedNames.get(language);
			else if (localizedNames.containsKey(Locale.ENGLISH.getLanguage().toLowerCase(Locale.ENGLISH)))
				result = localizedNames.get(Locale.ENGLISH.getLanguage().toLowerCase(Locale.ENGLISH));
			
			result += "-" + String.format(Locale.ENGLISH, "%016x", System.currentTimeMillis());
		}
		
		return result;
	}
	
	/**
	 * @return the userSolution
	 */
	public byte[] getUserSolution()
	{
		return userSolution;
	}
	
	/**
	 * @return the version
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * @return the width
	 */
	public int getWidth()
	{
		return width;
	}
	
	public boolean isFinished()
	{
		// Any positive value counts; zero and negatives do not.
		return finished > 0;
	}
	
	public boolean isMulti()
	{
		// Any positive value counts; zero and negatives do not.
		return multi > 0;
	}
	
	public boolean isTrnsComplete()
	{
		// True only when every language returned here has a key in localizedNames, even if its
		// name is empty; an empty language list gives true.
		List<Language> languages = (List<Language>) Language.getLanguages(true);
		
		for (Language l : languages)
			if (!localizedNames.containsKey(l.getLanguageCode()))
				return false;
		
		return true;
	}
	
	/**
	 * @param backupTime the backupTime to set
	 */
	public void setBackupTime(long backupTime)
	{
		this.backupTime = backupTime;
	}
	
	/**
	 * @param colorCount the colorCount to set
	 */
	public void setColorCount(int colorCount)
	{
		this.colorCount = colorCount;
	}
	
	/**
	 * @param creator the creator to set
	 */
	public void setCreator(String creator)
	{
		this.creator = creator;
	}
	
	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	/**
	 * @param favourite the favourite to set
	 */
	public void setFavourite(int favourite)
	{
		this.favourite = favourite;
	}
	
	/**
	 * @param finished the finished to set
	 */
	public void setFinished(int finished)
	{
		this.finished = finished;
	}
	
	/**
	 * @param height the height to set
	 */
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(long id)
	{
		this.id = id;
	}
	
	/**
	 * @param miscData the miscData to set
	 */
	public void setMiscData(byte[] miscData)
	{
		this.miscData = miscData;
	}
	
	/**
	 * @param modifyTime the modifyTime to set
	 */
	public void setModifyTime(long modifyTime)
	{
		this.modifyTime = modifyTime;
	}
	
	/**
	 * @param multi the multi to set
	 */
	public void setMulti(int multi)
	{
		this.multi = multi;
	}
	
	/**
	 * @param multiHeight the multiHeight to set
	 */
	public void setMultiHeight(int multiHeight)
	{
		this.multiHeight = multiHeight;
	}
	
	/**
	 * @param multiWidth the multiWidth to set
	 */
	public void setMultiWidth(int multiWidth)
	{
		this.multiWidth = multiWidth;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		// Replaces all names from a combined string; a null string changes nothing.
		parseName(localizedNames, name);
	}
	
	public void setName(String language, String name)
	{
		// Strips the separators so a later constructName stays parseable; a null name throws
		// NullPointerException.
		localizedNames.put(language, name.replaceAll("[:,]", ""));
	}
	
	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress)
	{
		this.progress = progress;
	}
	
	/**
	 * @param solution the solution to set
	 */
	public void setSolution(byte[] solution)
	{
		this.solution = solution;
	}
	
	/**
	 * @param solveTime the solveTime to set
	 */
	public void setSolveTime(long solveTime)
	{
		this.solveTime = solveTime;
	}
	
	/**
	 * @param source the source to set
	 */
	public void setSource(Enums.SourceEnum source)
	{
		this.source = source;
	}
	
	/**
	 * @param triangle the triangle to set
	 */
	public void setTriangle(int triangle)
	{
		this.triangle = triangle;
	}
	
	/**
	 * @param userSolution the userSolution to set
	 */
	public void setUserSolution(byte[] userSolution)
	{
		this.userSolution = userSolution;
	}
	
	/**
	 * @param version the version to set
	 */
	public void setVersion(int version)
	{
		this.version = version;
	}
	
	/**
	 * @param width the width to set
	 */
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	@Override
	public void takeoverBaseData(AGrTableData otherRow)
	{
		// Any other row type throws ClassCastException here.
		GrGriddlersTableData o = (GrGriddlersTableData) otherRow;
		// Copies only the puzzle definition; id, source, progress, user solution, times and
		// favourite of this row stay as they are.
		data = o.getData();
		solution = o.getSolution();
		width = o.getWidth();
		height = o.getHeight();
		colorCount = o.getColorCount();
		// Goes through the combined string; if the other row has no names, getName gives null and
		// this row keeps its own names.
		setName(o.getName());
		creator = o.getCreator();
		triangle = o.getTriangle();
		multi = o.getMulti();
		multiWidth = o.getMultiWidth();
		multiHeight = o.getMultiHeight();
		version = o.getVersion();
		// A negative pack number in the other row does not overwrite this row's.
		if (o.getPackNo() >= 0) packNo = o.getPackNo();
	}
}
