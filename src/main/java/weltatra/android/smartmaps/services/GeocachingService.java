/*
 * Runs an online geocaching session against the geocaching website: it fetches the login page,
 * logs in with a form post, then offers dialogs to search for caches (near the map centre, by
 * keyword, by code or by country), look up trackables and manage the field notes of stored found
 * caches. Each network call is an HttpRequest tagged with one of the CODE_ constants and run by
 * HttpConnection, and its answer comes back through receiveData, which dispatches on that tag and
 * picks the next dialog or request. Cookies from the site are kept in static fields and replayed
 * in later request headers, so searches need a login that has set the verification token. Search
 * hits are parsed from HTML into Waypoint lists and shown for multiple selection. The checked
 * caches are then downloaded one details page at a time through a queue that doDownloadGc drains
 * and writes to the database in batches, while actualAction remembers which flow to resume after
 * login.
 */
package weltatra.android.smartmaps.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.geoData.geocaching.FieldNotesDialog;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingData;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingFieldNotes;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingScreen;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingTravelBug;
import weltatra.android.smartmaps.geoData.geocaching.UtilsGeocaching;
import weltatra.android.smartmaps.gui.ImportDataScreen;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.http.HttpConnection;
import weltatra.android.smartmaps.http.HttpReceiver;
import weltatra.android.smartmaps.http.HttpRequest;
import weltatra.android.smartmaps.http.UtilsHttp;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PoiManagerStick;
import weltatra.android.smartmaps.poi.PouImport;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.UTF8;
import weltatra.android.smartmaps.utils.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as its own HttpReceiver: every request built here passes this instance, so all responses
 * land in receiveData. actualDialog, progressDialog, tempDialog, showActualDialog,
 * showProgressDialog and destroyDialogs are inherited from Service and shared by every flow, which
 * is why most steps call destroyDialogs before building the next dialog.
 */
public class GeocachingService extends Service implements HttpReceiver {

    private static final String TAG = "GeocachingService";

    /**
     * Entry actions for the constructor and callAction. ACTION_MAIN_MENU is also where callAction
     * ends for any value it does not match, and for ACTION_UPDATE_WAYPOINT or
     * ACTION_LOAD_TRACKABLE when param is null.
     */
    public static final int ACTION_MAIN_MENU = 0;
    public static final int ACTION_MANAGE_FIELD_NOTES = 1;
    public static final int ACTION_LOAD_TRACKABLE = 2;
    public static final int ACTION_FIND_NEAREST = 3;
    public static final int ACTION_FIND_BY_KEYWORD = 4;
    public static final int ACTION_FIND_BY_GC_CODE = 5;
    public static final int ACTION_FIND_BY_STATE = 6;
    public static final int ACTION_FIND_TRAVEL_BUG = 7;
    public static final int ACTION_UPDATE_WAYPOINT = 8;
    public static final int ACTION_SETTINGS = 9;
    /**
     * Request ids carried by each HttpRequest; receiveData compares getId() against them to know
     * which kind of response it is handling, so they only need to differ from each other.
     */
    private static final int CODE_LOGIN = 0,
            CODE_FIND_GC = 1,
            CODE_FIND_TB = 2,
            CODE_DOWNLOAD_GC = 3,
            CODE_CHECK_LOGIN = 4;

    /**
     * Cookie names paired with the values last taken from responses. They are static, so a token
     * outlives this instance and is seen by the next GeocachingService. callAction treats a null
     * requestVerificationTokenValue as not logged in.
     */
    private static String requestVerificationToken = "__RequestVerificationToken",
            requestVerificationTokenValue,
            aspNETSessionId = "ASP.NET_SessionId",
            aspNETSessionIdValue,
            gspkIdName = "gspkauth",
            gspkIdValue,
            userIdName = "userid",
            userIdValue,
            cultureName = "Culture",
            cultureValue;
    /**
     * Lets auto-login run only once per instance: after the first automatic attempt,
     * showLoginScreen shows the dialog instead, so stored credentials the site rejects do not
     * trigger repeated login posts.
     */
    private boolean firstLoginTry = true;

    /**
     * Markers around the results table on a search page; parseNearest cuts the repaired HTML
     * between the first opening marker and the next closing one before pull-parsing it.
     */
    private static String searchNearest01 = "<table class=\"SearchResultsTable Table\">",
            searchNearest02 = "</table>";

    /**
     * Import target chosen for the download, set by the public startDownload overload and passed
     * on by writeData to PouImport.
     */
    private String databaseName, className;
    /**
     * overwrite reaches the first import batch only (see writeData). clickedLeft records whether
     * the last touch on the results list ended left of the 50 dp check-icon strip.
     */
    private boolean overwrite, clickedLeft;
    /**
     * waypointNearestLoadedPages counts result pages parsed for the current search,
     * waypointNearestTotalRecords is the total the site reports, waypointNearestFilter is a cache
     * type number or -1 for all types, waypointsDownloadedCount counts caches parsed since
     * startDownload, and actualAction is the flow resumed after login.
     */
    private int waypointNearestLoadedPages, waypointNearestTotalRecords, waypointNearestFilter, waypointsDownloadedCount, actualAction;

    /**
     * waypointsToDownload is a queue consumed from the front by doDownloadGc; waypointsDownloaded
     * buffers parsed caches until writeData flushes them; waypointNearest accumulates every loaded
     * page of hits, and waypointNearestFiltered is the subset currently listed, in row order.
     */
    private ArrayList<Waypoint> waypointsToDownload, waypointsDownloaded, waypointNearest, waypointNearestFiltered;
    /**
     * lastCallSearchUrl is reused for the page-loading posts, and the view-state strings copied
     * from each results page are sent back with them. param is the caller's argument: a cache code
     * for ACTION_UPDATE_WAYPOINT, or a trackable details URL for ACTION_LOAD_TRACKABLE.
     */
    private String lastCallSearchUrl, waypointNearestViewState, waypointNearestViewState1, waypointNearestViewState2, waypointRecaptcha, waypointNearestViewStateGenerator, param;

    /**
     * Every flow starts with a fresh fetch of the login page instead of running the action at
     * once. The CODE_CHECK_LOGIN handler then shows the login screen, and only a successful login
     * calls callAction with the stored action, so even the main menu and settings come after a
     * login.
     */
    public GeocachingService(int action, String param) {
        this.param = param;
        // Created only here; startDownload clears this list rather than replacing it.
        waypointsDownloaded = new ArrayList<>();
        checkLoginPage(action);
    }

    /**
     * Stores the action in actualAction first, so a later login success can resume it, then
     * dispatches. Actions that load search or cache pages need the verification token; without it
     * the login screen opens. Example: ACTION_FIND_BY_KEYWORD with a null token shows the login
     * screen, and on success receiveData calls callAction(ACTION_FIND_BY_KEYWORD) again, which now
     * opens the keyword dialog. Trackable lookups, field notes and settings skip the token check.
     */
    private void callAction(int action) {
        actualAction = action;
        // With a null param this branch is skipped, and no later branch matches
        // ACTION_UPDATE_WAYPOINT, so the call ends in the main menu.
        if (action == ACTION_UPDATE_WAYPOINT && param != null) {
            if (requestVerificationTokenValue == null)
                showLoginScreen();
            else
                callFingGcByCode(param);
        } else if (action == ACTION_LOAD_TRACKABLE && param != null) {
            // Here param is a whole trackable URL, which callFingTbByCode uses as is because
            // actualAction is ACTION_LOAD_TRACKABLE.
            callFingTbByCode(param);
        } else if (action == ACTION_FIND_NEAREST) {
            if (requestVerificationTokenValue == null)
                showLoginScreen();
            else
                actionFindNearest();
        } else if (action == ACTION_FIND_BY_KEYWORD) {
            if (requestVerificationTokenValue == null)
                showLoginScreen();
            else
                actionFindByKeyword();
        } else if (action == ACTION_FIND_BY_GC_CODE) {
            if (requestVerificationTokenValue == null)
                showLoginScreen();
            else
                actionFindByGcCode();
        } else if (action == ACTION_FIND_BY_STATE) {
            if (requestVerificationTokenValue == null)
                showLoginScreen();
            else
                actionFindByState();
        } else if (action == ACTION_FIND_TRAVEL_BUG) {
            actionFindTravelBug();
        } else if (action == ACTION_MANAGE_FIELD_NOTES) {
            actionManageFieldNotes();
        } else if (action == ACTION_SETTINGS) {
            actionSettings();
        } else {
            // Any action not matched above ends here, ACTION_MAIN_MENU included.
            actionMainMenu();
        }
    }

    /**
     * Sets actualAction and sends a plain GET of the login page tagged CODE_CHECK_LOGIN. The
     * response only serves to collect cookies, after which receiveData always shows the login
     * screen. The failed-login dialog also calls this to start over.
     */
    private void checkLoginPage(int action) {
        actualAction = action;
        // build httpGet and run async
        HttpRequest httpRequest = new HttpRequest(CODE_CHECK_LOGIN, new HttpGet("https://www.geocaching.com/account/login"), this);
        // The request runs asynchronously, so this method returns before any cookie has been read.
        new HttpConnection().executeHttpRequest(httpRequest);
    }

    /**
     * Either submits the stored credentials automatically, once per instance and only when
     * auto-login is enabled, or shows a name and password dialog prefilled from preferences.
     * Cancelling the dialog ends the whole online service in update mode and returns to the main
     * menu otherwise.
     */
    private void showLoginScreen() {
        // Clears the previous or progress dialog before the login attempt or login dialog replaces
        // it.
        destroyDialogs();

        if (Settings.getPrefBoolean("KEY_B_SERVICE_GEOCACHING_AUTOLOGIN", false) && firstLoginTry) {
            firstLoginTry = false;

            // The defaults are empty strings, so with auto-login on but nothing saved, the
            // automatic attempt posts empty fields. If it fails, the error dialog leads back
            // through checkLoginPage, and this time firstLoginTry is false, so the dialog appears.
            doLoginToGc(Settings.getPrefString("KEY_S_SERVICE_GEOCACHING_LOGIN_NAME", ""),
                    Settings.getPrefString("KEY_S_SERVICE_GEOCACHING_LOGIN_PASSWORD", ""));
        } else {
            View view = View.inflate(Settings.getCurrentActivity(), R.layout.layout_login_screen, null);
            ((TextView) view.findViewById(R.id.layoutLoginScreenTextViewNameLabel)).setText(Loc.get(R.string.username));
            final EditText editTextName = (EditText) view.findViewById(R.id.layoutLoginScreenEditTextName);
            ((TextView) view.findViewById(R.id.layoutLoginScreenTextViewPasswordLabel)).setText(Loc.get(R.string.password));
            final EditText editTextPassword = (EditText) view.findViewById(R.id.layoutLoginScreenEditTextPassword);
            editTextName.setText(Settings.getPrefString("KEY_S_SERVICE_GEOCACHING_LOGIN_NAME", ""));
            editTextPassword.setText(Settings.getPrefString("KEY_S_SERVICE_GEOCACHING_LOGIN_PASSWORD", ""));

            actualDialog = new AlertDialog.Builder(Settings.getCurrentActivity())
                    .setTitle(Loc.get(R.string.login))
                    .setView(view)
                    .setPositiveButton(Loc.get(R.string.login), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            String name = editTextName.getText().toString();
                            String password = editTextPassword.getText().toString();
                            // doLoginToGc saves what was typed before sending it, so the next
                            // login dialog is prefilled with these values even if the login fails.
                            doLoginToGc(name, password);
                        }
                    }).setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (actualAction == ACTION_UPDATE_WAYPOINT)
                                Service.finishOnlineService();
                            else
                                callAction(ACTION_MAIN_MENU);
                        }
                    }).create();
            showActualDialog(true, null);
        }
    }

    /**
     * Saves the credentials, shows a progress dialog and posts the login form asynchronously,
     * tagged CODE_LOGIN. The progress dialog also carries state: if it is gone by the time the
     * answer arrives, receiveData ends the online service instead of continuing.
     */
    private void doLoginToGc(String name, String password) {
        Settings.setPrefString("KEY_S_SERVICE_GEOCACHING_LOGIN_NAME", name);
        Settings.setPrefString("KEY_S_SERVICE_GEOCACHING_LOGIN_PASSWORD", password);

        showProgressDialog(Loc.get(R.string.working), Loc.get(R.string.logging), false);

        HttpPost httpPost = new HttpPost("https://www.geocaching.com/account/login?returnUrl=%2fplay");
        httpPost.addHeader("Referer", "https://www.geocaching.com/account/login?returnUrl=%2fplay");
        // Replays the verification token cookie read from the login page by the CODE_CHECK_LOGIN
        // handler.
        httpPost.addHeader("Cookie", requestVerificationToken + "=" + requestVerificationTokenValue + ";lasecko ai_authuser=sampleuser;");

        // Login form fields: both event fields are sent empty, and the credentials go in Username
        // and Password.
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("__EVENTTARGET", ""));
        pairs.add(new BasicNameValuePair("__EVENTARGUMENT", ""));
        pairs.add(new BasicNameValuePair("Username", name));
        pairs.add(new BasicNameValuePair("Password", password));
        pairs.add(new BasicNameValuePair("input", "Log In"));

        // set up post
        try {
            // The form is encoded in UTF-8 so non-ASCII characters in the credentials are sent
            // intact.
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // build request and run async
        HttpRequest httpRequest = new HttpRequest(CODE_LOGIN, httpPost, GeocachingService.this);
        new HttpConnection().executeHttpRequest(httpRequest);
    }

    /**
     * Builds the six entries on the UI thread. A tap is matched by comparing the entry's label
     * with the localized strings, so the labels must stay distinct within a locale. The positive
     * button, labelled cancel, only cancels this dialog; the negative button opens the settings.
     */
    private void actionMainMenu() {
        Settings.getCurrentActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                destroyDialogs();

                final ArrayList<DataInfo> data = new ArrayList<>();
                data.add(new DataInfo(Loc.get(R.string.find_nearest), null, R.drawable.ic_search));
                data.add(new DataInfo(Loc.get(R.string.find_by_keyword), null, R.drawable.ic_search));
                data.add(new DataInfo(Loc.get(R.string.find_by_gc_code), null, R.drawable.ic_search));
                data.add(new DataInfo(Loc.get(R.string.find_by_state), null, R.drawable.ic_search));
                data.add(new DataInfo(Loc.get(R.string.find_travel_bug), null, R.drawable.ic_search));
                data.add(new DataInfo(Loc.get(R.string.manage_field_notes), null, R.drawable.ic_search));

                IconedListAdapter iconedListAdapter = new IconedListAdapter(Settings.getCurrentActivity(), data, null, true);
                iconedListAdapter.setTextView02Visible(0, true);
                iconedListAdapter.setTextView02NumberOfLines(1);

                actualDialog = new AlertDialog.Builder(Settings.getCurrentActivity())
                        .setTitle(Loc.get(R.string.geocaching))
                        .setPositiveButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(Loc.get(R.string.settings), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                callAction(ACTION_SETTINGS);
                            }
                        })
                        .setAdapter(iconedListAdapter, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The menu is torn down before dispatching, so the chosen action
                                // starts with no dialog showing.
                                destroyDialogs();

                                DataInfo dataInfo = data.get(which);
                                if (dataInfo.getName().equals(Loc.get(R.string.find_nearest))) {
                                    callAction(ACTION_FIND_NEAREST);
                                } else if (dataInfo.getName().equals(Loc.get(R.string.find_by_keyword))) {
                                    callAction(ACTION_FIND_BY_KEYWORD);
                                } else if (dataInfo.getName().equals(Loc.get(R.string.find_by_gc_code))) {
                                    callAction(ACTION_FIND_BY_GC_CODE);
                                } else if (dataInfo.getName().equals(Loc.get(R.string.find_by_state))) {
                                    callAction(ACTION_FIND_BY_STATE);
                                } else if (dataInfo.getName().equals(Loc.get(R.string.find_travel_bug))) {
                                    callAction(ACTION_FIND_TRAVEL_BUG);
                                } else if (dataInfo.getName().equals(Loc.get(R.string.manage_field_notes))) {
                                    callAction(ACTION_MANAGE_FIELD_NOTES);
                                }
                            }
                        }).create();
                showActualDialog(true, null);
            }
        });
    }

    /**
     * Searches around the last map centre: its latitude and longitude are formatted to five
     * decimals and put into the nearest-search URL with a dist parameter of 100. No dialog is
     * shown; callSearch sends the request directly.
     */
    private void actionFindNearest() {
        String url = "https://www.geocaching.com/seek/nearest.aspx?lat_ns=1&lat_h=" + Utils.formatDouble(A.getMapContent().getLastCenterPoint().getLatitude(), 5)
                + "&lat_mmss=&long_ew=1&long_h=" + Utils.formatDouble(A.getMapContent().getLastCenterPoint().getLongitude(), 5)
                + "&long_mmss=&dist=100&submit8=Search";
        callSearch(url, false);
    }

    /**
     * Asks for a keyword and searches with it, trimmed and URL-encoded in UTF-8. Blank input shows
     * a toast and returns to the main menu, as do the negative button and cancelling the dialog.
     */
    private void actionFindByKeyword() {
        Settings.getCurrentActivity().runOnUiThread(new Runnable() {

            public void run() {
                actualDialog = UtilsGUI.getDialogWithEditText(Settings.getCurrentActivity(), Loc.get(R.string.find_by_keyword), "", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The field is found by id 10005, so this depends on getDialogWithEditText
                        // giving its EditText exactly that id.
                        String name = ((EditText) ((AlertDialog) dialog).findViewById(10005)).getText().toString();
                        if (name != null && name.trim().length() > 0) {
                            String url = "https://www.geocaching.com/seek/nearest.aspx?key=" + UTF8.urlUTF8Encode(name.trim()) + "&submit4=Go";
                            callSearch(url, false);
                        } else {
                            Toast.makeText(Settings.getCurrentActivity(), Loc.get(R.string.no_name), Toast.LENGTH_SHORT).show();
                            callAction(ACTION_MAIN_MENU);
                        }
                    }
                }, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        callAction(ACTION_MAIN_MENU);
                    }
                });
                showActualDialog(true, new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        callAction(ACTION_MAIN_MENU);
                    }
                });
            }
        });
    }

    /**
     * Works like the keyword dialog, but the field is prefilled with GC and a non-blank entry goes
     * to callFingGcByCode, which downloads that single cache through the import flow.
     */
    private void actionFindByGcCode() {
        Settings.getCurrentActivity().runOnUiThread(new Runnable() {

            public void run() {
                actualDialog = UtilsGUI.getDialogWithEditText(Settings.getCurrentActivity(), Loc.get(R.string.find_by_gc_code), "GC", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String name = ((EditText) ((AlertDialog) dialog).findViewById(10005)).getText().toString();
                        if (name != null && name.trim().length() > 0) {
                            callFingGcByCode(name);
                        } else {
                            Toast.makeText(Settings.getCurrentActivity(), Loc.get(R.string.no_name), Toast.LENGTH_SHORT).show();
                            callAction(ACTION_MAIN_MENU);
                        }
                    }
                }, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        callAction(ACTION_MAIN_MENU);
                    }
                });
                showActualDialog(true, new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        callAction(ACTION_MAIN_MENU);
                    }
                });
            }
        });
    }

    /**
     * Shows the states list from GeocachingUtils in a spinner and searches with the chosen item's
     * id as country_id; cancel and the negative button return to the main menu.
     */
    private void actionFindByState() {
        Settings.getCurrentActivity().runOnUiThread(new Runnable() {

            public void run() {
                actualDialog = UtilsGUI.getDialogWithSpinner(Settings.getCurrentActivity(), Loc.get(R.string.find_by_state),
                        GeocachingUtils.getStates(), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Spinner id 10006 must be the id getDialogWithSpinner assigns,
                                // and the selected item must be a DataInfo for the cast to hold.
                                Spinner sp = (Spinner) ((AlertDialog) dialog).findViewById(10006);
                                DataInfo dataInfo = (DataInfo) sp.getSelectedItem();
                                String url = "https://www.geocaching.com/seek/nearest.aspx?country_id=" + dataInfo.getId();

                                callSearch(url, false);
                            }
                        }, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                callAction(ACTION_MAIN_MENU);
                            }
                        });
                showActualDialog(true, new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        callAction(ACTION_MAIN_MENU);
                    }
                });
            }
        });
    }

    /**
     * Builds its own padded layout around one EditText and keeps a direct reference to it, so no
     * id lookup is needed. A blank entry returns to the main menu; anything else is looked up as a
     * trackable code.
     */
    private void actionFindTravelBug() {
        LinearLayout layout01 = new LinearLayout(Settings.getCurrentActivity());
        final EditText editText = new EditText(Settings.getCurrentActivity());
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout01.addView(editText);
        layout01.setPadding(10, 5, 10, 5);

        actualDialog = new AlertDialog.Builder(Settings.getCurrentActivity()).setTitle(Loc.get(R.string.find_travel_bug))
                .setView(layout01).setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString();
                        if (name != null && name.trim().length() > 0) {
                            callFingTbByCode(name);
                        } else {
                            Toast.makeText(Settings.getCurrentActivity(), Loc.get(R.string.no_name), Toast.LENGTH_SHORT).show();
                            callAction(ACTION_MAIN_MENU);
                        }
                    }
                }).setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        callAction(ACTION_MAIN_MENU);
                    }
                }).create();

        showActualDialog(true, new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                callAction(ACTION_MAIN_MENU);
            }
        });
    }

    /**
     * Lists the waypoints of category 0 in class 0 of the found-caches database. Each row shows
     * the first field note stored for its cache id, with double quotes removed from the comment,
     * or a placeholder row when there is none. Rows are built in wpts order, so a tap's index
     * picks the matching waypoint.
     */
    private void actionManageFieldNotes() {
        destroyDialogs();

        ArrayList<DataInfo> data = new ArrayList<>();
        // wpts fixes the order shared by the rows, the tap handler and Delete all.
        final PoiCategory cat = ((PoiCategory) PoiManagerStick.databaseStickFoundedCaches.getPoiClass(0).categories.get(0));
        final Waypoint[] wpts = cat.getWaypoints();
        for (int i = 0; i < wpts.length; i++) {
            Waypoint wpt = cat.getWaypoint(wpts[i]);
            // Field notes are looked up by the cache id in the waypoint's geocaching data, not by
            // the waypoint itself.
            ArrayList<GeocachingFieldNotes> fieldNotes = GeocachingFieldNotes.getFieldNotes(wpt.geoCachingData.getCacheID());
            if (fieldNotes != null && fieldNotes.size() > 0) {
                data.add(new DataInfo(wpt.getName(), fieldNotes.get(0).gcCode + " - " +
                        fieldNotes.get(0).getComment().replace("\"", ""), UtilsGeocaching.getGeocachingLogTypeSymbol(fieldNotes.get(0).type)));
            } else {
                data.add(new DataInfo(Loc.get(R.string.no_field_notes), null, UtilsGeocaching.getGeocachingLogTypeSymbol(-1)));
            }
        }
        IconedListAdapter iconedListAdapter = new IconedListAdapter(Settings.getCurrentActivity(), data, null, true);
        iconedListAdapter.setTextView02Visible(0, true);
        iconedListAdapter.setTextView02NumberOfLines(1);

        // With no waypoints the title switches to the no-field-notes text and the list is empty.
        actualDialog = new AlertDialog.Builder(Settings.getCurrentActivity())
                .setTitle(wpts.length == 0 ? Loc.get(R.string.no_field_notes) : Loc.get(R.string.field_notes))
                .setAdapter(iconedListAdapter, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // cat.getWaypoint resolves the tapped row's entry back to the full
                        // waypoint before its notes menu opens.
                        actionShowFieldNotesMenu(cat.getWaypoint(wpts[which]));
                    }
                })
                .setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        callAction(ACTION_MAIN_MENU);
                    }
                })
                .create();
        // Delete all appears only when the category has waypoints. Confirming deletes every
        // waypoint captured in wpts, repaints the map and returns to the main menu; declining
        // reopens this list.
        if (wpts.length > 0) {
            actualDialog.setButton(AlertDialog.BUTTON_NEUTRAL, Loc.get(R.string.delete_all), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    UtilsGUI.dialogDeleteItem(Settings.getCurrentActivity(), null, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            for (int i = 0; i < wpts.length; i++)
                                WaypointUtils.deleteWaypoint(cat.getWaypoint(wpts[i]));

                            A.getMapContent().repaint();
                            callAction(ACTION_MAIN_MENU);
                        }
                    }, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            callAction(ACTION_MANAGE_FIELD_NOTES);
                        }
                    });
                }
            });
        }

        showActualDialog(true, new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                callAction(ACTION_MAIN_MENU);
            }
        });
    }

    /**
     * Offers Edit only when the cache has field notes, and Delete always. Either choice reopens
     * the main menu first and then opens the field-notes editor or the delete dialog for this
     * waypoint.
     */
    private void actionShowFieldNotesMenu(final Waypoint wpt) {
        destroyDialogs();

        ArrayList<GeocachingFieldNotes> fieldNotes = GeocachingFieldNotes.getFieldNotes(wpt.geoCachingData.getCacheID());
        final ArrayList<DataInfo> data = new ArrayList<>();
        if (fieldNotes != null && fieldNotes.size() > 0)
            data.add(new DataInfo(Loc.get(R.string.edit), null, R.drawable.ic_edit));
        data.add(new DataInfo(Loc.get(R.string.delete), null, R.drawable.ic_delete));

        IconedListAdapter iconedListAdapter = new IconedListAdapter(Settings.getCurrentActivity(), data, null, true);
        iconedListAdapter.setTextView02Visible(0, true);
        iconedListAdapter.setTextView02NumberOfLines(1);

        actualDialog = new AlertDialog.Builder(Settings.getCurrentActivity())
                .setPositiveButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        callAction(ACTION_MAIN_MENU);
                        dialog.dismiss();
                    }
                }).setTitle(wpt.getName())
                .setAdapter(iconedListAdapter, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        DataInfo dataInfo = data.get(which);
                        // Choices are matched by label text, as in the main menu.
                        if (dataInfo.getName().equals(Loc.get(R.string.edit))) {
                            callAction(ACTION_MAIN_MENU);
                            FieldNotesDialog.showFieldNotesDialog(Settings.getCurrentActivity(), wpt);
                        } else if (dataInfo.getName().equals(Loc.get(R.string.delete))) {
                            callAction(ACTION_MAIN_MENU);
                            WaypointUtils.showDeleteDialog(wpt, Settings.getCurrentActivity());
                        }
                    }
                }).create();

        showActualDialog(true, new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                callAction(ACTION_MAIN_MENU);
            }
        });
    }

    /**
     * Each checkbox writes its preference as soon as it is toggled, so closing the dialog needs no
     * save step. The hide-found default of true is the same default parseNearest reads.
     */
    private void actionSettings() {
        destroyDialogs();

        LinearLayout layout = new LinearLayout(Settings.getCurrentActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        CheckBox checkBoxAutologin = new CheckBox(Settings.getCurrentActivity());
        checkBoxAutologin.setText(Loc.get(R.string.auto_login));
        checkBoxAutologin.setChecked(Settings.getPrefBoolean("KEY_B_SERVICE_GEOCACHING_AUTOLOGIN", false));
        checkBoxAutologin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setPrefBoolean("KEY_B_SERVICE_GEOCACHING_AUTOLOGIN", isChecked);
            }
        });
        layout.addView(checkBoxAutologin);

        CheckBox checkBoxHideFounded = new CheckBox(Settings.getCurrentActivity());
        checkBoxHideFounded.setText(Loc.get(R.string.hide_found));
        checkBoxHideFounded.setChecked(Settings.getPrefBoolean("KEY_B_SERVICE_GEOCACHING_HIDE_FOUNDED", true));
        checkBoxHideFounded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setPrefBoolean("KEY_B_SERVICE_GEOCACHING_HIDE_FOUNDED", isChecked);
            }
        });
        layout.addView(checkBoxHideFounded);

        actualDialog = new AlertDialog.Builder(Settings.getCurrentActivity()).setTitle(Loc.get(R.string.settings))
                .setView(layout).setNeutralButton(Loc.get(R.string.close), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        callAction(ACTION_MAIN_MENU);
                    }
                }).create();

        showActualDialog(true, new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                callAction(ACTION_MAIN_MENU);
            }
        });
    }

    /**
     * Loads one search results page. With more false it starts a new search: it remembers the URL,
     * resets the gathered hits, filter, total, page counter and view states, and sends a GET. With
     * more true it posts back to the remembered URL as a page change on the site's pager,
     * including the view states from the last parsed page. Both answers come back as CODE_FIND_GC.
     */
    private void callSearch(final String url, final boolean more) {
        destroyDialogs();
        // The progress dialog is shown before the request goes out, because receiveData stops the
        // flow when it finds no progress dialog.
        showProgressDialog(Loc.get(R.string.working), Loc.get(R.string.searching), false);

        // The reset runs on the calling thread, before the worker thread starts.
        if (!more) {
            lastCallSearchUrl = url;
            waypointNearest = new ArrayList<>();
            waypointNearestFilter = -1;
            waypointNearestTotalRecords = 0;
            waypointNearestLoadedPages = 0;
            waypointNearestViewState = null;
            waypointNearestViewState1 = null;
            waypointNearestViewState2 = null;
        }

        // Request setup runs on a new thread; executeHttpRequest then hands the response to
        // receiveData.
        new Thread(new Runnable() {

            public void run() {
                if (!more) {

                    // build httpGet and run async
                    HttpGet httpPost = new HttpGet(url);
                    httpPost.addHeader("Cookie", requestVerificationToken + "=" + requestVerificationTokenValue + ";");
                    HttpRequest httpRequest = new HttpRequest(CODE_FIND_GC, httpPost, GeocachingService.this);
                    new HttpConnection().executeHttpRequest(httpRequest);

                } else {
                    try {
                        HttpPost httpPost = new HttpPost(url);
                        List<NameValuePair> pairs = new ArrayList<>();

                        pairs.add(new BasicNameValuePair("__EVENTARGUMENT", ""));
                        // Chooses the pager control to post. Usually it is the link for the next
                        // page number: after 3 loaded pages it targets lbGoToPage_4. When the
                        // count is a positive multiple of 10, as after page 10 or 20, it targets
                        // the ctl08 control instead.
                        if (waypointNearestLoadedPages > 0 && waypointNearestLoadedPages % 10 == 0) {
                            pairs.add(new BasicNameValuePair("__EVENTTARGET", "ctl00$ContentBody$pgrTop$ctl08"));
                        } else {
                            pairs.add(new BasicNameValuePair("__EVENTTARGET", "ctl00$ContentBody$pgrTop$lbGoToPage_" + (waypointNearestLoadedPages + 1)));
                        }
                        pairs.add(new BasicNameValuePair("__LASTFOCUS", ""));
                        // Each view-state field is sent only if the last parsed page had it.
                        // __VIEWSTATEFIELDCOUNT gives the number of parts: 3 when both
                        // __VIEWSTATE1 and __VIEWSTATE2 exist, 2 with only __VIEWSTATE1, and it is
                        // left out when there is just __VIEWSTATE.
                        if (waypointNearestViewState != null) {
                            pairs.add(new BasicNameValuePair("__VIEWSTATE", waypointNearestViewState));
                        }
                        if (waypointNearestViewState2 != null && waypointNearestViewState1 != null) {
                            pairs.add(new BasicNameValuePair("__VIEWSTATE1", waypointNearestViewState1));
                            pairs.add(new BasicNameValuePair("__VIEWSTATE2", waypointNearestViewState2));
                            pairs.add(new BasicNameValuePair("__VIEWSTATEFIELDCOUNT", "3"));
                        } else if (waypointNearestViewState1 != null) {
                            pairs.add(new BasicNameValuePair("__VIEWSTATE1", waypointNearestViewState1));
                            pairs.add(new BasicNameValuePair("__VIEWSTATEFIELDCOUNT", "2"));
                        }

                        // set up post
                        httpPost.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));

                        // The page post also sends the session id cookie, which the first GET of a
                        // search does not.
                        httpPost.addHeader("Cookie", aspNETSessionId + "=" + aspNETSessionIdValue + ";"
                                + requestVerificationToken + "=" + requestVerificationTokenValue + "; ");

                        // build request and run async
                        HttpRequest httpRequest = new HttpRequest(CODE_FIND_GC, httpPost, GeocachingService.this);
                        new HttpConnection().executeHttpRequest(httpRequest);

                    } catch (Exception e) {
                        // A failure while building or sending the post is only logged here.
                        Logger.e(TAG, "callSearch(" + url + ", " + more + ")", e);
                    }
                }
            }
        }).start();
    }

    /**
     * Drains waypointsToDownload one cache at a time. Each call takes the first queued cache and
     * requests its details page tagged CODE_DOWNLOAD_GC; the receiveData handler parses the answer
     * and calls this method again, so the chain ends only when the queue is empty. Then update
     * mode writes the single result over the waypoint open in GeocachingScreen, and other modes
     * flush the buffer and report how many caches were imported.
     */
    private void doDownloadGc() {
        if (waypointsToDownload == null || waypointsToDownload.size() == 0) {
            destroyDialogs();

            if (actualAction == GeocachingService.ACTION_UPDATE_WAYPOINT) {

                Settings.getCurrentActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        // An update counts only when exactly one cache was parsed; the downloaded
                        // copy takes the open waypoint's id and notes before it is written to that
                        // waypoint's file, and the screen reloads it.
                        if (waypointsDownloadedCount == 1) {
                            waypointsDownloaded.get(0).id = GeocachingScreen.waypoint.id;
                            waypointsDownloaded.get(0).geoCachingData.setNotes(GeocachingScreen.waypoint.geoCachingData.getNotes());
                            PouWritter.editWaypoint(((PoiCategory) GeocachingScreen.waypoint.object).filePath, waypointsDownloaded.get(0));
                            ((GeocachingScreen) Settings.getCurrentActivity()).reloadWaypoint();
                            ManagerNotify.toastShortMessage(Loc.get(R.string.geocache_updated));
                        } else {
                            ManagerNotify.toastInternetProblem();
                        }

                    }
                });

            } else {
                // With no successful parse nothing is written, but the summary still appears,
                // showing 0.
                if (waypointsDownloadedCount > 0) {
                    writeData();
                    A.getMain().getLocatorBottomPanel().RefreshPoiButtons();
                }
                // The main progress dialog is closed before the summary dialog is built.
                A.getMain().destroyProgressDialog();

                Settings.getCurrentActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        actualDialog = new AlertDialog.Builder(Settings.getCurrentActivity())
                                .setTitle(Loc.get(R.string.info))
                                .setMessage(Loc.get(R.string.imported_x_points, String.valueOf(waypointsDownloadedCount)))
                                .setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        // Acknowledging the summary ends the online service.
                                        Service.finishOnlineService();
                                    }
                                }).create();
                        showActualDialog(false, null);
                    }
                });
            }
        } else {
            final String cacheId = waypointsToDownload.remove(0).geoCachingData.getCacheID();
            // The counter is computed after the removal: with 2 caches parsed and 5 still queued
            // it shows (3/8). Failed parses do not raise waypointsDownloadedCount, so after a
            // failure the total shown drops by one.
            showProgressDialog(cacheId + " (" + (waypointsDownloadedCount + 1) + "/"
                    + (waypointsDownloadedCount + waypointsToDownload.size() + 1) + ")", Loc.get(R.string.loading), false);
            // Flushes a full buffer before the next request, so waypointsDownloaded never holds
            // more than 20 caches.
            if (waypointsDownloaded.size() == 20)
                writeData();

            new Thread(new Runnable() {

                public void run() {
                    // The code is URL-encoded in UTF-8; the wp= and &Submit6 around it are what
                    // receiveData uses to cut the code back out when parsing fails.
                    final String url = "https://www.geocaching.com/seek/cache_details.aspx?wp=" + UTF8.urlUTF8Encode(cacheId) + "&Submit6=Go";
                    // build httpGet and run async
                    HttpGet httpGet = new HttpGet(url);
                    httpGet.addHeader("Cookie", requestVerificationToken + "=" + requestVerificationTokenValue + ";");
                    HttpRequest httpRequest = new HttpRequest(CODE_DOWNLOAD_GC, httpGet, GeocachingService.this);
                    new HttpConnection().executeHttpRequest(httpRequest);
                }
            }).start();

        }
    }

    /**
     * Wraps one code in a placeholder waypoint so it runs through the same queue as search hits.
     * In update mode the download starts at once and its result is written over the open waypoint;
     * otherwise startDownload first asks where to import.
     */
    private void callFingGcByCode(final String gcCode) {
        destroyDialogs();
        showProgressDialog(Loc.get(R.string.working), Loc.get(R.string.searching), false);
        Waypoint wpt = new Waypoint("GeocachingService");
        GeocachingData geocachingData = new GeocachingData();
        geocachingData.setCacheID(gcCode);
        wpt.geoCachingData = geocachingData;
        waypointsToDownload = new ArrayList<>();
        waypointsToDownload.add(wpt);

        if (actualAction == ACTION_UPDATE_WAYPOINT)
            doDownloadGc();
        else
            startDownload();
    }

    /**
     * In ACTION_LOAD_TRACKABLE mode the argument is itself the details URL; in other modes it is a
     * code put into the trackable details URL. The response is handled under CODE_FIND_TB.
     */
    private void callFingTbByCode(final String tbCode) {
        destroyDialogs();
        showProgressDialog(Loc.get(R.string.working), Loc.get(R.string.searching), false);

        new Thread(new Runnable() {

            public void run() {
                HttpGet httpGet;
                if (actualAction == ACTION_LOAD_TRACKABLE)
                    httpGet = new HttpGet(tbCode);
                else
                    httpGet = new HttpGet("https://www.geocaching.com/track/details.aspx?tracker=" + UTF8.urlUTF8Encode(tbCode));
                // build httpGet and run async
                HttpRequest httpRequest = new HttpRequest(CODE_FIND_TB, httpGet, GeocachingService.this);
                new HttpConnection().executeHttpRequest(httpRequest);
            }
        }).start();
    }

    /**
     * Resets the download buffer and counter, then opens ImportDataScreen with type and request
     * code 10006 so the user can choose where to import. The public overload below takes that
     * choice and starts the queue. With an empty queue only a warning is logged and no dialog
     * follows.
     */
    private void startDownload() {
        waypointsDownloaded.clear();
        waypointsDownloadedCount = 0;
        destroyDialogs();

        if (waypointsToDownload.size() > 0) {
            Intent intent = new Intent(Settings.getCurrentActivity(), ImportDataScreen.class);
            intent.putExtra("type", 10006);
            Settings.getCurrentActivity().startActivityForResult(intent, 10006);
        } else {
            Logger.w(TAG, " - no items to download!");
        }
    }

    /**
     * Stores the import target and starts draining the queue. It relies on the private
     * startDownload having reset the counter and buffer first.
     */
    public void startDownload(String databaseName, String className, boolean overwrite) {
        this.databaseName = databaseName;
        this.className = className;
        this.overwrite = overwrite;

        doDownloadGc();
    }

    /**
     * Imports the buffered caches and clears the buffer. overwrite is applied only when the buffer
     * holds every cache downloaded so far, which holds only for the first flush. With 45 caches
     * the flushes are 20 (count 20, overwrite applied), 20 (count 40, not applied) and 5 (count
     * 45, not applied).
     */
    private void writeData() {
        if (waypointsDownloaded.size() > 0) {
            PouImport.importWaypoints(waypointsDownloaded, databaseName, className, null,
                    waypointsDownloaded.size() == waypointsDownloadedCount ? overwrite : false);
            waypointsDownloaded.clear();
        }
    }

    /**
     * Single callback for every request made here, dispatched on the request id. Branches that
     * continue a flow first check progressDialog and, when it is null, stop or fall back instead
     * of going on.
     */
    public void receiveData(HttpRequest httpRequest) {
        final Activity activity = Settings.getCurrentActivity();
        if (httpRequest.getId() == CODE_CHECK_LOGIN) {
            if (httpRequest.getResponse() != null) {
                // Reads cookies from the client's store after the login page GET. The verification
                // token and session id values go into the static fields for later headers; other
                // cookies are only logged.
                List<Cookie> cookies = httpRequest.getClient().getCookieStore().getCookies();
                for (Cookie cookie : cookies) {
                    Logger.e(TAG, "cookie:" + cookie.getName());
                    if (cookie.getName().equals(requestVerificationToken)) {
                        requestVerificationTokenValue = cookie.getValue();
                    } else if (cookie.getName().equals(aspNETSessionId)) {
                        aspNETSessionIdValue = cookie.getValue();
                    }
                }
            }

            // Runs whether or not a response arrived, so without a network the login dialog still
            // appears, with no token stored.
            showLoginScreen();
            return;
        } else if (httpRequest.getId() == CODE_LOGIN) {
            // Handled when a progress dialog is showing or no token is stored; otherwise the
            // response is ignored. The token is cleared first, so success needs a verification
            // token cookie to be found again after this response.
            if (progressDialog != null || requestVerificationTokenValue == null) {
                requestVerificationTokenValue = null;
                HttpResponse idResponse = httpRequest.getResponse();

                // If the progress dialog is gone, the whole online service ends here and the token
                // stays null.
                if (progressDialog == null) {
                    finishOnlineService();
                    return;
                }

                if (idResponse != null) {
                    List<Cookie> cookies = httpRequest.getClient().getCookieStore().getCookies();
                    for (Cookie cookie : cookies) {
                        Logger.e("GeocachingService", "cookie:" + cookie.getName());
                        if (cookie.getName().equals(requestVerificationToken)) {
                            requestVerificationTokenValue = cookie.getValue();
                        } else if (cookie.getName().equals(aspNETSessionId)) {
                            aspNETSessionIdValue = cookie.getValue();
                        }
                    }
                }

                destroyDialogs();
                String token = httpRequest.getResponseData() != null ? new String(httpRequest.getResponseData()) : "";
                // Success needs both a token and a page containing the element id
                // ctl00_ContentBody_hlLoginAsAnother; the stored action then runs again through
                // callAction.
                if (requestVerificationTokenValue != null && httpRequest.getResponseData() != null &&
                        token.contains("ctl00_ContentBody_hlLoginAsAnother")) {
                    ManagerNotify.toastShortMessage(Loc.get(R.string.login_successful));
                    callAction(actualAction);

                } else {
                    // Any other outcome leaves the token null and shows the error dialog; when the
                    // response body is null as well, an internet-problem toast is added.
                    requestVerificationTokenValue = null;
                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            actualDialog = new AlertDialog.Builder(activity)
                                    .setTitle(Loc.get(R.string.error))
                                    .setMessage(Loc.get(R.string.login_unsuccessful))
                                    .setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            // the failed login dropped the page's token: get the login page again
                                            checkLoginPage(actualAction);
                                        }
                                    }).create();
                            showActualDialog(false, null);
                        }
                    });

                    if (httpRequest.getResponseData() == null)
                        ManagerNotify.toastInternetProblem();
                }

            } else {
                // Reached only with no progress dialog and a token still stored; nothing is done.
                return;
            }

        } else if (httpRequest.getId() == CODE_FIND_GC) {
            // Search responses also refresh the token and session id, so the next page post uses
            // values from the latest response.
            if (httpRequest.getResponse() != null) {
                List<Cookie> cookies = httpRequest.getClient().getCookieStore().getCookies();
                for (Cookie cookie : cookies) {
                    Logger.e(TAG, "cookie:" + cookie.getName());
                    if (cookie.getName().equals(requestVerificationToken)) {
                        requestVerificationTokenValue = cookie.getValue();
                    } else if (cookie.getName().equals(aspNETSessionId)) {
                        aspNETSessionIdValue = cookie.getValue();
                    }
                }
            }

            // Without a progress dialog the response is dropped unparsed: the list reopens if hits
            // were already gathered, update mode ends the service, and anything else returns to
            // the main menu.
            if (progressDialog == null) {
                if (waypointNearest.size() > 0) {
                    showNearestList(false);
                } else if (actualAction == ACTION_UPDATE_WAYPOINT) {
                    finishOnlineService();
                } else {
                    callAction(ACTION_MAIN_MENU);
                }
                return;
            }

            showProgressDialog(Loc.get(R.string.working), Loc.get(R.string.parsing), false);
            // Parsing also updates the page counter, the total and the view states, so it must
            // finish before showNearestList builds its title.
            final ArrayList<Waypoint> waypointsTemp = parseNearest(httpRequest.getResponseData());
            destroyDialogs();

            // New hits are appended after those of earlier pages, so after loading more the list
            // shows every page together.
            if (waypointsTemp.size() > 0) {
                for (Waypoint wpt : waypointsTemp) {
                    waypointNearest.add(wpt);
                }
                showNearestList(false);
            } else {

                // An empty page shows a not-found message; dismissing or cancelling it goes back
                // to earlier hits if there are any, or to the main menu.
                activity.runOnUiThread(new Runnable() {

                    public void run() {
                        actualDialog = new AlertDialog.Builder(activity)
                                .setTitle(Loc.get(R.string.found))
                                .setMessage(Loc.get(R.string.qei_no_cache_founded))
                                .setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        if (waypointNearest.size() > 0)
                                            showNearestList(false);
                                        else
                                            callAction(ACTION_MAIN_MENU);
                                    }
                                }).create();
                        showActualDialog(true, new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                if (waypointNearest.size() > 0)
                                    showNearestList(false);
                                else
                                    callAction(ACTION_MAIN_MENU);
                            }
                        });
                    }
                });
            }

        } else if (httpRequest.getId() == CODE_DOWNLOAD_GC) {
            // Without a progress dialog the download chain stops here, and the rest of the queue
            // is never requested.
            if (progressDialog == null) {
                callAction(ACTION_MAIN_MENU);
                return;
            }

            showProgressDialog(null, Loc.get(R.string.parsing), false);
            // A null result is a failed parse: it is not counted, and the toast names the code cut
            // from the request URL, so a URL ending in wp=GC12345&Submit6=Go gives GC12345. In
            // both cases doDownloadGc continues with the next queued cache.
            Waypoint wpt = GeocachingUtils.parseGeocachingPage(httpRequest.getResponseData());
            if (wpt != null) {
                waypointsDownloaded.add(wpt);
                waypointsDownloadedCount++;
            } else {
                String url = httpRequest.getHttpRequest().getURI().toString();
                ManagerNotify.toastLongMessage(Loc.get(R.string.wrong_waypoint_x, url.substring(url.indexOf("wp=") + 3, url.indexOf("&Submit6"))));
            }
            doDownloadGc();

        } else if (httpRequest.getId() == CODE_FIND_TB) {
            if (progressDialog == null) {
                callAction(ACTION_MAIN_MENU);
                return;
            }

            // A missing or empty body and a body that does not parse both end in the
            // internet-problem toast.
            byte[] data = httpRequest.getResponseData();
            if (data != null && data.length > 0) {
                GeocachingTravelBug item = GeocachingTravelBug.parseTrackableData(data);
                if (item != null) {
                    // Loading a trackable for the open cache replaces the stored entry whose
                    // srcDetails equals param with the fresh one, marks it with param, saves the
                    // waypoint to its file, reloads the screen and ends the service. The item
                    // screen is then shown in both modes.
                    if (actualAction == ACTION_LOAD_TRACKABLE) {
                        ArrayList<GeocachingTravelBug> travelBugs = GeocachingScreen.waypoint.geoCachingData.getTravelBugs();

                        GeocachingTravelBug tbDLD = null;
                        // If several entries match param, the last match is the one removed.
                        for (int i = 0; i < travelBugs.size(); i++)
                            if (param.equals(travelBugs.get(i).srcDetails))
                                tbDLD = travelBugs.get(i);
                        travelBugs.remove(tbDLD);
                        GeocachingScreen.waypoint.geoCachingData.addTravelBug(item);
                        item.srcDetails = param;
                        PouWritter.editWaypoint(((PoiCategory) GeocachingScreen.waypoint.object).filePath, GeocachingScreen.waypoint);
                        ((GeocachingScreen) activity).reloadWaypoint();
                        finishOnlineService();
                    }
                    showItemScreen(item);
                } else {
                    ManagerNotify.toastInternetProblem();
                }

            } else {
                ManagerNotify.toastInternetProblem();
            }

            // kill progress dialog
            if (progressDialog != null) {
                // The progress dialog is dismissed and cleared directly here, on every path of
                // this branch.
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Picks the on or off check icon for a row's checked state.
     */
    private Drawable getImageState(Boolean value) {
        if (!value) {
            return Images.getImageD(R.drawable.img_off);
        } else {
            return Images.getImageD(R.drawable.img_on);
        }
    }

    /**
     * Rebuilds the results list from waypointNearest, keeping only hits of the chosen type, or all
     * hits when the filter is -1. Names are coloured red when unavailable, orange when
     * premium-only and green otherwise, and premium hits get a PREMIUM line before the short
     * description. With selectAll every row starts checked. The dialog is kept in tempDialog so
     * other dialogs can bring it back.
     */
    private void showNearestList(final boolean selectAll) {
        destroyDialogs();
        Activity activity = Settings.getCurrentActivity();
        final ArrayList<DataInfo> data = new ArrayList<>();
        // Recreated on each call, so its indices line up with the rows built in this same loop.
        waypointNearestFiltered = new ArrayList<>();

        for (int i = 0; i < waypointNearest.size(); i++) {
            GeocachingData gcData = waypointNearest.get(i).geoCachingData;
            if (waypointNearestFilter < 0 || waypointNearestFilter == gcData.getType()) {
                waypointNearestFiltered.add(waypointNearest.get(i));

                String color;
                // Unavailability is checked first, so a hit that is both unavailable and
                // premium-only is shown red.
                if (!gcData.available)
                    color = "<font color=\"#ff0000\">";
                else if (gcData.premiumOnly)
                    color = "<font color=\"#eca40a\">";
                else
                    color = "<font color=\"#1aec0a\">";

                String endColor = "</font>";

                data.add(new DataInfo(color + gcData.getName() + endColor, (gcData.premiumOnly ? "<font color=\"red\">PREMIUM</font><br />" : "")
                        + gcData.getShortDescription(), Images.resizeBitmap(UtilsGeocaching.getGeocachingTypeSymbol(gcData.getType()), Images.SIZE_MEDIUM)));
            }
        }

        // Cancelling the list asks for confirmation: yes returns to the main menu, no shows
        // actualDialog again.
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                UtilsGUI.showDialogQuestion(activity, R.string.qei_cancel_downloading, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        callAction(ACTION_MAIN_MENU);
                    }
                }, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        showActualDialog(false, null);
                    }
                });
            }
        };

        activity.runOnUiThread(new Runnable() {

            public void run() {
                final ListView listView = new ListView(activity);
                // Multiple-choice mode makes the ListView keep each row's checked state, which the
                // OK handler reads with isItemChecked.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                IconedListAdapter iconedListAdapter = new IconedListAdapter(activity, data, listView, false);

                // remember whether the touch ended left of the check icon area
                listView.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The right 50 dp of a row is the icon strip; clickedLeft is false
                            // only when the touch ended inside it. Returning false lets the
                            // ListView still handle the touch as a normal item click.
                            clickedLeft = event.getX() < (v.getWidth() - Utils.getDpPixels(50.0F));
                        }
                        return false;
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The icon image is redrawn here only for taps in the icon strip; the
                        // checked state itself is toggled by the ListView.
                        if (!clickedLeft) {
                            ((ImageView) view.findViewById(R.id.layoutIconedListAdapterImageView02))
                                    .setImageDrawable(getImageState(listView.isItemChecked(position)));
                        }
                    }
                });
                iconedListAdapter.setTextView02NumberOfLines(3);
                listView.setAdapter(iconedListAdapter);

                // Checking every row is how the Select all menu entry takes effect.
                if (selectAll)
                    for (int i = 0; i < listView.getCount(); i++)
                        listView.setItemChecked(i, true);

                // The title shows hits loaded out of the site's total, for example Found (40/137),
                // once a positive total is known.
                tempDialog = actualDialog = new AlertDialog.Builder(activity)
                        .setTitle(Loc.get(R.string.found)
                                + (waypointNearestTotalRecords > 0 ? " (" + waypointNearest.size() + "/" + waypointNearestTotalRecords + ")" : ""))
                        .setView(listView).setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                boolean atLeastOne = false;
                                // Walks backwards so that removing an unchecked entry does not
                                // shift the positions of rows not yet checked. What remains is
                                // exactly the checked caches, which become the download queue.
                                for (int i = waypointNearestFiltered.size() - 1; i >= 0; i--) {
                                    if (!listView.isItemChecked(i)) {
                                        waypointNearestFiltered.remove(i);
                                    } else {
                                        atLeastOne = true;
                                    }
                                }

                                if (atLeastOne) {
                                    waypointsToDownload = waypointNearestFiltered;
                                    startDownload();
                                } else {
                                    // With nothing checked, an error is shown and its button
                                    // restores the same list dialog from tempDialog.
                                    UtilsGUI.showDialogError(activity, R.string.qei_no_geocache_checked,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {
                                                    actualDialog = tempDialog;
                                                    showActualDialog(false, onCancelListener);
                                                }
                                            });
                                }
                            }
                        }).setNeutralButton(Loc.get(R.string.more), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                showNearestListMoreMenu();
                            }
                        }).setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel asks for confirmation; declining shows the list again,
                                // with a cancel listener that asks the same question.
                                UtilsGUI.showDialogQuestion(activity, R.string.qei_cancel_downloading,
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                callAction(ACTION_MAIN_MENU);
                                            }
                                        }, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                showActualDialog(false, new DialogInterface.OnCancelListener() {

                                                    public void onCancel(DialogInterface dialog) {
                                                        UtilsGUI.showDialogQuestion(activity, R.string.qei_cancel_downloading,
                                                                new DialogInterface.OnClickListener() {

                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        callAction(ACTION_MAIN_MENU);
                                                                    }
                                                                }, new DialogInterface.OnClickListener() {

                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        showActualDialog(true, onCancelListener);
                                                                    }
                                                                });
                                                    }
                                                });
                                            }
                                        });
                            }
                        }).create();
                showActualDialog(true, onCancelListener);
            }
        });
    }

    /**
     * Offers Select all, Download more and Filter. Download more counts 20 hits per page and is
     * offered only while pages times 20 is below the total: after 2 pages of a 55-hit search, 40
     * is below 55 and it shows; after 3 pages, 60 is not and it is hidden.
     */
    private void showNearestListMoreMenu() {
        destroyDialogs();
        Activity activity = Settings.getCurrentActivity();

        final ArrayList<DataInfo> data = new ArrayList<>();
        data.add(new DataInfo(Loc.get(R.string.select_all), "", R.drawable.ic_search));
        if (waypointNearestLoadedPages * 20 < waypointNearestTotalRecords)
            data.add(new DataInfo(Loc.get(R.string.download_more), "", R.drawable.ic_search));
        data.add(new DataInfo(Loc.get(R.string.filter), "", R.drawable.ic_search));

        IconedListAdapter iconedListAdapter = new IconedListAdapter(activity, data, null, true);
        iconedListAdapter.setTextView02Visible(0, true);
        iconedListAdapter.setTextView02NumberOfLines(1);

        actualDialog = new AlertDialog.Builder(activity).setTitle(Loc.get(R.string.find_gc))
                .setAdapter(iconedListAdapter, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        destroyDialogs();

                        DataInfo dataInfo = data.get(which);
                        if (dataInfo.getName().equals(Loc.get(R.string.select_all))) {
                            showNearestList(true);
                        } else if (dataInfo.getName().equals(Loc.get(R.string.download_more))) {
                            // Posts back to the last search URL for the next page; receiveData
                            // appends the new hits.
                            callSearch(lastCallSearchUrl, true);
                        } else if (dataInfo.getName().equals(Loc.get(R.string.filter))) {
                            showNearestListMoreFilter();
                        }
                    }
                }).setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel brings back the results dialog kept in tempDialog instead of
                        // rebuilding it.
                        actualDialog = tempDialog;
                        showActualDialog(false, null);
                    }
                }).create();
        showActualDialog(true, new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                showNearestList(false);
            }
        });
    }

    /**
     * Lists All plus one entry for each cache type number from 0 to 13 that occurs among the
     * loaded hits, so no empty type is offered. All sets the filter to -1; any other entry turns
     * its label back into a type number through getTypeAsInt, and the list is then rebuilt.
     */
    private void showNearestListMoreFilter() {
        destroyDialogs();
        final Activity  activity = Settings.getCurrentActivity();
        final ArrayList<DataInfo> data = new ArrayList<>();
        data.add(new DataInfo(Loc.get(R.string.all), null, Images.resizeBitmap(UtilsGeocaching.getGeocachingLogTypeSymbol(-1), Images.SIZE_MEDIUM)));

        for (int i = 0; i < 14; i++) {
            boolean found = false;
            for (int j = 0; j < waypointNearest.size(); j++) {
                if (waypointNearest.get(j).geoCachingData.getType() == i) {
                    found = true;
                    break;
                }
            }
            if (found) {
                data.add(new DataInfo(GeocachingData.getTypeAsString(i), null, Images.resizeBitmap(UtilsGeocaching.getGeocachingTypeSymbol(i),
                        Images.SIZE_MEDIUM)));
            }
        }

        activity.runOnUiThread(new Runnable() {

            public void run() {
                IconedListAdapter iconedListAdapter = new IconedListAdapter(activity, data, null, true);
                iconedListAdapter.setTextView02Visible(View.GONE, true);

                actualDialog = new AlertDialog.Builder(activity).setTitle(Loc.get(R.string.filter))
                        .setAdapter(iconedListAdapter, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    waypointNearestFilter = -1;
                                } else {
                                    waypointNearestFilter = GeocachingData.getTypeAsInt(data.get(which).getName());
                                }
                                showNearestList(false);
                            }
                        }).setPositiveButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                showNearestList(false);
                            }
                        }).create();
                showActualDialog(true, new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        showNearestListMoreMenu();
                    }
                });
            }
        });
    }

    /**
     * Reads one search results page. From the raw HTML it first takes the total hit count and the
     * hidden view-state fields needed to request the next page; then it repairs the HTML, cuts out
     * the results table and pull-parses its rows into Waypoints carrying only GeocachingData.
     * Empty input shows the internet-problem toast and returns an empty list, and any exception is
     * logged, returning the hits gathered so far.
     */
    private ArrayList<Waypoint> parseNearest(byte[] data) {
        ArrayList<Waypoint> items = new ArrayList<>();
        if (data == null || data.length == 0) {
            ManagerNotify.toastInternetProblem();
            return items;
        }

        try {
            String find01 = "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"";
            String find02 = "<input type=\"hidden\" name=\"__VIEWSTATE1\" id=\"__VIEWSTATE1\" value=\"";
            String find03 = "<input type=\"hidden\" name=\"__VIEWSTATE2\" id=\"__VIEWSTATE2\" value=\"";
            String find04 = "<input type=\"hidden\" name=\"__VIEWSTATEGENERATOR\" id=\"__VIEWSTATEGENERATOR\" value=\"";
            String find05 = "<input name=\"recaptcha_challenge_field\" id=\"recaptcha_challenge_field\" type=\"hidden\" value=\"";

            // The unrepaired text is used for the total and the hidden fields; a repaired copy is
            // used for the table below.
            String htmlNoRepair = new String(data);
            // The total is the first bold text after PageBuilderWidget: a page containing
            // PageBuilderWidget followed later by <b>137</b> gives 137. Without the marker the
            // split has no second part, and the exception ends parsing with an empty list.
            String pageRecords = htmlNoRepair.split("PageBuilderWidget")[1];
            pageRecords = pageRecords.split("</b>")[0];
            pageRecords = pageRecords.split("<b>")[1].toString();
            waypointNearestTotalRecords = Utils.parseInt(pageRecords);
            // A page is counted only when a positive total was found.
            if (waypointNearestTotalRecords > 0)
                waypointNearestLoadedPages++;

            int findTotalPageCount = htmlNoRepair.indexOf("<b>" + String.valueOf(waypointNearestTotalRecords) + "</b>");

            // Each hidden value runs from the end of its matched prefix to the next closing quote,
            // space, slash and bracket; a field missing from the page keeps its previous value.
            int indexFind01 = htmlNoRepair.indexOf(find01);
            if (indexFind01 != -1) {
                int indexFind02 = indexFind01 + find01.length();
                waypointNearestViewState = htmlNoRepair.substring(indexFind02, htmlNoRepair.indexOf("\" />", indexFind02));
            }
            indexFind01 = htmlNoRepair.indexOf(find02);
            if (indexFind01 != -1) {
                int indexFind02 = indexFind01 + find02.length();
                waypointNearestViewState1 = htmlNoRepair.substring(indexFind02, htmlNoRepair.indexOf("\" />", indexFind02));
            }
            indexFind01 = htmlNoRepair.indexOf(find03);
            if (indexFind01 != -1) {
                int indexFind02 = indexFind01 + find03.length();
                waypointNearestViewState2 = htmlNoRepair.substring(indexFind02, htmlNoRepair.indexOf("\" />", indexFind02));
            }
            indexFind01 = htmlNoRepair.indexOf(find04);
            if (indexFind01 != -1) {
                int indexFind02 = indexFind01 + find04.length();
                waypointNearestViewStateGenerator = htmlNoRepair.substring(indexFind02, htmlNoRepair.indexOf("\" />", indexFind02));
            }
            indexFind01 = htmlNoRepair.indexOf(find05);
            if (indexFind01 != -1) {
                int indexFind02 = indexFind01 + find05.length();
                waypointRecaptcha = htmlNoRepair.substring(indexFind02, htmlNoRepair.indexOf("\" />", indexFind02));
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            // Repair happens before pull parsing, which needs well-formed markup. If the opening
            // table marker is missing, no hits are returned.
            String html = UtilsHttp.repairHtmlFile(new String(data));
            int indexHtml01 = html.indexOf(searchNearest01);
            if (indexHtml01 == -1)
                return items;
            indexHtml01 = indexHtml01 + searchNearest01.length();
            int indexHtml02 = html.indexOf(searchNearest02, indexHtml01);
            html = html.substring(indexHtml01, indexHtml02);

            parser.setInput(new StringReader(html));
            // The outer loop scans tokens for result rows; everything outside those rows is
            // skipped.
            boolean cont = true;
            while (cont) {
                int eventType = parser.nextToken();
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();

                    // Result rows are tr elements whose class contains Data BorderTop; the inner
                    // loop reads one such row up to its closing tr.
                    if (tagName.equalsIgnoreCase("tr")) {
                        String tagVal = parser.getAttributeValue(null, "class");
                        if (tagVal != null && tagVal.contains("Data BorderTop")) {
                            // - PARSE ITEM -
                            GeocachingData gcData = new GeocachingData();

                            // getColumn counts td starts in the row, so the first cell is 1, and
                            // each tag is interpreted by the cell it sits in. getGC switches on
                            // once the code text appears in cell 6, and date makes cell 10 use
                            // only its first text.
                            int getColumn = 0;
                            boolean getGC = false, isFound = false, date = true;
                            inLineParse:
                            while (true) {
                                int eventType2 = parser.nextToken();
                                if (eventType2 == XmlPullParser.START_TAG) {
                                    tagName = parser.getName();

                                    if (tagName.equalsIgnoreCase("td")) {
                                        getColumn++;

                                    } else if (getColumn == 1) {
                                        // empty values
                                    } else if (getColumn == 2) {
                                        // empty values
                                    } else if (getColumn == 3) {
                                        // empty values
                                    } else if (getColumn == 4) {
                                        if (tagName.equalsIgnoreCase("img")) {
                                            tagVal = parser.getAttributeValue(null, "src");
                                            // An image whose src contains found.png marks a cache
                                            // already found, which may hide the row at its end.
                                            if (tagVal != null && tagVal.length() > 0 && tagVal.contains("found.png")) {
                                                isFound = true;
                                            }
                                        }
                                    } else if (getColumn == 5) {
                                        if (tagName.equalsIgnoreCase("img")) {
                                            // For a src ending in wpttypes/2.gif, the part after
                                            // the folder is 2.gif, and dropping its last four
                                            // characters gives 2.
                                            tagVal = parser.getAttributeValue(null, "src");
                                            // cache type is the image name in the wpttypes folder, without extension
                                            gcData.setType(tagVal.split("wpttypes/")[1].substring(0, tagVal.split("wpttypes/")[1].length() - 4));

                                        } else if (tagName.equalsIgnoreCase("a")) {
                                            tagVal = parser.getAttributeValue(null, "class");
                                            // A link class of lnk  Strike, with two spaces, marks
                                            // the cache as unavailable.
                                            if(tagVal != null && tagVal.equalsIgnoreCase("lnk  Strike"))
                                                gcData.available = false;
                                        }
                                    } else if (getColumn == 6) {
                                        if (tagName.equalsIgnoreCase("span")) {
                                            tagVal = parser.getAttributeValue(null, "class");
                                            // The cache name is the text of the span without a
                                            // class attribute in cell 6.
                                            if (tagVal == null)
                                                gcData.setName(parser.nextText());

                                        }
                                    } else if (getColumn == 7) {
                                        if (tagName.equalsIgnoreCase("img")) {
                                            tagVal = parser.getAttributeValue(null, "alt");
                                            if (tagVal != null && tagVal.equals("Premium Member Only Cache")) {
                                                gcData.premiumOnly = true;
                                            }
                                        }
                                    } else if (getColumn == 8) {
                                        // empty values
                                    } else if (getColumn == 9) {

                                    } else if (getColumn == 10) {

                                    } else if (getColumn == -1) {
                                        if (tagName.equalsIgnoreCase("img")) {
                                            tagVal = parser.getAttributeValue(null, "alt");
                                            gcData.setContainer(tagVal.substring(5, tagVal.length()).trim());
                                        }
                                    }

                                } else if (eventType2 == XmlPullParser.TEXT) {
                                    String value = parser.getText().trim();

                                    if (value.length() > 0) {
                                        if (getColumn == 6) {
                                            // Once a text in cell 6 contains both a pipe and GC,
                                            // that text and every later text in the cell go to
                                            // setGcCode, which sets the id only where a
                                            // tab-prefixed GC code appears.
                                            if (value.contains("|") && value.contains("GC"))
                                                getGC = true;
                                            if (getGC) {
                                                setGcCode(gcData, value);
                                            }
                                        } else if (getColumn == 9) {
                                            // Only prefixes the cache ID to the description; the
                                            // cell's own text is not used.
                                            gcData.setShortDescription(gcData.getCacheID() + gcData.getShortDescription());
                                        } else if (getColumn == 10) {
                                            if (date) {
                                                // The first non-blank text of cell 10 is appended as
                                                // the last-found line; later texts in the cell are
                                                // ignored.
                                                gcData.setShortDescription(gcData.getShortDescription() + "<br />Last found: " + value);
                                                date = false;
                                            }
                                        }
                                    }
                                } else if (eventType2 == XmlPullParser.END_TAG) {
                                    tagName = parser.getName();

                                    if (tagName.equalsIgnoreCase("tr")) {
                                        // At the row's end a found cache is dropped when the
                                        // hide-found preference is on, default true; every other
                                        // row becomes a Waypoint named after the cache.
                                        if (Settings.getPrefBoolean("KEY_B_SERVICE_GEOCACHING_HIDE_FOUNDED", true) && isFound) {
                                            break inLineParse;
                                        } else {
                                            Waypoint wpt = new Waypoint(gcData.getName());
                                            wpt.geoCachingData = gcData;
                                            items.add(wpt);
                                        }
                                        break inLineParse;
                                    } else if (tagName.equalsIgnoreCase("td")) {

                                    }
                                }
                            }

                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Parsing also stops at a closing gpx tag or at END_DOCUMENT.
                    cont = !parser.getName().equalsIgnoreCase("gpx");
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "parseNearest()", e);
        }

        return items;
    }

    /**
     * Takes a code that follows a tab and runs to the next newline. For a value made of a pipe, a
     * tab, GC12345, a newline and a pipe, the tab is at index 1, so gcIndex is 2 and the code
     * taken is GC12345. Without a match indexOf gives -1, gcIndex becomes 0 and nothing is set.
     */
    private void setGcCode(GeocachingData gcData, String value) {
        int gcIndex = value.indexOf("\tGC") + 1;
        if (gcIndex != 0) {
            gcData.setCacheID(value.substring(gcIndex, value.indexOf("\n", gcIndex)));
        }
    }

    /**
     * Shows a trackable's name, owner, image, release, origin, goal and details in a dialog built
     * on the UI thread. Goal and details are rendered from HTML with LinkMovementMethod so their
     * links can be tapped, and the image appears only when the image cache returns a bitmap for
     * imgUrl. OK and a tap outside both close it. Being static, it needs no service instance.
     */
    public static void showItemScreen(final GeocachingTravelBug item) {
        try {
            Settings.getCurrentActivity().runOnUiThread(new Runnable() {

                public void run() {
                    View view = View.inflate(Settings.getCurrentActivity(), R.layout.layout_geocaching_item_screen, null);

                    ((TextView) view.findViewById(R.id.layoutGeocachingItemScreenTextViewName)).setText(item.name);
                    ((TextView) view.findViewById(R.id.layoutGeocachingItemScreenTextViewOwner)).setText(Html.fromHtml("<b>"
                            + Loc.get(R.string.owner) + ": </b>" + item.owner));
                    Bitmap snapshot = A.getImages().getB(item.imgUrl);
                    if (snapshot != null)
                        ((ImageView) view.findViewById(R.id.layoutGeocachingItemScreenImageView01)).setImageBitmap(snapshot);
                    ((TextView) view.findViewById(R.id.layoutGeocachingItemScreenTextViewReleased)).setText(
                            Html.fromHtml("<b>" + Loc.get(R.string.released) + ": </b>" + item.released));
                    ((TextView) view.findViewById(R.id.layoutGeocachingItemScreenTextViewOrigin)).setText(
                            Html.fromHtml("<b>" + Loc.get(R.string.origin) + ": </b>" + item.origin));

                    TextView textView = (TextView) view.findViewById(R.id.layoutGeocachingItemScreenTextViewGoal);
                    textView.setText(Html.fromHtml("<b>" + Loc.get(R.string.goal) + ": </b>" + item.goal));
                    textView.setMovementMethod(LinkMovementMethod.getInstance());

                    textView = (TextView) view.findViewById(R.id.layoutGeocachingItemScreenTextViewAbout);
                    textView.setText(Html.fromHtml("<b>" + Loc.get(R.string.details) + ": </b>" + item.details));
                    textView.setMovementMethod(LinkMovementMethod.getInstance());

                    AlertDialog alertDialog = new AlertDialog.Builder(Settings.getCurrentActivity()).setTitle(item.name).setView(view)
                            .setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();

                    alertDialog.setOwnerActivity(Settings.getCurrentActivity());
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                }
            });
        } catch (Exception e) {
            Logger.e(TAG, "showItemScreen(" + item.name + ")", e);
        }
    }
}
