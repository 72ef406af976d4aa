/*
 * Keeps strings in one private preferences file, "thermosense", so every instance sees the same
 * values.
 */
package app.geo.thermosense.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in SharedPreferences across starts of the app: the counters' date and the
 * daily high / modreate / low counts.
 */
public class ShardPrefrence {
    private final SharedPreferences sharedPreferences;

    public ShardPrefrence(Context context) {
        sharedPreferences = context.getSharedPreferences("thermosense", Context.MODE_PRIVATE);
    }

    /** Returns "" for a key that was never saved. */
    public String getData(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void saveData(String key, String value) {
        // apply updates memory at once and writes to disk later, so a getData right after sees the
        // new value.
        sharedPreferences.edit().putString(key, value).apply();
    }
}
