/*
 * Screen for creating a new saved place or editing an existing waypoint, holding a name, info
 * text, coordinates, a folding address panel and a folding contact panel. onCreate fills the
 * fields from one of four sources: saved instance state, the static waypoint being edited, lat/lon
 * intent extras, or the last map center. The coordinate Edit button and the address lookup write
 * back into the same fields: one through a GetCoordinates result, the other through a background
 * Geocoder thread that posts to the UI thread. OK either passes a new waypoint to ImportDataScreen
 * for saving or rewrites the edited one through PouWritter, then finishes.
 */
package weltatra.android.smartmaps.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.extensions.AAfterClickCall;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

public class SavePlace extends CustomActivity {
    
    /**
     * Used as the log tag and also as the provider name of the Location built when an edited
     * waypoint's coordinates change.
     */
    private static String TAG = "SavePlace";
    
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the KEY_VALUES array uses the same
     * eleven-slot index order on both sides.
     */
    private static final String KEY_VALUES = "values";
    private static final String KEY_ADDRESS_OPEN = "address";
    private static final String KEY_PIM_OPEN = "pim";

    /**
     * When set before launch, this screen edits that waypoint instead of creating a new one;
     * onDestroy resets it to null when the screen finishes, so the next launch starts empty.
     */
    public static Waypoint waypoint;

    private RelativeLayout rlMain;

    private EditText editTextName;
    private EditText editTextInfo;
    private EditText editTextLat;
    private EditText editTextLon;
    private EditText editTextStreet;
    private EditText editTextCity;
    private EditText editTextPsc;
    private EditText editTextRegion;
    private EditText editTextPhone;
    private EditText editTextEmail;
    private EditText editTextUrl;

    private LinearLayout llAddress;
    private LinearLayout llPim;
    private ImageButton ibShowAddress;
    private ImageButton ibShowPim;
    
    private Button buttonGetAddress;
    private Button buttonEditCoordinates;
    private Button buttonOk;
    private Button buttonCancel;
    
    /**
     * Shared between getAddress and the cancel listener it installs, so a cancel can dismiss the
     * dialog and clear the thread reference.
     */
    private ProgressDialog progressDialog;
    private Thread searchThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set main view
        setContentView(R.layout.layout_save_place);

        // check for waypoint values (if not null)
        rlMain = (RelativeLayout) findViewById(R.id.layoutSavePlaceRelativeLayoutMain);
        // Saved instance state takes priority: when the screen is recreated while editing, the
        // user's unsaved changes are restored rather than the waypoint's stored values.
        Bundle map = savedInstanceState;
        if (waypoint != null) {
            if (savedInstanceState == null) {
                map = new Bundle();
                
                // Only the first entry of each phone, mail and url array is shown; a null or empty
                // array becomes an empty field.
                String phone = waypoint.getPhone() != null && 
                        waypoint.getPhone().length > 0 ? waypoint.getPhone()[0] : "";
                String mail = waypoint.getMail() != null && 
                        waypoint.getMail().length > 0 ? waypoint.getMail()[0] : "";
                String url = waypoint.getUrl() != null && 
                        waypoint.getUrl().length > 0 ? waypoint.getUrl()[0] : "";
                
                // Slot order must match onSaveInstanceState and the restore block below: for
                // example parameter 19 goes to slot 6 (post code) and parameter 18 to slot 7
                // (region), matching where the OK button writes psc and region.
                map.putStringArray(KEY_VALUES, new String[] { 
                    waypoint.getName(), 
                    waypoint.getParameter(11),
                    Utils.formatLatitude(waypoint.getLocation().getLatitude()),
                    Utils.formatLongitude(waypoint.getLocation().getLongitude()),
                    waypoint.getParameter(16), 
                    waypoint.getParameter(17), 
                    waypoint.getParameter(19),
                    waypoint.getParameter(18), phone, mail, url });
                // An edited waypoint opens with both folding panels collapsed.
                map.putBoolean(KEY_ADDRESS_OPEN, false);
                map.putBoolean(KEY_PIM_OPEN, false);
            }
        }
        
        // initialize gui elements
        try {
            editTextName = (EditText) findViewById(R.id.layoutSavePlaceEditTextName);
            editTextName.setHint(Loc.get(R.string.name));
            
            editTextInfo = (EditText) findViewById(R.id.layoutSavePlaceEditTextInfo);
            editTextInfo.setHint(Loc.get(R.string.info));
            
            editTextLat = (EditText) findViewById(R.id.layoutSavePlaceEditTextLatitude);
            editTextLat.setHint(Loc.get(R.string.latitude));
            editTextLon = (EditText) findViewById(R.id.layoutSavePlaceEditTextLongitude);
            editTextLon.setHint(Loc.get(R.string.longitude));
            
            editTextStreet = (EditText) findViewById(R.id.layoutSavePlaceEditTextStreet);
            editTextStreet.setHint(Loc.get(R.string.street));
            editTextCity = (EditText) findViewById(R.id.layoutSavePlaceEditTextCity);
            editTextCity.setHint(Loc.get(R.string.city));
            editTextPsc = (EditText) findViewById(R.id.layoutSavePlaceEditTextPsc);
            editTextPsc.setHint(Loc.get(R.string.post_code));
            editTextRegion = (EditText) findViewById(R.id.layoutSavePlaceEditTextRegion);
            editTextRegion.setHint(Loc.get(R.string.region));
            
            editTextPhone = (EditText) findViewById(R.id.layoutSavePlaceEditTextCall);
            editTextPhone.setHint(Loc.get(R.string.phone));
            editTextEmail = (EditText) findViewById(R.id.layoutSavePlaceEditTextEmail);
            editTextEmail.setHint(Loc.get(R.string.email));
            editTextUrl = (EditText) findViewById(R.id.layoutSavePlaceEditTextUrl);
            editTextUrl.setHint(Loc.get(R.string.url));
            
            llAddress = (LinearLayout) findViewById(R.id.layoutSavePlaceLinearLayoutAddress);
            llPim = (LinearLayout) findViewById(R.id.layoutSavePlaceLinearLayoutPim);
            ibShowAddress = (ImageButton) findViewById(R.id.layoutSavePlaceButtonShowAddress);
            ibShowAddress.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Toggles the address panel: visible becomes collapsed, and collapsed or invisible
            // becomes open.
            ibShowAddress.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setPanelAddress(!(llAddress.getVisibility() == View.VISIBLE));
                }
            });
            ibShowPim = (ImageButton) findViewById(R.id.layoutSavePlaceButtonShowPim);
            ibShowPim.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ibShowPim.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setPanelPim(!(llPim.getVisibility() == View.VISIBLE));
                }
            });
            
            buttonGetAddress = (Button) findViewById(R.id.layoutSavePlaceButtonAddress);
            buttonGetAddress.setText(Loc.get(R.string.get_address_on_coordinates));
            buttonGetAddress.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // getAddress is passed as the callback of the network warning, together with a
                    // preference key string that ManagerNotify receives.
                    ManagerNotify.showNetRequiredWarning(SavePlace.this, 
                            "KEY_B_SHOW_NET_WARNING_SAVE_POINT_GET_ADDRESS_AGREED", 
                            new AAfterClickCall() {
                        public void onClick() {
                        	getAddress();
                        }
                    });
                }
            });
            buttonEditCoordinates = (Button) findViewById(R.id.layoutSavePlaceButtonEditCoordinates);
            buttonEditCoordinates.setText(Loc.get(R.string.edit));
            buttonEditCoordinates.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The current field values are sent as the starting coordinates; request code
                    // 10103 is matched in onActivityResult, which writes the returned values back.
                    Intent intent = new Intent(SavePlace.this, GetCoordinates.class);
                    intent.putExtra("okLabel", Loc.get(R.string.set));
                    intent.putExtra("addName", false);
                    intent.putExtra("lat", UtilsGUI.getCoordinateFromEditText(editTextLat));
                    intent.putExtra("lon", UtilsGUI.getCoordinateFromEditText(editTextLon));
                    startActivityForResult(intent, 10103);
                }
            });
            buttonOk = (Button) findViewById(R.id.btn_bottom_01);
            buttonOk.setText(Loc.get(R.string.ok));
            buttonOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // get values from gui
                    String info = editTextInfo.getText().toString();
                    String street = editTextStreet.getText().toString();
                    String city = editTextCity.getText().toString();
                    String psc = editTextPsc.getText().toString();
                    String region = editTextRegion.getText().toString();
                    String phone = editTextPhone.getText().toString();
                    String email = editTextEmail.getText().toString();
                    String url = editTextUrl.getText().toString();
                    
                    // Name goes through UtilsGUI, while the other text fields are read raw; a null
                    // name makes the whole click do nothing, and the screen stays open.
                    String name = UtilsGUI.getTextFromEditText(editTextName);
                    double lat = UtilsGUI.getCoordinateFromEditText(editTextLat);
                    double lon = UtilsGUI.getCoordinateFromEditText(editTextLon);

                    if (name != null) {
                        // Static waypoint null means create mode; the local variable below shadows
                        // the static field, so the field stays null in this branch.
                        if (waypoint == null) {
                            Waypoint waypoint = new Waypoint(name);
                            // The new Location takes its provider name from the last map center
                            // point.
                            Location l = new Location(A.getMapContent().getLastCenterPoint().getProvider());
                            l.setLatitude(lat);
                            l.setLongitude(lon);
                            // Altitude is copied only when the entered coordinates exactly equal
                            // the current location fix, for example when the screen was opened on
                            // the user's own position; otherwise altitude is left unset.
                            if (A.getLocationState().getLocation().getLatitude() == lat
                                && A.getLocationState().getLocation().getLongitude() == lon) {
                                l.setAltitude(A.getLocationState().getLocation().getAltitude());
                            }
                            waypoint.setLocation(l, false);
                            
                            // In create mode empty fields are simply skipped; the parameter keys
                            // are the same ones onCreate reads back when editing.
                            if (info.length() > 0) 
                                waypoint.addParameter(info, 11);
                            if (street.length() > 0) 
                                waypoint.addParameter(street, 16);
                            if (city.length() > 0) 
                                waypoint.addParameter(city, 17);
                            if (psc.length() > 0) 
                                waypoint.addParameter(psc, 19);
                            if (region.length() > 0) 
                                waypoint.addParameter(region, 18);
                            if (phone.length() > 0) 
                                waypoint.setPhone(new String[] { phone });
                            if (email.length() > 0) 
                                waypoint.setMail(new String[] { email });
                            if (url.length() > 0) 
                                waypoint.setUrl(new String[] { url });
                            
                            // The new waypoint is handed over through a static field, and the main
                            // activity starts ImportDataScreen with request code 10005, so that
                            // activity receives the result, not this screen.
                            Intent intent = new Intent(SavePlace.this, ImportDataScreen.class);
                            intent.putExtra("type", 10005);
                            ImportDataScreen.saveWaypoint = waypoint;
                            A.getMain().startActivityForResult(intent, 10005);    
                        } else {
                            waypoint.setName(name);
                            // Location is replaced only when a coordinate actually changed; exact
                            // double comparison means a value that round-trips unchanged through
                            // the text field keeps the old Location.
                            if (lat != waypoint.getLocation().getLatitude() || 
                                    lon != waypoint.getLocation().getLongitude()) {
                                Location location = new Location(TAG);
                                location.setLatitude(lat);
                                location.setLongitude(lon);
                                waypoint.setLocation(location, false);
                                waypoint.setLat(0.0);
                                waypoint.setLon(0.0);
                            }

                            // Unlike create mode, an emptied field here removes the stored value,
                            // so clearing a field in the form deletes that data from the waypoint.
                            if (info.length() > 0) 
                                waypoint.addParameter(info, 11);
                            else 
                                waypoint.removeParametr(11);
                            
                            if (street.length() > 0) 
                                waypoint.addParameter(street, 16);
                            else 
                                waypoint.removeParametr(16);
                            if (city.length() > 0) 
                                waypoint.addParameter(city, 17);
                            else 
                                waypoint.removeParametr(17);
                            if (psc.length() > 0) 
                                waypoint.addParameter(psc, 19);
                            else 
                                waypoint.removeParametr(19);
                            if (region.length() > 0)
                                waypoint.addParameter(region, 18);
                            else
                                waypoint.removeParametr(18);
                            
                            if (phone.length() > 0) 
                                waypoint.setPhone(new String[] { phone });
                            else 
                                waypoint.removePhones();
                            if (email.length() > 0) 
                                waypoint.setMail(new String[] { email });
                            else 
                                waypoint.removeMails();
                            if (url.length() > 0) 
                                waypoint.setUrl(new String[] { url });
                            else 
                                waypoint.setUrl(null);
                            
                            // Assumes the edited waypoint's object is a PoiCategory; its filePath
                            // names the file that receives the rewritten waypoint.
                            PouWritter.editWaypoint(((PoiCategory) waypoint.object).filePath, waypoint);
                        }
                        // Finishing here also makes onDestroy clear the static waypoint.
                        SavePlace.this.finish();
                    }                
                }
            });
            buttonCancel = (Button) findViewById(R.id.btn_bottom_02);
            buttonCancel.setText(Loc.get(R.string.cancel));
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SavePlace.this.finish();
                }
            });
            
            // set previous dialog state if needed
            if (map != null) {
                // Reads slots by fixed index, so the array must have all eleven entries in the
                // order written by onSaveInstanceState or the waypoint block above.
                String[] s = map.getStringArray(KEY_VALUES);
                editTextName.setText(s[0]);
                editTextInfo.setText(s[1]);
                editTextLat.setText(s[2]);
                editTextLon.setText(s[3]);
                editTextStreet.setText(s[4]);
                editTextCity.setText(s[5]);
                editTextPsc.setText(s[6]);
                editTextRegion.setText(s[7]);
                editTextPhone.setText(s[8]);
                editTextEmail.setText(s[9]);
                editTextUrl.setText(s[10]);
                setPanelAddress(map.getBoolean(KEY_ADDRESS_OPEN));
                setPanelPim(map.getBoolean(KEY_PIM_OPEN));
            } else {
                // When "lat" is present "lon" must be too, else parsing fails and the exception is
                // only logged below.
                if (getIntent().hasExtra("lat")) {
                    // Extras are read through toString before parsing, so an extra stored as
                    // either a number or a numeric string is accepted.
                    editTextLat.setText(Utils.formatLatitude(Double.parseDouble(getIntent().
                            getExtras().get("lat").toString())));    
                    editTextLon.setText(Utils.formatLongitude(Double.parseDouble(getIntent().
                            getExtras().get("lon").toString())));
                    
                    setPanelAddress(false);
                    setPanelPim(false);
                }
                else {
                    // With no saved state, waypoint or extras, the coordinates default to the
                    // map's last center point.
                    editTextLat.setText(Utils.formatLatitude(A.getMapContent().getLastCenterPoint().
                            getLatitude()));    
                    editTextLon.setText(Utils.formatLongitude(A.getMapContent().getLastCenterPoint().
                            getLongitude()));
                    
                    setPanelAddress(false);
                    setPanelPim(false);
                }
            }
        } catch (Exception e) {
            // Any failure during setup is only logged, so later fields may stay uninitialized or
            // empty while the screen remains shown.
            Logger.e(TAG, "onCreate(), e:" + e.toString());
        }
    }
    
    /**
     * Open shows the panel with an up arrow; closed uses GONE, so the panel takes no space, and
     * shows a down arrow. The relayout lets the main layout adjust to the changed height.
     */
    private void setPanelAddress(boolean open) {
        ibShowAddress.setImageResource(open ? R.drawable.ic_arrowtop : R.drawable.ic_arrowdown);
        llAddress.setVisibility(open ? View.VISIBLE : View.GONE);    
        rlMain.requestLayout();
    }
    
    private void setPanelPim(boolean open) {
        ibShowPim.setImageResource(open ? R.drawable.ic_arrowtop : R.drawable.ic_arrowdown);
        llPim.setVisibility(open ? View.VISIBLE : View.GONE);
        rlMain.requestLayout();
    }
    
    /**
     * isFinishing separates a real close from recreation, for example a rotation; only a real
     * close clears the static waypoint, so a recreated screen still edits the same waypoint.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isFinishing())
            waypoint = null;
    }

    /**
     * Reverse-geocodes the coordinates currently typed in the fields and fills the address and
     * contact fields from the first match. The Geocoder call runs on a new thread, and all view
     * updates are posted back with runOnUiThread.
     */
    private void getAddress() {
        final double lat = UtilsGUI.getCoordinateFromEditText(editTextLat);
        final double lon = UtilsGUI.getCoordinateFromEditText(editTextLon);
        // A coordinate of exactly zero on either axis skips the lookup without any dialog.
        if (lat == 0 || lon == 0) return;
        
        // The final two arguments make the dialog indeterminate and cancelable, so a back press
        // reaches the cancel listener below.
        progressDialog = ProgressDialog.show(this, Loc.get(R.string.working), 
                Loc.get(R.string.searching), true, true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling clears the thread reference and dismisses the dialog but does not
                // interrupt the running lookup, so its results can still arrive and fill the
                // fields.
                if (searchThread != null) {
                    searchThread = null;    
                    progressDialog.dismiss();
                }
            }
        });
        
        // Captured by the thread so its finally block dismisses the dialog of this call, even if a
        // later call has replaced progressDialog.
        final ProgressDialog searchDialog = progressDialog;
        searchThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Geocoder geocoder = new Geocoder(SavePlace.this);
                    // Copies the last map center's Location and then overrides latitude and
                    // longitude, so only the typed coordinates are sent to the Geocoder.
                    Location location = new Location(A.getMapContent().getLastCenterPoint());
                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    try {
                        // At most one result is requested; a null or empty list leaves every field
                        // untouched.
                        List<Address> list = geocoder.getFromLocation(location.getLatitude(), 
                                location.getLongitude(), 1); 
                        if (list != null && list.size() > 0) {
                            final Address address = list.get(0);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Each field is overwritten only when the Address has a value
                                    // for it, so a partial result keeps whatever the user already
                                    // typed elsewhere; the Address URL goes into the info field.
                                    if (address.getUrl() != null) 
                                        editTextInfo.setText(address.getUrl());
                                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                        if (i == 0) 
                                            editTextStreet.setText(address.getAddressLine(i));
                                    }
                                    if (address.getLocality() != null)
                                        editTextCity.setText(address.getLocality());
                                    if (address.getAdminArea() != null)
                                        editTextRegion.setText(address.getAdminArea());
                                    if (address.getPostalCode() != null)
                                        editTextPsc.setText(address.getPostalCode());
                                    if (address.getPhone() != null)
                                        editTextPhone.setText(address.getPhone());
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any Geocoder failure is logged and reported with an internet-problem
                        // toast; the finally block still dismisses the dialog.
                        Logger.e(TAG, "search on Google, e:" + e.toString());
                        ManagerNotify.toastInternetProblem();
                    } finally {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                searchDialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {}
            }
        });
        searchThread.start();
    }
    
	@Override
	public void onSaveInstanceState(Bundle map) {    
        // Saves all eleven fields in the index order onCreate restores, together with whether each
        // folding panel is currently visible.
        String[] s = new String[11];
        s[0] = editTextName.getText().toString();
        s[1] = editTextInfo.getText().toString();
        s[2] = editTextLat.getText().toString();
        s[3] = editTextLon.getText().toString();
        s[4] = editTextStreet.getText().toString();
        s[5] = editTextCity.getText().toString();
        s[6] = editTextPsc.getText().toString();
        s[7] = editTextRegion.getText().toString();
        s[8] = editTextPhone.getText().toString();
        s[9] = editTextEmail.getText().toString();
        s[10] = editTextUrl.getText().toString();
        map.putStringArray(KEY_VALUES, s);
        map.putBoolean(KEY_ADDRESS_OPEN, llAddress.getVisibility() == View.VISIBLE);
        map.putBoolean(KEY_PIM_OPEN, llPim.getVisibility() == View.VISIBLE);
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.v(TAG, "onActivityResult() requestCode: " + requestCode + 
                ", resultCode: " + resultCode + ", intent: " + intent);
        // Only accepts a successful result of the 10103 coordinate request with data; missing lat
        // or lon extras default to 0.0 before formatting.
        if (requestCode == 10103 && resultCode == Activity.RESULT_OK && intent != null) {
            editTextLat.setText(Utils.formatLatitude(intent.getDoubleExtra("lat", 0.0)));
            editTextLon.setText(Utils.formatLongitude(intent.getDoubleExtra("lon", 0.0)));
        }
    }	
	
    /**
     * Builds the icons data path from FileSystem.ROOT plus a fixed relative path; it touches no
     * state of this screen.
     */
    public static String getIconsFile() {
        return FileSystem.ROOT + "icons/icons.dat";    
    }
}
