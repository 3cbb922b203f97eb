/*
 * Fetches data over HTTP with HttpURLConnection, optionally adding an access_token query parameter
 * and sending Params as the request body. Every request goes through openConnection, which builds
 * the connection through createConnection and serverUrl and writes the params when there are any.
 * getJson reads the body only on status 200, parses it into a JSONObject and then disconnects.
 * doGet returns the raw text, and openInputStream returns a live stream whose close also
 * disconnects. Depending on the method, failures come back as null results or as IOException or
 * JSONException.
 */
package com.galveto.yellow.helperclasses;

import com.galveto.yellow.net.Params;
import com.galveto.yellow.util.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Reads the whole stream as text in the platform default charset, appending a newline after
     * every line including the last. The stream is always closed. An IOException while reading is
     * printed and leaves the result null; only a failing close propagates.
     */
    private static String readStream(InputStream inStream)
            throws IOException {
        String json = null;
        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            json = sb.toString();
            AppLog.logTagged("JSON", json);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
        return json;
    }

    private static String readResponse(HttpURLConnection connection)
            throws IOException {
        String body = null;
        // Connections from createConnection always have doInput set.
        if (connection != null && connection.getDoInput()) {

            // Any status other than 200, including other 2xx codes, gives a null body and is only
            // logged.
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null) {
                    body = readStream(inputStream);
                }
            } else {
                AppLog.log("Connection error code: "
                        + connection.getResponseCode());
            }
        } else {
            AppLog.log("Connection is null.");
        }
        return body;
    }

    public static JSONObject getJson(String url) throws IOException,
            JSONException {
        return getJson(url, (Params) null);
    }

    public static JSONObject getJson(String url, Params params)
            throws IOException, JSONException {
        JSONObject json = null;
        HttpURLConnection connection = null;
        String body = null;
        try {
            // The connection is disconnected in the finally block even when reading or parsing
            // throws.
            connection = openConnection(url, params);

            body = readResponse(connection);

            // A null body, from a non-200 status or a read error, makes this method return null
            // instead of throwing.
            if (body != null) {
                // Malformed text throws JSONException to the caller.
                json = new JSONObject(body);
                AppLog.log("Just parsed JSON: " + json);
            } else {
                AppLog.log("Parsed JSON but null.");
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return json;
    }

    public static JSONObject getJson(String url, Params params,
                                     String access_token) throws IOException, JSONException {
        // The token is added to the URL before params are written, so it travels in the query
        // string even when the request has a body.
        return getJson(appendAccessToken(access_token, url), params);
    }

    /**
     * Fetches JSON from the given URL with the access_token appended.
     */
    public static JSONObject getJson(String url, String access_token)
            throws IOException, JSONException {
        return getJson(appendAccessToken(access_token, url));
    }

    /**
     * Writes the params to the connection's output stream.
     */
    private static void writeParams(HttpURLConnection conn, Params params) throws IOException {
        // Writes nothing unless output was enabled, which createConnection does exactly when
        // params is non-null. Writing a body makes HttpURLConnection send the request as a POST.
        if (conn != null && conn.getDoOutput()
                && (params != null)) {
            // Add parameters to the post action.
            OutputStream out = conn.getOutputStream();
            if (out != null) {
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(out, "UTF-8"));
                // The body is params.toString() encoded as UTF-8.
                writer.write(params.toString());
                writer.flush();
                writer.close();
                out.close();
            }
        }
    }

    public static InputStream openInputStream(String url, Params params,
                                              String access_token) {
        InputStream stream = null;

        try {
            // The caller owns the returned stream and must close it to disconnect. Any IOException
            // is printed and gives a null result.
            HttpURLConnection connection = openConnection(appendAccessToken(access_token, url), params);
            if (connection.getDoInput()) {
                stream = connection.getInputStream();
                // The wrapper ties disconnect to close, because the connection cannot be
                // disconnected here while the caller is still reading.
                stream = new URLConnectionInputStream(stream, connection);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stream;
    }

    public static InputStream openInputStream(String url, String access_token) {
        return openInputStream(url, null, access_token);
    }

    /**
     * Opens a connection with input enabled and, when there is a body to send, output enabled and
     * chunkedStreaming mode; without one the request is a GET.
     */
    private static HttpURLConnection createConnection(String urlP, boolean output) throws IOException {
        URL url = serverUrl(urlP);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(output);
        conn.setDoInput(true);
        if (output) {
            // A chunk length of 0 selects the default chunk size, so the body streams without a
            // known length.
            conn.setChunkedStreamingMode(0);
        }
        return conn;
    }

    /**
     * Where the system property yellow.server is set (for example http://127.0.0.1:8080), it takes
     * the place of the scheme and host of the app's own server addresses and of the geocoder's;
     * path and query stay as they are. Other hosts are left alone.
     */
    public static URL serverUrl(String urlP) throws MalformedURLException {
        URL url = new URL(urlP);
        String server = System.getProperty("yellow.server");
        if (server == null || server.isEmpty()
                || !(url.getHost().equals("api.listings.example") || url.getHost().equals("api.directory.example")
                || url.getHost().equals("maps.google.com"))) {
            return url;
        }
        // The property value is joined to url.getFile() as it is, so a trailing slash on the
        // property doubles the slash that starts the path.
        return new URL(server + url.getFile());
    }

    /**
     * Opens a connection and writes the query parameters to the output stream.
     */
    private static HttpURLConnection openConnection(String urlP, Params params) throws IOException {
        HttpURLConnection conn = createConnection(urlP, params != null);
        if (params != null) {
            writeParams(conn, params);
        }
        return conn;
    }

    public static String doGet(String url, Params params, String access_token)
            throws IOException {
        AppLog.log("Doing GET with URL: " + url);
        String result = "";
        // Unlike getJson, this does not check the status code; getInputStream throws IOException
        // for error statuses.
        result = readStream(openConnection(
                appendAccessToken(access_token, url), params).getInputStream());
        return result;
    }

    /**
     * Adds the token as a query parameter, appended as it is. "/items" becomes
     * "/items?access_token=abc", and "/items?p=2" becomes "/items?p=2&access_token=abc". A null
     * token appends the text "null".
     */
    private static String appendAccessToken(String access_token, String url) {
        String result = null;
        if (url.contains("?")) {
            result = new StringBuilder(url).append("&access_token=").append(
                    access_token).toString();
        } else {
            result = new StringBuilder(url).append("?access_token=").append(
                    access_token).toString();
        }
        AppLog.log("URL after append: " + result);
        return result;
    }

    /**
     * InputStream that delegates each call to the connection's stream and also disconnects the
     * connection on close, so the caller can release both with one call.
     */
    public static class URLConnectionInputStream extends InputStream {
        private final InputStream stream;
        private final HttpURLConnection connection;

        public URLConnectionInputStream(InputStream stream, HttpURLConnection connection) {
            this.stream = stream;
            this.connection = connection;
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        @Override
        public void close() throws IOException {
            AppLog.log("URLConnectionInputStream close called.");
            stream.close();
            connection.disconnect();
        }

        @Override
        public boolean equals(Object o) {
            return stream.equals(o);
        }

        @Override
        public void mark(int readlimit) {
            stream.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return stream.markSupported();
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return stream.read(buffer);
        }

        @Override
        public int read(byte[] buffer, int offset, int byteCount)
                throws IOException {
            return stream.read(buffer, offset, byteCount);
        }

        @Override
        public synchronized void reset() throws IOException {
            stream.reset();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            return stream.skip(byteCount);
        }

        @Override
        public String toString() {
            return stream.toString();
        }
    }
}
