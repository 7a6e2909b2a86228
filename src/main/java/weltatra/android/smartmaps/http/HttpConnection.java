/*
 * Runs one HTTP request on a new background thread and hands the outcome back through the
 * request's receiver. executeHttpRequest stores the HttpRequest in a field and starts a thread on
 * runConnection. That thread rewrites the URL with UtilsHttp.toStandIn, executes it with a fresh
 * DefaultHttpClient, buffers the whole body in memory, and gunzips it when the response says
 * Content-Encoding gzip. Results are written straight into the HttpRequest's fields, and on any
 * caught failure responseData is null. The receiver is then called on the UI thread of Settings'
 * current activity when there is one, otherwise on the worker thread.
 */
package weltatra.android.smartmaps.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpConnection {

    /**
     * 32 * 1024 = 32768 bytes; this sizes both the read buffer and the starting capacity of the
     * in-memory body buffer.
     */
    public static final int CHUNK_SIZE = 32 * 1024;
    private static String TAG = "HttpConnection";
    public static boolean connection = false;
    public static boolean secondtimer = false;
    /** Buffer for IO operations */
    byte[] mFileIOBuffer = new byte[CHUNK_SIZE];
    /**
     * The worker thread reads the request through this field, which is set just before the thread
     * starts, not through a parameter.
     */
    private HttpRequest request;
    
    public void executeHttpRequest(HttpRequest request) {
	this.request = request;
	
	// The call returns at once; results arrive only through request.receiver.
	Thread connThread = new Thread(runConnection);
	connThread.start();
    }
    
    /**
     * thread for connection
     */
    private Runnable runConnection = new Runnable() {
	
	public void run() {
		
	    InputStream server = null;
	    ByteArrayOutputStream byteArray = null;
	    DataOutputStream wr = null;
	    
	    try {
		
		Logger.v(TAG, "---------- REQUEST -----------");
		// This logs the URL as given, before the rewrite below.
		Logger.v(TAG, request.request.toString() + ", url: " + request.request.getURI().toURL().toString());
		for (int i = 0; i < request.request.getAllHeaders().length; i++) {
		    Logger.v(TAG, "headers: " + request.request.getAllHeaders()[i]);
		}
		if (request.request instanceof HttpPost) {
		    HttpEntity entity = ((HttpPost) request.request).getEntity();
		    Logger.v(TAG, "HttpPost entity:" + entity.toString());
		}
		
		// connect
		DefaultHttpClient client = new DefaultHttpClient();
		// Stored before execute so the finally block can shut this client down even when execute
		// throws.
		request.client = client;
		request.request.setURI(java.net.URI.create(UtilsHttp.toStandIn(request.request.getURI().toString())));
		request.response = client.execute(request.request);
		request.responseCode = request.response.getStatusLine().getStatusCode();

		// The body is read for a 200 or whenever an entity exists, so for example a 404 with an
		// error page still delivers that page along with responseCode 404.
		if (request.responseCode == 200 || request.response.getEntity() != null) {
		    HttpEntity entity = request.response.getEntity();
		    byteArray = new ByteArrayOutputStream(CHUNK_SIZE);
		    wr = new DataOutputStream(byteArray);

		    server = entity.getContent();
		    for (;;) {
			if (Thread.interrupted()) {
			    Logger.i(TAG, "downloader thread interrupted.");
			    if (request.request != null) {
				request.request.abort();
			    }
			}
			// Each call fills at most 32768 bytes and returns -1 at end of stream, which ends the
			// loop.
			int bytesRead = server.read(mFileIOBuffer);
			if (bytesRead < 0)
			    break;
			wr.write(mFileIOBuffer, 0, bytesRead);
		    }
		    // If the server used gzip, the data is still compressed at this point.
		    request.responseData = byteArray.toByteArray();
		}
		
		boolean gzipped = false;
		Logger.v(TAG, "---------- RESPONSE -----------");
		Logger.v(TAG, "statusCode:" + request.responseCode);
		HttpResponse response = request.getResponse();
		for (int i = 0; i < response.getAllHeaders().length; i++) {
		    Header header = response.getAllHeaders()[i];
		    Logger.v(TAG, "headers:" + header.getName() + ", " + header.getValue());
		    // The name is compared ignoring case and the value exactly, so only a value of
		    // exactly "gzip" triggers decompression.
		    if (header.getName().equalsIgnoreCase("Content-Encoding") && header.getValue().equals("gzip")) {
			gzipped = true;
		    }
		}
		
		// gzipped content is uncompressed manually
		if (gzipped) {
		    ByteArrayOutputStream baos = null;
		    try {
			// The whole buffered body is decompressed in memory; HttpRequest advertises gzip in
			// Accept-Encoding, so compressed bodies are expected.
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(request.responseData));
			
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = gis.read(buf)) != -1)
			    baos.write(buf, 0, len);
			baos.flush();
			// This is reached only after the whole stream is decompressed; if decompression
			// fails responseData is set to null.
			request.responseData = baos.toByteArray();
			gis.close();
		    } catch (Exception e) {
			Logger.e(TAG, "compute() - unzipping data", e);
			request.responseData = null;
		    } finally {
			Utils.closeStream(baos);
		    }
		}
		
	    } catch (SocketException e) {
		// Socket and unknown-host failures are logged as warnings and anything else as an error;
		// all three leave responseData null for the receiver.
		Logger.w(TAG, "runConnection(" + (request.request != null ? request.request.toString() : "") + ")" + ", e:" + e.toString());
		request.responseData = null;
	    } catch (UnknownHostException e) {
		Logger.w(TAG, "runConnection(" + (request.request != null ? request.request.toString() : "") + ")" + ", e:" + e.toString());
		request.responseData = null;
	    } catch (Exception e) {
		Logger.e(TAG, "runConnection(" + (request.request != null ? request.request.toString() : "") + ")", e);
		request.responseData = null;
	    } finally {
		try {
		    Utils.closeStream(server);
		    Utils.closeStream(byteArray);
		    Utils.closeStream(wr);
		    // Shutting down the connection manager releases the connection, and this happens only
		    // after the body has been fully read above.
		    if (request.client != null)
			request.client.getConnectionManager().shutdown();
		} catch (Exception e1) {
		    Logger.e(TAG, "runConnection()", e1);
		}
	    }
	    
	   // Reached after both success and caught failure, so the receiver is notified either way and
	   // must check getResponseData for null.
	   try {
			// With a current activity the callback runs on its UI thread; without one it runs on
			// this worker thread.
			if (Settings.getCurrentActivity() != null) {
				Settings.getCurrentActivity().runOnUiThread(new Runnable() {
				public void run() {
					request.receiver.receiveData(request);
				}
				});
			} else {
				request.receiver.receiveData(request);
			}
		} catch (Exception e) {
			// Exceptions thrown by the receiver are only logged.
			Logger.e(TAG, "", e);
		}
	}
    };
    
}
