/*
 * Lists downloadable map files and application packages, works out which differ from the local
 * copies, and downloads them with progress and cancel controls. On first start MyAsyncTask reads
 * the stored serials and asks the server which product each one belongs to. It then runs
 * checkForXmlFile, which fetches update.xml and maplist.xml. receiveData parses each reply into
 * ItemsToUpdate grouped by CategoryToUpdate, and once both replies are in, createItemsToUpdate
 * keeps the items that need an update and builds one expandable row per category. Each started
 * item runs a Downloader thread that streams into a cache file, moves it to the final path and
 * reports progress through the item's Handler. The item and category lists, serials, finishType
 * and the running-download count are static, so a restarted instance redraws from them instead of
 * fetching again, while pressing back clears categories to force a fresh fetch.
 */
package weltatra.android.smartmaps.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.http.HttpConnection;
import weltatra.android.smartmaps.http.HttpReceiver;
import weltatra.android.smartmaps.http.HttpRequest;
import weltatra.android.smartmaps.http.UtilsHttp;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;
import weltatra.android.smartmaps.utils.UtilsPS;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements HttpReceiver so that both XML requests started by checkForXmlFile deliver their
 * replies to receiveData.
 */
public class UpdateScreen extends CustomActivity implements HttpReceiver {
	/**
	 * Prefix for every server path used here: update.xml, the maplist folders and each item's
	 * fileUrl are built by appending to it.
	 */
	public static final String HOME_PATH = "https://www.map-updates.example/downloads/";
	private static final String TAG = "UpdateScreen";
	/**
	 * Key handed to slidingDrawerInit; the TAG suffix makes it specific to this screen.
	 */
	private static final String KEY_B_BOTTOM_MENU_OPEN = "KEY_B_BOTTOM_MENU_OPEN"
			+ TAG;
	/**
	 * Every item parsed from both XML replies, before createItemsToUpdate filters them; static, so
	 * it outlives one activity instance.
	 */
	private static ArrayList<ItemsToUpdate> items;
	private static int versionCode;
	/**
	 * Filled by getSerials; MyAsyncTask removes each serial the server rejects, so index j here
	 * matches index j of the product list that receiveData reads.
	 */
	private static ArrayList<String> serials = new ArrayList<String>();
	/**
	 * Stays -1 until a download succeeds. reportSuccess sets 5 after a package and 3 otherwise,
	 * and does not replace 5 with 3. The value goes to showDialogFinish and, when it is 3, into
	 * the restart intent.
	 */
	private static int finishType = -1;
	/**
	 * True while download-all mode runs; each finished item then starts the next pending one by
	 * calling downloadAll.
	 */
	public static boolean allDownload;
	public static boolean redline;
	/**
	 * Null means the lists must be fetched from the server. onCreate tests it, and a back press in
	 * onKeyDown sets it to null.
	 */
	private static ArrayList<CategoryToUpdate> categories;
	/**
	 * Downloader threads currently counted as running. It is raised under the activity monitor in
	 * Downloader.run and lowered in reportSuccess and reportFailure; onPause, onDestroy,
	 * dispatchKeyEvent and enableCategories read it.
	 */
	private static int downloadingItems;
	public Button buttonGps;
	private LinearLayout llItems;
	private ProgressDialog progressDialog;
	private Thread searchThread;
	/**
	 * Taken by a Downloader when it counts itself and released when it reports its end; volatile
	 * because download threads read and write it.
	 */
	private volatile boolean locked = false;
	public Thread mThread;
	/**
	 * Toggled by dispatchKeyEvent so that the event after the back press that opened the cancel
	 * dialog is swallowed too.
	 */
	private boolean dispatcher = false;
	// update.xml and maplist.xml answered so far; the list is built after both
	private int xmlReceived;
	private ArrayList<String> products;
	public MyAsyncTask myTask;
	private boolean anyDownloaded = false;
	private boolean activityStillVisible = true;
	/**
	 * Downloads still expected to finish; when reportSuccess brings it to 0 the progress dialog is
	 * removed.
	 */
	private int itemsToDownload = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// this activity can be called with extra
		if (getIntent() != null && getIntent().getExtras() != null) {
			// A finishType extra comes from the restart in the download-all cancel path;
			// anyDownloaded is set so that onDestroy still shows the finish dialog.
			if (getIntent().getExtras().get("finishType") != null) {
				finishType = Integer.parseInt(getIntent().getExtras()
						.get("finishType").toString());
				anyDownloaded = true;
			}

			getIntent().getExtras().get("moodimg");
		}

		// lock orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		A.setUpdateContent(this);
		setContentView(R.layout.layout_update_screen);
		UtilsGUI.slidingDrawerInit(this, KEY_B_BOTTOM_MENU_OPEN);

		llItems = (LinearLayout) findViewById(R.id.linearLayoutUpdateItems);
		downloadingItems = 0;
		// Searching dialog that createItemsToUpdate dismisses once both XML replies are in; it is
		// cancelable.
		progressDialog = ProgressDialog.show(UpdateScreen.this,
				Loc.get(R.string.working), Loc.get(R.string.searching), true,
				true);
		// Closes the screen only once checkForXmlFile has created searchThread; it also clears
		// progressDialog, which stops receiveData from building the list.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (searchThread != null) {
					searchThread = null;
					progressDialog.dismiss();
					progressDialog = null;
					finish();
				}
			}
		});

		try {
			// Fetched once per process because versionCode is static; createItemsToUpdate offers a
			// package only when its version is above this value.
			if (versionCode == 0) {
				// with this we have the version code from smartmaps
				versionCode = Settings.getApplicationVersionActual();
			}
		} catch (Exception e) {
			Logger.e(TAG, "getApplicationInfo(), e:" + e.toString());
		}

		// On first start, or after back cleared categories, new lists are made and MyAsyncTask
		// runs the serial lookup followed by both XML downloads. Otherwise the retained static
		// lists are drawn again, including items whose downloader is still running from the
		// previous instance.
		if (categories == null) {
			items = new ArrayList<ItemsToUpdate>();
			categories = new ArrayList<UpdateScreen.CategoryToUpdate>();
			myTask = new MyAsyncTask();
			myTask.execute();
		} else {
			createItemsToUpdate();
		}

		// now we find our button
		buttonGps = (Button) findViewById(R.id.btn_gps_hardware);
		// A category checkbox listener enables it as soon as any category is checked.
		buttonGps.setEnabled(false);
		// then the advanced onClick methods
		buttonGps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonGps.isEnabled() == false) {
					return;
				}
				// the button text tells whether to start or to cancel downloading all
				showProgressDialogDownload();
				if (buttonGps.getText().toString()
						.equalsIgnoreCase(Loc.get(R.string.download_all))) {
					buttonGps.setText(Loc.get(R.string.download_cancel));
					// now we disable all items to get them to grey... Bcs we
					// have to download everything
					disableAllItems();
					// we set global variable to 'true' - it is checked when any
					// piece of map is downloaded and the next one is started
					allDownload = true;
				} else {
					// remove already downloaded items
					refreshItems();
					buttonGps.setText(Loc.get(R.string.download_all));
					enableAllItems();
					allDownload = false;
					UpdateScreen.this.destroyProgressDialog();
				}
				// With allDownload true, downloadAll starts the first pending item. With false, it
				// calls updateRow on every running item, which cancels it.
				getCountItemsToDownload();
				downloadAll();
				// After a cancel the label reads download_all again, so the screen restarts.
				// categories is still non-null, so the new instance redraws from the trimmed
				// static lists, and a finishType of 3 is passed on so the finish dialog still
				// follows.
				if (buttonGps.getText().toString()
						.equalsIgnoreCase(Loc.get(R.string.download_all))) {
					// restart this screen
					finish();
					downloadingItems = 0;
					Intent i = new Intent(UpdateScreen.this, UpdateScreen.class);
					if (UpdateScreen.finishType == 3) {
						i.putExtra("finishType", finishType);
					}
					UpdateScreen.this.startActivity(i);
				}
			}
		});
	}

	/**
	 * Adds the item count of every checked category to itemsToDownload without resetting it first;
	 * for example, checked categories with 2 and 3 items add 5. Categories without a rendered
	 * checkbox are skipped.
	 */
	private void getCountItemsToDownload() {
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).chckbox != null
					&& categories.get(i).chckbox.isChecked()) {
				for (int j = 0; j < categories.get(i).items.size(); j++) {
					itemsToDownload++;
				}
			}
		}
	}

	/**
	 * Walks each category row in llItems and each item row in its updateitems container and
	 * disables the per-item button. enableAllItems does the reverse. Every item row must contain
	 * layoutUpdateScreenItemButton01.
	 */
	protected void disableAllItems() {
		for (int i = 0; i < llItems.getChildCount(); i++) {
			LinearLayout linearLayout = (LinearLayout) llItems.getChildAt(i)
					.findViewById(R.id.updateitems);
			for (int j = 0; j < linearLayout.getChildCount(); j++) {
				Button button = (Button) linearLayout.getChildAt(j)
						.findViewById(R.id.layoutUpdateScreenItemButton01);
				button.setEnabled(false);
			}
		}
	}

	protected void enableAllItems() {
		for (int i = 0; i < llItems.getChildCount(); i++) {
			LinearLayout linearLayout = (LinearLayout) llItems.getChildAt(i)
					.findViewById(R.id.updateitems);
			for (int j = 0; j < linearLayout.getChildCount(); j++) {
				Button button = (Button) linearLayout.getChildAt(j)
						.findViewById(R.id.layoutUpdateScreenItemButton01);
				button.setEnabled(true);
			}
		}
	}

	/**
	 * Walks backwards so that removals do not shift indices still to be visited. It drops items
	 * marked canDelete after a successful download, then any category left with no items.
	 */
	private void refreshItems() {
		for (int i = categories.size() - 1; i >= 0; i--) {
			for (int j = categories.get(i).items.size() - 1; j >= 0; j--) {
				if (categories.get(i).items.get(j).canDelete) {
					categories.get(i).items.remove(j);
				}
			}
			if (categories.get(i).items.size() == 0) {
				categories.remove(i);
			}
		}
	}

	/**
	 * Has two modes. In download-all mode it locks every category checkbox and starts only the
	 * first item of a checked category that has no downloader or a stopped one. Finished and
	 * failed items keep a downloader with interupt false and are skipped, so repeated calls walk
	 * the list one item at a time. Otherwise it unlocks the checkboxes and calls updateRow on each
	 * item of a checked category that is still running below 100%, which stops it.
	 */
	private void downloadAll() {
		if (allDownload) {
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i).chckbox != null
						&& categories.get(i).chckbox.isEnabled()) {
					categories.get(i).chckbox.setEnabled(false);
				}
				if (categories.get(i).chckbox != null
						&& categories.get(i).chckbox.isChecked()) {
					for (int j = 0; j < categories.get(i).items.size(); j++) {
						if (categories.get(i).items.get(j).downloader == null
								|| categories.get(i).items.get(j).downloader.interupt != false) {
							categories.get(i).items.get(j).updateRow();
							// start only the next pending item, the following
							// one is started when this one finishes
							return;
						}
					}
				}
			}
		} else {
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i).chckbox != null
						&& categories.get(i).chckbox.isEnabled() == false) {
					categories.get(i).chckbox.setEnabled(true);
				}
				if (categories.get(i).chckbox != null
						&& categories.get(i).chckbox.isChecked()) {
					for (int j = 0; j < categories.get(i).items.size(); j++) {
						if (categories.get(i).items.get(j).downloader != null
								&& categories.get(i).items.get(j).downloader.interupt == false
								&& categories.get(i).items.get(j).progressBar
										.getProgress() != 100) {
							categories.get(i).items.get(j).updateRow();
						}
					}
				}
			}
		}
	}

	/**
	 * The same stop pass as the second branch of downloadAll, but over every category whether
	 * checked or not, and without touching checkboxes. updateRow on a running item sets its
	 * interupt flag.
	 */
	public void interruptAll() {
		for (int i = 0; i < categories.size(); i++) {
			for (int j = 0; j < categories.get(i).items.size(); j++) {
				if (categories.get(i).items.get(j).downloader != null
						&& categories.get(i).items.get(j).downloader.interupt == false
						&& categories.get(i).items.get(j).progressBar
								.getProgress() != 100) {
					categories.get(i).items.get(j).updateRow();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activityStillVisible = false;
		if (A.getNotifyManager() != null) {
			A.getNotifyManager().cancelNotification(R.drawable.ic_save);
		}
		if (anyDownloaded && downloadingItems == 0) {
			A.getMain().showDialogFinish(finishType);
		}
	}

	/**
	 * Clears items, then sends both XML requests with this activity as receiver; receiveData tells
	 * the replies apart by request path. The list is built only after both replies arrive.
	 * Exceptions inside the thread are dropped.
	 */
	private void checkForXmlFile() {
		searchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					items.clear();

					// load update.xml
					HttpRequest requestDownloadFwXml = new HttpRequest(
							0, new HttpGet(HOME_PATH
									+ "update.xml"), UpdateScreen.this);
					new HttpConnection().executeHttpRequest(requestDownloadFwXml);

					// load maplist.xml
					HttpRequest requestDownloadMapsXml = new HttpRequest(
							0, new HttpGet(HOME_PATH
									+ "mapy/maplist.xml"), UpdateScreen.this);
					new HttpConnection().executeHttpRequest(requestDownloadMapsXml);
				} catch (Exception e) {

				}
			}
		});
		searchThread.start();
	}

	/**
	 * Blocking GET that returns the response body stream, or null when any exception occurs, so
	 * callers must test for null.
	 */
	public static InputStream getInputStreamFromUrl(String url) {
		InputStream content = null;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient
					.execute(new HttpGet(UtilsHttp.toStandIn(url)));
			content = response.getEntity().getContent();
		} catch (Exception e) {
			Logger.e("[GET REQUEST]", "Network exception", e);
		}
		return content;
	}

	@Override
	public void receiveData(final HttpRequest request) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (request.getResponseData() != null && request.getResponseData().length > 0) {
						InputStream in = null;
						try {
							XmlPullParser xpp = XmlPullParserFactory
									.newInstance().newPullParser();
							in = new ByteArrayInputStream(request.getResponseData());
							
							ItemsToUpdate item = null;
							String lang = Settings.getLanguageCode();
							products = new ArrayList<String>();
							// In update.xml each <update> element becomes one item, and its child
							// tags fill the fields in document order.
							if (request.getHttpRequest().getURI().getPath().endsWith("update.xml")) {
								xpp.setInput(in, "cp1250");
								while (true) {
									int eventType = xpp.nextToken();
									if (eventType == XmlPullParser.START_TAG) {
										String tagName = xpp.getName();
										if (tagName.equalsIgnoreCase("update")) {
											item = new ItemsToUpdate();
										} else if (tagName.equalsIgnoreCase("name")) {
											String lang2 = xpp.getAttributeValue(null, "lang");
											item.category = new CategoryToUpdate(Loc.get(R.string.app_data));
											if (lang2 != null && lang2.equals(lang)) {
												item.name = xpp.nextText();
											}
										} else if (tagName.equalsIgnoreCase("path")) {
											String path = xpp.nextText();
											// For example, a path of files/x.apk gives HOME_PATH
											// followed by files/x.apk.
											item.fileUrl = HOME_PATH + path;
										} else if (tagName.equalsIgnoreCase("saveDir")) {
											// saveDir is relative to FileSystem.ROOT; check()
											// appends the file name taken from fileUrl.
											String dir = FileSystem.ROOT + xpp.nextText();
											item.fileDiskPath = dir;
											item.fileDiskPath.replace(FileSystem.ROOT, "").contains("maps");
										} else if (tagName.equalsIgnoreCase("info")) {
											String lang2 = xpp.getAttributeValue(null, "lang");
											if (lang2 != null && lang2.equals(lang)) {
												item.info = xpp.nextText();
											}
										} else if (tagName.equalsIgnoreCase("size")) {
											String size = xpp.nextText();
											// Without a size tag, sourceSize keeps -1, and
											// createItemsToUpdate then asks the server for the
											// size.
											item.sourceSize = Utils.parseInt(size);
										} else if (tagName.equalsIgnoreCase("version")) {
											String version = xpp.nextText();
											item.version = Utils.parseInt(version);
										} else if (tagName.equalsIgnoreCase("category")) {
											item.category = new CategoryToUpdate(xpp.nextText());
										}
									} else if (eventType == XmlPullParser.END_TAG
											&& xpp.getName().equalsIgnoreCase("update")) {
										// check() rejects items without a name, URL or path,
										// completes fileDiskPath, and rejects paths that resolve
										// outside ROOT.
										if (item.check()) {
											items.add(item);
											AddCategoryOrItem(item);
										}
									} else if (eventType == XmlPullParser.END_DOCUMENT) {
										break;
									}
								}
							} else {
								xpp.setInput(in, "utf-8");
								// Product names stored by MyAsyncTask, read here so a serial's
								// index can select its product name.
								products = A.getUtilsPS()
										.getProducts();
								// loop through all maps
								while (true) {
									int eventType = xpp.nextToken();
									if (eventType == XmlPullParser.START_TAG) {
										String tagName = xpp.getName();
										// Each <map> element carries its name, category text
										// (stored as info), file name, year and size as
										// attributes.
										if (tagName.equalsIgnoreCase("map")) {
											item = new ItemsToUpdate();
											item.info = xpp.getAttributeValue(
													null, "category");
											item.name = xpp.getAttributeValue(
													null, "name");
											item.fileDiskPath = FileSystem.ROOT + "maps/"
													+ xpp.getAttributeValue(null, "filename");
											// The last three characters of the file name, its
											// extension, pick the server folder, and a nonzero
											// year adds a year folder. For example, filename
											// city.mpx with year 0 gives HOME_PATH plus
											// mapy/mpx/city.mpx, and with year Y it gives
											// mapy/Y/mpx/city.mpx.
											if (Utils.parseInt(xpp.getAttributeValue(null, "year")) == 0) {
												item.fileUrl = HOME_PATH
														+ "mapy/"
														+ item.fileDiskPath
																.substring(
																		item.fileDiskPath
																				.length() - 3,
																		item.fileDiskPath
																				.length())
														+ "/"
														+ xpp.getAttributeValue(
																null,
																"filename");
											} else {
												item.fileUrl = HOME_PATH
														+ "mapy/"
														+ Utils.parseInt(xpp.getAttributeValue(null, "year")) + "/"
														+ item.fileDiskPath.substring(item.fileDiskPath.length() - 3,
																item.fileDiskPath.length()) + "/"
														+ xpp.getAttributeValue(null, "filename");

											}
											item.sourceSize = Utils.parseInt(xpp
													.getAttributeValue(null,
															"size"));
											// version holds the year here; createItemsToUpdate
											// compares version with versionCode only for .apk
											// URLs, so map items are judged by size.
											item.version = Utils.parseInt(xpp
													.getAttributeValue(null,
															"year"));
											item.serials = new ArrayList<String>();
											// An id of -2 marks free maps. They skip the serial
											// match, but only .mpx and .mxo files whose path
											// resolves inside the maps folder are accepted.
											if (xpp.getAttributeValue(null, "id").equalsIgnoreCase("-2")) {
												item.category = new CategoryToUpdate(Loc.get(R.string.free_maps));
												if ((item.fileDiskPath.endsWith("mpx")
														|| item.fileDiskPath.endsWith("mxo"))
														&& isInsideFolder(FileSystem.ROOT + "maps/", item.fileDiskPath)) {
													items.add(item);
													AddCategoryOrItem(item);
												}
											} else {
												// Other maps read their nested serial and scale tags
												// until </map>; only the first scale is appended to
												// the name.
												boolean flagscale = false;
												// read serials and scale of
												// this map
												while (true) {
													int eventType2 = xpp.nextToken();
													if (eventType2 == XmlPullParser.START_TAG) {
														String tagName2 = xpp.getName();
														if (tagName2.equalsIgnoreCase("serial")) {
															item.serials.add(xpp.nextText());
														}
														if (tagName2.equalsIgnoreCase("scale")) {
															// For example, name City with scale text made of
															// newline, tab, 25000 and newline becomes City
															// 1:25000 once the newlines and tabs are removed.
															if (flagscale == false) {
																flagscale = true;
																String scale = xpp.nextText();
																scale = scale
																		.replaceAll(
																				"\n",
																				"");
																scale = scale
																		.replaceAll(
																				"\t",
																				"");

																item.name += " 1:"
																		+ scale;
															}
														}
													} else if (eventType2 == XmlPullParser.END_TAG
															&& xpp.getName().equalsIgnoreCase("map")) {
														// loop through all
														// serials and get them
														// into their categories
														for (int i = 0; i < item.serials
																.size(); i++) {
															for (int j = 0; j < serials
																	.size(); j++) {
																// An item matches a stored serial when one of its
																// serial texts contains the decimal value of that
																// serial's last four hex digits; a stored serial
																// ending in 1A2B gives 6699. The category then
																// becomes the product at the same index, and the
																// search stops at the first stored serial that
																// matches this item serial.
																if (item.serials
																		.get(i)
																		.contains(
																				String.valueOf(Integer.parseInt(
																						(serials.get(j).substring(
																								serials.get(j).length() - 4,
																								serials.get(j).length())),
																						16)))) {
																	item.category = new CategoryToUpdate(
																			products.get(j).toString());
																	if ((item.fileDiskPath.endsWith("mpx")
																			|| item.fileDiskPath.endsWith("mxo"))
																			&& isInsideFolder(FileSystem.ROOT + "maps/", item.fileDiskPath)) {
																		items.add(item);
																		AddCategoryOrItem(item);
																	}
																	break;
																}
															}
														}
														// Leaves the inner token loop at </map> so that the
														// outer loop continues with the next element.
														break;
													}
												}
											}
										}
									} else if (eventType == XmlPullParser.END_DOCUMENT) {
										break;
									}
								}
							}
						} catch (Exception e) {
							// Items added before a parse error stay in the lists; the raw reply
							// text is logged.
							Logger.e(TAG, "createItemsToUpdate(" + new String(request.getResponseData()) + ")", e);
						} finally {
							Utils.closeStream(in);
						}
						// Records whether the last reply had data; createItemsToUpdate uses it to
						// choose the message for an empty list.
						HttpConnection.connection = true;
					} else {
						ManagerNotify.toastInternetProblem();
						HttpConnection.connection = false;
					}
					// Counts every reply, empty ones included. The second reply builds the list,
					// unless cancelling the searching dialog has already cleared it.
					if (++xmlReceived == 2 && progressDialog != null) {
						createItemsToUpdate();
					}
				} catch (Exception e) {
					Logger.e(TAG, "receiveData(" + request + "), e:" + e.toString());
				}
			}
		});
		// Shows the network warning once; secondtimer stops later replies from repeating it.
		if (!HttpConnection.connection && !HttpConnection.secondtimer) {
			ManagerNotify.showNetWarning(this);
			HttpConnection.secondtimer = true;
		}
	}

	/**
	 * Appends to the static serials list. config/serials.cfg is read as ';'-separated tokens and
	 * the result passes through UtilsPS.refreshOldSerials. I/O errors other than a missing file
	 * keep whatever was read.
	 */
	protected void getSerials() {
		StringBuffer buffer = new StringBuffer("");
		byte[] buf = new byte[1024];
		try {
			FileInputStream istream = new FileInputStream(FileSystem.ROOT
					+ "config/serials.cfg");
			for (int n; -1 != (n = istream.read(buf));) {
				buffer.append(new String(buf, 0, n));
			}
			StringTokenizer strToken = new StringTokenizer(buffer.toString(),
					";");
			while (strToken.hasMoreTokens()) {
				String tmp = strToken.nextToken().trim();
				// A 4-character token is padded to 16 characters; for example, AB12 becomes
				// 000000000000AB12.
				if (tmp.length() == 4) {
					tmp = "000000000000" + tmp;
				}
				serials.add(tmp);
			}
			serials = UtilsPS.refreshOldSerials(serials);
		} catch (FileNotFoundException e) {
			// Without the file, serials come from the saved preference string and are written back
			// to a file through ActivationScreen.
			StringTokenizer strToken = new StringTokenizer(
					Settings.getPrefString(
							"KEY_S_ACTIVATION_SCREEN_LAST_SERIAL",
							""), ";");
			while (strToken.hasMoreTokens()) {
				String tmp = strToken.nextToken().trim();
				serials.add(tmp);
			}
			ActivationScreen.WriteSerialsInFileP(serials);
		} catch (IOException ioe) {

		} catch (Exception e) {

		}
	}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved before the prefix
	 * test. Appending the separator stops a sibling such as ROOT/maps2/x from passing for
	 * ROOT/maps. A failure to resolve a path counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Registers item.category only when no category with exactly the same name exists, and gives
	 * it an empty list. The item itself is not stored there; createItemsToUpdate fills the lists.
	 */
	private void AddCategoryOrItem(ItemsToUpdate item) {

		/**
		 * Zde pridam standardni kategorii
		 */

		if (categories.size() > 0) {
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i).nameCat.equals(item.category.nameCat)) {
					return;
				}
			}
			categories.add(item.category);
			categories.get(categories.size() - 1).items = new ArrayList<UpdateScreen.ItemsToUpdate>();

		} else {
			categories.add(item.category);
			categories.get(0).items = new ArrayList<UpdateScreen.ItemsToUpdate>();
		}

		return;
	}

	/**
	 * Filters items into categories and renders them. A package (.apk URL) is kept only when its
	 * version is above versionCode. Any other file is kept when its server size is known and
	 * differs from the local size; for example, 1048576 bytes on the server against 0 on disk
	 * keeps it, and equal sizes drop it. A kept item joins each category whose name matches,
	 * ignoring case, and the identity check stops it from being added twice across outer passes.
	 */
	private void createItemsToUpdate() {
		Logger.d(TAG, "createItemsToUpdate(), " + items.size());
		for (int i = 0; i < categories.size(); i++) {
			for (int j = 0; j < items.size(); j++) {
				try {
					ItemsToUpdate item = items.get(j);
					if (item.fileUrl.endsWith("apk")) {
						if (item.version > versionCode) {
							for (int k = 0; k < categories.size(); k++) {
								boolean notExist = true;
								for (int l = 0; l < categories.get(k).items
										.size(); l++) {
									if (item == categories.get(k).items.get(l)) {
										notExist = false;
									}
								}
								if (notExist
										&& item.category.nameCat
												.equalsIgnoreCase(categories
														.get(k).nameCat)) {
									categories.get(k).items.add(item);
								}
							}
						}
					} else {
						if (item.sourceSize == -1) {
							// A size that is still unknown is requested from the server here, one
							// request per item.
							item.sourceSize = UtilsHttp
									.getFileSize(item.fileUrl);
						}

						final long sizeDisk = FileSystem.getSize(
								item.fileDiskPath, 1);

						Logger.w(TAG, "item:" + item.fileUrl + ", sizeHttp:"
								+ item.sourceSize + ", " + sizeDisk);
						if (item.sourceSize != -1 && item.sourceSize != sizeDisk) {
							for (int k = 0; k < categories.size(); k++) {
								boolean notExist = true;
								for (int l = 0; l < categories.get(k).items
										.size(); l++) {
									if (item == categories.get(k).items.get(l)) {
										notExist = false;
									}
								}
								if (notExist
										&& item.category.nameCat
												.equalsIgnoreCase(categories
														.get(k).nameCat)) {
									categories.get(k).items.add(item);
								}
							}
						}
					}
				} catch (Exception e) {
					Logger.e(TAG, "createItemsToUpdate(), e:" + e.toString());
				}
			}
		}

		// Only categories with at least one kept item get a row.
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).items.size() > 0) {
				addRow(categories.get(i));
			}
		}

		// zverejneni textu, kdyz zrovna nic stahnout
		if (llItems.getChildCount() == 0) {
			TextView tw = new TextView(UpdateScreen.this);
			// The message depends on whether the last XML reply carried data.
			if (HttpConnection.connection) {
				tw.setText(Loc.get(R.string.no_items_to_update));
				llItems.addView(tw);
			} else {
				tw.setText(Loc.get(R.string.qei_problem_with_internet_connection));
				llItems.addView(tw);
			}
		}

		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
			}
		});
		return;
	}

	/**
	 * Inflates a category row and restores its open or closed state from isOpen, so a restarted
	 * screen keeps it. It then adds and binds one inflated row per item, binds the category, and
	 * appends it to llItems.
	 */
	private void addRow(CategoryToUpdate it) {
		// first - add category LAYOUT to items layout
		View rowView = View.inflate(UpdateScreen.this,
				R.layout.layout_update_screen_category, null);
		LinearLayout linearLayout = (LinearLayout) rowView
				.findViewById(R.id.updateitems);

		if (it.isOpen) {
			linearLayout.setVisibility(LinearLayout.VISIBLE);
			((TextView) rowView.findViewById(R.id.plusminustextView1))
					.setText("-");
		} else {
			linearLayout.setVisibility(LinearLayout.GONE);
			((TextView) rowView.findViewById(R.id.plusminustextView1))
					.setText("+");
		}

		// second - add all items LAYOUTS to category
		for (int i = 0; i < it.items.size(); i++) {
			View rowView2 = View.inflate(UpdateScreen.this,
					R.layout.layout_update_screen_item, null);
			it.items.get(i).setRow(this, rowView2);
			linearLayout.addView(rowView2);
		}

		// third - add category to main layout
		it.setRow(this, rowView);
		llItems.addView(rowView);
	}

	// progress dialog
	public void showProgressDialogDownload() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = ProgressDialog.show(this, Loc.get(R.string.download),
				Loc.get(R.string.working), false, true);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						ManagerNotify.toastLongMessage(Loc.get(R.string.download_continue));
					}
				});
	}

	/**
	 * Replaces any current dialog with one that the user cannot cancel.
	 */
	public void showProgressDialogRouteCompute() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = ProgressDialog.show(this, Loc.get(R.string.working),
				Loc.get(R.string.compute_route));
	}

	/**
	 * Called from Downloader threads; the dismissal runs on the UI thread and copes with a dialog
	 * that is already cleared.
	 */
	public void destroyProgressDialog() {
		Logger.w(TAG, "destroyImportThread() - " + (progressDialog != null));
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}


	/**
	 * Sets the dialog message from any thread. Null text or a missing dialog is ignored, and the
	 * dialog is tested again on the UI thread because it can be cleared in between.
	 */
	public void actualizeProgressCounter(final String text) {
		if (progressDialog == null || text == null) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.setMessage(text);
				}
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!UtilsPS.isLicencedToInfoBox()) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& downloadingItems > 0
					&& dispatcher == false) {
				ManagerNotify.showCancelDownloading(this, myTask);
				dispatcher = !dispatcher;
				return false;
			}

			if (dispatcher) {
				dispatcher = !dispatcher;
				return false;
			}

			return super.dispatchKeyEvent(event);
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (UtilsGUI.slidingDrawerMenuKey(this, event)) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			categories = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (A.getNotifyManager() != null) {
			A.getNotifyManager().cancelNotification(R.drawable.ic_save);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (downloadingItems > 0) {
			A
					.getNotifyManager()
					.setNotification(R.drawable.ic_save, "SmartMaps Download", "downloading...", false, 0, UpdateScreen.class, null, null);
			A.getNotifyManager().makeMoodIntent2(R.drawable.ic_save, UpdateScreen.class, "bla", "blabla");
		}
	}

	/**
	 * Background step on first start: it rebuilds products from one server lookup per serial,
	 * stores them through setProducts, and then starts checkForXmlFile.
	 */
	public class MyAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			InputStream is;
			BufferedReader br;
			String res;
			StringBuilder sb;
			try {
				products = new ArrayList<String>();
				getSerials();
				// A reply starting with error removes the serial, and i-- revisits the same index,
				// so products and serials stay aligned. For example, serials s0, s1 and s2 with s1
				// rejected leave s0 and s2 with two products.
				for (int i = 0; i < serials.size(); i++) {
					is = getInputStreamFromUrl("http://www.map-updates.example/activation/getgood.php?serial="
							+ serials.get(i));
					// A missing stream dismisses the searching dialog and ends the lookups; the
					// XML fetch still follows.
					if (is == null) {
						progressDialog.dismiss();
						break;
					}
					br = new BufferedReader(new InputStreamReader(is));
					sb = new StringBuilder();
					String mJsonResponse;
					// All reply lines are joined without separators into one product string.
					while ((mJsonResponse = br.readLine()) != null) {
						sb.append(mJsonResponse);
					}
					res = sb.toString();
					if (!res.startsWith("error")) {
						products.add(sb.toString());
					} else {
						serials.remove(i);
						// the next serial moved to this index
						i--;
					}
					sb = null;
				}
				if (products != null) {
					A.getUtilsPS().setProducts(products);
				}
				checkForXmlFile();
			} catch (IOException e) {
				progressDialog.dismiss();
				return null;
			}
			return null;
		}
	}

	/**
	 * One category header row. nameCat is the key that items are matched by, items holds the kept
	 * items, and isOpen keeps the expanded state across rebuilds.
	 */
	public class CategoryToUpdate {
		public String nameCat;
		public ArrayList<ItemsToUpdate> items;
		private CheckBox chckbox;
		private TextView textView;
		private boolean isOpen;

		public CategoryToUpdate(String name) {
			this.nameCat = name;
		}

		/**
		 * Binds the header. A click on the title's parent layout toggles the item container two
		 * levels up and switches the +/- mark. The checkbox is reset to unchecked on each bind.
		 */
		public void setRow(final UpdateScreen updateScreen, final View rowView) {
			textView = (TextView) rowView.findViewById(R.id.textView1);
			textView.setText(nameCat);
			LinearLayout layoutUpdate = (LinearLayout) textView.getParent();
			layoutUpdate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					View categoryLayout = (View) ((View) v
							.getParent()).getParent();
					LinearLayout childLinearLayout = (LinearLayout) categoryLayout
							.findViewById(R.id.updateitems);
					if (childLinearLayout.getVisibility() == LinearLayout.VISIBLE) {
						childLinearLayout.setVisibility(LinearLayout.GONE);
						((TextView) v.findViewById(R.id.plusminustextView1))
								.setText("+");
						isOpen = false;
					} else {
						childLinearLayout.setVisibility(LinearLayout.VISIBLE);
						((TextView) v.findViewById(R.id.plusminustextView1))
								.setText("-");
						isOpen = true;
					}
				}
			});
			chckbox = (CheckBox) rowView.findViewById(R.id.checkBox1);
			chckbox.setChecked(false);
			// Checking disables this category's item buttons and enables the download-all button.
			// Unchecking re-enables them and keeps the download-all button enabled only while some
			// category checkbox in linearLayoutUpdateItems, found three parents up, is still
			// checked. The work runs once per item row.
			chckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					LinearLayout linearLayout = (LinearLayout) ((View) buttonView
							.getParent().getParent()).findViewById(R.id.updateitems);
					for (int i = 0; i < linearLayout.getChildCount(); i++) {
						Button button = (Button) linearLayout.getChildAt(i)
								.findViewById(R.id.layoutUpdateScreenItemButton01);
						if (isChecked) {
							button.setEnabled(false);
							updateScreen.buttonGps.setEnabled(true);
						} else {
							button.setEnabled(true);

							boolean checked = false;
							LinearLayout linearLayout2 = (LinearLayout) ((View) buttonView
									.getParent().getParent().getParent())
									.findViewById(R.id.linearLayoutUpdateItems);
							for (int j = 0; j < linearLayout2.getChildCount(); j++) {
								CheckBox box = (CheckBox) linearLayout2
										.getChildAt(j).findViewById(R.id.checkBox1);
								if (box.isChecked()) {
									checked = true;
								}
							}
							if (checked) {
								updateScreen.buttonGps.setEnabled(true);
							} else {
								updateScreen.buttonGps.setEnabled(false);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * One downloadable file. fileUrl is the source and fileDiskPath is the final local path.
	 * downloader stays null until the first start.
	 */
	public class ItemsToUpdate {
		private static final String TAG = "ItemsToUpdate";
		private boolean update;
		private String name;
		private String info;
		private String fileUrl;
		private String fileDiskPath;
		private TextView textView;
		private Button button;
		private ProgressBar progressBar;
		private Downloader downloader;
		private int version;
		private CategoryToUpdate category;
		/**
		 * -1 means the size is unknown; the info dialog then omits the size line.
		 */
		private long sourceSize = -1;
		private ArrayList<String> serials;
		/**
		 * Set after a successful download; refreshItems removes such items.
		 */
		private boolean canDelete;

		private UpdateScreen updateScreen;

		public ItemsToUpdate() {
			this.fileDiskPath = FileSystem.ROOT;
		}

		/**
		 * For example, a fileUrl ending in /files/x.apk with saveDir bin gives ROOT followed by
		 * bin/x.apk. A '..' in saveDir that climbs out of ROOT fails the final test. Each call
		 * appends the file name again, so it runs once per item.
		 */
		public boolean check() {
			if (name == null || name.length() == 0 || fileUrl == null
					|| fileUrl.length() == 0 || fileDiskPath == null
					|| fileDiskPath.length() == 0) {
				return false;
			}

			// we add to file disk path last url segment (which is source file
			// name)
			if (!fileDiskPath.endsWith("/")) {
				fileDiskPath = fileDiskPath + "/";
			}
			fileDiskPath = fileDiskPath
					+ fileUrl.substring(fileUrl.lastIndexOf("/") + 1);

			if (!isInsideFolder(FileSystem.ROOT, fileDiskPath)) {
				return false;
			}

			if (info == null) {
				info = "";
			}

			return true;
		}

		/**
		 * Created on the UI thread in setRow; Downloader threads post row updates through it.
		 */
		private Handler handler;

		/**
		 * Binds the item to a fresh row view on every rebuild. update is true when the file exists
		 * locally or is a package, so the button reads update rather than download. A download
		 * still running from before shows cancel.
		 */
		public void setRow(final UpdateScreen updateScreen, View rowView) {
			this.updateScreen = updateScreen;
			update = new File(fileDiskPath).exists() || fileDiskPath.endsWith("apk");

			if (handler == null) {
				handler = new Handler();
			}

			textView = (TextView) rowView
					.findViewById(R.id.layoutUpdateScreenItemTextView01);
			textView.setText(name);

			button = (Button) rowView
					.findViewById(R.id.layoutUpdateScreenItemButton01);
			button.setOnClickListener(clickListenerInfo);
			button.setText(update ? Loc.get(R.string.update)
					: Loc.get(R.string.download));
			if (downloader != null && downloader.interupt == false) {
				button.setText(Loc.get(R.string.cancel));
			}

			progressBar = (ProgressBar) rowView
					.findViewById(R.id.layoutUpdateScreenItemProgressBar01);
			progressBar.setProgress(0);
		}

		/**
		 * Callable from any thread because the work is posted to the handler. Progress 100, used
		 * for both success and failure, disables the button, resets its label and lets the
		 * categories re-enable; when all is true it also starts the next download-all item.
		 */
		public void updateItemState(final String label, final int progress,
				final boolean all) {
			if (label != null && textView != null && progressBar != null) {
				handler.post(new Runnable() {
					public void run() {
						textView.setText(label);
						progressBar.setProgress(progress);
						if (allDownload) {
							button.setEnabled(false);
						}
						if (progress == 100) {
							button.setEnabled(false);
							button.setText(Loc.get(R.string.update));
							enableCategories();
							if (all) {
								downloadAll();
							}
						}
					}
				});
			}
		}

		public void updateRowSet(boolean enabled) {
			button.setEnabled(enabled);
			button.setText(Loc.get(R.string.cancel));
		}

		/**
		 * Disables every category checkbox while a single download runs; enableCategories undoes
		 * it.
		 */
		public void disableCategories() {
			for (int i = 0; i < llItems.getChildCount(); i++) {
				CheckBox checkBox = (CheckBox) llItems.getChildAt(i)
						.findViewById(R.id.checkBox1);
				checkBox.setEnabled(false);
			}
		}

		public void enableCategories() {
			// Allows at most one counted download, because the ending download may still be
			// counted, for example when updateRow stops it before its thread lowers the count.
			if (downloadingItems <= 1) {
				for (int i = 0; i < llItems.getChildCount(); i++) {
					CheckBox checkBox = (CheckBox) llItems.getChildAt(i)
							.findViewById(R.id.checkBox1);
					checkBox.setEnabled(true);
				}
			}
		}

		/**
		 * Three-state toggle driven by clicks and downloadAll. With no downloader it starts one on
		 * a new thread and turns the button into cancel. A running one is flagged to stop, and its
		 * thread ends through reportFailure. A stopped one is discarded and restarted through the
		 * first branch.
		 */
		public void updateRow() {
			Logger.d(TAG, "updateRow(" + name + ")");
			if (downloader == null) {
				downloader = new Downloader(this);
				// Outside download-all mode a single started item counts itself; in download-all
				// mode getCountItemsToDownload has already counted it.
				if (buttonGps.getText().toString()
						.equalsIgnoreCase(Loc.get(R.string.download_all))) {
					itemsToDownload++;
				}
				button.setText(Loc.get(R.string.cancel));
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						updateRow();
						return;
					}
				});
				showProgressDialogDownload();
				mThread = new Thread(downloader);
				mThread.start();
			} else if (downloader != null && downloader.interupt == false) {
				downloader.interupt = true;
				button.setEnabled(false);
				enableCategories();
			} else {
				downloader = null;
				updateRow();
			}
		}

		/**
		 * Items with empty info do nothing on click. The dialog shows info as HTML, plus the
		 * formatted size when it is known, and confirming disables the category checkboxes and
		 * starts the download.
		 */
		private View.OnClickListener clickListenerInfo = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info.length() > 0) {
					new AlertDialog.Builder(updateScreen)
							.setTitle(name)
							.setMessage(
									Html.fromHtml(info
											+ (sourceSize != -1 ? "<br />"
													+ Loc.get(R.string.size)
													+ ": "
													+ Utils.formatDataSize(sourceSize, 0)
													: "")))
							.setPositiveButton(
									update ? Loc.get(R.string.update)
											: Loc.get(R.string.download),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											disableCategories();
											dialog.cancel();
											updateRow();
										}
									})
							.setNegativeButton(
									Loc.get(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									}).show();
				}
			}
		};
	}

	/**
	 * Carries Downloader failure messages, which reportFailure shows on the item row.
	 */
	private class DownloaderException extends Exception {
		private static final long serialVersionUID = 1L;

		public DownloaderException(String msg) {
			super(msg);
		}
	}

	/**
	 * Fetches one item into a cache file and moves it to fileDiskPath on success. updateRow sets
	 * interupt from the UI thread and downloadStream polls it between chunks; mHttpGet is kept so
	 * that a stop can abort the request.
	 */
	private class Downloader implements Runnable {
		private static final int CHUNK_SIZE = 0x8000; // or 32kb

		/**
		 * One buffer reused for every chunk of this download.
		 */
		byte mFileIOBuffer[] = new byte[CHUNK_SIZE];

		private DefaultHttpClient mHttpClient;

		private HttpGet mHttpGet;

		private ItemsToUpdate item;
		private long mTotalExpectedSize;
		private long mDownloadedSize;
		private File fileDest;
		private boolean interupt;

		public Downloader(ItemsToUpdate item) {
			this.item = item;
			interupt = false;
		}

		public void run() {
			// The cache name is a hash of the final path, so each item has its own temporary file.
			fileDest = UtilsFile.getFile("/cache/" + Utils.hashString(item.fileDiskPath));
			try {
				mHttpClient = new DefaultHttpClient();
				// mkdirs creates the whole path, file name included, as directories; the exists
				// and delete step then removes that empty directory, or an earlier leftover, so
				// that the stream can create a fresh file.
				fileDest.mkdirs();
				
				// always download on a fresh file so that if some files are already
				// cached they don't conflict
				if (fileDest.exists()) {
					fileDest.delete();
				}
				
				mDownloadedSize = 0;
				// Size used for percentages; a result of 0 makes reportProgress show unknown.
				mTotalExpectedSize = UtilsHttp
						.getFileSize(item.fileUrl);
				Logger.i(TAG, "Total bytes to download: " + mTotalExpectedSize);
				
				// Spins until no download is counted or the lock is free, then takes the lock and
				// counts itself under the activity monitor; reportSuccess or reportFailure
				// releases both.
				while (true) {
					synchronized (UpdateScreen.this) {
						if (downloadingItems == 0 || locked == false) {
							locked = true;
							downloadingItems++;
							break;
						}
					}
					// wait...
				}
				download(item.fileUrl, fileDest.getAbsolutePath());
				// Any exception, a user stop included, goes to reportFailure with its message.
				reportSuccess();
			} catch (Exception e) {
				e.printStackTrace();
				reportFailure(e.getMessage());
			} finally {
				// Runs on success and failure alike.
				mHttpClient.getConnectionManager().shutdown();
			}
		}

		/**
		 * Writes the whole body to localPath, truncating any existing file, and closes the stream
		 * even when the transfer fails.
		 */
		private File download(final String url, final String localPath)
				throws DownloaderException, ClientProtocolException, IOException {

			// Open output stream for the temp file
			final File file = new File(localPath);
			final FileOutputStream ostream = openOutput(localPath, false);

			try {
				// Range is the whole file
				downloadPart(url, ostream, 0, -1);
			} finally {
				ostream.close();
			}

			return file;
		}

		/**
		 * An expectedLength of -1 accepts any length. Otherwise the bytes received must equal
		 * expectedLength minus startOffset; offset 1000 with length 5000 needs 4000 bytes. A
		 * negative offset, or one past the expected length, is rejected before any request is
		 * made.
		 */
		private void downloadPart(final String url, final FileOutputStream ostream,
				final long startOffset, final long expectedLength) throws ClientProtocolException,
				IOException, DownloaderException {
			final boolean expectingPart = expectedLength >= 0;
			if (startOffset < 0) throw new IllegalArgumentException("Negative startOffset:"
					+ startOffset);
			if (expectingPart && startOffset > expectedLength) throw new IllegalArgumentException(
					"startOffset > expectedLength" + startOffset + " " + expectedLength);

			// Open connection and start streaming from it.
			final InputStream istream = get(url, startOffset, expectedLength);
			try {
				final long bytes = downloadStream(istream, ostream);

				// If we were expecting a specific length, make sure we got that
				if (expectingPart && (expectedLength - startOffset) != bytes) {
					Logger.e(TAG,
							"Bad file transfer from server: " + url
									+ " Expected " + (expectedLength - startOffset)
									+ " Received " + bytes);
					throw new DownloaderException(
							"Incorrect number of bytes received from server");
				}
			} finally {
				istream.close();

				// Disconnect the connection
				mHttpGet = null;
			}

		}

		/**
		 * Copies to end of stream and returns the byte count; each chunk is written, added to
		 * mDownloadedSize and reported. A user stop or a thread interrupt before the end aborts
		 * the request and throws. Only the user stop restores the thread's interrupt status, and
		 * the two cases throw different messages.
		 */
		private long downloadStream(final InputStream istream, final FileOutputStream ostream)
				throws DownloaderException, IOException {

			long totalRead = 0;

			while (interupt == false && !Thread.interrupted()) {
				// Read from the network into the buffer
				final int read = istream.read(mFileIOBuffer);
				if (read < 0) return totalRead;

				totalRead += read;

				// Write the chunk to disk
				ostream.write(mFileIOBuffer, 0, read);
				mDownloadedSize += read;
				// Send a progress notification for each chunk
				reportProgress();

			}

			Logger.i(TAG, "downloader thread interrupted.");
			mHttpGet.abort();
			if (interupt == true) {
				Thread.currentThread().interrupt();
				throw new DownloaderException("Interupted by user");
			}
			throw new DownloaderException("Thread interrupted");
		}

		/**
		 * Moves the cache file onto fileDiskPath, then releases the count and the lock, marks the
		 * row done and records finishType. If the activity is gone and this was the last download,
		 * the finish dialog is shown from here. If download-all is running (the button shows
		 * cancel) and nothing is left, the button is reset and disabled and a success message
		 * appears.
		 */
		private void reportSuccess() {
			File file = new File(item.fileDiskPath);
			// mkdirs creates the parent folders, and the path itself as an empty directory when
			// nothing is there; the delete below clears that directory or the previous file before
			// renameTo.
			file.mkdirs();
			
			// replace the previous version of the file
			if (file.exists()) {
				file.delete();
			}
			
			fileDest.renameTo(file);

			downloadingItems--;
			itemsToDownload--;
			locked = false;
			item.updateItemState(
					Loc.get(R.string.success), 100, allDownload);
			item.canDelete = true;
			if (itemsToDownload == 0) {
				destroyProgressDialog();
			}
			if (item.fileDiskPath.toLowerCase().endsWith("apk")) {
				finishType = 5;
			} else if (finishType != 5) {
				finishType = 3;
			}
			anyDownloaded = true;
			if (!activityStillVisible && downloadingItems == 0) {
				Logger.w(TAG, "endUpdate:" + finishType);
				A.getMain().showDialogFinish(finishType);
			} else if (itemsToDownload == 0 && !buttonGps.getText().toString()
					.equalsIgnoreCase(Loc.get(R.string.download_all))) {
				A.getUpdateContent().runOnUiThread(
					new Runnable() {
						public void run() {
							destroyProgressDialog();
							buttonGps.setEnabled(false);
							buttonGps.setText(Loc.get(R.string.download_all));
							ManagerNotify.showDownloadSuccess(UpdateScreen.this);
						}
					});

			}
		}

		/**
		 * Deletes the partial cache file and shows the message on the row at 100%, which disables
		 * its button, without going on to the next download-all item. It then releases the count
		 * and the lock.
		 */
		private void reportFailure(final String message) {
			if (fileDest.exists()) {
				fileDest.delete();
			}

			item.updateItemState(message, 100, false);

			downloadingItems--;
			locked = false;
		}

		/**
		 * For example, 8 MB of 32 MB gives 25%, and the dialog message shows the item name and
		 * that percent. When the expected size is 0, the row shows unknown at 0%.
		 */
		private void reportProgress() {
			String text = null;
			int percent = 0;
			if (mTotalExpectedSize != 0) {
				text = Utils.formatDataSize(mDownloadedSize, 0) + " / "
						+ Utils.formatDataSize(mTotalExpectedSize, 0);
				percent = (int) ((double) mDownloadedSize * 1D
						/ (double) mTotalExpectedSize * 100D);
				if (progressDialog != null) {
					actualizeProgressCounter(item.name + " " + percent + "%");
				}
			} else {
				text = Loc.get(R.string.unknown);
			}
			item.updateItemState(text, percent, false);
		}

		/**
		 * Produces a full url from a possibly relative urlString and the item's url.
		 * 
		 * @param urlString
		 *            The possibly relative url
		 * @return A fully qualified url
		 * @throws MalformedURLException
		 */
		private String normalizeUrl(final String urlString) throws MalformedURLException {
			// get passes the item's own URL, which therefore resolves to itself.
			return new URL(new URL(item.fileUrl), urlString).toString();
		}

		/**
		 * A positive startOffset adds a Range header; start 100 with end 200 gives bytes=100-199
		 * and expects 206, and end -1 gives bytes=100-. A full 200 answer to a range request is
		 * accepted and its first startOffset bytes are skipped. An exact status match clears
		 * startOffset so nothing is skipped, and any other status throws IOException.
		 */
		private InputStream get(String url, long startOffset, final long endOffset)
				throws ClientProtocolException, IOException {
			url = normalizeUrl(url);
			Logger.i(TAG, "Get " + url);
			mHttpGet = new HttpGet(UtilsHttp.toStandIn(url));

			int expectedStatusCode = 200;
			if (startOffset > 0) {
				String range = "bytes=" + startOffset + "-";
				if (endOffset >= 0) range += (endOffset - 1);
				Logger.i(TAG, "requesting byte range " + range);
				mHttpGet.addHeader("Range", range);

				expectedStatusCode = 206;
			}

			final HttpResponse response = mHttpClient.execute(mHttpGet);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != expectedStatusCode) {
				if (statusCode == 200 && expectedStatusCode == 206) {
					// Partial content was requested but server sent full content.
					Logger.i(TAG, "Byte range request ignored");
				} else
					throw new IOException("Unexpected Http status code " + statusCode
							+ " expected " + expectedStatusCode);
			} else {
				// the server sent exactly what was requested, nothing to skip
				startOffset = 0;
			}

			final InputStream istream = response.getEntity().getContent();

			// Ignore start bytes from returned stream. They should match
			// what we have downloaded already.
			if (startOffset > 0) {
				istream.skip(startOffset);
			}
			return istream;
		}

		/**
		 * With append false an existing file is truncated. A missing parent folder is created, and
		 * a DownloaderException is thrown if it still does not exist.
		 */
		private FileOutputStream openOutput(final String filepath, final boolean append)
				throws FileNotFoundException, DownloaderException {
			final File file = new File(filepath);
			final File parent = file.getParentFile();

			if (!parent.exists()) {
				parent.mkdirs();
			}

			if (!parent.exists()) throw new DownloaderException("Could not create directory "
					+ parent.toString());

			return new FileOutputStream(file, append);

		}

		/**
		 * Handles the parent folder the same way as openOutput, then opens the file for reading.
		 */
		private FileInputStream openInput(final String filepath) throws FileNotFoundException,
				DownloaderException {
			final File file = new File(filepath);
			final File parent = file.getParentFile();

			if (!parent.exists()) {
				parent.mkdirs();
			}

			if (!parent.exists()) throw new DownloaderException("Could not create directory "
					+ parent.toString());

			return new FileInputStream(file);
		}

	}
}
