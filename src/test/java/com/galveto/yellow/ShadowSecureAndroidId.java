/*
 * Makes Settings.Secure answer ANDROID_ID in tests with a random 16-digit hex value, created on
 * first read and then stored. Every other setting goes straight to the ordinary settings shadow.
 */
package com.galveto.yellow;

import android.content.ContentResolver;
import android.provider.Settings;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part that Robolectric 4.18.1 leaves out: the device's Settings.Secure.ANDROID_ID,
 * which Android always holds, a random 64-bit number in hex made once for the device. Registered
 * for every run in robolectric.properties.
 */
@Implements(Settings.Secure.class)
public class ShadowSecureAndroidId extends ShadowSettings.ShadowSecure {

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        // The id is generated only when none is stored yet, so repeated reads return the same id
        // until reset. The %016x format zero-pads, so a small long still gives 16 digits.
        if (Settings.Secure.ANDROID_ID.equals(name) && ShadowSettings.ShadowSecure.getString(resolver, name) == null) {
            putString(resolver, name, String.format("%016x", new SecureRandom().nextLong()));
        }
        return ShadowSettings.ShadowSecure.getString(resolver, name);
    }

    @Resetter
    public static void reset() {
        // Clearing the stored settings also drops the id, so the next test reads a fresh one.
        ShadowSettings.ShadowSecure.reset();
    }
}
