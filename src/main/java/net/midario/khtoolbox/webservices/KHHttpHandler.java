/*
 * Static helpers send HTTP requests and hand back the response body as text. Most verbs first
 * build an HTTPS connection through connectionWithURLAndHeadersUsingMethod, which applies
 * ten-second timeouts, the request method, the custom socket factory and the caller's headers. The
 * verb method then writes the JSON body if there is one, reads the status and drains the body with
 * readStream, and always disconnects in finally. The legacy JSON post and the form post use the
 * Apache DefaultHttpClient instead, and getJsonAsync hands a request to OkHttp with a caller
 * callback. Failures come back in-band as one of these: null when no connection was built, the
 * string "ERROR" for an unaccepted status, an exception message, or, for the full-response post, a
 * map holding the status.
 */
package net.midario.khtoolbox.webservices;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class KHHttpHandler {

    private static final String TAG = "KHHttpHandler";

    /**
     * Posts the JSON text through the Apache client and returns the reply; any exception,
     * including one from a null object, returns that exception's message instead.
     */
    @Deprecated
    public static String sendJsonToUrl(String url, JSONObject object) {
        String jsonResponse = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPostMethod = new HttpPost(url);
        try {
            StringEntity stringEntity = new StringEntity(object.toString());
            stringEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
            httpPostMethod.setEntity(stringEntity);
            HttpResponse httpResponse = httpClient.execute(httpPostMethod);
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
            // Only the first line is read, so a multi-line reply is cut down to that line.
            jsonResponse = reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            jsonResponse = e.getMessage();
        }
        return jsonResponse;
    }

    public static String postJson(String url, JSONObject object) {
        return postJson(url, object, null);
    }

    /**
     * Returns the body only on 200 or 201. Any other code gives "ERROR", including the 0 left when
     * an IOException fires before the status is read. A null connection gives null.
     */
    public static String postJson(String url, JSONObject object, HashMap<String, String> headerMap) {
        String jsonResponse = null;
        HttpURLConnection connection = connectionWithURLAndHeadersUsingMethod(url, headerMap, "POST", true, true);
        if (connection != null) {
            // This is set after the caller headers, and setRequestProperty replaces an earlier
            // value, so any Content-Type in headerMap is overridden.
            connection.setRequestProperty("Content-Type", "text/plain");
            // Redirects are not followed, so a 3xx reply ends as "ERROR" through the status check
            // below.
            connection.setInstanceFollowRedirects(false);
            int statusCode = 0;
            try {
                OutputStreamWriter wr = null;
                connection.connect();
                wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(object.toString());
                wr.close();
                statusCode = connection.getResponseCode();
                // For a status of 400 or above, getInputStream throws, so the body is skipped; the
                // status check below still decides the result.
                jsonResponse = readStream(connection.getInputStream());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                connection.disconnect();
            }
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
                jsonResponse = "ERROR";
            }
        }
        return jsonResponse;
    }

    /**
     * Adds every header from headerMap, then sends the text form of the pair list as the body,
     * e.g. {a=1} is sent as "[a=1]". Response lines are joined with no separator.
     */
    public static String postHashParametersWithOptionalHeaders(String url, HashMap<String, String> formParameters, HashMap<String, String> headerMap) {
        String jsonResponse = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPostMethod = new HttpPost(url);
        if (headerMap != null)  {
            for (String key : headerMap.keySet())   {
                httpPostMethod.addHeader(key, headerMap.get(key));
            }
        }
        try {
            StringBuilder responseBuilder = new StringBuilder();
            BufferedReader reader = null;
            // A null formParameters throws here, and the method then returns that exception's
            // message.
            Set<?> set = formParameters.entrySet();
            Iterator<?> i = set.iterator();
            ArrayList nameValuePairs = new ArrayList();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                nameValuePairs.add(new BasicNameValuePair((String) entry.getKey(), (String) entry.getValue()));
            }
            StringEntity stringEntity = new StringEntity(nameValuePairs.toString());
            httpPostMethod.setEntity(stringEntity);
            HttpResponse httpResponse = httpClient.execute(httpPostMethod);
            HttpEntity httpEntity = httpResponse.getEntity();
            reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }
            jsonResponse = responseBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            jsonResponse = e.getMessage();
        }
        return jsonResponse;
    }

    /**
     * Unlike postJson, the status is not judged here. The map always holds STATUS, e.g. "200", or
     * "0" when no response was read. It holds JSON only when the read succeeded without a tm-error
     * header, and ERROR with that header's value.
     */
    public static HashMap<String, String> postJsonForFullResponse(String url, JSONObject object, HashMap<String, String> headerMap)  {
        String jsonResponse = null;
        String jsonError = null;
        int statusCode = 0;
        HttpURLConnection connection = connectionWithURLAndHeadersUsingMethod(url, headerMap, "POST", true, true);
        if (connection != null) {
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setInstanceFollowRedirects(false);
            try {
                OutputStreamWriter wr = null;
                connection.connect();
                wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(object.toString());
                wr.close();
                statusCode = connection.getResponseCode();
                // When a tm-error header is present, the body is never read; only the header text
                // is reported.
                jsonError = connection.getHeaderField("tm-error");
                if (jsonError != null)  {
                    Log.d(TAG, " error post: " + jsonError);
                } else {
                    jsonResponse = readStream(connection.getInputStream());
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                connection.disconnect();
            }
        }
        HashMap<String, String> responseMap = new HashMap<String, String>();
        responseMap.put("STATUS", statusCode+"");
        if (jsonResponse != null)   {
            responseMap.put("JSON", jsonResponse);
        }
        if (jsonError != null)   {
            responseMap.put("ERROR", jsonError);
        }
        return responseMap;
    }

    public static String putJson(String url, JSONObject object) {
        return putJson(url, object, null);
    }
    /**
     * Follows the same flow as postJson with PUT, but only 200 counts as success, so a 201 reply
     * returns "ERROR".
     */
    public static String putJson(String url, JSONObject object, HashMap<String, String> headerMap) {
        Log.d(TAG, "putJson for url: " + url + " with json: " + object.toString());
        String jsonResponse = null;
        HttpURLConnection connection = connectionWithURLAndHeadersUsingMethod(url, headerMap, "PUT", true, true);
        if (connection != null) {
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setInstanceFollowRedirects(false);
            int statusCode = 0;
            try {
                OutputStreamWriter wr = null;
                connection.connect();
                wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(object.toString());
                wr.close();
                statusCode = connection.getResponseCode();
                jsonResponse = readStream(connection.getInputStream());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                connection.disconnect();
            }
            if (statusCode != HttpURLConnection.HTTP_OK) {
                jsonResponse = "ERROR";
            }
        }
        return jsonResponse;
    }

    public static String getJson(String url) {
        return getJson(url, null);
    }
    /**
     * Sends a GET with no body (doOutput false). It returns the body for 200, "ERROR" for any
     * other status or an I/O failure, and null if no connection could be built.
     */
    public static String getJson(String url, HashMap<String, String> headerMap)  {
        String jsonResponse = null;
        HttpURLConnection connection = connectionWithURLAndHeadersUsingMethod(url, headerMap, "GET", true, false);
        if (connection != null) {
            int statusCode = 0;
            try {
                connection.connect();
                statusCode = connection.getResponseCode();
                jsonResponse = readStream(connection.getInputStream());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                connection.disconnect();
            }
            if (statusCode != HttpURLConnection.HTTP_OK) {
                jsonResponse = "ERROR";
            }
        }
        return jsonResponse;
    }

    /**
     * Returns at once; OkHttp runs the call on its own thread and reports to callback. headerMap
     * must be non-null because its keys are iterated without a check, and header() replaces any
     * earlier value for the same name.
     */
    public static void getJsonAsync(String url, HashMap<String, String> headerMap, Callback callback) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request.Builder requestBuilder = new Request.Builder()
                                                    .url(url);
        for (String key : headerMap.keySet())  {
            requestBuilder.header(key, headerMap.get(key));
        }
        Request request = requestBuilder.build();
        client.newCall(request).enqueue(callback);
    }

    public static String delete(String url) {
        return delete(url, null);
    }
    /**
     * Follows the same pattern as getJson with DELETE. Only 200 is success, so a 204 reply returns
     * "ERROR".
     */
    public static String delete(String url, HashMap<String, String> headerMap)  {
        String jsonResponse = null;
        HttpURLConnection connection = connectionWithURLAndHeadersUsingMethod(url, headerMap, "DELETE", true, false);
        if (connection != null) {
            int statusCode = 0;
            try {
                connection.connect();
                statusCode = connection.getResponseCode();
                jsonResponse = readStream(connection.getInputStream());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                connection.disconnect();
            }
            if (statusCode != HttpURLConnection.HTTP_OK) {
                jsonResponse = "ERROR";
            }
        }
        return jsonResponse;
    }


    /**
     * Returns null only when the URL cannot be parsed or opened. An exception after
     * openConnection, such as one from the socket factory, still returns the connection with only
     * the settings applied so far. url must use https, since the result is cast to
     * HttpsURLConnection.
     */
    private static HttpURLConnection connectionWithURLAndHeadersUsingMethod(String url, HashMap<String, String> headerMap, String method, boolean doInput, boolean doOutput)  {
        HttpURLConnection connection = null;
        try {
            URL obj = new URL(url);
            connection = (HttpsURLConnection) obj.openConnection();
            // Both values are 10000 ms, i.e. ten seconds to connect and ten seconds for each read.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod(method);
            if (doInput) connection.setDoInput(true); else connection.setDoInput(false);
            if (doOutput) connection.setDoOutput(true); else connection.setDoOutput(false);

            ((HttpsURLConnection)connection).setSSLSocketFactory(new KHSSLSocketFactory());
            // Caller headers are applied last here, but the verb methods may override them
            // afterwards.
            if (headerMap != null)  {
                for (String key : headerMap.keySet())   {
                    connection.setRequestProperty(key, headerMap.get(key));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return connection;
    }

    /**
     * Joins lines with no separator, so "a\nb" becomes "ab". It decodes with the platform default
     * charset and, if reading fails, returns what was read so far.
     */
    private static String readStream(InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            String line;
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    // Closing the reader also closes the connection's input stream.
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

}
