package com.dralevan.griddlersplus.db;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * General-purpose table abstraction: contains the column definitions and info, and provides general
 * methods for creating and upgrading tables.
 */
public abstract class AGrTableData implements Serializable {
	private static final long serialVersionUID = -8533984219058218163L;
	private final LinkedHashMap<String,String> columnInfo;
	private final String tableName;
	
	public AGrTableData(String tableName, LinkedHashMap<String,String> columnInfo) {
		this.tableName = tableName;
		this.columnInfo = columnInfo;
	}

	public String getAddColumnSql(String columnName) {
		// The column type is looked up in columnInfo; a name missing from it yields the type text
		// "null".
		return "alter table " + tableName + " add " + columnName + " " + columnInfo.get(columnName) + ";";
	}
	
	public HashMap<String,String> getAllColumnInfo() {
		return columnInfo;
	}
	
	public Set<String> getColumnNames() {
		return columnInfo.keySet();
	}
	
	public String getCreateSql() {
		StringBuilder colNames = new StringBuilder();
		for (String colName : columnInfo.keySet()) {
			colNames.append(colName).append(" ").append(columnInfo.get(colName)).append(", ");
		}
		// Each column appends "name type, " and the last two characters drop the trailing
		// separator, so {id=integer, name=text} gives "create table t (id integer, name text);".
		// An empty map makes substring throw.
		return String.format("create table %s (%s);", tableName, 
				colNames.substring(0, colNames.length() - 2));
	}
	
	public String getTableName() {
		return tableName;
	}
	
	/**  Gives the object the data in toTakeoverFrom.  This can be used for upgrading a row in the
	 * tables.
	 * @param toTakeoverFrom the other object whose data must be set to this object.
	 */
	public abstract void takeoverBaseData(AGrTableData toTakeoverFrom);
}
