/*
 * Callback through which HttpConnection hands back a finished HttpRequest.
 */
package weltatra.android.smartmaps.http;

public interface HttpReceiver {

	public void receiveData(HttpRequest request);
}
