package com.peldalix.picontacts.database;

import android.database.Cursor;

/**
 * This class represents the response of any type of database operation.
 * 
 */
public class DbOpResponse {

	/**
	 * sqlQueryType variable tells what type of database operation is requested.
	 */
	public SqlQueryType sqlQueryType;

	/**
	 * Variable storing response of SELECT database operation.
	 */
	public Cursor selectRes;

	/**
	 * Variable storing response of UPDATE and DELETE database operations.
	 */
	public int deleteOrUpdateRes;

	/**
	 * Variable storing response of INSERT database operation.
	 */
	public long insertRes;

}
