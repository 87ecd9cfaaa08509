/*
 * Offers the paired Bluetooth devices as list choices, shown by name and saved by address, with
 * the list built once in the constructor.
 */
package com.vallerel.ntripclient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.Set;

public class BluetoothDevicePreference extends ListPreference {

    public BluetoothDevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // List the paired devices by name, storing their addresses as values
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter, no entries are set.
        if (bta != null) {
            Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();

            CharSequence[] entries = new CharSequence[pairedDevices.size()];
            CharSequence[] entryValues = new CharSequence[pairedDevices.size()];
            int idx = 0;
            for (BluetoothDevice bt : pairedDevices) {
                // Devices lacking a name or address are skipped, so idx can end below the set
                // size.
                if (bt.getName() == null || bt.getAddress() == null) continue;
                entries[idx] = bt.getName();
                entryValues[idx] = bt.getAddress();
                idx++;
            }

            // Trims the unused tail: three paired devices with one nameless give idx 2 and
            // two-element arrays.
            setEntries(Arrays.copyOf(entries, idx));
            setEntryValues(Arrays.copyOf(entryValues, idx));
        }

    }
}
