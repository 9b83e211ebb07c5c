package net.midario.khtoolbox.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * A cross java-sqlite model that will allow the creation of objects for SQLite to be created without
 * having to write so much damn code!  An object extends this class and simply overrides the virtual
 * functions;
 * 
 * 	getTableColumns()
 * 	getTableName()
 * 	getModelPackageName()
 * 
 * From there the methods will extract created enum values and automatically create a SQL create
 * string that can be run directly on the SQLite database.  A second method loads all rows of the
 * table as model objects.
 *
 * NOTE: in it's current form, issuing multiple column designators for use with types will cause real
 * 		trouble.  
 */
public abstract class KHSQLiteTable {

	// statics
	private static final String INTEGER_PK 	= "_KHPK";
	/**
	 * Suffixes are checked in the order REAL, INTEGER, PK, BLOB, TEXT; the first match wins and
	 * unknown names become TEXT.
	 */
	private static final String INTEGER 	= "_KHINTEGER";
	private static final String BLOB 		= "_KHBLOB";
	private static final String REAL		= "_KHREAL";
	private static final String TEXT		= "_KHTEXT";
	
	private static final String CREATE_STRING 			= "create table ";

	/**
	 * Use this method to get a list of column names and types as defined bythe enum passed.
	 * Field names passing INTEGER, REAL, etc will be placed in the create string accordingly.
	 * @return table creation SQL string.
	 */
	public String getTableCreationSQL() {

		// The table name and enum names go into the SQL unquoted, so they must be valid SQLite
		// identifiers.
		String retString = CREATE_STRING + getTableName() + " (";

		int counter = 0;

		for (Enum<?> tempEnum : getTableColumns()) {

			String strElement = tempEnum.name();

			if (counter != 0)
				retString += ", ";

			// The full enum name, suffix included, becomes the column name, e.g. id_KHPK gives
			// "id_KHPK INTEGER PRIMARY KEY".
			retString += strElement + " ";

			if (strElement.endsWith(REAL))
				retString += "REAL";
			else if (strElement.endsWith(INTEGER))
				retString += "INTEGER";
			else if (strElement.endsWith(INTEGER_PK))
				retString += "INTEGER PRIMARY KEY";
			else if (strElement.endsWith(BLOB))
				retString += "BLOB";
			else if (strElement.endsWith(TEXT))
				retString += "TEXT";
			else
				retString += "TEXT";

			counter++;
		}

		retString += ");";

		return retString;
	}
	
	public ArrayList<KHEntityObject> getAllObjects(SQLiteDatabase db) {
		
		if (db == null)
			return null;
		
		// Reads every row with no ordering, so object order follows whatever order SQLite returns.
		Cursor c = db.query(getTableName(), null, null, null, null, null, null);
		
		// An empty table yields null rather than an empty list, so callers must check both.
		if ((c == null) || (c.getCount() == 0)) {
			if (c != null)
				c.close();
			return null;
		}
		
		c.moveToFirst();
		
		Class<?> objClassForName = null;
		
		try {
			// The model class must be named exactly like the table, live in getModelPackageName(),
			// extend KHEntityObject and have a public no-argument constructor.
			objClassForName = Class.forName(getModelPackageName() + "." + getTableName());
		} catch (ClassNotFoundException e) {
			
			c.close();
			Log.e("KHSQLiteTable.getAllObjects()", "Unable to create class forName(" + getModelPackageName() + "." + getTableName() + ")");
			
			return null;
		}
		
		int count = c.getCount();
		
		ArrayList<KHEntityObject> retList = new ArrayList<KHEntityObject>();
		
		for (int i = 0; i < count; i++) {
			
			KHEntityObject obj;
			try {
				obj = (KHEntityObject)objClassForName.newInstance();
				// populateFromCursor must read the current row without moving the cursor, since
				// the loop advances it afterwards.
				obj.populateFromCursor(c, db);
				retList.add(obj);
				// On an instantiation failure the cursor is not advanced, so the same row is
				// retried for every remaining iteration.
				c.moveToNext();
			} catch (IllegalAccessException e) {
				Log.e("KHSQLiteTable.getAllObjects()", "IllegalAccessException: " + e.getMessage());
				e.printStackTrace();
			} catch (InstantiationException e) {
				Log.e("KHSQLiteTable.getAllObjects()", "InstantiationException: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		if (c != null)
			c.close();
		
		return retList;
	}

	/**
	 * Simple get method to return the name of the table we are associated with
	 * @return Table name
	 */
	public abstract String getTableName();

	/**
	 * This method must return an enum array of column names.  To give the create string a little more
	 * meat to work with name your enum value such that it will automatically create the correct SQL
	 * type in the creation string.
	 * 
	 * A series of typing suffixes can be used to indicate the type:
	 * _KHPK for primary key
	 * _KHINTEGER for integer
	 * _KHREAL for double
	 * _KHBLOB for binary objects
	 * _KHTEXT for text (also the default)
	 * 
	 * @return
	 */
	public abstract Enum<?>[] getTableColumns();
	
	/**
	 * Returns the package name that models are instantiated from such that the get allObjects()
	 * call can dynamically create Class objects based on the table name.
	 * @return
	 */
	public abstract String getModelPackageName();
}
