package com.peldalix.picontacts.database;

import android.content.ContentValues;

/**
 * This class is a collection of all parameters needed to perform all database operations.
 * 
 */
public class DbOpParameter {

	/**
	 * sqlQueryType variable tells what type of database operation is requested.
	 */
	public SqlQueryType sqlQueryType;

	/**
	 * sql variable contains the raw sql statement.
	 */
	public String sql;

	/**
	 * Table name.
	 */
	public String table;

	/**
	 * A list of columns to return.
	 */
	public String[] columns;

	/**
	 * WHERE clause.
	 */
	public String selection;

	/**
	 * A list of values for the selection clause.
	 */
	public String[] selectionArgs;

	/**
	 * GROUP BY clause.
	 */
	public String groupBy;

	/**
	 * HAVING clause.
	 */
	public String having;

	/**
	 * ORDER BY clause.
	 */
	public String orderBy;

	/**
	 * This is used when you want to insert a row with all null values.
	 */
	public String nullColumnHack;

	/**
	 * A set of column values.
	 */
	public ContentValues values;

	/**
	 * WHERE clause.
	 */
	public String whereClause;

	/**
	 * A list of values for the WHERE clause.
	 */
	public String[] whereArgs;

	/**
	 * This constructor instantiates DbOpParameter class for SELECT database operation.
	 * 
	 * @param sqlQueryType
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 */
	public DbOpParameter(SqlQueryType sqlQueryType, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		// sqlQueryType is not checked against the constructor used. The pair must match, because
		// DatabaseOperationsOnBGThread reads only the fields for the given type, and any field a
		// constructor does not set stays null.
		this.sqlQueryType = sqlQueryType;
		this.table = table;
		this.columns = columns;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.groupBy = groupBy;
		this.having = having;
		this.orderBy = orderBy;
	}

	/**
	 * This constructor instantiates DbOpParameter class for INSERT database operation.
	 * 
	 * @param sqlQueryType
	 * @param table
	 * @param nullColumnHack
	 * @param values
	 */
	public DbOpParameter(SqlQueryType sqlQueryType, String table, String nullColumnHack, ContentValues values) {
		// Used with INSERT_WITH_ON_CONFLICT, this constructor leaves conflictAlgorithm at 0, which
		// is SQLiteDatabase.CONFLICT_NONE.
		this.sqlQueryType = sqlQueryType;
		this.table = table;
		this.nullColumnHack = nullColumnHack;
		this.values = values;
	}

	/**
	 * This constructor instantiates DbOpParameter class for UPDATE database operation.
	 * 
	 * @param sqlQueryType
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 */
	public DbOpParameter(SqlQueryType sqlQueryType, String table, ContentValues values, String whereClause, String[] whereArgs) {
		this.sqlQueryType = sqlQueryType;
		this.table = table;
		this.values = values;
		this.whereClause = whereClause;
		this.whereArgs = whereArgs;
	}

	/**
	 * This constructor instantiates DbOpParameter class for DELETE database operation.
	 * 
	 * @param sqlQueryType
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 */
	public DbOpParameter(SqlQueryType sqlQueryType, String table, String whereClause, String[] whereArgs) {
		// This signature and the INSERT one differ only in their last argument, so a bare null
		// there is ambiguous and needs a cast, such as (String[]) null.
		this.sqlQueryType = sqlQueryType;
		this.table = table;
		this.whereClause = whereClause;
		this.whereArgs = whereArgs;
	}

	/**
	 * This constructor instantiates DbOpParameter class for RAW_QUERY database operation.
	 * 
	 * @param sqlQueryType
	 * @param sql
	 * @param selectionArgs
	 */
	public DbOpParameter(SqlQueryType sqlQueryType, String sql, String[] selectionArgs) {
		// selectionArgs is shared with SELECT and binds to the ? placeholders in sql.
		this.sqlQueryType = sqlQueryType;
		this.sql = sql;
		this.selectionArgs = selectionArgs;
	}

	/**
	 * This constructor instantiates DbOpParameter class for INSERT_WITH_ON_CONFLICT database operation.
	 * 
	 * @param sqlQueryType
	 * @param table
	 * @param nullColumnHack
	 * @param values
	 * @param conflictAlgorithm
	 */
	public DbOpParameter(SqlQueryType sqlQueryType, String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
		this.sqlQueryType = sqlQueryType;
		this.table = table;
		this.nullColumnHack = nullColumnHack;
		this.values = values;
		// Pass one of the SQLiteDatabase.CONFLICT_ constants, e.g. CONFLICT_REPLACE.
		this.conflictAlgorithm = conflictAlgorithm;
	}

	/**
	 * This constructor instantiates DbOpParameter class for EXEC_SQL database operation.
	 * 
	 * @param sqlQueryType
	 * @param sql
	 */
	public DbOpParameter(SqlQueryType sqlQueryType, String sql) {
		this.sqlQueryType = sqlQueryType;
		this.sql = sql;
	}

	/**
	 * Conflict algorithm used when inserting data into database.
	 */
	public int conflictAlgorithm;

}
