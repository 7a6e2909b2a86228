/*
 * Offers two ways to create a point, by coordinates (SavePlace) or by azimuth and distance
 * (SavePlaceAzimuth). Each button starts its screen from the activity returned by
 * Settings.getCurrentActivity() and then finishes this chooser.
 */
package weltatra.android.smartmaps.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;

public class SavePlaceChoice extends CustomActivity {

	public static Waypoint waypoint = null;
	
	private Button coord, azim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_panel_choice);
		
		this.coord = (Button) findViewById(R.id.btn_bottom_01);
		this.coord.setText(Loc.get(R.string.coordinates));
		this.coord.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chooser finishes right after starting the target, so Back from the target
				// does not return here.
				Intent intent = new Intent(Settings.getCurrentActivity(), SavePlace.class);
				Settings.getCurrentActivity().startActivity(intent);
				finish();
		}});

		this.azim = (Button) findViewById(R.id.btn_bottom_02);
		this.azim.setText(Loc.get(R.string.azimuth));
		this.azim.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same flow as the coordinates button, opening the azimuth and distance form.
				Intent intent = new Intent(Settings.getCurrentActivity(), SavePlaceAzimuth.class);
				Settings.getCurrentActivity().startActivity(intent);
				finish();
		}});
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
