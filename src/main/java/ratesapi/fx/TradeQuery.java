package ratesapi.fx;

import java.text.ParseException;

import ratesapi.fx.common.FxApiUtilities;

/**
 * Trade Query for fetching trades from server.
 */
public class TradeQuery {
    /** From Date */
    private String fromTradeDate = "";

    /** To Date */
    private String toTradeDate = "";

    /** Client Id */
    private String clientId = "";

    /**
     * Fetches trades confirmed from the start of this date. Should be in format "YYYY-MM-DD".
     * 
     * @param date From date
     */
    public void setFromTradeDate(final String date) {
        // Validated before assignment, so an invalid date leaves the previous value in place.
        checkDate(date);
        this.fromTradeDate = date;
    }

    /**
     * 
     * @return fromTradeDate
     */
    public String getFromTradeDate() {
        return fromTradeDate;
    }

    /**
     * Fetches trades confirmed until the end of this date. Should be in format "YYYY-MM-DD".
     * 
     * @param date To date
     */
    public void setToTradeDate(final String date) {
        checkDate(date);
        this.toTradeDate = date;
    }

    /**
     * 
     * @return toTradeDate
     */
    public String getToTradeDate() {
        return toTradeDate;
    }

    private void checkDate(final String date) {
        // Null is rejected; "" is accepted and means no bound, the same as the initial value.
        if (date == null)
            throw new NullPointerException();
        if(!date.equals("")) {
            try {
                // Only checked for parsing; the original string is stored, not a normalised form.
                FxApiUtilities.iso8601ToDate(date);
            } catch (ParseException e) {
                // The parse failure is turned into an unchecked exception, so setters declare no
                // checked exceptions.
                throw new IllegalArgumentException("Invalid date: " + date);
            }
        }
    }

    /**
     * @return the client id
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Typically the client ID that received the quotation.
     * 
     * @param clientId - Optional. The client id of the returned quotation. The dealing user must have the right to trade on behalf.
     */
    public void setClientId(String clientId) {
        // Not validated; null is stored as given and prints as "null" in toString.
        this.clientId = clientId;
    }

    /**
     * String representation
     */
    public String toString() {
            // Produces e.g. TradeQuery[fromTradeDate="2009-09-17" toTradeDate="", Client Id=""].
            StringBuffer sb = new StringBuffer();
            sb.append("TradeQuery[");
            sb.append("fromTradeDate=\"").append(this.getFromTradeDate()).append("\"");
            sb.append(" toTradeDate=\"").append(this.getToTradeDate()).append("\"");
            sb.append(", Client Id=\"").append(this.getClientId()).append("\"");
            sb.append("]");
            return sb.toString();
        }
}
