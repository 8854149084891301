/*
 * Reads and writes the app's settings in the default SharedPreferences, giving each key a fallback
 * value. Several numeric settings are stored as strings and parsed on every read, so a stored
 * value that is not a number throws NumberFormatException. One shared object is reached through
 * instance(), which builds it from iLightr.instance on first use. The public constructor also
 * assigns instance, so the most recently constructed object is the one returned.
 */
package com.lanvenix.ilightr.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvenix.ilightr.iLightr;

public class Preferences {

    public static final String FlameColorDefaultResource = "flame";

    public static final int SparkingOddsPercentEveryTimeDefaultsValue = 100;
    public static final int SparkingOddsPercentOption1DefaultsValue = 50;
    public static final int SparkingOddsPercentOption2DefaultsValue = 12;
    public static final int SparkingOddsPercentOption3DefaultsValue = 2;
    public static final int defaultWhipSensitivity = 4;

    private static final String PREF_CASE_SELECTION = "pref_case_selection";

    public static Preferences instance;

    private final SharedPreferences sharedPreferences;

    public static synchronized Preferences instance() {
        if (instance == null) {
            instance = new Preferences(iLightr.instance);
        }
        return instance;
    }

    public Preferences(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        instance = this;
    }

    /**
     * The value is stored as a string, so "12" reads as 12 and an unset key reads as 100.
     */
    public int getSparkingOddsPercent() {

        String sparkingOddsPercent = sharedPreferences.getString("pref_sparks",
                Integer.toString(SparkingOddsPercentEveryTimeDefaultsValue));

        return Integer.parseInt(sparkingOddsPercent);
    }

    public String getFlameColorResourceName() {

        String flameColorResourceName = sharedPreferences.getString("pref_flame_color",
                FlameColorDefaultResource);

        return flameColorResourceName;
    }

    public boolean showTitleMovie() {
        return sharedPreferences.getBoolean("pref_show_title_video", true);
    }

    /**
     * Returns null until a case has been saved.
     */
    public String getSelectedCaseName() {
        return sharedPreferences.getString(PREF_CASE_SELECTION, null);
    }

    public void setSelectedCaseName(String caseName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_CASE_SELECTION, caseName);
        editor.commit();
    }

    public boolean playSoundEffects() {
        return sharedPreferences.getBoolean("pref_sound_effects", true);
    }

    /**
     * Parsed as a float: the default "4" reads as 4.0.
     */
    public float getWhipSensitivity() {

        String whipSensitivity = sharedPreferences.getString("pref_sensitivity",
                Integer.toString(defaultWhipSensitivity));

        return Float.parseFloat(whipSensitivity);
    }

    /**
     * The default sensitivity is 16, so the microphone counts as enabled until the setting is
     * moved to 0.
     */
    public boolean microphoneEnabled() {
        return getMicrophoneSensitivity() != 0; // off when at 0
    }

    public int getMicrophoneSensitivity() {
        return sharedPreferences.getInt("pref_microphone_sensitivity", 16);
    }

    /**
     * Reading also clears the flag: the first call returns true and stores false, and every later
     * call returns false.
     */
    public boolean isFirstLaunch() {
        final String pref = "pref_first_launch";
        boolean firstLaunch = sharedPreferences.getBoolean(pref, true);
        if (firstLaunch) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(pref, false);
            editor.commit();
        }
        return firstLaunch;
    }

    /**
     * This is the same key whose checkbox SettingsActivity uses to schedule or cancel the daily
     * update alarm.
     */
    public boolean automaticallyDownloadUpdates() {
        return sharedPreferences.getBoolean("pref_new_cases_notify", false);
    }
    
}
