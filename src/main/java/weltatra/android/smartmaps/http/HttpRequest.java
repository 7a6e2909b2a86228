/*
 * Bundles an Apache HttpClient request with the fields HttpConnection fills in while running it:
 * the client used, the response, the status code and the buffered body. A request is built either
 * from a ready HttpRequestBase or from a type constant, URL and parameter table, and both
 * constructors add charset, gzip and User-Agent headers. The fields are protected so classes in
 * this package write them directly, while outside code reads them through the getters.
 */
package weltatra.android.smartmaps.http;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import weltatra.android.smartmaps.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpRequest {
	
	public static final int HTTP_REQUEST_GET = 0;
	public static final int HTTP_REQUEST_POST = 1;
	private static final String TAG = "HttpRequest";

	/** unique request identification */
	protected int id;
	/** controller for this request */
	protected HttpRequestBase request;
	/** this is used during communication */
	protected DefaultHttpClient client;
	/** Incoming Http response */
	protected HttpResponse response;
	/** Incoming data for this connection */
	protected byte[] responseData;
	/** this may be set to download file to file on disk */
	protected File saveToFile;
	/** this is response http code */
	protected int responseCode;
	/** incomee data receiver - this will be notified */
	protected HttpReceiver receiver;
	
	
	
	/**
	 * addHeader appends, so giving the same HttpRequestBase to two HttpRequest objects sends each
	 * of these headers twice.
	 */
	public HttpRequest(int id, HttpRequestBase request, HttpReceiver receiver) {
		this.id = id;
		this.request = request;
		this.receiver = receiver;

		request.addHeader("Accept-Charset", "ISO-8859-2, utf-8");
		request.addHeader("Accept-Encoding", "gzip");
		request.addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2");
	}
	
	
	public HttpRequest(int id, int requestType, String url, Hashtable<String, String> parameters, HttpReceiver receiver) {
		this(id, createMethod(requestType, url, parameters), receiver);
	}
	
	/**
	 * HTTP_REQUEST_GET ignores parameters, and HTTP_REQUEST_POST sends them as a utf-8 form body,
	 * for example {q="a b"} becomes q=a+b; any other requestType returns null.
	 */
	private static HttpRequestBase createMethod(int requestType, String url, Hashtable<String, String> parameters) {
		HttpRequestBase h = null;
		
		if (requestType == HTTP_REQUEST_GET) {
			h = new HttpGet(url);
		} else if (requestType == HTTP_REQUEST_POST) {
			h = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (parameters != null) {
				// Field order follows the Hashtable's enumeration, which is unspecified.
				Enumeration<String> en = parameters.keys();
				while (en.hasMoreElements()) {
					String key = en.nextElement();
					params.add(new BasicNameValuePair(key, parameters.get(key)));
				}
			}
			// If the entity cannot be built the error is only logged and the POST goes out without
			// a body.
			try {
				((HttpPost) h).setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			} catch (Exception e) {
				Logger.e(TAG, "HttpRequest(" + requestType + ", " + parameters + ")", e);
			}
		}
		
		return h;
	}
    
    
    /**
     * Any existing file at path is deleted and an empty one created; if that fails, the error is
     * logged and saveToFile still refers to the path.
     */
    public void setSaveToFile(String path) {
		try {
		    saveToFile = new File(path);
		    if (saveToFile.exists())
		    	saveToFile.delete();
		    saveToFile.createNewFile();
		} catch (IOException e) {
			Logger.e(TAG, "setSaveToFile(" + path + ")" + ", e:" + e.toString());
			e.printStackTrace();
		}
	}
	
	public int getId() {
		return id;
	}
	
	public HttpRequestBase getHttpRequest() {
		return request;
	}

	public HttpResponse getResponse() {
		return response;
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Null until a body is read, and set back to null when the request or the gunzipping fails.
	 */
	public byte[] getResponseData() {
		return responseData;
	}
	
	/**
	 * Once HttpConnection finishes, this client's connection manager has already been shut down.
	 */
	public DefaultHttpClient getClient() {
		return client;
	}
}
