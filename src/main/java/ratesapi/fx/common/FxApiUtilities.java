/*
 * Provides the calendar, parsing, rounding and error helpers the API classes rely on. today()
 * reads the shared clock field, so replacing the clock moves every date-dependent result at once.
 * The working-day rule drives rollForward, workingDaysFromToday and tenorDate in turn, and
 * comingHolidays lists the two fixed holidays ahead.
 */
package ratesapi.fx.common;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ratesapi.fx.FxApiException;

/**
 * Date, calendar and rounding helpers shared by the API classes. Non-working days are Saturdays, Sundays,
 * 1 January and 25 December.
 */
public class FxApiUtilities {
    /**
     * Used with matches(), so the whole tenor must fit; the digits have no upper limit.
     */
    private static final Pattern TODAY_PLUS = Pattern.compile("TODAY\\+(\\d+)");
    private static final Pattern WEEKS_MONTHS = Pattern.compile("(\\d+)([WM])");

    /** The clock that "today" and the trade times are read from. */
    static volatile Clock clock = Clock.systemDefaultZone();

    /**
     * Parses an ISO-8601 date, strictly in the form "yyyy-MM-dd".
     * 
     * @param date The date, e.g. "2009-09-17"
     * @return The date at midnight, local time
     * @throws ParseException if the date is malformed or does not exist
     */
    public static Date iso8601ToDate(final String date) throws ParseException {
        // Interpreted in the JVM's default time zone.
        return parse(date, "\\d{4}-\\d{2}-\\d{2}", "yyyy-MM-dd", TimeZone.getDefault());
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" in GMT. */
    static Date parseGmtDateTime(final String dateTime) throws ParseException {
        return parse(dateTime, "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}", "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT"));
    }

    private static Date parse(final String text, final String regex, final String pattern, final TimeZone zone) throws ParseException {
        // The regex first rejects shapes the formatter would accept, such as trailing text or
        // one-digit fields. Non-lenient parsing then rejects values out of range, such as month
        // 13. A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        if (text == null || !text.matches(regex)) {
            throw new ParseException("Not in the form " + pattern + ": " + text, 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        format.setTimeZone(zone);
        return format.parse(text);
    }

    static LocalDate today() {
        return LocalDate.now(clock);
    }

    static boolean isWorkingDay(final LocalDate date) {
        DayOfWeek day = date.getDayOfWeek();
        return day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY && !isHoliday(date);
    }

    static boolean isHoliday(final LocalDate date) {
        // Day of year 1 is 1 January in every year.
        return date.getDayOfYear() == 1 || (date.getMonthValue() == 12 && date.getDayOfMonth() == 25);
    }

    static LocalDate rollForward(LocalDate date) {
        // A working day comes back unchanged; otherwise the next working day is returned, so a
        // Saturday rolls to Monday.
        while (!isWorkingDay(date)) {
            date = date.plusDays(1);
        }
        return date;
    }

    /** The working day n working days after today (today itself rolled forward for n = 0). */
    static LocalDate workingDaysFromToday(final int n) {
        // Each step is one calendar day and then a roll. On a Friday with no holiday near, n = 2
        // gives Saturday rolled to Monday, then Tuesday.
        LocalDate date = rollForward(today());
        for (int i = 0; i < n; i++) {
            date = rollForward(date.plusDays(1));
        }
        return date;
    }

    /**
     * The value date of a tenor: TODAY, TOM, SPOT, TODAY+n, nW or nM (from the spot date).
     * 
     * @return The ISO date, or null for an unknown tenor
     */
    static String tenorDate(final String tenor) {
        if ("TODAY".equals(tenor) || "TOM".equals(tenor) || "SPOT".equals(tenor)) {
            // SPOT is two working days ahead and TOM one.
            return workingDaysFromToday(tenor.equals("TODAY") ? 0 : tenor.equals("TOM") ? 1 : 2).toString();
        }
        Matcher m = TODAY_PLUS.matcher(tenor);
        if (m.matches()) {
            return workingDaysFromToday(Integer.parseInt(m.group(1))).toString();
        }
        m = WEEKS_MONTHS.matcher(tenor);
        if (m.matches()) {
            LocalDate spot = workingDaysFromToday(2);
            int n = Integer.parseInt(m.group(1));
            // Week and month tenors count from spot and are then rolled; plusMonths clamps to the
            // month's last day before the roll.
            return rollForward(m.group(2).equals("W") ? spot.plusWeeks(n) : spot.plusMonths(n)).toString();
        }
        return null;
    }

    static long days(final String from, final String to) {
        // Signed; negative when to is before from.
        return ChronoUnit.DAYS.between(LocalDate.parse(from), LocalDate.parse(to));
    }

    /** The 1 January and 25 December holidays from today to one year ahead. */
    static List<String> comingHolidays() {
        List<String> holidays = new ArrayList<String>();
        LocalDate today = today();
        for (int year = today.getYear(); year <= today.getYear() + 1; year++) {
            for (LocalDate date : new LocalDate[] { LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 25) }) {
                // The window [today, today + 1 year) always holds exactly one 1 January and one 25
                // December, and counts today itself.
                if (!date.isBefore(today) && date.isBefore(today.plusYears(1))) {
                    holidays.add(date.toString());
                }
            }
        }
        return holidays;
    }

    static double round(final double value, final int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // HALF_UP works on the decimal form from BigDecimal.valueOf, so 2.675 to 2 decimals gives
        // 2.68. NaN and infinities pass through unchanged because BigDecimal cannot hold them.
        return BigDecimal.valueOf(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /** An exception whose parameters hold the offending value. */
    static FxApiException exception(final String code, final String message, final String value) {
        // The value is also appended to the message, so a null date shows as "Malformed date:
        // null".
        return new FxApiException(message + ": " + value, code, new String[] { value });
    }
}
