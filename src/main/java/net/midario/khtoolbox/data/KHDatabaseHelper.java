package net.midario.khtoolbox.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base helper that either copies a prebuilt database file out of the app assets or lets a subclass
 * build the schema with SQL, chosen once per construction.
 */
public abstract class KHDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The app's own database file, set when the preload runs.
	 */
	private String 	DBPATH;
	private boolean mPreloadDB = false;
	private Context mContext;

	public KHDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.mContext = context;
	}

	public KHDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version, boolean preloadDB) {
		super(context, name, factory, version);
		this.mPreloadDB = preloadDB;
		this.mContext = context;
		// The copy is made before SQLiteOpenHelper first opens the database.
		if (preloadDB) initDatabaseFromFile();
	}

	// Check if the database exists, if not, copy it from assets folder.
	protected void initDatabaseFromFile() {
		DBPATH = mContext.getDatabasePath(getDatabaseName()).getPath();
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(DBPATH, null, SQLiteDatabase.OPEN_READONLY);
		} 
		catch (SQLiteException e) {
			// database doesn't exist yet.
			e.printStackTrace();
		}

		// if database does not exist
		if (checkDB == null) { 
			// initialize database
			try {
				// read from asset resource
				new File(DBPATH).getParentFile().mkdirs();
				// The asset must carry exactly the name returned by getDatabaseName(); a missing
				// asset ends in the FileNotFoundException branch and leaves the database as
				// created.
				InputStream myInput = mContext.getAssets().open(getDatabaseName());
				// write to device
				OutputStream myOutput = new FileOutputStream(DBPATH);
				// Copies in 1024-byte chunks; read() returning 0 or -1 ends the loop.
				byte[] buffer = new byte[1024];
				int size = 0;
				// write byte-wise from input stream to output stream
				while ((size = myInput.read(buffer)) > 0)
					myOutput.write(buffer, 0, size);
				// Close the streams
				myOutput.flush();
				// Streams are closed only on success; an exception mid-copy leaves both open.
				myOutput.close();
				myInput.close();

			} catch (FileNotFoundException e) {
				Log.e(getClass().getPackage().getName(), e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(getClass().getPackage().getName(), e.getMessage());
				e.printStackTrace();
			}  
			catch (Exception e1) {
				Log.e(getClass().getPackage().getName(), e1.getMessage());
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only runs when SQLiteOpenHelper creates the database for the first time, so a preload
		// choice has no effect on an existing database.
		if (mPreloadDB)
			initDatabaseFromFile();
		else
			initDatabaseFromSQL(db);
	}

	protected abstract void initDatabaseFromSQL(SQLiteDatabase db);

	private String getProjectPackageName() {
		return mContext.getApplicationInfo().packageName;
	}

	@Override
	public abstract String getDatabaseName();

}
