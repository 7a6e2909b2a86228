package weltatra.android.smartmaps.gui.extensions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import weltatra.android.smartmaps.settings.ColorPreference;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;

/**
 * Base of the settings screens built in code. Every change of a stored preference is reported to
 * onKeyChanged while the screen is shown. When it finishes, a requested factory reset clears all
 * preferences, and a reset or a requested restart starts the application again.
 */
public abstract class CustomPreferenceActivity extends PreferenceActivity {

	protected boolean needRestart;
	private boolean needFactoryReset;

	// kept in a field: the preferences hold their listeners only weakly
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			onKeyChanged(key);
		}
	};

	/**
	 * Applies the changed preference to the running application.
	 */
	public abstract void onKeyChanged(String key);

	public void setNeedRestart() {
		needRestart = true;
	}

	public void setNeedFactoryReset() {
		needFactoryReset = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Settings.screenOrientation);
	}

	@Override
	public void onStart() {
		super.onStart();
		CustomActivity.customOnStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// registered only while shown: building the screen stores the defaults, which are no change
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefListener);
		CustomActivity.customOnResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener);
		CustomActivity.customOnPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		CustomActivity.customOnStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CustomActivity.customOnDestroy(this);
		if (isFinishing() && A.getMain() != null) {
			if (needFactoryReset)
				Settings.clearAllPreferences();
			if (needRestart || needFactoryReset)
				A.getMain().restart();
		}
	}

	////////////////////////////////////////////////////
	//////////// BUILDING HELPERS //////////////////////

	protected PreferenceScreen createPreferenceScreen(Context context, int title) {
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
		screen.setTitle(Loc.get(title));
		return screen;
	}

	protected PreferenceCategory addNewPreferenceCategory(Context context, int title, PreferenceScreen root) {
		PreferenceCategory category = new PreferenceCategory(context);
		category.setTitle(Loc.get(title));
		root.addPreference(category);
		return category;
	}

	/**
	 * Sets the summary shown for the screen in the list of sections.
	 */
	protected PreferenceScreen init(PreferenceScreen root, int summary) {
		root.setSummary(Loc.get(summary));
		return root;
	}

	private void setUp(PreferenceCategory category, Preference pref, int title, int summary, String key,
			Object defaultValue, OnPreferenceChangeListener listener) {
		pref.setTitle(Loc.get(title));
		pref.setSummary(Loc.get(summary));
		pref.setKey(key);
		pref.setDefaultValue(defaultValue);
		if (listener != null)
			pref.setOnPreferenceChangeListener(listener);
		category.addPreference(pref);
	}

	protected CheckBoxPreference addCheckBoxPreference(PreferenceCategory category, int title, int summary,
			String key, boolean defaultValue) {
		return addCheckBoxPreference2(category, title, summary, key, defaultValue, null);
	}

	protected CheckBoxPreference addCheckBoxPreference(PreferenceCategory category, int title, int summary,
			String key, boolean defaultValue, OnPreferenceChangeListener listener) {
		return addCheckBoxPreference2(category, title, summary, key, defaultValue, listener);
	}

	protected CheckBoxPreference addCheckBoxPreference2(PreferenceCategory category, int title, int summary,
			String key, boolean defaultValue, OnPreferenceChangeListener listener) {
		CheckBoxPreference pref = new CheckBoxPreference(this);
		setUp(category, pref, title, summary, key, defaultValue, listener);
		return pref;
	}

	protected EditTextPreference addEditTextPreference(PreferenceCategory category, int title, int summary,
			String key, String defaultValue, int inputType) {
		return addEditTextPreference(category, title, summary, key, defaultValue, inputType, null);
	}

	protected EditTextPreference addEditTextPreference(PreferenceCategory category, int title, int summary,
			String key, String defaultValue, int inputType, OnPreferenceChangeListener listener) {
		EditTextPreference pref = new EditTextPreference(this);
		pref.getEditText().setInputType(inputType);
		pref.setDialogTitle(Loc.get(title));
		setUp(category, pref, title, summary, key, defaultValue, listener);
		return pref;
	}

	protected EditTextPreference addEditTextPreferenceR(PreferenceCategory category, int title, int summary,
			String key, String defaultValue, int inputType) {
		return addEditTextPreferenceR(category, title, summary, key, defaultValue, inputType, null);
	}

	/**
	 * Like addEditTextPreference, but the summary also shows the stored value, refreshed when an
	 * accepted change is stored.
	 */
	protected EditTextPreference addEditTextPreferenceR(PreferenceCategory category, int title, final int summary,
			final String key, final String defaultValue, int inputType, final OnPreferenceChangeListener listener) {
		final EditTextPreference pref = addEditTextPreference(category, title, summary, key, defaultValue,
				inputType, new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean accepted = listener == null || listener.onPreferenceChange(preference, newValue);
				if (accepted)
					preference.setSummary(Loc.get(summary) + " (" + newValue + ")");
				return accepted;
			}
		});
		pref.setSummary(Loc.get(summary) + " (" + Settings.getPrefString(key, defaultValue) + ")");
		return pref;
	}

	protected ListPreference addListPreference(PreferenceCategory category, int title, int summary, String key,
			String defaultValue, CharSequence[] entries, CharSequence[] values) {
		return addListPreference(category, title, summary, key, defaultValue, entries, values, null);
	}

	protected ListPreference addListPreference(PreferenceCategory category, int title, int summary, String key,
			String defaultValue, CharSequence[] entries, CharSequence[] values, OnPreferenceChangeListener listener) {
		ListPreference pref = new ListPreference(this);
		pref.setEntries(entries);
		pref.setEntryValues(values);
		pref.setDialogTitle(Loc.get(title));
		setUp(category, pref, title, summary, key, defaultValue, listener);
		return pref;
	}

	protected ColorPreference addColorPreference(PreferenceCategory category, int title, int summary, String key,
			int defaultValue) {
		return addColorPreference(category, title, summary, key, defaultValue, null);
	}

	protected ColorPreference addColorPreference(PreferenceCategory category, int title, int summary, String key,
			int defaultValue, OnPreferenceChangeListener listener) {
		ColorPreference pref = new ColorPreference(this);
		setUp(category, pref, title, summary, key, defaultValue, listener);
		return pref;
	}
}
