/*
 * Downloads a remote file for a plugin call and answers the JavaScript callback. On the calling
 * thread, downloadFile checks the remapped source URI's scheme and allowlist, then records a
 * RequestContext under the caller's object id in the static activeRequests map that all instances
 * share. The transfer itself runs on Cordova's thread pool: the connection gets cookies, a fixed
 * CPPlugin header and the caller's headers, and its body is wrapped in a byte-counting stream. A
 * saveFileToBase64 method, found by reflection, returns data that is sent back with the response
 * headers and file name, while failures become JSON error objects or error strings on the same
 * callback.
 */
package jp.co.fenrovex.cpappmisc;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads files for the CPAppMisc plugin.
*/
public class FileTransfer {

	private static final String LOG_TAG = "[FileTransfer]";
	/**
	 * Error "code" used when the source URI has an unknown type.
	 */
	private static int INVALID_URL_ERR = 2;

	/**
	 * Error "code" used, with http_status 401, when the allowlist check does not give true.
	 */
	static int CONNECTION_ERR = 3;
	static int FILE_NOT_FOUND_ERR = 1;

	static int NOT_MODIFIED_ERR = 5;
    private static final int MAX_BUFFER_SIZE = 16 * 1024;

    /**
     * Exposes GZIPInputStream's protected inf field so callers can read how many compressed bytes
     * the Inflater has consumed.
     */
    private static class ExposedGZIPInputStream extends GZIPInputStream {
        public ExposedGZIPInputStream(InputStream in) throws IOException {
            super(in);
        }

        public Inflater getInflater() {
            return this.inf;
        }
    }

    /**
     * Common type for wrappers that report the raw bytes taken from the underlying stream,
     * whatever decompression sits in between.
     */
    abstract static class TrackingInputStream extends FilterInputStream {
        public TrackingInputStream (final InputStream in)
        {
            super(in);
        }
        public abstract long getTotalRawBytesRead();
    }

    private static class TrackingGZIPInputStream extends TrackingInputStream {
        private ExposedGZIPInputStream gzin;
        public TrackingGZIPInputStream (ExposedGZIPInputStream gin) throws IOException {
            super (gin);
            gzin = gin;
        }
        /**
         * Inflater.getBytesRead counts compressed input bytes, not the decompressed bytes returned
         * to the caller.
         */
        public long getTotalRawBytesRead() {
            return gzin.getInflater().getBytesRead();
        }
    }

    /**
     * Counts bytes as they pass through; FilterInputStream.read(byte[]) calls the three-argument
     * read, so both array reads are counted.
     */
    static class SimpleTrackingInputStream extends TrackingInputStream {
        private long bytesRead = 0;
        public SimpleTrackingInputStream(InputStream stream) {
            super(stream);
        }
        /**
         * End of stream (-1) adds nothing: reads returning 512, then 300, then -1 leave the total
         * at 812.
         */
        private int updateBytesRead(int newBytesRead) {
            if (newBytesRead != -1)
            {
                bytesRead += newBytesRead;
            }
            return newBytesRead;
        }
        public int read() throws IOException
        {
            return updateBytesRead(super.read());
        }
        public int read(byte[] bytes, int offset, int count) throws IOException
        {
            return updateBytesRead(super.read(bytes, offset, count));
        }
        public long getTotalRawBytesRead() {
            return bytesRead;
        }

    }

    // key is the object id passed from JS
    static HashMap<String, RequestContext> activeRequests = new HashMap<String, RequestContext>();
		/**
		 * The one callback that receives every result and error for this instance's download.
		 */
		private CallbackContext callbackContext;

	private CordovaInterface cordova;

    /**
     * Supplies the resource API, and is used by reflection to look up the cookie manager and
     * plugin manager.
     */
    CordovaWebView webView;

    /**
     * Reads the HTTP status and error body from the connection before building the error. Body
     * lines are joined with '\n' and no trailing newline, so an error stream of "a\nb\n" becomes
     * "a\nb". Any failure while reading is logged and leaves status 0 and a null body.
     */
    static JSONObject createFileTransferError(int errorCode, String source, String target, URLConnection connection, Throwable throwable) {
        String body = null;
        Integer httpStatus = 0;

        if (connection != null) {
            try {
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection httpConn = (HttpURLConnection)connection;
                    httpStatus = httpConn.getResponseCode();
                    InputStream err;
                    if ((err = httpConn.getErrorStream()) != null) {
                        StringBuilder bodyBuilder = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(err, "UTF-8"));
                        try {
                            String line = reader.readLine();
                            while (line != null) {
                                bodyBuilder.append(line);
                                line = reader.readLine();
                                if (line != null) {
                                    bodyBuilder.append('\n');
                                }
                            }
                            body = bodyBuilder.toString();
                        } finally {
                            reader.close();
                        }
                    }
                }
            } catch (Throwable e) {
                LOG.w(LOG_TAG, "Error getting HTTP status code from connection.", e);
            }
        }
        return createFileTransferErrorWithGivenHttpCode(errorCode, source, target, body, httpStatus, throwable);
    }

    /**
     * Builds an object with code, source and target, plus body, http_status and exception when
     * they are non-null. The exception text falls back to toString() when the message is null or
     * empty. On a JSONException the object is returned with whatever was filled in so far.
     */
    private static JSONObject createFileTransferErrorWithGivenHttpCode(int errorCode, String source, String target,
            String body,  Integer httpStatus, Throwable throwable)  {
        JSONObject error = null;
        try {
            error = new JSONObject();
            error.put("code", errorCode);
            error.put("source", source);
            error.put("target", target);
            if (body != null) {
                error.put("body", body);
            }
            if (httpStatus != null) {
                error.put("http_status", httpStatus);
            }
            if (throwable != null) {
                String msg = throwable.getMessage();
                if (msg == null || "".equals(msg)) {
                    msg = throwable.toString();
                }
                error.put("exception", msg);
            }
        } catch (JSONException e) {
            LOG.e(LOG_TAG, e.getMessage(), e);
        }
        return error;
    }

    /**
     * Chooses the gzip wrapper when Content-Encoding equals "gzip" in any case; every other
     * response gets the plain counting wrapper.
     */
    static TrackingInputStream getInputStream(URLConnection conn) throws IOException
    {
        String encoding = conn.getContentEncoding();
        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            return new TrackingGZIPInputStream(new ExposedGZIPInputStream(conn.getInputStream()));
        }

        return new SimpleTrackingInputStream(conn.getInputStream());
    }
    /**
     * Tries a getCookieManager method on the web view by reflection first. If that call succeeds,
     * its result is returned even when it is null. Android's CookieManager is consulted only when
     * the reflection fails.
     */
    final String getCookies(String target) {
        boolean gotCookies = false;
        String cookie = null;

        // Use the web view's own cookie manager if it provides one.
        try {
            Method gcmMethod = webView.getClass().getMethod("getCookieManager");
            Class<?> cookieManagerClass = gcmMethod.getReturnType();
            Method getCookieMethod = cookieManagerClass.getMethod("getCookie", String.class);
            cookie = (String)getCookieMethod.invoke(cookieManagerClass.cast(gcmMethod.invoke(webView)), target);
            gotCookies = true;
        } catch (NoSuchMethodException e) {
            // Nothing to do. We will try the CookieManager.
        } catch (IllegalAccessException e) {
            // Nothing to do. We will try the CookieManager.
        } catch (InvocationTargetException e) {
            // Nothing to do. We will try the CookieManager.
        } catch (ClassCastException e){
            // Nothing to do. We will try the CookieManager.
        }

        if (!gotCookies && CookieManager.getInstance() != null) {
            return CookieManager.getInstance().getCookie(target);
        } else {
            return cookie;
        }
    }


    /**
     * Closes the input stream, ignoring exceptions.
     *
     * @param inputStream Input stream to close.
     */
    static void safeClose(Closeable inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {}
        }
    }

	/**
	 * One instance is made per download call and holds that call's callback.
	 */
	public FileTransfer(CordovaInterface cordova, CordovaWebView webView, CallbackContext callbackContext) {
		this.cordova = cordova;
        this.webView = webView;
		this.callbackContext = callbackContext;
	}

    /**
     * Returns {headers: {name: values joined by ";"}, statusCode}; for example, Set-Cookie values
     * [a=1, b=2] become "a=1;b=2". The null key that HttpURLConnection uses for the status line is
     * skipped. Any exception is printed, and the partly filled result is returned.
     */
    static JSONObject getHeaders(HttpURLConnection conn) {
      JSONObject result = new JSONObject();
      JSONObject headerObj = new JSONObject();
      try {
        Map<String, List<String>> headers = conn.getHeaderFields();
        Iterator<String> iter = headers.keySet().iterator();

        while (iter.hasNext()) {
          String key = iter.next();
          if (key != null)
          {
            headerObj.put(key, TextUtils.join(";", headers.get(key)));
          }

        }
       result.put("headers", headerObj);
       result.put("statusCode", conn.getResponseCode());
      } catch(Exception exception) {
        System.out.println(exception);
      }
      return result;
    }
    static void addHeadersToRequest(URLConnection connection, JSONObject headers) {
        try {
            for (Iterator<?> iter = headers.keys(); iter.hasNext(); ) {
                String headerKey = iter.next().toString();
                // Removes newlines, whitespace, colons and characters outside printable ASCII from
                // the name, so "X- Id:\n" becomes "X-Id".
                String cleanHeaderKey = headerKey.replaceAll("\\n", "").replaceAll("\\s+", "").replaceAll(":", "").replaceAll("[^\\x20-\\x7E]+", "");

                JSONArray headerValues = headers.optJSONArray(headerKey);
                if (headerValues == null) {
                    headerValues = new JSONArray();
                    String headerValue = headers.getString(headerKey);
                    // A single string value has runs of whitespace collapsed to one space and
                    // non-printable characters replaced by spaces, so "a\t\tb" becomes "a b".
                    headerValue = headerValue.replaceAll("\\s+", " ").replaceAll("\\n", " ").replaceAll("[^\\x20-\\x7E]+", " ");
                    headerValues.put(headerValue);
                }

                // Set the first header using `setRequestProperty` to replace any pre-set header values.
                connection.setRequestProperty(cleanHeaderKey, headerValues.getString(0));
                // Add the remaining headers, if any, using `addRequestProperty`.
                for (int i = 1; i < headerValues.length(); ++i) {
                    // An empty value array makes getString(0) above throw, which stops the loop
                    // but keeps the headers already set.
                    connection.addRequestProperty(cleanHeaderKey, headerValues.getString(i));
                }
            }
        } catch (JSONException e1) {
            // No headers to be manipulated!
        }
    }

	/**
	 * Reads the object id from args index 3, which is required and otherwise throws a
	 * JSONException to execute, and optional headers from index 4. Validation happens here; the
	 * network work is queued, so the method returns before the download starts.
	 */
	public void downloadFile(final String source, final String target, JSONArray args) throws JSONException {
			LOG.d(LOG_TAG, "download " + source + " to " + target);
            final CordovaResourceApi resourceApi = webView.getResourceApi();

            final String objectId = args.getString(3);
            final JSONObject headers = args.optJSONObject(4);

			// The URI is remapped before its type is checked, so the scheme tests apply to the
			// remapped form.
			final Uri sourceUri = resourceApi.remapUri(Uri.parse(source));
            int uriType = CordovaResourceApi.getUriType(sourceUri);
            final boolean useHttps = uriType == CordovaResourceApi.URI_TYPE_HTTPS;
            // Any known scheme other than http and https counts as local and skips the allowlist
            // check.
            final boolean isLocalTransfer = !useHttps && uriType != CordovaResourceApi.URI_TYPE_HTTP;

            if (uriType == CordovaResourceApi.URI_TYPE_UNKNOWN) {
                // An unknown scheme is reported with http_status 0 as an IO_EXCEPTION result, and
                // nothing is queued.
                JSONObject error = createFileTransferErrorWithGivenHttpCode(INVALID_URL_ERR, source, target, null, 0, null);
                LOG.e(LOG_TAG, "Unsupported URI: " + sourceUri);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, error));
                return;
            }

            // Check for white-listing when using http/https.
            Boolean isAllowedUri = null;
            if (isLocalTransfer) {
                isAllowedUri = true;
            }

            if (isAllowedUri == null) {
                // Calls shouldAllowRequest on the plugin manager by reflection; if the method is
                // missing or its call fails, isAllowedUri stays null and the request is rejected
                // below.
                try {
                    Method gpmMethod = webView.getClass().getMethod("getPluginManager");
                    PluginManager pluginManager = (PluginManager)gpmMethod.invoke(webView);

                    Method aruMethod = pluginManager.getClass().getMethod("shouldAllowRequest", String.class);
                    isAllowedUri = (Boolean)aruMethod.invoke(pluginManager, source);
                } catch (NoSuchMethodException e) {
                    // Nothing to do. Keep isAllowedUri null.
                } catch (IllegalAccessException e) {
                    // Nothing to do. Keep isAllowedUri null.
                } catch (InvocationTargetException e) {
                    // Nothing to do. Keep isAllowedUri null.
                }
            }
            // Boolean.TRUE.equals treats null like false, so an unanswered check is rejected the
            // same way as a denial.
            if (!Boolean.TRUE.equals(isAllowedUri)) {
                LOG.w(LOG_TAG, "Source URL is not in white list: '" + source + "'");
                JSONObject error = createFileTransferErrorWithGivenHttpCode(CONNECTION_ERR, source, target, null, 401, null);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, error));
                return;
            }

        final RequestContext context = new RequestContext(source, target, callbackContext);
        // The map is shared by every instance, so writes lock on it.
        synchronized (activeRequests) {
            activeRequests.put(objectId, context);
        }

        cordova.getThreadPool().execute(new Runnable() {

        public void run() {
            // A context marked aborted before the task runs ends without opening a connection.
            if (context.aborted) {
                // Return without a callback. A callback is not required for an aborted request.
                return;
            }
            HttpURLConnection connection = null;

            try {
                LOG.d(LOG_TAG, "Download file: " + sourceUri);
                URL url = new URL(sourceUri.toString());
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");

				// Cookies are looked up for the original source string, not the remapped URI.
				String cookie = getCookies(source);
				if (cookie != null) {
					connection.setRequestProperty("cookie", cookie);
				}

				// Caller headers are applied after this one through setRequestProperty, so a
				// caller header with the same name replaces it.
				connection.setRequestProperty("CPPlugin", "true");

                // Handle the other headers
                if (headers != null) {
                    addHeadersToRequest(connection, headers);
                }

				connection.connect();

				 // Download file
				InputStream inputStream = getInputStream(connection);
				FileUtils fileUtil = new FileUtils();

				if(connection != null) {
					// Keeps the live connection on the request context.
					context.connection = connection;
				}

                // Response headers and status are read before the body is saved, and the result is
                // added to the same response object.
                JSONObject resp = getHeaders(connection);

                Class<?> clazz = fileUtil.getClass();
                String name = "saveFileToBase64";

                StringWriter errors = new StringWriter();
                PrintWriter printWriter = new PrintWriter(errors);

                try {

                    Method fileSave = null;
                    Class<?>[] classes = new Class[3];
                    classes[0] = String.class;
                    classes[1] = InputStream.class;
                    classes[2] = String.class;

                    // Looks up saveFileToBase64(String, InputStream, String) and calls it with the
                    // target, the tracking stream and the object id; its String result becomes
                    // "data".
                    fileSave = clazz.getMethod(name, classes);

                    if(fileSave != null) {
                        String data = (String) fileSave.invoke(fileUtil, target, inputStream, objectId);
                        resp.put("data", data);
                        String filename = new File(target).getName();
                        resp.put("filename", filename);

                        PluginResult result = new PluginResult(PluginResult.Status.OK, resp);
                        // The callback stays registered after this OK result, so the JavaScript
                        // side can receive later results on it.
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    }

                } catch (Exception e) {
                    // A failure in the reflective lookup or the save sends the full stack trace
                    // text as the error.
                    e.printStackTrace(printWriter);
                    callbackContext.error(errors.toString());
                } finally {
                    printWriter.flush();
                    printWriter.close();
                }
			} catch (Exception e1) {
				// Failures before saving, such as a bad URL, a connect error or an HTTP error
				// status, send only the exception message.
				callbackContext.error(e1.getMessage());
			} finally {
				if (connection != null) {
					// The save runs synchronously above, so the connection is closed only after
					// the stream has been consumed or the save has failed.
					connection.disconnect();
				}
			}
		}
	});
  }

    /**
     * Per-download state kept in activeRequests. Its sendPluginResult locks on the context and
     * drops results once aborted is set.
     */
    static final class RequestContext {
        String source;
        String target;
        File targetFile;
        CallbackContext callbackContext;
        HttpURLConnection connection;
        boolean aborted;
        RequestContext(String source, String target, CallbackContext callbackContext) {
            this.source = source;
            this.target = target;
            this.callbackContext = callbackContext;
        }
        void sendPluginResult(PluginResult pluginResult) {
            synchronized (this) {
                if (!aborted) {
                    callbackContext.sendPluginResult(pluginResult);
                }
            }
        }
    }

}
