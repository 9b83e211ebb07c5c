package net.midario.khtoolbox.data;

/**
 * A cross java - sqlite model that will allow the creation of objects for SQLite to be created without
 * having to write so much damn code!  An object extends this class and simply overrides the virtual
 * functions.  From there the methods will extract created enum values
 * and automatically create a SQL create string that can be run directly on the SQLite database.  A 
 * second method will convert an enum array into a prepared statement that can executed using it's 
 * respective bind methods.
 * 
 * NOTE: in it's current form, issuing multiple column designators for use with types will cause real
 * 		trouble.  
 */
public abstract class SQLiteTable_OLD {

	// statics
	private static final String INTEGER_PK 	= "_CDPK";
	/**
	 * "_CDPK" and "_CDK" do not end in "_INTEGER", so key suffixes are not caught by the INTEGER
	 * branch.
	 */
	private static final String INTEGER 	= "_INTEGER";
	private static final String INTEGER_K 	= "_CDK";
	private static final String REAL		= "_REAL";
	
	private static final String CREATE_STRING 			= "create table ";
	private static final String REPLACE_STRING 			= "insert or replace into ";

	/**
	 * Use this method to get a list of column names and types as defined by the enum passed. To aid
	 * the process of breaking down the enum values well named enums by suffix will help indicate
	 * what type of column to create.  Use the following suffixes to get the best results;
	 * 
	 * 	INTEGER_K	= 	_CDK
	 * 	INTEGER_PK 	= 	_CDPK
	 * 	INTEGER		=	_INTEGER
	 *  REAL 		=	_REAL
	 * 
	 * WHAT THIS METHOD DOES NOT DO:  it does not support multiple suffixes and therefore,
	 * 'name_INTEGER_REAL' is not valid and will produce unexpected results.
	 * 
	 * @return table creation SQL string.
	 */
	public String getTableCreationSQL() {

		String retString = CREATE_STRING + getTableName() + " (";

		int counter = 0;

		for (Enum<?> tempEnum : getTableColumns()) {

			String strElement = tempEnum.name();

			if (counter != 0)
				retString += ", ";

			retString += strElement + " ";

			// Tested in the order REAL, INTEGER, PK, K; any other suffix gives a TEXT column.
			if (strElement.endsWith(REAL))
				retString += "REAL";
			else if (strElement.endsWith(INTEGER))
				retString += "INTEGER";
			else if (strElement.endsWith(INTEGER_PK))
				retString += "INTEGER PRIMARY KEY";
			else if (strElement.endsWith(INTEGER_K))
				retString += "INTEGER KEY";
			else
				retString += "TEXT";

			counter++;
		}

		retString += ");";

		return retString;
	}

	/**
	 * Creates a prepared statement for an insert or replace SQL action on this table.
	 * @return prepared statement string
	 */
	public String getPreparedStatementForReplace() {

			// The first enum value is assumed to be the primary key: bound, it matches the row to
			// replace; left unbound (null), the database assigns it.
			String retString = REPLACE_STRING + getTableName() + "(";

			int counter = 0;

			Enum<?>[] enumArray = getTableColumns();

			for (Enum<?> tempEnum : enumArray) {

				if (counter != 0)
					retString += ", ";
				retString += tempEnum.name();

				counter++;
			}

			retString += ") values (";

			counter = 0;
			// Emits one placeholder per column, e.g. four columns give "values (?, ?, ?, ?)", so
			// bind index 1 is the primary key.
			for (Enum<?> tempEnum : enumArray) {
				if (counter != 0)
					retString += ", ";
				retString += "?";
				counter++;
			}

			retString += ")";

			return retString;
	}

	public abstract String getTableName();

	public abstract Enum<?>[] getTableColumns();

}
