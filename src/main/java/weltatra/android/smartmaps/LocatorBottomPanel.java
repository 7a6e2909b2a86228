/*
 * Builds and drives a collapsible menu panel stacked vertically in llMain: a map-name button on
 * top, a content row (topPanel) in the middle and a row of five tab buttons at the bottom. A tab
 * click goes through setTopPanel, which presses that tab, releases the others and fills the middle
 * row from one of the createLayout methods, while a click on the already pressed tab empties it.
 * setPanel then settles the visibility of all three parts, stores the tab-row preference and
 * recomputes bottomPanelHeight. Every grid passes through updateMenuLayout, which sizes it from
 * its row count.
 */
package weltatra.android.smartmaps;

import android.content.Intent;
import android.graphics.Paint.Align;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Vector;

import weltatra.android.smartmaps.geoData.TrackUtils;
import weltatra.android.smartmaps.gui.FileBrowser;
import weltatra.android.smartmaps.gui.GetCoordinates;
import weltatra.android.smartmaps.gui.MapSelectQuick;
import weltatra.android.smartmaps.gui.TrackListScreen;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.GridLayout;
import weltatra.android.smartmaps.gui.extensions.MenuButton;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnline;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.settings.SettingsView;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

/**
 * llMain is the view that holds everything; the map button, topPanel and bottomPanel all live
 * inside it.
 */
public class LocatorBottomPanel {

	private static final String TAG = "LocatorBottomPanel";
	
	// main view
	protected LinearLayout llMain = new LinearLayout(A.getMain());
	// middle view
	private LinearLayout topPanel;
	// bottom view - menu
	private LinearLayout bottomPanel;
	
	/**
	 * Sum of the heights of the visible parts, written only in setPanel, so it stays 0 until
	 * setPanel first runs.
	 */
	private int bottomPanelHeight;
	
	// bottom panel buttons 
	private MenuButton btnMapSelect;
	private MenuButton btnMaps, btnRoutes, btnPoints, btnTracks, btnSettings;
	/**
	 * The five tabs in display order; setTopPanel and setNewBackgroundColor walk this list to
	 * decide which tab is pressed.
	 */
	private Vector<MenuButton> menuButtons;
	
	public LocatorBottomPanel() {		
		// init main layout
		llMain.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Children are added below in this order, so the map button sits above topPanel, which
		// sits above bottomPanel.
		llMain.setOrientation(LinearLayout.VERTICAL);
		
		// init map selection button
		btnMapSelect = new MenuButton(A.getMain(), 1);
		btnMapSelect.setTextStyle(Utils.getTextSize(1), Align.CENTER);
		btnMapSelect.initialize(false);
		btnMapSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(A.getMain(), MapSelectQuick.class);
				A.getMain().startActivity(intent);
			}
		});
		llMain.addView(btnMapSelect, LayoutParams.FILL_PARENT, Utils.getIdealLineHeight());
		
		// init middle top panel
		topPanel = new LinearLayout(A.getMain());
		// Starts empty; setPanel keeps it GONE whenever it has no children.
		llMain.addView(topPanel, LayoutParams.FILL_PARENT, MenuButton.ROW_HEIGHT);
		
		// init bottom menu
		bottomPanel = new LinearLayout(A.getMain());
		llMain.addView(bottomPanel, LayoutParams.FILL_PARENT, MenuButton.ROW_HEIGHT);

		// init buttons
		menuButtons = new Vector<MenuButton>();
		
		btnMaps = new MenuButton(A.getMain(), 2);
		btnMaps.setButton(Loc.get(R.string.menu_maps), Images.getImageD(R.drawable.ic_map),
				Loc.get(R.string.menu_maps_desc));
		btnMaps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTopPanel(btnMaps);
			}
		});

		btnRoutes = new MenuButton(A.getMain(), 2);
		btnRoutes.setButton(Loc.get(R.string.menu_routes), Images.getImageD(R.drawable.ic_routemenu),
				Loc.get(R.string.menu_routes_desc));
		btnRoutes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTopPanel(btnRoutes);
			}
		});

		btnPoints = new MenuButton(A.getMain(), 2);
		btnPoints.setButton(Loc.get(R.string.menu_points), Images.getImageD(R.drawable.ic_poi),
				Loc.get(R.string.menu_points_desc));
		btnPoints.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTopPanel(btnPoints);
			}
		});

		btnTracks = new MenuButton(A.getMain(), 2);
		btnTracks.setButton(Loc.get(R.string.menu_tracks), Images.getImageD(R.drawable.ic_track),
				Loc.get(R.string.menu_tracks_desc));
		btnTracks.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTopPanel(btnTracks);
			}
		});

		btnSettings = new MenuButton(A.getMain(), 2);
		btnSettings.setButton(Loc.get(R.string.menu_settings), Images.getImageD(R.drawable.ic_settings),
				Loc.get(R.string.menu_settings_desc));
		btnSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTopPanel(btnSettings);
			}
		});
		
		// add buttons to Vector
		menuButtons.add(btnMaps);
		menuButtons.add(btnRoutes);
		menuButtons.add(btnPoints);
		menuButtons.add(btnTracks);
		menuButtons.add(btnSettings);
		
		// Given the tab count up front; updateMenuLayout then resets the item count from the
		// actual children.
		GridLayout gridl = new GridLayout(A.getMain(), menuButtons.size(), 1);
		for (MenuButton but : menuButtons)
			gridl.addView(but);
		
		bottomPanel.addView(updateMenuLayout(gridl), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);		
	}
	
	/**
	 * Behaves like a click on the Points tab: if that tab is not pressed, the points content is
	 * built and shown; if it is already pressed, it is released and the middle row is emptied.
	 */
	public void RefreshPoiButtons() {
		setTopPanel(btnPoints);
	}
	
	public void setNewBackgroundColor() {
		btnMapSelect.initialize(false);
		
		// The pressed tab is found first; if several report pressed, the last one in list order
		// wins.
		MenuButton btnBackup = null;
		for (MenuButton but : menuButtons)
			if (but.isButtonPressed()) {
				btnBackup = but;
			}
		
		// With no pressed tab, every tab is simply redrawn unpressed and the middle row is left as
		// it is.
		if (btnBackup == null) {
			for (MenuButton but : menuButtons)
				but.initialize(false);
		} else {
			// Released before setTopPanel so that call sees it unpressed, presses it again and
			// rebuilds its content; left pressed, setTopPanel would take the release path and
			// close the middle row.
			btnBackup.initialize(false);
			setTopPanel(btnBackup);
		}		
	}

	/**
	 * Checks only the tab row; topPanel and the map button are not considered.
	 */
	public boolean isVisible() {
		return bottomPanel.getVisibility() == LinearLayout.VISIBLE;
	}
	
	public int getPanelHeight() {
		return bottomPanelHeight;
	}
	
	public void setMapLabel() {
		// refresh status of online/offline map tile set
		String sUsed = "---";
		if (A.getMapContent() != null && A.getMapContent().getActualMapLayer() != null) {			    	
	    	sUsed = A.getMapContent().getActualMapLayer().getMapLayerName();
	    	
	    	// set online offline state
			if (A.getMapContent().getActualMapLayer() instanceof FileMapLayer) {
				 // remove loaded from file string					
				if (sUsed.contains("(")) 
					sUsed = sUsed.substring(0, sUsed.indexOf("("));
				
				// The prefix depends on the first manager of getFileMapLayer, not on the layer
				// object tested just above.
				if (A.getMapContent().getFileMapLayer().getFirstManager() instanceof FileMapPsTypeOnline) {
					sUsed = "online - " + sUsed;
				} else {
					sUsed = "offline - " + sUsed;
				}		
			}
		}
		btnMapSelect.setText(sUsed);
		// postInvalidate requests a redraw and, unlike invalidate, may be called from a non-UI
		// thread.
		btnMapSelect.postInvalidate();
	}

	public void setPanel(boolean visible) {
		bottomPanel.setVisibility(visible ? LinearLayout.VISIBLE : LinearLayout.GONE);
		if (visible) {
			// The middle row shows only when a tab has filled it.
			topPanel.setVisibility(topPanel.getChildCount() > 0 ? LinearLayout.VISIBLE : LinearLayout.GONE);
		} else {
			topPanel.setVisibility(LinearLayout.GONE);
		}
		// Only the tab-row state is stored; the map button follows KEY_B_MAIN_LAYER_PANEL_VISIBLE
		// (default true), which this method reads but never writes.
		Settings.setPrefBoolean("KEY_B_MAIN_BOTTOM_PANEL_VISIBLE", visible);		
		btnMapSelect.setVisibility(Settings.getPrefBoolean("KEY_B_MAIN_LAYER_PANEL_VISIBLE", true) 
				? LinearLayout.VISIBLE : LinearLayout.GONE);
		
		// Example: tab row and middle row visible with the map button hidden gives 2 *
		// MenuButton.ROW_HEIGHT; with all three visible, Utils.getIdealLineHeight() is added on
		// top.
		bottomPanelHeight = 0;
		if (bottomPanel.getVisibility() == LinearLayout.VISIBLE)
			bottomPanelHeight += MenuButton.ROW_HEIGHT;
		if (topPanel.getVisibility() == LinearLayout.VISIBLE)
			bottomPanelHeight += MenuButton.ROW_HEIGHT;
		if (btnMapSelect.getVisibility() == LinearLayout.VISIBLE)
			bottomPanelHeight += Utils.getIdealLineHeight();
			
		// Called last, once visibility and bottomPanelHeight are final.
		A.getMapContent().afterZoomAction();
	}
		
	private void setTopPanel(MenuButton newBtn) {
		try {
			// Cleared first, so a click on an already pressed tab leaves the middle row empty.
			topPanel.removeAllViews();
			
			// press the chosen button, release the others
			for (MenuButton but : menuButtons) {
				// Trace: clicking Maps while Routes is pressed presses Maps, fills the row with
				// createLayoutMaps and releases Routes; clicking Maps again fails this check,
				// releases Maps, and setPanel hides the now empty row.
				if (but == newBtn && !but.isButtonPressed()) {
					but.initialize(true);
					
					// create content view
					GridLayout tmp = null;
					
				    if (but == btnMaps) {
				    	tmp = createLayoutMaps();
				    } else if (but == btnRoutes) {
				    	tmp = createLayoutRoutes();
				    } else if (but == btnPoints) {
				    	tmp = createLayoutPois();
				    } else if (but == btnTracks) {
				    	tmp = createLayoutTracks();
				    } else if (but == btnSettings) {
				    	tmp = createLayoutSettings();
				    }
				    // tmp is null only for a button that is not one of the five tabs, and then
				    // nothing is added.
				    if (tmp != null)
				    	topPanel.addView(tmp);
				    
				} else {
					but.initialize(false);
				}
			}
			
			// change whole panel
			setPanel(true);
					
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so the panel can be left partly rebuilt, with
			// no further handling.
			Logger.e(TAG, "setMiddleView(" + newBtn + "), e:" + e.toString());
		}
	}
	
	/**
	 * Builds fresh buttons on every call and binds them to numbered ActionsMan actions; the first
	 * three are toggles and the last is a plain button.
	 */
	private GridLayout createLayoutMaps() {
		MenuButton btnLayerOnline = new MenuButton(A.getMain(), 2);
		ActionsMan.getAction(30030).setToSmButtonToggle(btnLayerOnline);
		
		MenuButton btnLayerOffline = new MenuButton(A.getMain(), 2);
		ActionsMan.getAction(30040).setToSmButtonToggle(btnLayerOffline);

		MenuButton btnMaplayers = new MenuButton(A.getMain(), 2);
		ActionsMan.getAction(30050).setToSmButtonToggle(btnMaplayers);

		MenuButton btnSettings = new MenuButton(A.getMain(), 1);
		ActionsMan.getAction(20040).setToSmButton(btnSettings);
		
		GridLayout gridl = new GridLayout(A.getMain());
		gridl.addView(btnLayerOnline);
		gridl.addView(btnLayerOffline);
		gridl.addView(btnMaplayers);
		gridl.addView(btnSettings);
		return updateMenuLayout(gridl);
	}
		
	/**
	 * Three plain buttons, each bound to an ActionsMan action.
	 */
	private GridLayout createLayoutRoutes() {
		MenuButton btnLoadRoute = new MenuButton(A.getMain(), 1);
		ActionsMan.getAction(30090).setToSmButton(btnLoadRoute);
		
		MenuButton btnRoutes = new MenuButton(A.getMain(), 1);
		ActionsMan.getAction(20050).setToSmButton(btnRoutes);
		
		MenuButton btnRouteSettings = new MenuButton(A.getMain(), 1);
		ActionsMan.getAction(20110).setToSmButton(btnRouteSettings);
		
		GridLayout gridl = new GridLayout(A.getMain());
		gridl.addView(btnLoadRoute);
		gridl.addView(btnRoutes);
		gridl.addView(btnRouteSettings);
		return updateMenuLayout(gridl);		
	}
	
	private GridLayout createLayoutPois() {
		MenuButton btnBackup = null;
		
		// With no running service, the first slot is a plain button that opens dialog 1; otherwise
		// it is a toggle bound to action 20061. Either way the grid holds five buttons.
		if (A.getPoiManager().getCountRunningService() == 0) {
			btnBackup = new MenuButton(A.getMain(), 1);
			btnBackup.setButton(Loc.get(R.string.services),	R.drawable.ic_poifilter, 
					Loc.get(R.string.menu_points_cancel_desc));
			btnBackup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					A.getMain().showDialog(1);
				}
			});
		} else {
			btnBackup = new MenuButton(A.getMain(), 2);
			ActionsMan.getAction(20061).setToSmButtonToggle(btnBackup);
		}
		
		MenuButton btnPoiList = new MenuButton(A.getMain(), 1);
		ActionsMan.getAction(20060).setToSmButton(btnPoiList);
		
		MenuButton btnShowPoi = new MenuButton(A.getMain(), 2);
		ActionsMan.getAction(30060).setToSmButtonToggle(btnShowPoi);
		
		MenuButton btnAddFromCoord = new MenuButton(A.getMain(), 1);
		btnAddFromCoord.setButton(Loc.get(R.string.menu_points_coordinates),
				R.drawable.ic_viewposition, Loc.get(R.string.menu_points_coordinates_desc));
		btnAddFromCoord.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				GetCoordinates.callGetCoordinates(A.getMain(), 
						10103, Loc.get(R.string.save_point), false, true);
			}
		});
		
		MenuButton btnImportPoi = new MenuButton(A.getMain(), 1);
		btnImportPoi.setButton(Loc.get(R.string.menu_points_import), 
				R.drawable.ic_poiimport, Loc.get(R.string.menu_points_import_desc));
		btnImportPoi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(A.getMain(), FileBrowser.class);
				intent.putExtra("filter", FileBrowser.FILE_IMPORT);
				// Request code 10003 keeps this import's result apart from the track import, which
				// uses 10014.
				A.getMain().startActivityForResult(intent, 10003);				
			}
		});

		GridLayout gridl = new GridLayout(A.getMain());
		gridl.addView(btnBackup);
		gridl.addView(btnPoiList);
		gridl.addView(btnShowPoi);
		gridl.addView(btnAddFromCoord);
		gridl.addView(btnImportPoi);
		return updateMenuLayout(gridl);
	}
	
	private GridLayout createLayoutTracks() {		
		MenuButton btnTrackRecord = new MenuButton(A.getMain(), 1);
		ActionsMan.getAction(20080).setToSmButton(btnTrackRecord);
		
		// Runs after the record button is bound and passes A.getTrackContent().isRunning() as the
		// current state.
		ActionsMan.getAction(20080).reinitializeButtons(
				A.getTrackContent().isRunning());
		
		MenuButton btnTracksShow = new MenuButton(A.getMain(), 1);
		btnTracksShow.setButton(Loc.get(R.string.menu_tracks_show), 
				R.drawable.ic_trackshow, Loc.get(R.string.menu_tracks_show_desc));
		btnTracksShow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list opens only when getTrackCount(true) is above zero; otherwise a short
				// toast appears and nothing opens.
				if (TrackUtils.getTrackCount(true) > 0) {
					Intent intent = new Intent(A.getMain(), TrackListScreen.class);
					intent.putExtra("show", true);
					A.getMain().startActivity(intent);
				} else {
					Toast.makeText(A.getMain(), Loc.get(R.string.no_tracks_available), Toast.LENGTH_SHORT).show();
				}				
			}
		});

		MenuButton btnTrackSettings = new MenuButton(A.getMain(), 1);
		ActionsMan.getAction(20010).setToSmButton(btnTrackSettings);
		
		MenuButton btnTrackImport = new MenuButton(A.getMain(), 1);
		btnTrackImport.setButton(Loc.get(R.string.menu_points_import), 
				R.drawable.ic_trackimport, Loc.get(R.string.menu_points_import_desc));
		btnTrackImport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(A.getMain(), FileBrowser.class);
				intent.putExtra("filter", FileBrowser.FILE_IMPORT);
				A.getMain().startActivityForResult(intent, 10014);				
			}
		});

		
		GridLayout gridl = new GridLayout(A.getMain());
		gridl.addView(btnTrackRecord);
		gridl.addView(btnTracksShow);
		gridl.addView(btnTrackSettings);
		gridl.addView(btnTrackImport);
		
		return updateMenuLayout(gridl);
	}
	
	/**
	 * Five buttons: two open dialogs directly, one starts SettingsView, and two are bound to
	 * ActionsMan actions.
	 */
	private GridLayout createLayoutSettings() {		
		MenuButton btnInfo = new MenuButton(A.getMain(), 1);
		btnInfo.setButton(Loc.get(R.string.menu_settings_about), 
				R.drawable.ic_infomenu, Loc.get(R.string.menu_settings_about_desc));
		btnInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				A.getMain().showDialog(4);
			}
		});
		
		MenuButton btnHelp = new MenuButton(A.getMain(), 1);
		btnHelp.setButton(Loc.get(R.string.menu_settings_help), 
				R.drawable.ic_helpmenu, Loc.get(R.string.menu_settings_help_desc));
		btnHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				A.getMain().showDialog(2);
			}
		});
		
		MenuButton btnQuit = new MenuButton(A.getMain(), 1);
		ActionsMan.getAction(20090).setToSmButton(btnQuit);
				
		MenuButton btnSettings = new MenuButton(A.getMain(), 1);
		btnSettings.setButton(Loc.get(R.string.menu_settings_settings), 
				R.drawable.ic_processmenu, Loc.get(R.string.menu_settings_settings_desc));
		btnSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(A.getMain(), SettingsView.class);
				A.getMain().startActivity(intent);
			}
		});

		MenuButton btnSettingsLayer = new MenuButton(A.getMain(), 1);
		ActionsMan.getAction(20020).setToSmButton(btnSettingsLayer);
		
		GridLayout gridl = new GridLayout(A.getMain());
		gridl.addView(btnInfo);
		gridl.addView(btnHelp);
		gridl.addView(btnQuit);
		gridl.addView(btnSettings);
		gridl.addView(btnSettingsLayer);
		return updateMenuLayout(gridl);
	}
	
	/**
	 * Resets the item count from the real child count, then sets full width and a height of
	 * getNumRows() * MenuButton.ROW_HEIGHT, so three rows give 3 * ROW_HEIGHT.
	 */
	private GridLayout updateMenuLayout(GridLayout gridl) {
		gridl.setItemsCount(gridl.getChildCount(), 1);
		gridl.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 
				gridl.getNumRows() * MenuButton.ROW_HEIGHT)); 
		return gridl;
	}
}
