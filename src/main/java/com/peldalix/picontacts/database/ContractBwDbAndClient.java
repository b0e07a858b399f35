package com.peldalix.picontacts.database;

/**
 * This interface allows the database and client to communicate.
 * 
 */
public interface ContractBwDbAndClient {

	/**
	 * This method returns database operation response to the client.
	 * 
	 * @param myDbOpResponse
	 */
	public void databaseOperationResponse(DbOpResponse myDbOpResponse);

}
