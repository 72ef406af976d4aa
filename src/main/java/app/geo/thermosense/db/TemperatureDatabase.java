/*
 * Room database holding only the Temperature table, with one instance per process built on first
 * request.
 */
package app.geo.thermosense.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {Temperature.class}, version = 1, exportSchema = false)
public abstract class TemperatureDatabase extends RoomDatabase {
    private static TemperatureDatabase instance;

    public abstract TemperatureDao getTempDao();

    // synchronized keeps two threads from building two databases; the application context keeps
    // the singleton from holding an activity.
    public static synchronized TemperatureDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), TemperatureDatabase.class, "temperature_db").build();
        }
        return instance;
    }
}
