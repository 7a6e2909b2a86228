/*
 * Shows a start screen with a localized HTML intro, language flag buttons and shortcut buttons
 * into POI categories. onCreate loads the layout and points the WebView at the asset page for the
 * current locale, then initMe wires the buttons. A flag click rewrites the app resource locale,
 * the FilePAbstract.LANG_SYSTEM static and the stored language setting, then finishes and restarts
 * this activity so the page and strings reload in the new language. Category buttons open
 * PoiCategoryBrowser with a localized category name and close this screen, and key events are
 * swallowed when UtilsPS.isLicencedToInfoBox() holds.
 */
package weltatra.android.smartmaps;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.util.Locale;

import weltatra.android.smartmaps.gui.PoiCategoryBrowser;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.poi.FilePAbstract;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.UtilsPS;

public class InfoBox extends CustomActivity {

	
	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// When the InfoBox licence check passes, returning false without calling super means no
		// key press, Back included, reaches this activity's views or key handlers; otherwise
		// normal dispatch applies.
		if(UtilsPS.isLicencedToInfoBox()) {
			return false;
		}
		
		return super.dispatchKeyEvent(event);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
				// The layout must be set before the findViewById calls here and in initMe, or
				// those lookups find no views.
				setContentView(R.layout.layout_infobox);		
				
				// Find 'My WebView' defined in the layout
				WebView w = (WebView) findViewById( R.id.introtext);

				// The asset name is built from the locale's language code, e.g. a German locale
				// gives "de_infobox.html"; the same name is loaded into the WebView below.
				Main.loadAssetString(this.getBaseContext().getResources().getConfiguration().locale.getLanguage()+"_infobox.html");
				
				w.setBackgroundColor(Color.BLACK);
				// loads the html page
				w.loadUrl("file:///android_asset/"+this.getBaseContext().getResources().getConfiguration().locale.getLanguage()+"_infobox.html");
				
			
		// initMe runs after setContentView because it looks up the buttons in the inflated layout.
		initMe();
	}
	
	
	/**
	 * Looks up the layout's buttons and attaches click handlers; the three flag buttons are final
	 * locals so each flag handler can reset the highlight of the other two.
	 */
	private void initMe() {
		
		final ImageButton czech = (ImageButton) findViewById(R.id.czechflag);
		final ImageButton english =(ImageButton) findViewById(R.id.ukflag);
		final ImageButton germany= (ImageButton) findViewById(R.id.germanflag);
		
		czech.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		// Czech only acts when the current language differs, so tapping the active flag does not
		// restart the screen.
		if (!(InfoBox.this.getBaseContext().getResources().getConfiguration().locale.getLanguage().equals("cs"))) {
				Resources resources = InfoBox.this.getBaseContext().getResources();
			    DisplayMetrics dm = resources.getDisplayMetrics();
			    Configuration config = resources.getConfiguration();
			    // Setting config.locale and calling updateConfiguration makes later resource
			    // lookups return Czech strings; the restarted InfoBox reads this locale to pick
			    // the cs_infobox.html asset.
			    config.locale = new Locale("cs");
			    resources.updateConfiguration(config, dm);

			    // Each language writes its own LANG_SYSTEM value (cs 2, en 0, de 1), kept in step
			    // with the Settings language strings written next.
			    FilePAbstract.LANG_SYSTEM = 2;
				Settings.setLanguage("cs");
				Settings.setPrefString("KEY_S_LANGUAGE", "cs");
				czech.setBackgroundColor(Color.WHITE);
				english.setBackgroundColor(Color.TRANSPARENT);
				germany.setBackgroundColor(Color.TRANSPARENT);
				// Finishing and starting a fresh InfoBox recreates the layout and WebView under
				// the new locale; the highlight set just above applies to the closing instance.
				InfoBox.this.finish();
				Intent intent=new Intent(InfoBox.this,InfoBox.class);
				
				startActivity(intent);
		 }}} );
		
		english.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same guarded switch as the Czech flag, for English.
				if (!(InfoBox.this.getBaseContext().getResources().getConfiguration().locale.getLanguage().equals("en"))) {
					Resources resources = InfoBox.this.getBaseContext().getResources();
				    DisplayMetrics dm = resources.getDisplayMetrics();
				    Configuration config = resources.getConfiguration();
				    config.locale = new Locale("en");
				    resources.updateConfiguration(config, dm);

				    FilePAbstract.LANG_SYSTEM = 0;
				 	Settings.setLanguage("en");
					Settings.setPrefString("KEY_S_LANGUAGE", "en");
					czech.setBackgroundColor(Color.TRANSPARENT);
					english.setBackgroundColor(Color.WHITE);
					germany.setBackgroundColor(Color.TRANSPARENT);
					
					InfoBox.this.finish();
					Intent intent=new Intent(InfoBox.this,InfoBox.class);
					
					startActivity(intent);
			 }}} );
		
		
		
		germany.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Unlike the Czech and English handlers, German has no check against the
					// current language, so tapping it while German is active still restarts the
					// screen.
					Resources resources = InfoBox.this.getBaseContext().getResources();
				    DisplayMetrics dm = resources.getDisplayMetrics();
				    Configuration config = resources.getConfiguration();
				    config.locale = new Locale("de");
				    resources.updateConfiguration(config, dm);

				    FilePAbstract.LANG_SYSTEM = 1;
				  	Settings.setLanguage("de");
					Settings.setPrefString("KEY_S_LANGUAGE", "de");
					czech.setBackgroundColor(Color.TRANSPARENT);
					english.setBackgroundColor(Color.TRANSPARENT);
					germany.setBackgroundColor(Color.WHITE);
					InfoBox.this.finish();
					Intent intent=new Intent(InfoBox.this,InfoBox.class);
					
					startActivity(intent);
			 }} );
		
		ImageButton showMapButton=(ImageButton) findViewById(R.id.showMap);
		
		showMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			
			
			// Closes this screen without starting anything else.
			InfoBox.this.finish();
			
				
			
			 }} );
		
		//poi button
   		ImageButton infoPOIButton=(ImageButton) findViewById(R.id.infoPOIButton);
		
		infoPOIButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    A.getPoiManager();
				Intent intent=new Intent(InfoBox.this,PoiCategoryBrowser.class);
				// The category is passed as the localized name from Loc.get, so the value sent
				// depends on the language chosen with the flags.
				intent.putExtra("category", Loc.get(R.string.tourist_info));
				// InfoBox finishes right after starting the browser, so it does not stay open
				// behind it.
				startActivityForResult(intent, 0);  
				InfoBox.this.finish();
			 }} );
   		
   		
   		//hotels button
   		ImageButton hotelsPOIButton=(ImageButton) findViewById(R.id.hotelsPOIButton);
		
   		hotelsPOIButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(InfoBox.this,PoiCategoryBrowser.class);
				// Same pattern as the tourist info button, with the hotels category.
				intent.putExtra("category", Loc.get(R.string.hotels));
				startActivityForResult(intent, 0); 
				InfoBox.this.finish();
			 }} );
   		
   //chalets button
  		ImageButton chaletsPOIButton=(ImageButton) findViewById(R.id.chaletsPOIButton);
   		
  	chaletsPOIButton.setOnClickListener(new OnClickListener() {
   			@Override
   			public void onClick(View v) {
   			    A.getPoiManager();
				Intent intent=new Intent(InfoBox.this,PoiCategoryBrowser.class);
				intent.putExtra("category", Loc.get(R.string.holiday_chalets));
				startActivityForResult(intent, 0); 
   				InfoBox.this.finish();
   			 }} );
  		
//	guesthouses button
  		ImageButton guesthousesPOIButton=(ImageButton) findViewById(R.id.guesthousesPOIButton);
   		
  	guesthousesPOIButton.setOnClickListener(new OnClickListener() {
   			@Override
   			public void onClick(View v) {
   			    A.getPoiManager();
				Intent intent=new Intent(InfoBox.this,PoiCategoryBrowser.class);
				intent.putExtra("category", Loc.get(R.string.guesthouses));
				startActivityForResult(intent, 0); 
				InfoBox.this.finish();
   			 }} );

//restaurants button
  		ImageButton restaurantsPOIButton=(ImageButton) findViewById(R.id.restaurantsPOIButton);
   		
  	restaurantsPOIButton.setOnClickListener(new OnClickListener() {
   			@Override
   			public void onClick(View v) {
   			    A.getPoiManager();
				Intent intent=new Intent(InfoBox.this,PoiCategoryBrowser.class);
				intent.putExtra("category", Loc.get(R.string.restaurants));
				startActivityForResult(intent, 0); 
   				InfoBox.this.finish();
   			 }} );
  	
  	
  //lunchrooms button
  		ImageButton lunchroomsPOIButton=(ImageButton) findViewById(R.id.lunchroomsPOIButton);
   		
  	lunchroomsPOIButton.setOnClickListener(new OnClickListener() {
   			@Override
   			public void onClick(View v) {
   			    A.getPoiManager();
				Intent intent=new Intent(InfoBox.this,PoiCategoryBrowser.class);
				intent.putExtra("category", Loc.get(R.string.lunchrooms));
				startActivityForResult(intent, 0); 
			InfoBox.this.finish();
   			 }} );
  	// 8 is View.GONE: the lunchrooms button is wired but hidden and takes no layout space, so its
  	// handler cannot be clicked while hidden.
  	lunchroomsPOIButton.setVisibility(8);	
  	
//tearooms button
  		ImageButton tearoomsPOIButton=(ImageButton) findViewById(R.id.tearoomsPOIButton);
   		
  	tearoomsPOIButton.setOnClickListener(new OnClickListener() {
   			@Override
   			public void onClick(View v) {
   			    A.getPoiManager();
				Intent intent=new Intent(InfoBox.this,PoiCategoryBrowser.class);
				intent.putExtra("category", Loc.get(R.string.tearooms));
				startActivityForResult(intent, 0); 
				InfoBox.this.finish();
   			 }} );
  	
  	
  //hostels button
  ImageButton hostelsPOIButton=(ImageButton) findViewById(R.id.hostelsPOIButton);
		
  hostelsPOIButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    A.getPoiManager();
				Intent intent=new Intent(InfoBox.this,PoiCategoryBrowser.class);
				intent.putExtra("category", Loc.get(R.string.hostels));
				startActivityForResult(intent, 0);  
				InfoBox.this.finish();
			 }} );
  // The hostels button is hidden the same way with View.GONE.
  hostelsPOIButton.setVisibility(8);
		
	}

}
