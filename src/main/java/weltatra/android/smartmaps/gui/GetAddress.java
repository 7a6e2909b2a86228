/*
 * Runs an address search screen: the user types an address, a background thread geocodes it with
 * either a remote HTTP service or the Android Geocoder, and the activity returns the index of the
 * chosen match. HTTP results come back through receiveData and are parsed from XML by parseResult.
 * Geocoder results are built directly on the search thread. Both paths fill the static
 * foundedAddresses list and post to the showAddressResult Handler, which picks the single match,
 * offers a chooser or reports no match. The caller then turns the returned index into a Waypoint
 * with getWaypoint. Typed queries are kept as autocomplete suggestions and saved to preferences
 * when the activity is destroyed.
 */
package weltatra.android.smartmaps.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.http.HttpConnection;
import weltatra.android.smartmaps.http.HttpReceiver;
import weltatra.android.smartmaps.http.HttpRequest;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Coder;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.UTF8;
import weltatra.android.smartmaps.utils.Utils;

import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetAddress extends CustomActivity implements HttpReceiver {
	
	private static final String ENGINE_SMARTMAPS = "SmartMaps";
	private static final String ENGINE_GOOGLE = "Google";	

	public static final int TYPE_ALL = 0;
	public static final int TYPE_SMARTMAPS = 1;
	public static final int TYPE_GOOGLE = 2;
	
	public static String EXTRA_TYPE = "type";
	public static String EXTRA_PRE_VALUE = "value";
	
	private static String TAG = "GetAddress";

	/**
	 * Static so that getWaypoint can read it after the activity has finished. Each search replaces
	 * it, so a returned index only fits the list from the latest search.
	 */
	private static ArrayList<Waypoint> foundedAddresses = null;	
	
	/**
	 * TYPE_ALL shows the engine spinner and remembers the user's choice. TYPE_SMARTMAPS and
	 * TYPE_GOOGLE fix the engine and hide the spinner.
	 */
	private int type = TYPE_ALL;
	private String preValue = null;
	/**
	 * Also acts as the pending-search marker. Null means no search is running or the user
	 * cancelled it. receiveData and the Google branch check it before showing results.
	 */
	private ProgressDialog progressDialog = null;
	private Thread searchThread = null;	
	/**
	 * Order matters: spinner position 0 is SmartMaps and 1 is Google. The preference stores true
	 * for position 1, and setSelection uses these same indices.
	 */
	private String[] engines = new String[]{ENGINE_SMARTMAPS, ENGINE_GOOGLE};

	private LinearLayout llMain = null;
	private AutoCompleteTextView atv01 = null;
	private Spinner sp01 = null;
	
	/**
	 * History shared by the autocomplete adapter and the saved preference string. Entries are kept
	 * unique without regard to case.
	 */
	private ArrayList<DataInfo> textViewSuggestions = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(createLayout());

		// initialize intent
        Intent intent = getIntent();
		type = intent.getIntExtra(EXTRA_TYPE, TYPE_ALL);
        preValue = intent.getStringExtra(EXTRA_PRE_VALUE);
        foundedAddresses = new ArrayList<Waypoint>();
        
        ArrayAdapter<String> spinnerArrayAdapter = 
        	new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, engines);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp01.setAdapter(spinnerArrayAdapter);
        
        if (type == TYPE_ALL) {
    		// Restores the last engine choice, and the listener writes each new selection back to
    		// the same key.
    		sp01.setSelection(Settings.getPrefBoolean("KEY_B_GOOGLE_DEFAULT_ADDRESS_SEARCH", false) ? 1 : 0);
    		sp01.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					Settings.setPrefBoolean("KEY_B_GOOGLE_DEFAULT_ADDRESS_SEARCH", pos == 1);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
    		});
        } else {
        	// The spinner is hidden but its selection still matters, because the search thread
        	// picks the engine from the selected item.
        	if (type == TYPE_GOOGLE) sp01.setSelection(1);
        	else if (type == TYPE_SMARTMAPS) sp01.setSelection(0);
        	sp01.setVisibility(View.GONE);
        }

        
        // create suggestion array
		String sSuggestions = Settings.getPrefString("KEY_S_SEARCH_ADDRESS_SUGGESTIONS", "");
		textViewSuggestions = new ArrayList<DataInfo>();
		// StringTokenizer skips empty tokens between separators. For example, "a;;B;b;" yields a,
		// B and b, and b is then dropped as a case-insensitive duplicate of B.
		StringTokenizer st = new StringTokenizer(sSuggestions, ";");
		while (st.hasMoreTokens()) {
			String suggestion = st.nextToken();
			if (suggestion != null && suggestion.length() > 0 && !containSuggestion(suggestion)) {
				textViewSuggestions.add(new DataInfo(suggestion));
			}
		}
        // A threshold of 1 makes suggestions appear after the first typed character.
        atv01.setThreshold(1);
        atv01.setTextColor(Color.BLACK);
        setTextView();

        // initialize button
		Button button01 = (Button) findViewById(10002);
		button01.setText(Loc.get(R.string.search));
		button01.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String address = UtilsGUI.getTextFromEditText(atv01);
				if (address == null)
					return;

				progressDialog = ProgressDialog.show(
						GetAddress.this, 
						Loc.get(R.string.working), 
						Loc.get(R.string.searching));
				// Cancelling sets progressDialog to null. A late HTTP response is then ignored,
				// and the Google branch skips showing results.
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				});
			
				// update suggestions
				if (!containSuggestion(address))
					textViewSuggestions.add(new DataInfo(address));
				// Keeps this search's own dialog. The finally block then dismisses it only if no
				// cancel or newer search has replaced progressDialog.
				final ProgressDialog searchDialog = progressDialog;

				searchThread = new Thread(new Runnable() {
					public void run() {
						try {
							
							// The engine is chosen by comparing the spinner's displayed string
							// with the engine constants.
							if (sp01.getSelectedItem().equals(ENGINE_SMARTMAPS)) {
							    HttpRequest data = new HttpRequest(
							    		0,
							    		new HttpGet("http://geocoder.example/omsmap/servlets/locify?action=geocoding&ident="
							    				+ Coder.getIdEncoded(Coder.getSimId()) + "&query="
							    				+ UTF8.urlUTF8Encode(address)),
										GetAddress.this);
								// This activity was passed as receiver, so the response arrives
								// later in receiveData, not here.
								new HttpConnection().executeHttpRequest(data);
								
							} else if (sp01.getSelectedItem().equals(ENGINE_GOOGLE)) {
								Geocoder geocoder = new Geocoder(GetAddress.this);
								try {
									// Asks for at most 10 matches and replaces foundedAddresses
									// with a new list built from them.
									List<Address> list = geocoder.getFromLocationName(address, 10);
									foundedAddresses = new ArrayList<Waypoint>();
									for (int i = 0; i < list.size(); i++) {
										Address a = list.get(i);
										Waypoint wpt = new Waypoint("");
										// A value of -1 means the Address has no lines, so the
										// name stays empty and key 16 is not set.
										if (a.getMaxAddressLineIndex() != -1) {
											wpt.setName(a.getAddressLine(0));
											wpt.addParameter(a.getAddressLine(0), 16);
										}
										// Null fields are stored as empty strings, so keys 17 to
										// 19 are set on every Google result.
										wpt.addParameter((a.getLocality() == null) ? "" : a.getLocality(), 
												17);
										wpt.addParameter((a.getAdminArea() == null) ? "" : a.getAdminArea(), 
												18);
										wpt.addParameter((a.getPostalCode() == null) ? "" : a.getPostalCode(), 
												19);
										Location loc = new Location(TAG);
										loc.setLatitude(a.getLatitude());
										loc.setLongitude(a.getLongitude());
										wpt.setLocation(loc, true);
										foundedAddresses.add(wpt);
									}
									// Results are shown by posting to the Handler, not drawn from
									// this background thread.
									if (progressDialog != null)
										showAddressResult.sendEmptyMessage(0);
									
								} catch (Exception e) {
					            	Logger.w(TAG, "onCreate() - search on Google, e:" + e.toString());
					            	ManagerNotify.toastInternetProblem();
								} finally {
									// Runs on success and on failure, so a finished search does
									// not leave its dialog open.
									if (progressDialog == searchDialog)
										searchDialog.dismiss();
								}
							}
						} catch (Exception e) {
							// do nothing
						}
					}
				});
				searchThread.start();
			}
		});

		// initialize button
		Button button02 = (Button) findViewById(10003);
		button02.setVisibility(View.GONE);
		
		// initialize button
		Button button03 = (Button) findViewById(10004);
		button03.setText(Loc.get(R.string.cancel));
		button03.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// A preset value starts the search at once, as if the user had pressed the search button.
		if (preValue != null) {
			atv01.setText(preValue);
			button01.performClick();
		}
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs on
	 * the UI thread. One match returns at once, several open a chooser, and none shows an error.
	 */
	private Handler showAddressResult = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Adds the current query to the history and rebuilds the autocomplete adapter.
			setTextView();
			if (foundedAddresses.size() == 1) {
		    	sendResult(0);
			} else if (foundedAddresses.size() > 1) {
				ArrayList<DataInfo> addresses = new ArrayList<DataInfo>();
				for (int i = 0; i < foundedAddresses.size(); i++) {
					Waypoint wpt = foundedAddresses.get(i);
					DataInfo item = new DataInfo(
							"<b>" + getString(R.string.street) + ":</b> " + 
								wpt.getParameter(Integer.valueOf(16)));
					String tmp = "";
					// Builds the second line. For example, city Brno and region JM give "City:
					// Brno<br />Region: JM", with the labels taken from string resources.
					if (wpt.getParameter(17) != null)
						tmp = getString(R.string.city) + ": " + wpt.getParameter(17) + "<br />";
					if (wpt.getParameter(18) != null)
						tmp += getString(R.string.region) + ": " + wpt.getParameter(18);
					item.addDescription(tmp);
					addresses.add(item);
				}					
				IconedListAdapter adapter = new IconedListAdapter(GetAddress.this, addresses, null, true);
				adapter.setTextView02Visible(0, true);
				AlertDialog dialog = new AlertDialog.Builder(GetAddress.this)
			    	.setPositiveButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
			    	})
			     	.setCustomTitle(UtilsGUI.getCustomTitle(GetAddress.this, android.R.drawable.ic_menu_search, R.string.found))
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					    	// The chooser rows were built in foundedAddresses order, so the
					    	// clicked position is also the list index.
					    	sendResult(which);
						}
                    })
                    .create();
				dialog.setCanceledOnTouchOutside(true);
		        dialog.setOwnerActivity(GetAddress.this);
		        dialog.show();
			} else {					
				// The empty button listener relies on the dialog closing itself. The activity
				// stays open so another search can be run.
				AlertDialog dialog = new AlertDialog.Builder(GetAddress.this)
					.setCustomTitle(UtilsGUI.getCustomTitle(GetAddress.this, 
							android.R.drawable.ic_menu_search, Loc.get(R.string.error), false))
					.setMessage(Loc.get(R.string.qei_no_address_founded))
					.setNeutralButton(Loc.get(R.string.ok), new HandleButtonOnClickListener())
					.create();
				dialog.setCanceledOnTouchOutside(true);
		        dialog.setOwnerActivity(GetAddress.this);
		        dialog.show();
			}
		}
	};
	
    /**
     * Returns only an index. The caller must call getWaypoint while foundedAddresses still holds
     * this search.
     */
    private void sendResult(int index) {
    	Intent intent = new Intent();
    	intent.putExtra("index", index);
        setResult(RESULT_OK, intent);
        finish();
    }
	
	private class HandleButtonOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}
	
    private View createLayout() {
        llMain = new LinearLayout(this);
        llMain.setOrientation(LinearLayout.VERTICAL);
        llMain.setGravity(Gravity.CENTER_HORIZONTAL);
        llMain.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // One params object gives the label, spinner and text field the same 5dp margins.
        android.widget.LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) Utils.getDpPixels(5), (int) Utils.getDpPixels(5), 
        		(int) Utils.getDpPixels(5), (int) Utils.getDpPixels(5));

        TextView tv = new TextView(this);
        tv.setText(Loc.get(R.string.find_address));
        tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        tv.setLayoutParams(params);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        llMain.addView(tv);

        sp01 = new Spinner(this);
        sp01.setLayoutParams(params);
        llMain.addView(sp01);
        
        atv01 = new AutoCompleteTextView(this);
        atv01.setHint(Loc.get(R.string.address));
        atv01.setLayoutParams(params);
        llMain.addView(atv01);
        
        llMain.addView(UtilsGUI.createBottom3ButtonPanel(this));
        
        return llMain;
    }
    
	/**
	 * The current text is added even when empty. onDestroy skips empty names when saving.
	 */
	private void setTextView() {
		String string = atv01.getText().toString(); 		
		if (!containSuggestion(string))
			textViewSuggestions.add(new DataInfo(string));
		DataInfo[] arrayDataInfo = new DataInfo[textViewSuggestions.size()];
		textViewSuggestions.toArray(arrayDataInfo);
		IconedListAdapter adapter = new IconedListAdapter(GetAddress.this, textViewSuggestions, atv01, true);
		atv01.setAdapter(adapter);
	}
	
	/**
	 * Linear scan that ignores case. Each stored DataInfo must have a non-null name.
	 */
	private boolean containSuggestion(String suggestion) {
		for (DataInfo di : textViewSuggestions) {
			if (di.getName().equalsIgnoreCase(suggestion))
				return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		StringBuffer sb = new StringBuffer();
		// Saves at most the 100 newest entries, oldest first. For example, with 150
		// entries it saves indices 50 up to 149. Empty names are skipped.
		int min = textViewSuggestions.size() - 1;
		int max = Math.max(textViewSuggestions.size() - 100, 0);
		for (int i = max; i <= min; i++) {
			String s = textViewSuggestions.get(i).getName();
			if (s != null && s.length() > 0)
				sb.append(s + ";");
		}
		Settings.setPrefString("KEY_S_SEARCH_ADDRESS_SUGGESTIONS", sb.toString());

		super.onDestroy();
	}
	
	@Override
	public void receiveData(HttpRequest data) {
		// Null means the user cancelled or the dialog was already dismissed, so the response is
		// dropped.
		if (progressDialog == null) {
			// user canceled
			return;
		}
		
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			// do nothing
		}
		
		if (data.getResponseData() != null) {
			// The response bytes are decoded with the platform's default charset.
			foundedAddresses = parseResult(new String(data.getResponseData()));
			showAddressResult.sendEmptyMessage(0);
			
		} else {
			ManagerNotify.toastShortMessage(Loc.get(R.string.qei_no_address_founded));
		}
	}
	
	/**
	 * Pull parser over the XML response. A result start tag creates a waypoint with its
	 * coordinates and clears the field buffers. Child tags fill the buffers, and the result end
	 * tag writes names into the last waypoint. On a parse error the error is logged and the
	 * results built so far are returned.
	 */
	private ArrayList<Waypoint> parseResult(String xml) {
		ArrayList<Waypoint> tmpList = new ArrayList<Waypoint>();
		try {
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    XmlPullParser xpp = factory.newPullParser();
		    xpp.setInput(new StringReader(xml));
		    int event;
		    String city = "";
		    String state = "";
		    String part = "";
		    String street = "";
		    String cp = "";
		    String co = "";
		    String district = "";
		    String zipcode = "";
		    while ((event = xpp.nextToken()) != XmlPullParser.END_DOCUMENT) {
		        if (event == XmlPullParser.START_TAG) {
		            String tag_name = xpp.getName();
		            if (tag_name.equalsIgnoreCase("result")) {
		            	Waypoint wpt = new Waypoint("");
		            	Location loc = new Location(TAG);
		            	// The x attribute becomes latitude and y becomes longitude.
		            	loc.setLatitude(Utils.parseDouble(xpp.getAttributeValue(null, "x")));
		            	loc.setLongitude(Utils.parseDouble(xpp.getAttributeValue(null, "y")));
		            	wpt.setLocation(loc, true);
		            	tmpList.add(wpt);
		                // Clearing here stops a result from inheriting fields left over from the
		                // previous one.
		                city = "";
		                state = "";
		                part = "";
		                street = "";
		                cp = "";
		                co = "";
		                district = "";
		                zipcode = "";
		            } else if (tag_name.equalsIgnoreCase("city")) {
		            	// nextText reads the element's text and moves the parser to its end tag.
		            	city = xpp.nextText();
		            } else if (tag_name.equalsIgnoreCase("state")) {
		            	state = xpp.nextText();
		            } else if (tag_name.equalsIgnoreCase("part")) {
		            	part = xpp.nextText();
		            } else if (tag_name.equalsIgnoreCase("street")) {
		            	street = xpp.nextText();
		            } else if (tag_name.equalsIgnoreCase("cp")) {
		            	cp = xpp.nextText();
		            } else if (tag_name.equalsIgnoreCase("co")) {
		            	co = xpp.nextText();
		            } else if (tag_name.equalsIgnoreCase("district")) {
		            	district = xpp.nextText();
		            } else if (tag_name.equalsIgnoreCase("zipcode")) {
		            	zipcode = xpp.nextText();
		            }
		        } else if(event == XmlPullParser.END_TAG) {
		        	String tag_name = xpp.getName();
		        	// Stops at the end of the results container and ignores anything after it.
		        	if (tag_name.equalsIgnoreCase("geoCodingResults")) {
		        		break;
		            } else if (tag_name.equalsIgnoreCase("result")) {
		            	Waypoint wpt = tmpList.get(tmpList.size() - 1);
		            	String streetName = street;
		            	// For example, street "Main", cp "12" and co "3" give "Main 12/3". With
		            	// only cp it is "Main 12", and with neither it is just "Main".
		            	if (cp.length() > 0 && co.length() > 0) {
		            		streetName = streetName + " " + cp + "/" + co;
		            	} else if (cp.length() > 0) {
		            		streetName = streetName + " " + cp;
		            	} else if (co.length() > 0) {
		            		streetName = streetName + " " + co;
		            	}
		            	wpt.setName(streetName);
		            	wpt.addParameter(streetName, 16);
		            	String cityName = city;
		            	// District takes priority over part. City "Brno" with district "Centre"
		            	// gives "Brno (Centre)". With no city, part "North" alone gives "North".
		            	if (city.length() > 0) {
		            		if (district.length() > 0) {
		            			cityName = cityName + " (" + district + ")";
		            		} else if (part.length() > 0) {
		            			cityName = cityName + " (" + part + ")";
		            		}
		            	} else {
		            		if (district.length() > 0) {
		            			cityName = district;
		            		} else if (part.length() > 0) {
		            			cityName = part;
		            		}
		            	}
		            	wpt.addParameter(cityName, 17);
		            	wpt.addParameter(state, 18);
		            	wpt.addParameter(zipcode, 19);
		            	
	        			Logger.d(TAG,
	        					"addResult:" + street + ", " + co + ", " + cp + ", " + part + ", " + city + ", " + 
	        					district + ", " + state + ", " + zipcode);
		            }
		        }
		    }
		} catch (Exception e) {
			Logger.e(TAG, "parseResult(" + xml + ")", e);
		}
		return tmpList;
	}
	
	/**
	 * Turns the returned index into a waypoint. A missing extra defaults to -1, and any index
	 * outside the current list gives null.
	 */
	public static Waypoint getWaypoint(Intent data) {
		if (data == null)
			return null;
		
		int index = data.getIntExtra("index", -1);
    	Logger.d(TAG, "getWaypoint(" + index + ")");
		if (index == -1 || foundedAddresses == null || foundedAddresses.size() <= index) {
			Logger.w(TAG, "Problem in result - index: " + index + ", data:" + 
					(foundedAddresses == null ? 0 : foundedAddresses.size()));
			return null;
		}
		return foundedAddresses.get(index);
	}
}
