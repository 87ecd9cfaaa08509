/*
 * Shows the settings screen built from R.xml.preferences and enables the "premium" group only when
 * the intent that launched it carries true. It shows the device ID under the unlock code entry and
 * opens SelectProfile from the "profiles" entry. When SelectProfile reports that a profile was
 * loaded, ShowPreferences runs again and rebuilds the whole screen from the values now in the
 * default SharedPreferences.
 */
package com.vallerel.ntripclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

/**
 * Settings screen. The premium settings can be changed only when MainActivity passes
 * mSubscribedToPremiumFeatures as true.
 */
public class EditPreferences extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShowPreferences();
    }

    // Inflated again after a profile load, so every field shows the values now stored.
    void ShowPreferences() {
        // On a rebuild the existing entries are removed first, so addPreferencesFromResource does
        // not add every entry a second time to the same screen.
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().removeAll();
        }
        addPreferencesFromResource(R.xml.preferences);

        // A launch without this extra reads false, which leaves every premium entry disabled.
        boolean subscribed = getIntent().getBooleanExtra("mSubscribedToPremiumFeatures", false);
        // R.xml.preferences must hold a PreferenceGroup keyed "premium", or the cast and the loop
        // below fail. Only its direct children are enabled or disabled here.
        PreferenceGroup premium = (PreferenceGroup) findPreference("premium");
        for (int i = 0; i < premium.getPreferenceCount(); i++) {
            premium.getPreference(i).setEnabled(subscribed);
        }

        // The unlock code is issued for this device's ID.
        findPreference("unlockcode").setSummary("Device ID: " + PreferenceManager.getDefaultSharedPreferences(this).getString("UUID", ""));

        findPreference("profiles").setOnPreferenceClickListener(preference -> {
            // Request code 1 is the one onActivityResult checks for, so any other request never
            // triggers a rebuild.
            startActivityForResult(new Intent(this, SelectProfile.class), 1);
            return true;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SelectProfile answers RESULT_OK after a load, with the values only in the settings.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // A cancelled or other result leaves the screen as it is.
            ShowPreferences();
        }
    }
}
