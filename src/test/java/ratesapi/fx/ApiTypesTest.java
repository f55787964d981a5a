/*
 * Checks two API value types: TradeQuery rejects malformed or impossible dates with
 * IllegalArgumentException and keeps its previous value, and FxApiException appends its cause, in
 * brackets, to its message.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class ApiTypesTest {

    @Test
    public void datesAreCheckedAndAMalformedOneKeepsTheOldValue() {
        TradeQuery query = new TradeQuery();
        query.setFromTradeDate("2024-02-29");
        // The empty string is accepted and kept.
        query.setToTradeDate("");
        // An impossible date, an unpadded month, trailing text and another format.
        for (String bad : new String[] { "2023-02-29", "2024-2-1", "2024-02-01x", "17/09/2009" }) {
            try {
                query.setFromTradeDate(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException e) {
                assertEquals("2024-02-29", query.getFromTradeDate());
            }
        }
        assertEquals("", query.getToTradeDate());
    }

    @Test
    public void exceptionMessageNamesItsCause() {
        assertEquals("Subscribe failed", new FxApiException("Subscribe failed", "C", new String[0]).getMessage());
        assertEquals("Subscribe failed [java.io.IOException: timeout]",
                new FxApiException("Subscribe failed", "C", new String[0], new IOException("timeout")).getMessage());
    }
}
