package hr.welralor.tportal.taplikacije.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import hr.welralor.tportal.taplikacije.HTWidgetApp;

/**
 * Static access to the app's default SharedPreferences, which hold the stored promotion set
 * ("promotions"), its "rotate" flag and each widget's shown index ("last_<wid>").
 */
public class Preferences {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(HTWidgetApp.getInstance());
    }

    /**
     * True while no promotion set has been stored yet.
     */
    public static boolean isFirstTime() {
        return getString("promotions", null) == null;
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
