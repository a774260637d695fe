/*
 * Reads and writes values in the app's default SharedPreferences, fetched from the application
 * context on each call. The typed getter or setter is chosen from the runtime class of the value,
 * and lists are stored as strings produced by SerializationUtils.
 */
package app.util;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.briderio.overlayvideoimage.OverlayMediaApplication;

import java.io.IOException;
import java.util.ArrayList;

public class PreferencesStore {
    public static Object getPreference(String key, Object defaultValue) {
        final SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(OverlayMediaApplication.getAppContext());
        // The default's type selects the getter, so it must match the stored type: a stored
        // Integer read with a Long default throws ClassCastException. A null default, or one of
        // any other type, returns the empty string.
        if (defaultValue instanceof String) {
            return mSettings.getString(key, defaultValue.toString());
        } else if (defaultValue instanceof Integer) {
            return mSettings.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Float) {
            return mSettings.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return mSettings.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return mSettings.getLong(key, (Long) defaultValue);
        } else
            return "";
    }

    public static void putPreference(String key, Object value) {
        final SharedPreferences.Editor mSettings = PreferenceManager.getDefaultSharedPreferences(OverlayMediaApplication.getAppContext()).edit();
        // Only String, Integer, Float and Boolean values are written; for any other type, apply
        // still runs on an empty edit. apply saves asynchronously.
        if (value instanceof String) {
            mSettings.putString(key, value.toString());
        } else if (value instanceof Integer) {
            mSettings.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            mSettings.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            mSettings.putBoolean(key, (Boolean) value);
        }

        mSettings.apply();
    }

    public static void putArrayList(String key, ArrayList arrayList) {
        final SharedPreferences.Editor mSettings = PreferenceManager.getDefaultSharedPreferences(OverlayMediaApplication.getAppContext()).edit();
        try {
            // If serialization fails, the stack trace is printed and the key keeps its old value,
            // since apply then commits an empty edit.
            mSettings.putString(key, SerializationUtils.serializeToString(arrayList));
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSettings.apply();
    }

    public static ArrayList getArrayList(String key){
        final SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(OverlayMediaApplication.getAppContext());
        ArrayList arrayList = null;

        try {
           // A missing key falls back to a serialized empty list, so it reads as an empty
           // ArrayList. A stored empty string, or a failed read, gives null.
           arrayList = (ArrayList) SerializationUtils.deserializeFromString(
                    mSettings.getString(key, SerializationUtils.serializeToString(new ArrayList())));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return arrayList;
    }
}
