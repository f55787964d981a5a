package ratesapi.fx.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers shared by the API classes.
 */
public class FxApiUtilities {

    /**
     * Parses an ISO-8601 date, strictly in the form "yyyy-MM-dd".
     * 
     * @param date The date, e.g. "2009-09-17"
     * @return The date at midnight, local time
     * @throws ParseException if the date is malformed or does not exist
     */
    public static Date iso8601ToDate(final String date) throws ParseException {
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new ParseException("Not an ISO-8601 date: " + date, 0);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        return format.parse(date);
    }
}
