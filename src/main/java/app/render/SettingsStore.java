/*
 * Reads and writes small settings through two SharedPreferences files. All writes go to
 * "settingsMessage". Int, float and string reads look there first and fall back to "settings",
 * while boolean reads use only "settingsMessage". Missing keys read as 0, false or null, and the
 * OrNull variants return null so that absence can be told apart from a stored zero or false.
 */
package app.render;

import android.content.Context;
import android.content.SharedPreferences;

class SettingsStore {
    /**
     * Returns null when the key is absent, else its stored boolean; as with any SharedPreferences
     * getter, a key stored under another type throws ClassCastException.
     */
    static Boolean readBooleanOrNull(String name, Context context){
        final String NAME="settingsMessage";
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (settings.contains(name) ) {
            return(settings.contains(name) && settings.getBoolean(name, false));
        } else {
            return null;
        }
    }

    static void writeInt(String name, Context context, int value) {
        final String NAME="settingsMessage";
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new value.
        editor.apply();
    }

    static void writeString(String name, Context context, String value) {
        final String NAME="settingsMessage";
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        editor.apply();
    }

    static void writeBoolean(String name, Context context, boolean value) {
        final String NAME="settingsMessage";
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    static Boolean readBoolean(String name, Context context) {
        final String NAME="settingsMessage";
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // An absent key reads as false, so unlike readBooleanOrNull, a stored false and no value
        // look the same.
        return(settings.contains(name) && settings.getBoolean(name, false));
    }

    static int readInt(String name, Context context) {
        SharedPreferences settingsMessage = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        // A key present in "settingsMessage" hides the same key in "settings"; writes never touch
        // "settings", so a value there only matters until the key is written once.
        if(settingsMessage.contains(name)){
            return settingsMessage.getInt(name, 0);
        }else {
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if (settings.contains(name)) {
                return settings.getInt(name, 0);
            } else {
                return 0;
            }
        }
    }
    /**
     * Same lookup order as readInt, but a key absent from both files gives null rather than 0.
     */
    static Integer readIntOrNull(String name, Context context) {
        SharedPreferences settingsMessage = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        if(settingsMessage.contains(name)){
            return settingsMessage.getInt(name, 0);
        }else {
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if (settings.contains(name)) {
                return settings.getInt(name, 0);
            } else {
                return null;
            }
        }
    }

    static String readString(String name, Context context) {
        SharedPreferences settingsMessage = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        if(settingsMessage.contains(name)){
            return settingsMessage.getString(name, null);
        }else {
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if (settings.contains(name)) {
                return settings.getString(name, null);
            } else {
                return null;
            }
        }
    }

    /**
     * Same two-file lookup order; a key absent from both reads as 0.
     */
    static float readFloat(String name, Context context) {
        SharedPreferences settingsMessage = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        if(settingsMessage.contains(name)){
            return settingsMessage.getFloat(name, 0);
        }else {
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if (settings.contains(name)) {
                return settings.getFloat(name, 0);
            } else {
                return 0;
            }
        }
    }

}
