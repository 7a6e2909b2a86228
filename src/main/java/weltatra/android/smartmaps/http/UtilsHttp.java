/*
 * Static HTTP helpers. getFileSize asks a server for a resource's length with a HEAD request, and
 * toStandIn rewrites a URL according to a preference read from Settings. HttpConnection also
 * applies toStandIn before it executes a request. repairHtmlFile turns HTML text into well-formed
 * XML, and replaceUnwantedCharacters escapes two characters as numeric entities.
 */
package weltatra.android.smartmaps.http;

import java.io.IOException;

import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.PrettyXmlSerializer;
import org.htmlcleaner.TagNode;

public class UtilsHttp {
    
    private static final String TAG = "UtilsHttp";

    /**
     * Returns the first Content-Length value of a 200 reply to a HEAD request, or -1 when that
     * header is absent. Any other status throws IOException, and a non-numeric value throws
     * NumberFormatException; the finally block shuts the client down on every path.
     */
    @SuppressWarnings("deprecation")
	public static long getFileSize(String url) throws ClientProtocolException, IOException  {
	Logger.i(TAG, "Head " + url);
	HttpHead httpHead = new HttpHead(toStandIn(url));
	DefaultHttpClient client = new DefaultHttpClient();
	try {
	HttpResponse httpResponse = client.execute(httpHead);
	if (httpResponse.getStatusLine().getStatusCode() == 200)  {
	    Header[] headers = httpResponse.getHeaders("Content-Length");
	    
	    if (headers.length > 0) {
		return Long.parseLong(headers[0].getValue());
	    } else {
		return -1;
	    }
	} else {
	    throw new IOException("Unexpected Http status code "
		    + httpResponse.getStatusLine().getStatusCode() + ", url:" + url);
	}
	} finally {
	    client.getConnectionManager().shutdown();
	}
    }
    
    /**
     * With Settings.KEY_S_STAND_IN_SERVER set, the url goes to that server instead, with the host it names
     * as the first part of the path ("https://a.example/b?c" to "http://127.0.0.1:8080/a.example/b?c").
     */
    public static String toStandIn(String url) {
	String server = Settings.getPrefString(Settings.KEY_S_STAND_IN_SERVER, "");
	// A null url or one without "://" is returned unchanged, as is any url when the preference is
	// empty.
	int i = url == null ? -1 : url.indexOf("://");
	return server.length() == 0 || i < 0 ? url : server + "/" + url.substring(i + 3);
    }

    /**
     * The argument goes to HtmlCleaner.clean(String), which parses it as HTML text, and the
     * cleaned tree is serialized as pretty-printed XML; any exception is logged and yields null.
     */
    public static String repairHtmlFile(String htmlFileName)  {
    	try {
    		HtmlCleaner cleaner = new HtmlCleaner();
    		CleanerProperties props = cleaner.getProperties();
    		props.setUseCdataForScriptAndStyle(true);
    		props.setRecognizeUnicodeChars(true);
    		props.setUseEmptyElementTags(true);
    		props.setAdvancedXmlEscape(true);
    		props.setTranslateSpecialEntities(true);
    		props.setBooleanAttributeValues("empty");
    		props.setOmitComments(true);
    		props.setTransResCharsToNCR(true);
    		
    		TagNode rootNode = cleaner.clean(htmlFileName);
    		PrettyXmlSerializer serializer = new PrettyXmlSerializer(props);
    		String newHtmlFile = serializer.getAsString(rootNode, "utf-8");
    		
    		return newHtmlFile;
    	} catch (Exception e) {
    		Logger.e(TAG, "repairHtmlFile(" + htmlFileName + ")" + 
    				", e:" + e.toString());
    		return null;
    	}
    }
    
    
    /**
     * replaceAll takes a regular expression, but neither "#" nor "%" is special in one, so both
     * are matched literally.
     */
    public static String replaceUnwantedCharacters(String url) {
    	// "#" must be replaced first, or the "#" inside "&#37;" would be escaped again. Example:
    	// "a%b#c" becomes "a&#37;b&#35;c".
    	return url.replaceAll("#", "&#35;").replaceAll("%", "&#37;");
    }
}
