package com.peldalix.picontacts.helper;

/**
 * Helper class for accessing and updating the Data table
 */
public class ValueAndType {
	/**
	 * value and type start empty rather than null; id starts at -1.
	 */
	public String value = "";
	public String type = "";
	public long id = -1;
	public DataItemStates myDataItemState = DataItemStates.UNCHANGED;
    public int SpinnerId;
    public int editTextId;
    public int buttonId;
    public String label;
    public int intType;
    public boolean addByMergingContacts = false;
}
