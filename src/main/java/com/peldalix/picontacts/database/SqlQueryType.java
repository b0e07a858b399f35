package com.peldalix.picontacts.database;

/**
 * Possible SQL query types.
 * 
 */
public enum SqlQueryType {
	/**
	 * Each constant maps to one SQLiteDatabase call in
	 * DatabaseOperationsOnBGThread.doInBackground.
	 */
	SELECT, INSERT, DELETE, UPDATE, RAW_QUERY, INSERT_WITH_ON_CONFLICT, EXEC_SQL
}
