/*
 * Room generates the implementation: insert adds one row, and getAll returns every row with no
 * ordering clause.
 */
package app.geo.thermosense.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TemperatureDao {
    @Insert
    void insert(Temperature temperature);

    @Query("SELECT * FROM Temperature")
    List<Temperature> getAll();
}
