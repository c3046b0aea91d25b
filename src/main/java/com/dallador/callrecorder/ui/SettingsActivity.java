/*
 * Shows the settings screen. onCreate applies the saved language, then places SettingsFragment in
 * the container. The fragment inflates the preferences from XML and binds the "RECORDING_TYPE"
 * summary, so the label of the chosen list entry shows under it and stays current as it changes.
 * The toolbar's home item closes the activity.
 */
package com.dallador.callrecorder.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;

import com.dallador.callrecorder.util.AppUtils;
import com.dallador.callrecorder.util.PreferenceStore;
import com.devabdell.callrecorder.automaticrecorder.R;

/**
 * Settings screen that hosts {@link SettingsFragment}.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language is applied before setContentView so that the layout and title are inflated
        // with the chosen locale's strings.
        AppUtils.setLanguage(this, PreferenceStore.getInt(this, "LANGUAGE_POS"));
        setContentView(R.layout.activity_settings);
        setTitle(getResources().getString(R.string.action_settings));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, new SettingsFragment());
        ft.commit();

    }


    /**
     * Updates a preference's summary to show its current value.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            }

            // Returning true accepts the new value so it is saved. Preferences that are not lists
            // keep their summary unchanged.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value.
     *
     * @see #summaryUpdater
     */
    private static void bindSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryUpdater);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryUpdater.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * setHasOptionsMenu lets the toolbar's home item reach onOptionsItemSelected, which finishes
     * the activity. Other items go to the superclass.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_settings, rootKey);
            setHasOptionsMenu(true);

            // The stored value is read with getString, with "" as the default. An unset or unknown
            // value finds no entry, so the summary is set to null.
            bindSummary(findPreference("RECORDING_TYPE"));

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
