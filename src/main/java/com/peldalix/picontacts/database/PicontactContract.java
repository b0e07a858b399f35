package com.peldalix.picontacts.database;

import android.provider.BaseColumns;

/**
 * Contract class containing table definitions as inner classes.
 * 
 */
public final class PicontactContract {

	/**
	 * This inner class represents person table in database.
	 * 
	 */
	public static abstract class PersonTable implements BaseColumns {
		/**
		 * _ID comes from BaseColumns as "_id". The helper builds its CREATE TABLE statements from
		 * these names, so renaming one changes the schema and needs a DATABASE_VERSION bump.
		 */
		public static final String TABLE_NAME = "person";
		public static final String COLUMN_NAME_NAME = "name";
		public static final String COLUMN_NAME_CONTACT_TYPE = "contacttype";
		public static final String COLUMN_NAME_ORGANIZATION = "organization";
		public static final String COLUMN_NAME_THUMBNAIL = "thumbnail";
		public static final String COLUMN_NAME_LARGE_SIZE_IMAGE = "largesizeimage";
		public static final String COLUMN_NAME_GROUPS_NAMES = "groupsnames";
	}

	/**
	 * This inner class represents phone table in database.
	 * 
	 */
	public static abstract class PhoneTable implements BaseColumns {
		public static final String TABLE_NAME = "phone";
		public static final String COLUMN_NAME_PHONE_NUMBER = "phonenumber";
		public static final String COLUMN_NAME_TYPE = "type";
		/**
		 * Holds person._id; the helper declares it a foreign key with cascading delete and update,
		 * as in the email and address tables.
		 */
		public static final String COLUMN_NAME_PERSON_ID = "personid";
	}

	/**
	 * This inner class represents email table in database.
	 * 
	 */
	public static abstract class EmailTable implements BaseColumns {
		public static final String TABLE_NAME = "email";
		public static final String COLUMN_NAME_EMAIL_ADDRESS = "emailaddress";
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_PERSON_ID = "personid";
	}

	/**
	 * This inner class represents address table in database.
	 * 
	 */
	public static abstract class AddressTable implements BaseColumns {
		public static final String TABLE_NAME = "address";
		public static final String COLUMN_NAME_PERSON_ADDRESS = "personaddress";
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_PERSON_ID = "personid";
	}

	/**
	 * This inner class represents group table in database.
	 * 
	 */
	public static abstract class GroupTable implements BaseColumns {
		/**
		 * "group" is an SQL keyword, so raw SQL must quote this name, as the helper does.
		 */
		public static final String TABLE_NAME = "group";
		public static final String COLUMN_NAME_GROUP_NAME = "groupname";
	}
}
