/*
 * Holds JSON text, fetched from a URL or set directly, and parses it on demand into an object or
 * an array. rawData fetches once on first use and caches the text; jsonObject and jsonArray then
 * parse that cache lazily. isObject and isArray cache whether each parse produced a value. Setters
 * replace one piece and reset the two flags, while refetch clears all cached state and loads the
 * text again. The static helpers do the fetch with a connect timeout and strip newlines for the
 * retry parse.
 */
package net.midario.khtoolbox.webservices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class KHJSONContainer {

    private URL _urlForData;
    private String _rawData;
    private JSONObject _jsonObject;
    private JSONArray _jsonArray;
    /**
     * These are Boolean rather than boolean so that null can mean "not yet computed".
     */
    private Boolean _isObject;
    private Boolean _isArray;

    public KHJSONContainer() {
    }

    public KHJSONContainer(String urlString) throws MalformedURLException {
        _urlForData = new URL(urlString);
    }

    public KHJSONContainer(URL urlForData) {
        _urlForData = urlForData;
    }

    public URL urlForData() {
        return _urlForData;
    }

    public void setUrlForData(URL value) {
        _urlForData = value;
    }

    /**
     * Fetches only while the cache is null. A failed fetch usually yields "", which is kept and
     * not retried until refetch.
     */
    public String rawData() {
        if (_rawData == null && urlForData() != null) {
            try {
                _rawData = StringResponseForURL(urlForData());
            } catch (Exception e) {
            }
        }
        return _rawData;
    }

    public void setRawData(String value) {
        _rawData = value;
        _isObject = null;
        _isArray = null;
    }

    /**
     * An empty string counts as no data, so parsing is never attempted on it.
     */
    public boolean hasRawData() {
        return (rawData() != null && rawData().length() > 0);
    }

    /**
     * Returns null when the text is empty or does not parse as an object. Otherwise it retries
     * after removing the "\n" separators that StringResponseForURL inserts between lines.
     */
    public JSONObject jsonObject() {
        if (_jsonObject == null && hasRawData()) {
            try {
                _jsonObject = new JSONObject(rawData());
            } catch (Exception e) {
                try {
                    String cleanedUpString = ReplaceStringByStringInString("\n", "", rawData());
                    _jsonObject = new JSONObject(cleanedUpString);
                } catch (Exception e1) {
                }
            }
        }
        return _jsonObject;
    }

    public void setJsonObject(JSONObject value) {
        _jsonObject = value;
        _isObject = null;
        _isArray = null;
    }

    /**
     * Mirrors jsonObject: it returns null for empty text or text that is not an array, after one
     * retry without newline characters.
     */
    public JSONArray jsonArray() {
        if (_jsonArray == null && hasRawData()) {
            try {
                _jsonArray = new JSONArray(rawData());
            } catch (Exception e) {
                try {
                    String cleanedUpString = ReplaceStringByStringInString("\n", "", rawData());
                    _jsonArray = new JSONArray(cleanedUpString);
                } catch (Exception e1) {
                }
            }
        }
        return _jsonArray;
    }

    public void setJsonArray(JSONArray value) {
        _jsonArray = value;
        _isObject = null;
        _isArray = null;
    }

    public boolean isObject() {
        // The answer is cached the first time it is asked. If that happens before any raw data
        // exists, false sticks until a setter or refetch clears it.
        if (_isObject == null) {
            _isObject = (jsonObject() != null);
        }
        return _isObject;
    }

    public boolean isArray() {
        if (_isArray == null) {
            _isArray = (jsonArray() != null);
        }
        return _isArray;
    }

    /**
     * Unlike the setters, this also drops the parsed values, then fetches at once instead of
     * waiting for the next read.
     */
    public void refetch() {
        _rawData = null;
        _jsonArray = null;
        _jsonObject = null;
        _isArray = null;
        _isObject = null;
        rawData();
    }


    /**
     * The overloads without a timeout use 3 seconds.
     */
    public static String StringResponseForURL(String urlString) throws MalformedURLException {
        URL url = new URL(urlString);
        return StringResponseForURL(url, 3);
    }

    public static String StringResponseForURL(URL url) {
        return StringResponseForURL(url, 3);
    }

    public static String StringResponseForURL(String urlString, int secondsToTimeout) throws MalformedURLException {
        URL url = new URL(urlString);
        return StringResponseForURL(url, secondsToTimeout);
    }

    /**
     * Returns null only for a null url. Lines are joined by a newline, e.g. "a","b" gives "a\nb".
     * Errors are swallowed and return what was read so far, possibly "". Only the
     * connect timeout is set.
     */
    public static String StringResponseForURL(URL url, int secondsToTimeout) {
        if (url == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        try {
            URLConnection connection = url.openConnection();
            // For example, the default 3 seconds becomes 3000 ms here.
            connection.setConnectTimeout(secondsToTimeout * 1000);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            try {
                do {
                    inputLine = in.readLine();
                    if (inputLine != null) {
                        String newLineDelimiterString = (result.length() > 0) ? "\n" : "";
                        result.append(newLineDelimiterString + inputLine);
                    }
                } while (inputLine != null);
            } catch (Exception e) {
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Replaces each non-overlapping match from left to right. For example, replacing "\n" with ""
     * in "a\nb\n" appends "a", then "b", giving "ab". The buffer is sized with 100 spare
     * characters.
     */
    public static String ReplaceStringByStringInString(String lookFor, String replaceWith, String inThis) {
        int lookForLength = lookFor.length();
        int inThisLength = inThis.length();
        StringBuffer resultBuf = new StringBuffer(inThisLength + 100);
        int currPos = 0;
        int nextPos;
        for (; currPos < inThisLength; currPos = nextPos + lookForLength) {
            nextPos = inThis.indexOf(lookFor, currPos);
            if (nextPos == -1) {
                resultBuf.append(inThis.substring(currPos));
                break;
            }
            // A match at index 0 can only occur on the first pass, and both branches produce the
            // same output, since the preceding slice would be empty.
            if (nextPos == 0) {
                resultBuf.append(replaceWith);
            } else {
                resultBuf.append(inThis.substring(currPos, nextPos));
                resultBuf.append(replaceWith);
            }
        }
        return resultBuf.toString();
    }

}
