/*
 * Checks the stored unlock code against this device by passing the stored device ID, the stored
 * code and the app's public key to MainActivity.verifyPurchase, and turns a failure in that check
 * into a plain false.
 */
package com.vallerel.ntripclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;

public class Constants {

    /** The app's own public key (X.509, Base64), for purchases and unlock codes alike. */
    static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgoVSKZaSRFN6nR3sajHANH2mUwOGb4oNWPzphzcbxGJWHHWtaVj6ZcAW+d8zJHvN/YyRcPLa9N1bRT1a/Nc3mGfWkBKd9YM8Jwq5LTUhkgAxsTWNRl4rt+uBJSsL3PZFBlZgsjjvHSU8V+swTmP6r9sgYi4oYI/ocMm6Vunuex2NPhkG/jh7ETLkUDGJZEy1QYfEipZGFEau5H+Y3wcVAAf5D2QUWSTRbqRH/GstpZbqU2WuD52V2S/9qvtkhwNvKvbd1akr70gD55qkHinBk/TzHLJE8iJ83XS8DTadw1fpcZTnuOTPCIxxDqDjgakmZZdk0ZOR/1t02E57wzDhoQIDAQAB";

    /**
     * True only when the "unlockcode" setting holds the maker's SHA1withRSA signature (Base64) of
     * this device's "UUID" setting.
     */
    public static boolean IsUnlockCodeValid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Settings that were never stored read as empty strings, so the check still runs with
            // them. The trim drops spaces or line breaks around a pasted code, which would
            // otherwise make the Base64 signature fail to match.
            return MainActivity.verifyPurchase(BASE64_PUBLIC_KEY, prefs.getString("UUID", ""), prefs.getString("unlockcode", "").trim());
        } catch (IOException e) {
            // When the check fails with an error, the result is treated as no valid code.
            return false;
        }
    }
}
