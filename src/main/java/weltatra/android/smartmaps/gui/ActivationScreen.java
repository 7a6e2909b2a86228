/*
 * Collects a login, password, one or more comma-separated 16-character serials and an optional
 * e-mail, then posts an activation request bound to a SIM, memory card or device identifier.
 * Before each request the form is written to an XML activation file, and on a later launch that
 * file, if present, refills the form and presses OK automatically. The server reply comes back
 * through receiveData, which switches to the UI thread. On success the file is deleted, serial
 * suffixes are merged into serials.cfg and the update screen opens. mActiveSerialFile carries the
 * chosen licence file from sendActivationRequest to receiveData.
 */
package weltatra.android.smartmaps.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.AAfterClickCall;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.http.HttpConnection;
import weltatra.android.smartmaps.http.HttpReceiver;
import weltatra.android.smartmaps.http.HttpRequest;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Coder;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.UtilsPS;

import org.apache.http.client.methods.HttpPost;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivationScreen extends CustomActivity implements HttpReceiver {

	private final static String TAG = "ActivationScreen";
	/**
	 * Keys accepted when reading the activation XML, compared ignoring case by isCorrectTag; index
	 * 2 is the e-mail key used by checkValidValues and loadActivationFile.
	 */
	private final static String[] TAGS = new String[] {"usr_login", "usr_password", "usr_email", "usr_phone", "usr_company", "usr_name",
		"usr_surname", "usr_street", "usr_city", "usr_psc", "usr_coutry", "usr_ico", "usr_dic", "usr_send_mail", "ser_serial",
		"register", "activated_to"};
	/**
	 * Licence file picked by the latest sendActivationRequest; static, and read back in
	 * receiveData when the reply is checked.
	 */
	private static File mActiveSerialFile;
		
	private CheckBox checkBoxRegister;
	private EditText editTextName, editTextEmail, editTextPassword, editTextSN;
	private Button buttonCancel, buttonOk;
	/**
	 * Extra request parameters, either created in sendActivationRequest with activated_to or
	 * rebuilt from the XML file by loadActivationFile, then kept across later requests.
	 */
	private Hashtable<String, String> parametres;
	private ProgressDialog progressDialog;
	private String usr_login, usr_password;
	private boolean register;
	/**
	 * Serials parsed from the serial field, rebuilt on every sendActivationRequest.
	 */
	private ArrayList<String> ser_serial;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activation_screen);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		editTextName = (EditText) findViewById(R.id.layoutActivationScreenEditTextName);
		editTextPassword = (EditText) findViewById(R.id.layoutActivationScreenEditTextPassword);
		editTextSN = (EditText) findViewById(R.id.layoutActivationScreenEditTextSerialNumber);
		editTextEmail = (EditText) findViewById(R.id.layoutActivationScreenEditTextEmail);
		checkBoxRegister = (CheckBox) findViewById(R.id.layoutActivationScreenCheckBoxRegister);
		// The e-mail is only validated and sent when registering, so the field is enabled only
		// while the box is checked.
		checkBoxRegister.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editTextEmail.setEnabled(isChecked);
			}
		});
		
		checkBoxRegister.setText(Loc.get(R.string.register));
		checkBoxRegister.setChecked(false);
		
		buttonOk = (Button) findViewById(R.id.btn_bottom_01);
		buttonOk.setText(Loc.get(R.string.ok));
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The binding choice below runs only from the callback of the network warning.
				ManagerNotify.showNetRequiredWarning(ActivationScreen.this, "KEY_B_SHOW_NET_WARNING_ACTIVATION_SCREEN_AGREED",
						new AAfterClickCall() {
					
					@Override
					public void onClick() {
						// An existing licence decides the binding, checked in the order SIM,
						// memory card, device; the request goes out only if that identifier is
						// non-empty, otherwise the click does nothing.
						if (UtilsPS.isLicencedToSim()) {
							if (Coder.getSimId().length() > 0)
								sendActivationRequest(Coder.getSimId(), UtilsPS.getLicenceSim(), "SIM");
						} else if (UtilsPS.isLicencedToSDCard()) {
							if (Coder.getSdCardId().length() > 0)
								sendActivationRequest(Coder.getSdCardId(), UtilsPS.getLicenceSDCard(), "SDCARD");
						} else if (UtilsPS.isLicencedToAndroid()) {
							if (Coder.getAndroidID().length() > 0)
								sendActivationRequest(Coder.getAndroidID(), UtilsPS.getLicenceAndroid(), "DEVICE");
						} else {
							// No licence exists yet, so the user chooses the binding in a dialog
							// whose text may contain clickable web links.
							TextView textView = new TextView(ActivationScreen.this);
							textView.setPadding(15, 15, 15, 15);
							textView.setTextSize(20);
							textView.setTextColor(Color.WHITE);
							SpannableString spannableString = new SpannableString(Loc.get(R.string.activate_to));
							Linkify.addLinks(spannableString, Linkify.WEB_URLS);
							textView.setText(spannableString);
							textView.setMovementMethod(LinkMovementMethod.getInstance());
							
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivationScreen.this);
							builder.setTitle(R.string.activation).setView(textView)
									.setNegativeButton("SIM", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											sendActivationRequest(Coder.getSimId(), UtilsPS.getLicenceSim(), "SIM");
										}
									})
									.setPositiveButton(R.string.memory, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											sendActivationRequest(Coder.getSdCardId(), UtilsPS.getLicenceSDCard(), "SDCARD");
										}
									})
									.setNeutralButton(R.string.device, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											sendActivationRequest(Coder.getAndroidID(), UtilsPS.getLicenceAndroid(), "DEVICE");
										}
									});
							AlertDialog dialog = builder.create();
							dialog.show();
							
							// Dialog buttons exist only after show(), so they are disabled
							// afterwards; each binding whose identifier is empty is greyed out.
							if (Coder.getSimId().length() == 0)
								dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
							if (Coder.getSdCardId().length() == 0)
								dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
							if (Coder.getAndroidID().length() == 0)
								dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
						}
					}
				});
			}
		});
		
		buttonCancel = (Button) findViewById(R.id.btn_bottom_02);
		buttonCancel.setText(Loc.get(R.string.cancel));
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivationScreen.this.finish();
			}
		});
		
		// SIM-licensed but no SIM identifier: only an error dialog is shown, closing it finishes
		// the screen and the form is not filled.
		if (UtilsPS.isLicencedToSim() && Coder.getSimId().length() == 0) {
			new AlertDialog.Builder(this).setTitle(Loc.get(R.string.error))
				.setMessage(Loc.get(R.string.qei_no_sim_card_for_activation))
				.setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
		} else {
			// Form source by priority: saved instance state, then the activation XML file, then
			// the last name and password from preferences. Values indices follow the order written
			// by onSaveInstanceState.
			if (savedInstanceState != null && savedInstanceState.getStringArray("values") != null) {
				String[] values = savedInstanceState.getStringArray("values");
				editTextName.setText(values[0]);
				editTextPassword.setText(values[1]);
				editTextSN.setText(values[2]);
				editTextEmail.setText(values[3]);
				checkBoxRegister.setChecked(Boolean.parseBoolean(values[4]));
			} else if (A.getUtilsPS().activationXmlFile.exists()) {
				loadActivationFile();
	    		// Replays the stored request through the same path as a user tap on OK.
	    		buttonOk.performClick();
	    	} else {
				editTextName.setText(Settings.getPrefString("KEY_S_ACTIVATION_SCREEN_LAST_NAME", ""));
				editTextPassword.setText(Settings.getPrefString("KEY_S_ACTIVATION_SCREEN_LAST_PASSWORD", ""));
	    	}
		}
		
		// zde probehne kontrola zdali jsme nahodou prisli o vsechny mapy, pokud ne tak vse v poradku
		// jinak tu vubec neni co delat, je potreba smazat vsechny licence z karet
		if (!A.getUtilsPS().isAnyMapBuyed()) {
			// With no bought map every existing licence file is deleted.
			if (UtilsPS.isLicencedToAndroid())
				UtilsPS.getLicenceAndroid().delete();
			if (UtilsPS.isLicencedToSDCard())
				UtilsPS.getLicenceSDCard().delete();
			if (UtilsPS.isLicencedToSim())
				UtilsPS.getLicenceSim().delete();
		}
	}
	
	// odesle aktivacni pozadavek s identifikatorem zarizeni, SIM nebo karty
	private void sendActivationRequest(String imei, File file, String activationType) {		
		// Kept before validation so receiveData later knows which licence file the reply belongs
		// to.
		mActiveSerialFile = file;
		this.usr_login = editTextName.getText().toString().trim();
		// Password is trimmed and lower-cased, so " Secret" becomes "secret"; it is sent as is
		// when registering and as an MD5 hash otherwise.
		usr_password = editTextPassword.getText().toString().trim().toLowerCase();
		ser_serial = new ArrayList<String>();
		
		// pridavame vicero cisel oddelenych carkou
		String ser = editTextSN.getText().toString().trim();
		// Comma-separated input such as "A, B,,C" gives "A", "B", "C": StringTokenizer skips empty
		// tokens and each token is trimmed.
		StringTokenizer tokenizer = new StringTokenizer(ser, ",");
		while (tokenizer.hasMoreTokens()) {
			String ts = tokenizer.nextToken().trim();
			ser_serial.add(ts);
		}
		
		// nyni provedeme cisteni poli
		cleaningSerials();
		
		register = checkBoxRegister.isChecked();
		
		// activated_to is put only when the table is created here; a table loaded from the XML
		// file keeps the activated_to it already held.
		if (parametres == null) {
			parametres = new Hashtable<String, String>();
			parametres.put("activated_to", activationType);
		}
		
		// On invalid input a toast has already been shown and nothing is saved or sent.
		if (checkValidValues()) {
			// Written before sending, so onCreate can reload and resend it on the next launch
			// until a successful reply deletes it.
			saveActivationFile(imei);
			
			Settings.setPrefString("KEY_S_ACTIVATION_SCREEN_LAST_NAME", usr_login);
			Settings.setPrefString("KEY_S_ACTIVATION_SCREEN_LAST_PASSWORD", usr_password);
			
			// Dismissed at the end of receiveData.
			progressDialog = ProgressDialog.show(this, Loc.get(R.string.working), Loc.get(R.string.activating));
			HttpPost post = A.getUtilsPS().createNewActivationRequest(
					register, usr_login, register ? usr_password : UtilsPS.getMd5Hash(usr_password), imei, ser_serial, parametres);
			// Only a non-null post is executed; this activity is the receiver, so the reply
			// returns via receiveData with request id 0.
			if (post != null) {
				HttpRequest request = new HttpRequest(0, post, this);
				HttpConnection connection = new HttpConnection();
				connection.executeHttpRequest(request);
			}
		}
	}
	
	/**
	 * Reads the semicolon-separated serial list from preferences and keeps each 16-character entry
	 * that does not occur again later in the list, ignoring case, then joins the kept entries into
	 * a local string.
	 */
	private void cleaningSerials() { // funkce na cisteni poli LICENCE
		ArrayList<String> ser = new ArrayList<String>();
		ArrayList<String> sers = new ArrayList<String>();
		// do ser si prectu puvodni licence
		String string = Settings.getPrefString("KEY_S_ACTIVATION_SCREEN_LAST_SERIAL", "");
		StringTokenizer tokenizer = new StringTokenizer(string, ";");
		while (tokenizer.hasMoreTokens())
			ser.add(tokenizer.nextToken().trim());
		
		for (int i = 0; i < ser.size(); i++) {
			String a = ser.get(i);
			
			// vymazat opakujici se serial
			int pocet = 0;	
			// Counts later equal entries, so of a repeated value only its last occurrence has zero
			// and survives.
			for (int j = i+1; j < ser.size(); j++) {
				String b = ser.get(j);
				if (a.equalsIgnoreCase(b))
					pocet++;
			}
			
			// For 16-character values X;Y;X the result is Y;X, since the first X has a later
			// match.
			if (pocet == 0 && a.length() == 16)
				sers.add(a);
		}

		string = "";
		// Joined with ";" between entries and no trailing separator.
		for (int i = 0; i < sers.size(); i++) {
			if ((sers.size() - 1) != i)
				string += sers.get(i) + ";";
			else
				string += sers.get(i);
		}		
	}
	
	// overeni korektnosti vstupu a vysledek hlasi s opise pripadne chyby
	private boolean checkValidValues() {
		// Checks run in order and the first failure shows a toast and returns false.
		if (this.usr_login.length() == 0) {
			Toast.makeText(this, Loc.get(R.string.incorrect) + " " + Loc.get(R.string.name_required), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if (usr_password.length() == 0) {
			Toast.makeText(this, Loc.get(R.string.incorrect) + " " + Loc.get(R.string.password_required), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if (ser_serial.size() == 0) {
			Toast.makeText(this, Loc.get(R.string.incorrect) + " " + Loc.get(R.string.serial_required), Toast.LENGTH_SHORT).show();
			return false;
		}
		// Every serial must be exactly 16 characters; "1234" fails.
		for (int i = 0; i < ser_serial.size(); i++)
			if (ser_serial.get(i).length() != 16) {
				Toast.makeText(this, Loc.get(R.string.incorrect) + " " + Loc.get(R.string.serial_required), Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		
		if (checkBoxRegister.isChecked()) {
			String value = editTextEmail.getText().toString();
			if (value.length() == 0 || value.indexOf("@") == -1 || value.indexOf(".") == -1) {
				Toast.makeText(this, Loc.get(R.string.incorrect) + " " + Loc.get(R.string.email_required), Toast.LENGTH_SHORT).show();
				return false;
			}
			// Stored under usr_email before saveActivationFile runs, so both the file and the
			// request carry it.
			parametres.put(TAGS[2], value);
		}		
		
		return true;
	}
	
	/**
	 * Resets the login fields and parameter table, then reads every param element. usr_login,
	 * usr_password, ser_serial and register go to fields or locals, other known keys go into
	 * parametres and unknown names are ignored; finally the form is filled. Any exception is
	 * logged and ends the load with whatever was set so far.
	 */
	private void loadActivationFile() {
		usr_login = null;
		usr_password = null;
		register = false;
		parametres = new Hashtable<String, String>();
	    
	    try {
	    	XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
	    	XmlPullParser parser = pullParserFactory.newPullParser();
	    	parser.setInput(new FileInputStream(A.getUtilsPS().activationXmlFile), "utf-8");
	    	int eventType;
	    	String serString = null, usr_email = null;
	    	
	    	// nextToken also reports comments and whitespace; only start tags named param are
	    	// used.
	    	while ((eventType = parser.nextToken()) != XmlPullParser.END_DOCUMENT) {
	    		if (eventType == XmlPullParser.START_TAG) {
	    			if (parser.getName().equalsIgnoreCase("param")) {
		    			String key = parser.getAttributeValue(null, "name");
		    			String value = parser.getAttributeValue(null, "value");		    		
			    		// A missing name attribute gives a null key, which never matches a tag, so
			    		// such elements are skipped.
			    		if (isCorrectTag(key)) {
				    		if (key.equalsIgnoreCase("usr_login"))
				    			usr_login = value;
				    		else if (key.equalsIgnoreCase("usr_password"))
				    			usr_password = value;
				    		else if (key.equalsIgnoreCase("ser_serial"))
				    			serString = value;
				    		else if (key.equalsIgnoreCase("register"))
				    			register = value.equals("1");
				    		else
				    			parametres.put(key, value);				    				
			    		}			    		
		    		}		    		
	    		}
	    	}
	    	
	    	if (usr_login != null)
	    		editTextName.setText(usr_login);
	    	if (usr_password != null)
	    		editTextPassword.setText(usr_password);
	    	if (serString != null)
				editTextSN.setText(serString);
	    	// Setting the box also fires its listener, which enables or disables the e-mail field.
	    	checkBoxRegister.setChecked(register);
	    	// ser_device is not in TAGS, so it is written by saveActivationFile but ignored here.
	    	usr_email = parametres.get(TAGS[2]);
	    	if (usr_email != null && usr_email.length() > 0)
	    		editTextEmail.setText(usr_email);
	    	
	    	Logger.d(TAG, "parseActivationFile(), " + usr_login + ", " + usr_password + ", " + register + ", " + usr_email);
	    } catch (Exception e) {
	    	Logger.e(TAG, "parseActivationFile(" + A.getUtilsPS().activationXmlFile.getAbsolutePath() + "), e: " + e.toString());
	    }
	}
	
	/**
	 * Replaces the activation file with login, password, comma-joined serials, device identifier,
	 * register flag and every entry of parametres.
	 */
	private void saveActivationFile(String ser_device) {
	    if (A.getUtilsPS().activationXmlFile.exists())
	    	A.getUtilsPS().activationXmlFile.delete();
    	String serials = "";
    	// Serials are joined with commas, the same format the serial field parses, so loading the
    	// file gives back the same list.
    	for (int i = 0; i < ser_serial.size(); i++) {
    		serials += ser_serial.get(i);
    		if (i < (ser_serial.size() - 1))
    			serials += ",";
    	}
    	StringBuffer sb = new StringBuffer();
    	sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<activation>\n");	    	
		// pridas jmeno a heslo
    	addParam(sb, "usr_login", this.usr_login);
    	addParam(sb, "usr_password", this.usr_password);
		// pridas seriova cisla
    	addParam(sb, "ser_serial", serials);
		// pridas seriove cislo zarizeni
    	addParam(sb, "ser_device", ser_device);
		// jestli je to registrace
    	addParam(sb, "register", checkBoxRegister.isChecked() ? "1" : "0");
    	// pridat dalsi parametry
		if (parametres != null) {
			// Hashtable enumeration has no fixed order, so these elements may appear in any order.
			Enumeration<String> keys = parametres.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				addParam(sb, key, parametres.get(key));
			}
		}
    	
    	sb.append("</activation>");

    	// Written under the path of activationXmlFile, which onCreate checks on the next launch.
    	FileSystem.saveString(A.getUtilsPS().activationXmlFile.getAbsolutePath(), sb.toString());
	}
	
	/**
	 * Appends one self-closing param element per line, with key and value inserted as given.
	 */
	private void addParam(StringBuffer sb, String key, String value) {
		sb.append("  <param name=\"");
		sb.append(key);
		sb.append("\" value=\"");
		sb.append(value);
		sb.append("\"/>\n");
	}
	
	/**
	 * Case-insensitive match against TAGS; a null key never matches.
	 */
	private boolean isCorrectTag(String key) {
		for (String tag : TAGS)
			if (tag.equalsIgnoreCase(key))
				return true;
		return false;
	}
	
	/**
	 * Called by HttpConnection when the request completes; all UI work is posted to the UI thread
	 * through runOnUiThread.
	 */
	@Override
	public void receiveData(final HttpRequest request) {
		runOnUiThread(new Runnable() {
			public void run() {
				// osetreni chybneho online dotazu
				if( request.getResponseData() == null ) {
					ManagerNotify.toastInternetProblem();
				} else {
					// The licence file chosen at send time is passed on together with the raw
					// reply; false means the reply was not accepted and its text is shown.
					if (!A.getUtilsPS().reciveActivationRequest(request.getResponseData(), mActiveSerialFile)) {
						TextView textView = new TextView(ActivationScreen.this);
						textView.setPadding(15, 15, 15, 15);
						textView.setTextSize(20);
						textView.setTextColor(Color.WHITE);
						SpannableString spannableString = new SpannableString(Loc.get(R.string.response) + ": " +
								new String(request.getResponseData()));
						Linkify.addLinks(spannableString, Linkify.WEB_URLS);
						textView.setText(spannableString);
						textView.setMovementMethod(LinkMovementMethod.getInstance());
						
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivationScreen.this);
						builder.setTitle(Loc.get(R.string.warning)).setView(textView)
								.setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								});
						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivationScreen.this);
						builder.setTitle(Loc.get(R.string.warning))
								.setMessage(Loc.get(R.string.registration_succesful))
								.setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Deleting the file stops onCreate from replaying the
										// request on the next launch.
										if (A.getUtilsPS().activationXmlFile.exists())
											A.getUtilsPS().activationXmlFile.delete(); // smazat xml, uz netreba
										
										WriteSerialsInFile(); // zapis do souboru platnych seriovych cisel
										Intent intent = new Intent(ActivationScreen.this, UpdateScreen.class);
										startActivity(intent);
										finish();
										// Runs after this screen has already finished and the
										// update screen has started.
										A.getMain().showDialogFinish(2);
									}
								}).show();
					}
				}
				// Runs in every branch, closing the progress dialog shown by
				// sendActivationRequest.
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Metoda pro pridani serial id do souboru serials.cfg.
	 * 
	 * @param oldSerials - seznam starych serial ID
	 */
	public static synchronized void WriteSerialsInFileP(ArrayList<String> oldSerials){
		// Builds the file text from the last four characters of each entry (substring(12) of a
		// 16-character value), newest first: for S1, S2, S3 the text is s3;s2;s1.
		ArrayList<String> oldSer = UtilsPS.refreshOldSerials(oldSerials);
		
		String newSer = "";
		for (int i = 0; i < oldSer.size(); i++) {
			if (i == 0) // prvni pridavani serial
				newSer = oldSer.get(i).substring(12);
			else
				newSer = oldSer.get(i).substring(12)+";"+newSer;
		}
		
		try {
			// Overwrites serials.cfg under FileSystem.ROOT; I/O errors are only printed.
			FileOutputStream fileOutputStream = new FileOutputStream(FileSystem.ROOT + "config/serials.cfg");
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fileOutputStream);
			myOutWriter.write(newSer);
			myOutWriter.flush();
			myOutWriter.close();			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Metoda pro pridani serial id do souboru serials.cfg. Zkontroluje, jestli tam uz nejsou, a ty, co tam nejsou, prida.
	 */
	private synchronized void WriteSerialsInFile(){
		// Null means the file could not be read; null and empty lists both take the
		// preference-based branch.
		ArrayList<String> oldSer = ReadSerialsInFile();
		String newSer = "";
		
		if (oldSer == null || oldSer.size() == 0){
			ArrayList<String> oboSer = new ArrayList<String>();
			
			newSer = Settings.getPrefString("KEY_S_ACTIVATION_SCREEN_LAST_SERIAL", "");
			StringTokenizer tokenizer = new StringTokenizer(newSer, ";");
			while (tokenizer.hasMoreTokens())
				oboSer.add(tokenizer.nextToken().trim());
			
			// For each new serial not found in the preference list, its last four characters are
			// prepended, so new serials A then B give "b;a" style text, newest first.
			for (int i = 0; i < ser_serial.size(); i++) { // bereme jednotlive seriova cisla z posledniho zadani, kontrolujeme je
				// proti tem ulozenym
				boolean is = true;
				for (int j = 0; j < oboSer.size(); j++){
					// Exact, case-sensitive comparison.
					if (oboSer.get(j).equals(ser_serial.get(i))) // pokud se shoduje, jiz se nebude pridavat
						is = false;
				}
				
				// jiz jednou pridane serialy nezapisujeme, ukladame jen poslední 4 znaky
				if (is){
					if (i == 0){ // prvni pridavani serial
						newSer = ser_serial.get(i).substring(12);
					} else
						newSer = ser_serial.get(i).substring(12)+";"+newSer;
				}
			}
		} else {
			// je potreba spojit serialy ze souboru a z novych
			for (int i = 0; i < ser_serial.size(); i++) { // bereme jednotlive seriova cisla z posledniho zadani, kontrolujeme je
			// proti tem co jsou v souboru se serialy
				boolean is = true;
				// Entries from ReadSerialsInFile have the form of twelve "0" characters followed
				// by the four stored characters, and new serials are compared against that form.
				for (int j = 0; j < oldSer.size(); j++){
					if (oldSer.get(j).equals(ser_serial.get(i))) // pokud se shoduje, jiz se nebude pridavat
						is = false;
				}
				
				// jiz jednou pridane serialy nepridavame
				if (is)
					oldSer.add(ser_serial.get(i));
			}
			// Same output format as above: last four characters of each entry, newest first,
			// separated by ";".
			for (int i = 0; i < oldSer.size(); i++) {
				if (i == 0) // prvni pridavani serial
					newSer = oldSer.get(i).substring(12);
				else
					newSer = oldSer.get(i).substring(12)+";"+newSer;
			}
		}
		
		try {
			// Overwrites serials.cfg; I/O errors are only printed.
			FileOutputStream fileOutputStream = new FileOutputStream(FileSystem.ROOT + "config/serials.cfg");
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fileOutputStream);
			myOutWriter.write(newSer);
			myOutWriter.flush();
			myOutWriter.close();			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Metoda pro cteni platnych serial id ze souboru serials.cfg. Parsuje cisla oddelena strednikem a doplni je
	 * zleva nulami.
	 * 
	 * @return seznam serial id, nebo null pri chybe
	 */
	public static synchronized ArrayList<String> ReadSerialsInFile(){
		// Reads the whole file in 1024-byte chunks, splits it on ";" and prefixes twelve "0"
		// characters to each trimmed token, so "5678" becomes "0000000000005678". An empty file
		// gives an empty list, and any exception, including a missing file, returns null.
		ArrayList<String> ser_serial = new ArrayList<String>();
		StringBuffer fBuffer = new StringBuffer("");
		byte[] buff = new byte[1024];		
		
		try {
			FileInputStream fileInputStream = new FileInputStream (FileSystem.ROOT + "config/serials.cfg");
			for (int n; (n = fileInputStream.read(buff)) != -1;)
				fBuffer.append(new String(buff, 0, n));			
			String ser = fBuffer.toString();
			
			StringTokenizer tokenizer = new StringTokenizer(ser, ";");
			while (tokenizer.hasMoreTokens()) // plnim pole serial id
				ser_serial.add("000000000000" + tokenizer.nextToken().trim());
			
			return ser_serial;	
		} catch(FileNotFoundException e) {
			return null;
		} catch(IOException e) {
			return null;
		} catch(Exception e) {
			return null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Order name, password, serials, e-mail, register flag must match the indices onCreate
		// reads back.
		outState.putStringArray("values", new String[] { editTextName.getText().toString(),
				editTextPassword.getText().toString(), editTextSN.getText().toString(), editTextEmail.getText().toString(),
				Boolean.toString(checkBoxRegister.isChecked())});
	}
}
