package ratesapi.fx;

/**
 * Receives holiday change notifications
 */
public interface HolidaysChangeListener {

    /**
     * Invoked when a new holiday has been added in a given currency pair holiday calendar.
     * 
     * @param currencyPair The currency pair whose holiday calendar has been modified
     * @param holidayDate The actual date when the holiday has been added
     */
    public void holidayAdded(String currencyPair, String holidayDate);

    /**
     * Invoked when a holiday has been removed from a given currency pair holiday calendar.
     * 
     * @param currencyPair The currency pair whose holiday calendar has been modified
     * @param holidayDate The actual date of the holiday that has been removed
     */
    public void holidayRemoved(String currencyPair, String holidayDate);

}
