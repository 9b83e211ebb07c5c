package com.peldalio.fuelbookmanager.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMTrucker;

import java.util.ArrayList;
import java.util.Date;

import net.midario.khtoolbox.foundation.KHTime;

import org.json.JSONObject;

/**
 * Holds the logged-in trucker, its cached managed locations and the last login result; the login
 * time stamp lives in shared preferences.
 */
public class LoginController {
	
	public enum LoginError {
		NO_ERROR("No error."),
		USER_NAME_ERROR("No Trucker with that name found. Please try again."),
		PASSWORD_ERROR("The supplied password is incorrect. Please try again."),
		ENTRY_ERROR("Please re-enter your login information and try again."),
		WEB_SERVICE_ERROR("Error attemping web connection. Please verify your connection and try again"),
		GENERIC_ERROR("An error has occurred trying to login. Please try again.");
		
		private final String _message;
		
		LoginError(String message) {
			_message = message;
		}
		
		public String getErrorMessage() {
			return _message;
		}
		
	}
	
	// Login Preferences item names
	private static final String LOGIN_PREFS = "";
	private static final String TIME_STAMP = "LoginController.time_stamp";
	private static final String LOGIN_NAME = "LoginController.login_name";
	
	// Defaults
	private static final String DEFAULT_LOGIN_NAME = "";
	/**
	 * Stored on logout and reset so the minute delta to now is far past the timeout and isLoggedIn
	 * returns false.
	 */
	private static final long DEFAULT_TIME_STAMP = 1; // arbitrarily small number

	/**
	 * A login stays valid while no more than this many minutes pass between checks; each passing
	 * check restarts the window.
	 */
	private final static long TIME_TO_DIE_IN_MINUTES = 15;
	
	// instance variables
	private TMTrucker _trucker;
	private ArrayList<TMLocation> _locations;
	private LoginError _error;
	private SharedPreferences _settings; 
	
	public LoginController(Context con) {
		resetController(con);
	}
	
	/**
	 * stores the time at which a test of isLoggedIn is
	 * performed if it is between a short time in the past
	 * and right now.
	 */
	public boolean isLoggedIn() {
		// A missing time stamp reads as the default, so a fresh install counts as logged out.
		long lastLogin   = _settings.getLong(TIME_STAMP, DEFAULT_TIME_STAMP);
		long currentTime = new Date().getTime();
		// Passing the check stores the current time, so regular calls keep the session alive
		// indefinitely.
		if (KHTime.getMinuteDelta(lastLogin, currentTime) <= TIME_TO_DIE_IN_MINUTES) {
			logThisTime(currentTime);
			return true;
		}
		return false;
	}

	public void logout() {
		logThisTime(DEFAULT_TIME_STAMP);
	}
	
	/**
	 * sets the main time -- essentially login 
	 * @param loginTime the time at which the user logged in.
	 */
	private void logThisTime(long loginTime) {
		SharedPreferences.Editor spe = _settings.edit();
		spe.putLong(TIME_STAMP, loginTime);
		// commit writes synchronously, so the time stamp is stored before this method returns.
		spe.commit();
	}

	/**
	 * Clears the trucker, the cached locations and the error, and stores the logged-out time
	 * stamp, so constructing a controller always logs the user out.
	 */
	public void resetController(Context con) {
		_trucker = null;
		_locations  = new ArrayList<TMLocation>();
		_error      = LoginError.NO_ERROR;
		
		_settings = con.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE);
		logThisTime(DEFAULT_TIME_STAMP);
	}
	
	/**
	 * assigns affected vars after asking webservice for same. 
	 * Sets error to NO_ERROR if the login is succesful
	 * @param appContext
	 * @param login
	 * @param password
	 */
	public LoginError login(Context appContext, String login, String password) {
		_locations = new ArrayList<TMLocation>();
		// Null login or password skips the web service and reports ENTRY_ERROR; empty strings
		// still go to the service.
		if ((login != null) && (password != null)) {
			_trucker = TMWebService.loginTruckerForManagerApp(appContext, login, password);
			// A null result is treated as a connection failure rather than bad credentials.
			if (_trucker == null) { _error = LoginError.WEB_SERVICE_ERROR; }
			else if (_trucker.hasLoginError()) {
				TMTrucker.TruckerManagerLoginError loginError = _trucker.getError();
				if (loginError == TMTrucker.TruckerManagerLoginError.HANDLE_ERROR) {
					_error = LoginError.USER_NAME_ERROR;
				}
				else if (loginError == TMTrucker.TruckerManagerLoginError.PASSWORD_ERROR) {
					_error = LoginError.PASSWORD_ERROR;
				}
				else { 
					_error = LoginError.GENERIC_ERROR; 
				}
				// A trucker carrying a login error is dropped so permission checks all return
				// false.
				_trucker = null;
			} 
			else {
				_error = LoginError.NO_ERROR;
				// Only a successful login starts the timeout window.
				logThisTime(new Date().getTime());
			}
		}
		else {
			_error = LoginError.ENTRY_ERROR;
			_trucker = null;
		}

		return _error;
	}
	
	/**
	 * gets the locations to manage from the webservice or
	 * previously stored results
	 * @return ArrayList<TMLocation> of the locations to manage
	 */
	public ArrayList<TMLocation> getManagedLocations(Context appContext) {
		// Locations are fetched only once per login; an empty result is fetched again on the next
		// call.
		if ((_trucker != null) && _locations.size() == 0) {
			ArrayList<TMLocation> fetched = TMWebService.getLocationsToManage(appContext, _trucker.getId());
			// A failed fetch is returned as null and not kept, so the next call fetches again.
			if (fetched == null) { return null; }
			_locations = fetched;
		}
		return _locations;
	}
	
	/**
	 * gets the managed location with that id from the dataset
	 * @param id to search for
	 * @return the associated TMLocation or null
	 */
	public TMLocation getManagedLocationWithId(Context appContext, long id) {
		TMLocation location = null;
		ArrayList<TMLocation> locations = getManagedLocations(appContext);
		if (locations == null) { return null; }
		for (TMLocation loc : locations) {
			if (loc.getId() == id) {
				location = loc;
				break;
			}
		}
		return location;
	}
	
	/**
	 * replaces a location object in the dataset with new
	 * values. Checks for match with unique id.
	 * @param tmLocation containing the new values
	 * @return boolean whether the replace was successful
	 */
	public boolean updateManagedLocation(Context appContext, TMLocation tmLocation) {
		if (tmLocation == null) { return false; }
		ArrayList<TMLocation> locations = getManagedLocations(appContext);
		// Replacement relies on TMLocation equality to find the old entry, and the new one goes to
		// the end of the list, so order is not kept.
		boolean didWork = locations.remove(tmLocation);
		if (didWork) { locations.add(tmLocation); }
		return didWork;
	}

	public TMTrucker getTrucker() {
		return _trucker;
	}
	
	public boolean hasUser(Context c) {
		String lastUserName = this.getUserName(c);
		// The default user name is empty, so an empty stored name also counts as no user.
		return !(lastUserName.equals(""));
	}

	public String getUserName(Context c) {
		String ret = _settings.getString(LOGIN_NAME, DEFAULT_LOGIN_NAME);
		return ret;
	}

	public void setUserName(String loginName) {
		SharedPreferences.Editor spe = _settings.edit();
		spe.putString(LOGIN_NAME, loginName);
		spe.commit();
	}
	
	public LoginError getError() {
		return _error;
	}
	
	public boolean isPasswordResetRequired() {
		if (_trucker != null) {
			return _trucker.getRequiresPasswordReset();
		}
		return false;
	}
	
	/**
	 * Every permission below depends only on the manager flag and is false when no trucker is
	 * logged in.
	 */
	public boolean canAddCoupons() {
		if (_trucker != null) {
			return _trucker.getIsManager();
		}
		return false;
	}
	
	public boolean canEditCoupons() {
		if (_trucker != null) {
			return _trucker.getIsManager();
		}
		return false;
	}
	
	public boolean canEditServices() {
		if (_trucker != null) {
			return _trucker.getIsManager();
		}
		return false;
	}
	
	public boolean canEditPhoneNumber() {
		if (_trucker != null) {
			return _trucker.getIsManager();
		}
		return false;
	}

	public boolean canEditFuelPrice() {
		if (_trucker != null) {
			return _trucker.getIsManager();
		}
		return false;
	}

	public boolean canEditParkingSpaces() {
		if (_trucker != null) {
			return _trucker.getIsManager();
		}
		return false;
	}
	
	public boolean canEditCoordinates() {
		if (_trucker != null) {
			return _trucker.getIsManager();
		}
		return false;
	}
	
	public TMTrucker updatePassword(Context appContext, String password) {
		if (_trucker != null) {
			JSONObject json = TMTrucker.getPasswordResetJson(password);
			if (json != null) {
				TMTrucker t = TMWebService.updateTruckerPassword(appContext, ""+_trucker.getId(), json);
				// The stored trucker is replaced, and the session window restarted, only when the
				// service returns the same id; otherwise the old trucker is returned unchanged.
				if ((t != null) && (t.getId() == _trucker.getId())) {
					_trucker = t;
					logThisTime(new Date().getTime());
				}
			}
		}
		return _trucker;
	}
	
}
