/*
 * Abstract base for a stored entity: it holds the id, entity name, created and changed time
 * strings and a deleted flag that every subclass shares. Subclasses fill themselves from JSON or a
 * cursor and save themselves, using populateEntityFromJson and constructKHEOJson to map these
 * shared fields to and from the JSON keys. A single static slot keeps the last selected entity for
 * all subclasses.
 */
package net.midario.khtoolbox.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KHEntityObject {
	
	/**
	 * The value -1 marks an entity without an id: the default constructor sets it,
	 * constructKHEOJson leaves the id out, and isEqual never matches it.
	 */
	public final static int NULL_ID = -1;
	
	// local keys
	
	protected final String 	JSON_KEY_ID = "id";
	protected final String 	JSON_KEY_IS_DELETED = "isRemoved";
	protected final String 	JSON_KEY_TIME_CHANGED = "timeChanged";
	protected final String 	JSON_KEY_TIME_CREATED = "timeCreated";
	/**
	 * This key carries _entityName, not a separate type field.
	 */
	protected final String 	JSON_KEY_ENTITY_TYPE = "type";
	
	// variables
	
	protected long 		_id;
	protected String 	_entityName;
	protected String 	_timeCreated;
	protected String 	_timeChanged;
	protected boolean 	_isDeleted;

	// statics
	
	private static KHEntityObject mLastSelectedObject;
	
	// constants
	
	private final String DATE_FORMAT = "";
	
	/*
	 * Construction
	 */
	public KHEntityObject() {
		
		// A new entity starts without an id, and both times are set from Date.toString, so neither
		// is empty.
		_id = -1;
		_entityName = null;
		_timeCreated = (new Date()).toString(); // TODO: format correctly
		_timeChanged = (new Date()).toString();	// TODO: format correctly
		_isDeleted = false;
		
	}

	public KHEntityObject(long id, String name, String timecreated, String timechanged, boolean isdeleted) {
		
		_id = id;
		_entityName = name;
		_timeCreated = timecreated;
		_timeChanged = timechanged;
		_isDeleted = isdeleted;
		
	}
	
	public abstract void populateFromJson(String jsonString);
	
	public abstract void populateFromJson(JSONObject json);
	
	public abstract void populateFromCursor(Cursor c, SQLiteDatabase db);

	/**
	 * This is static, so there is one value for every subclass, and setting it replaces any
	 * earlier selection.
	 */
	public static KHEntityObject getLastSelectedObject() {
		return mLastSelectedObject;
	}
	
	public static void setLastSelectedObject(KHEntityObject mLastSelectedObject) {
		KHEntityObject.mLastSelectedObject = mLastSelectedObject;
	}

	public long getId() {
		return _id;
	}
	
	public void setId(long id) {
		this._id = id;
	}
	
	public String getEntityName() {
		return _entityName;
	}

	public void setEntityName(String entityName) {
		this._entityName = entityName;
	}
	
	public String getTimeCreated() {
		return _timeCreated;
	}

	public void setTimeCreated(String timeCreated) {
		this._timeCreated = timeCreated;
	}
	
	public String getTimeChanged() {
		return _timeChanged;
	}

	public void setTimeChanged(String timeChanged) {
		this._timeChanged = timeChanged;
	}

	public boolean isDeleted() {
		return _isDeleted;
	}
	
	public abstract JSONObject toJson();
	
	public void setDeleted(boolean deleted) {
		_isDeleted = deleted;
	}

	
	/**
	 * Used to extract data from the json object
	 * @param json
	 */
	protected void populateEntityFromJson(JSONObject json) {
		
		// Each key is read in its own try, so a missing or mistyped key leaves only that field as
		// it was, and partial JSON updates just the keys it holds.
		try { 
			_id = json.getInt(JSON_KEY_ID); 
		} catch (JSONException e) { }
		
		try { 
			_isDeleted = json.getBoolean(JSON_KEY_IS_DELETED); 
		} catch (JSONException e) { }
		
		try { 
			_timeChanged = json.getString(JSON_KEY_TIME_CHANGED); 
		} catch (JSONException e) { }
		
		try { 
			_timeCreated = json.getString(JSON_KEY_TIME_CREATED); 
		} catch (JSONException e) { }
		
		try { 
			_entityName = json.getString(JSON_KEY_ENTITY_TYPE); 
		} catch (JSONException e) { }
	}
	
	/**
	 * Used to compile the entity data into a json object
	 * @return
	 */
	protected JSONObject constructKHEOJson() {
		
		JSONObject json = new JSONObject();
		
		try {
			
			// The id and any empty time string are left out; the type and isRemoved keys are
			// always written.
			if (_id != -1)
				json.put(JSON_KEY_ID, _id);
			
			json.put(JSON_KEY_ENTITY_TYPE, _entityName);
			
			if (!_timeChanged.equals(""))
				json.put(JSON_KEY_TIME_CHANGED, _timeChanged);
			
			if (!_timeCreated.equals(""))
				json.put(JSON_KEY_TIME_CREATED, _timeCreated);
				
			json.put(JSON_KEY_IS_DELETED, _isDeleted);
		
		} catch (JSONException e) {
			Log.e("KHEntityObject.constructKHEOJson()", e.getMessage());
			e.printStackTrace();
		}
		
		return json;
	}
	
	public abstract void remoteSave(SQLiteDatabase db);
	
	public abstract void saveToDb(SQLiteDatabase db);
	
	public abstract void remoteDelete(SQLiteDatabase db);
	
	public abstract void remoteRead(SQLiteDatabase db);
		
	
	public boolean isEqual(KHEntityObject obj) {
		
		// Both entities need the same id other than -1 and equal names, e.g. 5 and "Task" on both
		// gives true, while an id of -1 gives false even when compared with itself.
		if (obj != null && _id != -1 && obj._id == _id && obj._entityName.equals(_entityName))
			return true;
		else
			return false;
	}
	
}
