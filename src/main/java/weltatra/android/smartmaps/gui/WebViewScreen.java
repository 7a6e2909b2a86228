/*
 * Shows a WebView that loads the page at the URL extra, the HTML in the data extra, or the data
 * against the URL as base when both extras are present; with neither extra, nothing is loaded.
 * Links open inside the same view, and the back key walks the view's history before leaving the
 * screen.
 */
package weltatra.android.smartmaps.gui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.utils.Logger;

/**
 * Displays a web page or HTML data passed in the intent
 */
public class WebViewScreen extends CustomActivity {

	public static final String EXTRA_WEB_VIEW_DATA 		= "EXTRA_WEB_VIEW_DATA";
	public static final String EXTRA_WEB_VIEW_URL 		= "EXTRA_WEB_VIEW_URL";
	
	private static String TAG = "WebViewScreen";
	
	private WebView webView;
	
	/**
	 * Creating activity events
	 * 
	 * @param savedInstanceState
	 *            wanted event
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.layout_web_view);

	    // creating webView
	    webView = (WebView) findViewById(R.id.web_view);
	    webView.setHorizontalScrollBarEnabled(true);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);

		// what to do when clicking on link
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false makes the WebView load the clicked link itself instead of
				// handing it to another app.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		});
		
		String stringUrl = getIntent().getStringExtra(EXTRA_WEB_VIEW_URL);
		String stringUrlData = getIntent().getStringExtra(EXTRA_WEB_VIEW_DATA);
		// "%" is escaped first, so the "%22" and "%23" added afterwards are not escaped again; for
		// example, 50% #1 becomes 50%25 %231.
		if (stringUrlData != null)
			stringUrlData = stringUrlData.replaceAll("%", "%25")
				.replaceAll("\"", "%22").replaceAll("#", "%23");
			
		if (stringUrl != null && stringUrlData != null) {
			webView.loadDataWithBaseURL(stringUrl, stringUrlData, 
				"text/html", "utf-8", null);
		} else if (stringUrl != null) {
			webView.loadUrl(stringUrl);
		} else if (stringUrlData != null) {
			webView.loadData("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
				stringUrlData.toString(), "text/html; charset=utf-8", null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.d(TAG, "onKeyDown(), keyCode: " + keyCode);
		// Back returns to the previous page while the history has one; otherwise the key falls
		// through to the default handling, which can close the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
