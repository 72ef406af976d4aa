/*
 * Gives the first day of a range counting back from the current date; the public methods only pick
 * the day count passed to daysBack.
 */
package app.geo.thermosense.db;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Start days of the share ranges, as "dd-MM-yyyy". */
public class DateUtil {

    /** Today. */
    public String getTodayFromToDate() {
        return daysBack(0);
    }

    /** The first day of the three-day range: today and the two days before. */
    public String getThreeDayFromToDate() {
        return daysBack(2);
    }

    /** The first day of the week range: today and the six days before. */
    public String getWeeklyFromToDate() {
        return daysBack(6);
    }

    /**
     * Subtracting on DAY_OF_YEAR rolls over months and years: 3 January minus 6 days gives 28-12
     * of the year before.
     */
    private String daysBack(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime());
    }
}
