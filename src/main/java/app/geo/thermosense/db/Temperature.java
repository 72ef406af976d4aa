/*
 * Room entity: each field is a column of the Temperature table, and rows are built through the
 * constructor.
 */
package app.geo.thermosense.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored reading. Only the slot of its band holds text: low, high or modreate; the others
 * are "".
 */
@Entity
public class Temperature {
    /**
     * The constructor leaves it at 0, so Room treats it as unset and assigns the next id on
     * insert.
     */
    @PrimaryKey(autoGenerate = true)
    int id;
    private String low;
    private String high;
    private String modreate;
    private String timestamp;
    String address;

    public Temperature(String low, String high, String modreate, String timestamp, String address) {
        this.low = low;
        this.high = high;
        this.modreate = modreate;
        this.timestamp = timestamp;
        this.address = address;
    }

    public String getLow() {
        return low;
    }

    public String getHigh() {
        return high;
    }

    public String getModreate() {
        return modreate;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
