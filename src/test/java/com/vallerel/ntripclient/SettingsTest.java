/*
 * Checks the settings screen and connection profiles. EditPreferences opens from the settings
 * icon, lists bonded Bluetooth devices, and enables paid settings only for paying users.
 * SelectProfile saves the current connection settings under a name, loads them back, and deletes
 * profiles kept one per line in the ntripProfiles preference. An unlock code that is empty or
 * wrong leaves the app unpaid.
 */
package com.vallerel.ntripclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

public class SettingsTest extends AppTest {

    /**
     * Every key a profile holds, each with a value unlike its default, so a load that skips a
     * field shows.
     */
    static final String PROFILE = "networkprotocol=ntripv1;ntripcasterip=127.0.0.2;ntripcasterport=2102;ntripusername=u;"
            + "ntripstream=S;ntriplocation=manual;ntriplatitude=1.5;ntriplongitude=-2.5";

    @Test
    public void settingsOpenFromTheIconWithPairedDevicesAndPaidSettingsOnlyWhenPaid() {
        // A bonded device must appear in the list by its name, with its address as the stored
        // value.
        BluetoothDevice receiver = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(receiver).setName("GNSS");
        shadowOf(receiver).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(receiver));
        host = AppHost.Launch();
        for (boolean paid : new boolean[]{false, true}) {
            host.activity.mSubscribedToPremiumFeatures = paid;
            host.Tap(R.id.SettingsIcon);
            EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
            BluetoothDevicePreference devices = (BluetoothDevicePreference) settings.findPreference("bluetoothmac");
            assertArrayEquals(new CharSequence[]{"GNSS"}, devices.getEntries());
            assertArrayEquals(new CharSequence[]{"00:11:22:33:44:55"}, devices.getEntryValues());
            assertEquals(paid, settings.findPreference("PremiumEnableGradeControl").isEnabled());
            assertEquals(paid, settings.findPreference("GridNav_DisplayMode").isEnabled());
            // Connection settings stay enabled whether or not the user has paid.
            assertTrue(settings.findPreference("ntripcasterip").isEnabled());
        }
    }

    @Test
    public void aSavedProfileLoadsBackEveryFieldAndTheSettingsShowIt() {
        AppHost.Settings(PROFILE);
        // ';' separates profile fields and %3B is its escape, so both must come back unchanged
        // after saving and loading.
        Prefs().edit().putString("ntrippassword", "p;%3B").commit(); // a ';' and its own escape in a field
        EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
        Preference profilesEntry = settings.findPreference("profiles");
        profilesEntry.getOnPreferenceClickListener().onPreferenceClick(profilesEntry);
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        SelectProfile profiles = Robolectric.buildActivity(SelectProfile.class, request.intent).setup().get();

        // Before any profile exists, position 0 is the save entry.
        profiles.mainListView.performItemClick(null, 0, 0); // "Save Current Settings"
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Home;1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the pending main-looper work so the list shows the new profile.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home;1", profiles.listAdapter.getItem(0));

        // Every field is overwritten, so the load below must restore each one.
        AppHost.Settings("networkprotocol=none;ntripcasterip=x;ntripcasterport=1;ntripusername=x;ntrippassword=x;"
                + "ntripstream=x;ntriplocation=auto;ntriplatitude=0;ntriplongitude=0");
        // Position 0 now loads the saved profile, and the picker returns RESULT_OK.
        profiles.mainListView.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(profiles).getResultCode());
        for (String pair : PROFILE.split(";")) {
            // Comparing key=value pairs makes a failure name the key that is wrong.
            assertEquals(pair, pair.split("=")[0] + "=" + Prefs().getString(pair.split("=")[0], null));
        }
        assertEquals("p;%3B", Prefs().getString("ntrippassword", null));
        // Passing the result back makes the settings screen show the loaded values.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("127.0.0.2", ((EditTextPreference) settings.findPreference("ntripcasterip")).getText());
    }

    @Test
    public void deletingAProfileLeavesTheOthers() {
        // Two profiles, each a line of ten ';'-separated fields with the name first.
        Prefs().edit().putString("ntripProfiles", "A;none;h;1;;;;auto;;\nB;ntripv1;h2;2;u;p;s;auto;;\n").commit();
        SelectProfile profiles = Robolectric.buildActivity(SelectProfile.class).setup().get();
        profiles.mainListView.getOnItemLongClickListener().onItemLongClick(profiles.mainListView, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only A's line is removed, and B's stays exactly as it was.
        assertEquals("B;ntripv1;h2;2;u;p;s;auto;;\n", Prefs().getString("ntripProfiles", ""));
        assertEquals(2, profiles.listAdapter.getCount());
        assertEquals("B", profiles.listAdapter.getItem(0));
    }

    @Test
    public void anEmptyOrWrongUnlockCodeLeavesTheAppUnpaid() {
        // Both an empty code and a wrong one must leave premium features locked.
        for (String code : new String[]{"", "c2lnbmVkIGJ5IG5vYm9keQ=="}) {
            Prefs().edit().putString("UUID", "0f8fad5b-d9cb-469f-a165-70867728950e").putString("unlockcode", code).commit();
            host = AppHost.Launch();
            assertFalse(host.activity.mSubscribedToPremiumFeatures);
        }
    }
}
