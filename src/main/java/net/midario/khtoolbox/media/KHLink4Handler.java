/*
 * Uploads a Bitmap as JPEG or PNG bytes in an HTTP POST and returns the server's JSON reply, or
 * just its URL field. The validated path runs postImage into postImageGetJson, which compresses
 * the image, names it with createFilename and reads the whole response. Failures never throw to
 * the caller; they return null and record a code in one static error field, which getError reads
 * and clears. A caller should therefore check for null and then call getError to learn why.
 */
package net.midario.khtoolbox.media;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import net.midario.khtoolbox.foundation.KHString;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class KHLink4Handler {
	/**
	 * Static-only utility, so the constructor is private and no instances are made.
	 */
	private KHLink4Handler(){};

	/**
	 * Last failure, one value shared by every call; success does not reset it, so an earlier error
	 * stays until getError reads it.
	 */
	private static Link4Error _error = Link4Error.NO_ERROR;
	private static final String LINK4_URL = "https://www.upload-service.example/cgi-bin/WebObjects/KHLink4API.woa/ra/File/File/create.json";
	/**
	 * A response body equal to exactly this text is treated as a failed upload.
	 */
	private static final String SERVER_RESPONSE_UNDEFINED = "undefined";

	/**
	 * Length of the random name before the extension, so a PNG name is 12 plus 4 characters.
	 */
	private static final int FILENAME_LENGTH = 12;

	//Post a Bitmap to the upload service and returns the location as a complete http url.
	public static String postImage(Bitmap image, Bitmap.CompressFormat compressionMethod, int compressionQuality, String apiKey) {
		// A null result here means the error was already recorded, and it passes through as a null
		// URL.
		JSONObject json = postImageGetJson(image, compressionMethod, compressionQuality, apiKey);
		String url = null;

		if(json != null) {
			try {
				// Throws when the reply lacks this key, which is recorded as JSON_ERROR and gives
				// null.
				url = json.getString(Link4JsonKey.HTTP_URL.getKey());
			} catch(JSONException ex) {
				_error = Link4Error.JSON_ERROR;
				Log.e("KHLink4Handler.postImage()", "JsonException: " + ex.getMessage());
			}
		}
		return url;
	}

	//Post a Bitmap to the upload service and returns server's json object response. 
	public static JSONObject postImageGetJson(Bitmap image, Bitmap.CompressFormat compressionMethod, int compressionQuality, String apiKey) {
		JSONObject json = null;

		// Checks run in this order, and only the first failure is recorded; a null image with
		// quality 150 reports BITMAP_NULL and no request is sent.
		if(image == null) {
			_error = Link4Error.BITMAP_NULL;
		} else if(compressionMethod != Bitmap.CompressFormat.JPEG && compressionMethod != Bitmap.CompressFormat.PNG) {
			_error = Link4Error.COMPRESSION_TYPE_ERROR;
		} else if(compressionQuality < 0 || compressionQuality > 100) {
			_error = Link4Error.COMPRESSION_RATE_ERROR;
		} else if(apiKey == null || apiKey.equals("")) {
			_error = Link4Error.API_KEY_ERROR;	
		} else {
			// The whole compressed image is held in memory and sent as the request body.
			ByteArrayOutputStream imgStream = new ByteArrayOutputStream();
			image.compress(compressionMethod, compressionQuality, imgStream);
			byte[] bytImage = imgStream.toByteArray();

			HttpClient client = new DefaultHttpClient();
			// The system property khlink4.url, when set, names another upload service (a test server).
			HttpPost post = new HttpPost(System.getProperty("khlink4.url", LINK4_URL));
			// The key and the generated filename travel as headers, not in the body.
			post.addHeader(Link4Header.API_KEY.getKeyValue(), apiKey);
			post.addHeader(Link4Header.FILENAME.getKeyValue(), createFilename(compressionMethod));
			post.setEntity(new ByteArrayEntity(bytImage));

			try {
				// Runs synchronously, so the calling thread waits until the whole response is
				// read.
				HttpResponse response = client.execute(post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				StringBuilder builder = new StringBuilder();
				
				// Lines are joined without separators, so line breaks in the reply are dropped
				// before parsing.
				for (String responseLine = null; (responseLine = reader.readLine()) != null;) {
					builder.append(responseLine);
				}
				String responseString = builder.toString();

				// Any other text must parse as a JSON object; an empty body makes the constructor
				// throw and is recorded as JSON_ERROR.
				if(responseString != null && !responseString.equals(SERVER_RESPONSE_UNDEFINED)) {
					json = new JSONObject(responseString);
				} else {
					_error = Link4Error.GENERIC_ERROR;
				}
			} catch(JSONException ex) {
				_error = Link4Error.JSON_ERROR;
				Log.e("KHLink4Handler.postImageGetJson()", "JSONException: " + ex.getMessage());
			} catch(ClientProtocolException ex) {
				_error = Link4Error.WEBSERVICE_ERROR;
				Log.e("KHLink4Handler.postImageGetJson()", "ClientProtocolException: " + ex.getMessage());
			} catch(IOException ex) {
				_error = Link4Error.GENERIC_ERROR;
				Log.e("KHLink4Handler.postImageGetJson()", "IOException: " + ex.getMessage());
			}
		}
		return json;
	}

	//Create a random filename for the Bitmap
	private static String createFilename(Bitmap.CompressFormat compressionMethod) {
		String filename = KHString.getRandomString(FILENAME_LENGTH);

		// Only PNG and JPEG pass validation, so every non-PNG format gets the .jpg extension.
		if(compressionMethod == Bitmap.CompressFormat.PNG) {
			filename += ".png";
		} else {
			filename += ".jpg";
		}
		return filename;
	}
	
	//Return the last server error, and reset the error to none.
	public static KHLink4Handler.Link4Error getError() {
		// Read-and-clear: a second call without a new failure returns NO_ERROR.
		Link4Error toReturn = _error;
		_error = Link4Error.NO_ERROR;
		return toReturn;
	}

	/**
	 * Header names the request uses for the key and the filename.
	 */
	private static enum Link4Header {
		API_KEY("kh-link4-apiKey"),
		FILENAME("kh-link4-filename");

		private final String _keyValue;

		Link4Header(String keyValue) {
			_keyValue = keyValue;
		}

		public String getKeyValue() {
			return _keyValue;
		}
	}

	/**
	 * Keys in the server's reply; postImage reads only HTTP_URL, and callers of postImageGetJson
	 * can use the others.
	 */
	public static enum Link4JsonKey {
		TYPE("type"),
		ID("id"),
		HTTP_URL("src"),
		HTTPS_URL("srcSecure");

		private final String _key;

		Link4JsonKey(String key) {
			_key = key;
		}

		public String getKey() {
			return _key;
		}
	}

	/**
	 * Codes stored in the error field, each with a readable message for display.
	 */
	public static enum Link4Error {
		NO_ERROR("No error."),
		BITMAP_NULL("The supplied Bitmap was null."),
		COMPRESSION_TYPE_ERROR("The supplied file type was incorrect."),
		COMPRESSION_RATE_ERROR("The supplied compression rate is too high or too low."),
		API_KEY_ERROR("The supplied api key was incorrect."),
		JSON_ERROR("There was an error parsing the server's response."),
		WEBSERVICE_ERROR("There was an error uploading the image."),
		GENERIC_ERROR("Error posting image.");

		private final String _errorMessage;

		Link4Error(String errorMessage) {
			_errorMessage = errorMessage;
		}

		public String getErrorMessage() {
			return _errorMessage;
		}
	}
}
