/*
 * Runs one database operation described by a DbOpParameter off the main thread against the db held
 * by the AppManager singleton, then hands a DbOpResponse to the client callback on the main
 * thread. onPreExecute fetches AppManager before doInBackground uses it, and only params[0] is
 * read. The response records the operation type and fills selectRes, insertRes or
 * deleteOrUpdateRes to match it. Any exception yields null, so the callback must accept a null
 * result.
 */
package com.peldalix.picontacts.database;

import android.os.AsyncTask;

import com.peldalix.picontacts.main.AppManager;

/**
 * This class performs database operations on background thread.
 * 
 */
public class DatabaseOperationsOnBGThread extends AsyncTask<DbOpParameter, Void, DbOpResponse> {

	/**
	 * Tag for identifying logs.
	 */
	private static final String TAG = "DatabaseOperationsOnBGThread";

	/**
	 * AppManager reference.
	 */
	private AppManager myAppManager;

	/**
	 * Variable used for receiving database operation response.
	 */
	ContractBwDbAndClient myContractBwDbAndClient;

	/**
	 * Constructor with parameters.
	 * 
	 * @param myContractBwDbAndClient
	 */
	public DatabaseOperationsOnBGThread(ContractBwDbAndClient myContractBwDbAndClient) {
		// The callback is invoked exactly once, from onPostExecute.
		this.myContractBwDbAndClient = myContractBwDbAndClient;
	}

	@Override
	protected void onPreExecute() {
		/**
		 * Get AppManager reference.
		 */
		myAppManager = AppManager.getInstance();
	}

	@Override
	protected DbOpResponse doInBackground(DbOpParameter... params) {
		DbOpResponse myDbOpResponse;
		try {
			myDbOpResponse = new DbOpResponse();
			// An empty params array or a null sqlQueryType throws here, and the catch turns that
			// into a null response.
			switch (params[0].sqlQueryType) {
			case SELECT:
				myDbOpResponse.sqlQueryType = SqlQueryType.SELECT;
				myDbOpResponse.selectRes = myAppManager.db.query(params[0].table, params[0].columns, params[0].selection, params[0].selectionArgs, params[0].groupBy, params[0].having,
						params[0].orderBy);
				break;
			case INSERT:
				myDbOpResponse.sqlQueryType = SqlQueryType.INSERT;
				myDbOpResponse.insertRes = myAppManager.db.insert(params[0].table, params[0].nullColumnHack, params[0].values);
				break;
			case UPDATE:
				myDbOpResponse.sqlQueryType = SqlQueryType.UPDATE;
				myDbOpResponse.deleteOrUpdateRes = myAppManager.db.update(params[0].table, params[0].values, params[0].whereClause, params[0].whereArgs);
				break;
			case DELETE:
				myDbOpResponse.sqlQueryType = SqlQueryType.DELETE;
				myDbOpResponse.deleteOrUpdateRes = myAppManager.db.delete(params[0].table, params[0].whereClause, params[0].whereArgs);
				break;
			case RAW_QUERY:
				myDbOpResponse.sqlQueryType = SqlQueryType.RAW_QUERY;
				// Shares selectionArgs with SELECT as the bind values for the raw SQL.
				myDbOpResponse.selectRes = myAppManager.db.rawQuery(params[0].sql, params[0].selectionArgs);
				break;
			case EXEC_SQL:
				myDbOpResponse.sqlQueryType = SqlQueryType.EXEC_SQL;
				// Nothing is returned by execSQL, so a non-null response with only the type set is
				// the sign of success.
				myAppManager.db.execSQL(params[0].sql);
				break;
			case INSERT_WITH_ON_CONFLICT:
				myDbOpResponse.sqlQueryType = SqlQueryType.INSERT_WITH_ON_CONFLICT;
				myDbOpResponse.insertRes = myAppManager.db.insertWithOnConflict(params[0].table, params[0].nullColumnHack, params[0].values, params[0].conflictAlgorithm);
				break;
			default:
				myDbOpResponse = null;
				break;
			}			
		} catch (Exception e) {
			myDbOpResponse = null;
		}
		return myDbOpResponse;
	}

	@Override
	protected void onPostExecute(DbOpResponse result) {
		// Runs on the main thread; result is null when the operation threw.
		myContractBwDbAndClient.databaseOperationResponse(result);
	}
}
