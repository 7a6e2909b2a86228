/*
 * Keeps a registry of tile providers keyed by provider number and tracks which one is active. The
 * constructor registers the blank provider, then restores the active choice saved in settings. If
 * that saved number is not registered, it falls back to DEFAULT_ACTIVE_PROVIDER.
 */
package weltatra.android.smartmaps.maps.online;

import java.util.Enumeration;
import java.util.Hashtable;

import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Logger;

public class OnlineManager {

	private static final String TAG = "OnlineManager";

	public static final String BLANK_MAP_URL = "blankMap";
	
	/**
	 * Mutable rather than final. It is read both as the settings default and as the fallback in
	 * setActiveProvider.
	 */
	public static int DEFAULT_ACTIVE_PROVIDER;
	
	// providers hashtable
	private Hashtable<Integer, OnlineProvider> providers;
	
	// active provider
	private OnlineProvider activeProvider;
	
	public OnlineManager() {
		providers = new Hashtable<Integer, OnlineProvider>();
		
		try {
			// Blank provider: zoom 8 to 28 and 256-pixel tiles. Its tile path replaces the {c}
			// slot of the URL template.
			providers.put(OnlineProvider.PROVIDER_BLANK, new OnlineProviderMapnik(OnlineProvider.PROVIDER_BLANK, OnlineProvider.PROVIDER_BLANK, "Blank",
					8, 28, 256,
					BLANK_MAP_URL + "/{c}.png",	
					"{z}/{x}/{y}",
					"{z}"));
			
			// restore the last active provider
			setActiveProvider(Settings.getPrefInt(
					"KEY_I_MAP_ONLINE_LAST_ACTIVE_PROVIDER",
					DEFAULT_ACTIVE_PROVIDER));
			if (activeProvider == null)
				setActiveProvider(DEFAULT_ACTIVE_PROVIDER);
		} catch (Exception e) {
			// A failure is only logged. The object is still constructed, possibly with no active
			// provider.
			Logger.e(TAG, "loadMapnikProviders()", e);
		}
	}
	
	public OnlineProvider getProvider(int mapProviderType) {
		return providers.get(mapProviderType);
	}
	
	public OnlineProvider getActiveProvider() {
		// Falls back lazily to the blank provider, so callers get a provider whenever the blank
		// one is registered.
		if (activeProvider == null)
			activeProvider = providers.get(OnlineProvider.PROVIDER_BLANK);
		
		return activeProvider;
	}
	
	public void setActiveProvider(int mapProviderType) {
		activeProvider = getProvider(mapProviderType);
		
		// An unregistered number is redirected to the default provider.
		if (activeProvider == null)
			setActiveProvider(DEFAULT_ACTIVE_PROVIDER);
	}
	
	public Enumeration<OnlineProvider> getProviders() {
		return providers.elements();
	}
}
