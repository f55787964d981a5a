/*
 * Exercises the mock market's calendar through the API with a pinned clock. Custom, custom swap
 * and spot-roll subscriptions must resolve their value dates and refuse bad arguments.
 * `getHolidays` lists the non-working days that follow a working day. Holiday listeners hear of
 * holidays added and removed as the clock moves. Each test pins the clock before connecting, and
 * `tearDown` disconnects so the next test connects afresh.
 */
package ratesapi.fx.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import ratesapi.fx.FxApi;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

public class CalendarTest {
    private final FxApi api = Recorder.api;
    private final Recorder recorder = new Recorder();

    @After
    public void tearDown() {
        api.disconnect();
    }

    @Test
    public void customSubscriptionsQuoteTheirOneDealAndCheckTheirArguments() throws Exception {
        // 2030-06-04 is a Tuesday, so spot is Thursday 2030-06-06.
        Recorder.clock("2030-06-04T10:00:00");
        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_SLOW, FxApi.ALLOW_PARTIAL_QUOTES, "false");
        final Quotes custom = recorder.fresh(api.subscribeCustom("EURUSD", "USD", "2030-06-12", "B", 2e6, "c1"));
        assertEquals("c1", custom.getSubscriptionId());
        Quote quote = custom.getQuote(null, "2030-06-12", "B", 2e6);
        assertEquals(2e6, quote.getNearAmount(), 0);
        assertEquals("USD", quote.getTradingCurrency());
        // 6 days from spot 2030-06-06 to 2030-06-12, at 0.1 per day, gives 0.6.
        assertEquals(0.6, quote.getNearForwardPoints(), 1e-9);
        // A custom subscription quotes its one deal as a single rung.
        assertEquals(1, custom.getPriceRungs(null, "2030-06-12", "B").length);
        // Only B was subscribed, so the S side has no price.
        Recorder.refused("S", () -> custom.getQuote(null, "2030-06-12", "S", 2e6));

        Quotes swap = recorder.fresh(api.subscribeCustomSwap("EURUSD", "EUR", "2030-06-06", "2030-07-08", "S", 1e6, 2e6, null));
        Quote swapQuote = swap.getSwapQuote(null, null, "2030-06-06", "2030-07-08", 1e6, 2e6);
        assertTrue(swapQuote.isSwap());
        assertEquals("S", swapQuote.getBuySell());
        assertEquals(2e6, swapQuote.getFarAmount(), 0);
        // The swap's far amount 2e6 falls in rung 1, and `getQuote` on the same custom
        // subscription uses the larger amount, also 2e6 and rung 1, so both far rates agree.
        assertEquals(swapQuote.getFarRate(), swap.getQuote(null, "2030-07-08", "S", 1e6).getFarRate(), 0);
        Quotes roll = recorder.fresh(api.subscribeCustomSpotRoll("EURUSD", "EUR", "TOM", 1e6, 1e6, "TODAY+2", null));
        Quote rollQuote = roll.getSwapQuote("TOM", "TODAY+2", null, null, 1e6, 1e6);
        // From 2030-06-04, TOM is 06-05 and TODAY+2 is spot, 06-06.
        assertEquals("2030-06-05", rollQuote.getNearDate());
        assertEquals("2030-06-06", rollQuote.getFarDate());

        // Each call differs from a valid one in a single argument: the pair, a currency outside
        // the pair, an unpadded date, a date before today, a Saturday, an unknown side, a zero or
        // negative amount, a Sunday far date, or a far tenor the roll refuses.
        Recorder.refused("USDJPY", () -> api.subscribeCustom("USDJPY", "USD", "2030-06-12", "B", 1e6, null));
        Recorder.refused("GBP", () -> api.subscribeCustom("EURUSD", "GBP", "2030-06-12", "B", 1e6, null));
        Recorder.refused("2030-6-12", () -> api.subscribeCustom("EURUSD", "EUR", "2030-6-12", "B", 1e6, null));
        Recorder.refused("2030-06-03", () -> api.subscribeCustom("EURUSD", "EUR", "2030-06-03", "B", 1e6, null));
        Recorder.refused("2030-06-08", () -> api.subscribeCustom("EURUSD", "EUR", "2030-06-08", "B", 1e6, null));
        Recorder.refused("X", () -> api.subscribeCustom("EURUSD", "EUR", "2030-06-12", "X", 1e6, null));
        Recorder.refused("0.0", () -> api.subscribeCustom("EURUSD", "EUR", "2030-06-12", "B", 0, null));
        Recorder.refused("-1.0", () -> api.subscribeCustomSwap("EURUSD", "EUR", "2030-06-06", "2030-07-08", "B", 1e6, -1, null));
        Recorder.refused("2030-06-09", () -> api.subscribeCustomSwap("EURUSD", "EUR", "2030-06-06", "2030-06-09", "B", 1e6, 1e6, null));
        Recorder.refused("1W", () -> api.subscribeCustomSpotRoll("EURUSD", "EUR", "TOM", 1e6, 1e6, "1W", null));

        // With both limits at 1, the custom subscription ends after one quote; a warning may
        // arrive before the end event.
        api.setProperty(FxApi.MOCK_CUSTOM_SUBSCRIBE_MINIMUM_QUOTES, "1");
        api.setProperty(FxApi.MOCK_CUSTOM_SUBSCRIBE_MAXIMUM_QUOTES, "1");
        String once = api.subscribeCustom("EURUSD", "EUR", "2030-06-12", "S", 1e6, null);
        api.refreshQuotes(once);
        String event = recorder.next();
        assertEquals("ended " + once, event.startsWith("warning") ? recorder.next() : event);
    }

    @Test
    public void holidaysAreTheNonWorkingDaysAfterAWorkingDay() throws Exception {
        Recorder.clock("2030-12-20T10:00:00");
        recorder.connect();
        // 2030-12-20 is a Friday, followed by the weekend. Monday 2030-12-23 is followed by a
        // working day, so it has none, and 2030-12-24 is followed by 12-25.
        assertArrayEquals(new String[] { "2030-12-21", "2030-12-22" }, api.getHolidays("2030-12-20"));
        assertArrayEquals(new String[0], api.getHolidays("2030-12-23"));
        assertArrayEquals(new String[] { "2030-12-25" }, api.getHolidays("2030-12-24"));
        // 2037-12-24 is a Thursday, so 12-25 runs into the weekend.
        assertArrayEquals(new String[] { "2037-12-25", "2037-12-26", "2037-12-27" }, api.getHolidays("2037-12-24"));
        Recorder.refused("2030-12-2x", () -> api.getHolidays("2030-12-2x"));
        // A date before the pinned day and a Saturday are both refused.
        Recorder.refused("2030-12-19", () -> api.getHolidays("2030-12-19"));
        Recorder.refused("2030-12-21", () -> api.getHolidays("2030-12-21"));
    }

    @Test
    public void holidayListenersHearOfTheComingHolidays() throws Exception {
        Recorder.clock("2030-12-24T10:00:00");
        // A fast market and forced connection make the events arrive without waits.
        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_FAST, FxApi.MOCK_ALWAYS_CONNECT, "true");
        api.addHolidaysChangeListener(recorder);
        api.subscribeSpot("EURUSD", null);
        // Subscribing to a pair reports its coming holidays.
        assertEquals("added EURUSD 2030-12-25", recorder.next());
        assertEquals("added EURUSD 2031-01-01", recorder.next());
        api.subscribeForward("EURUSD", null);
        // Moving the clock past 2030-12-25 removes that holiday.
        Recorder.clock("2030-12-26T10:00:00");
        assertEquals("removed EURUSD 2030-12-25", recorder.next());
        api.removeHolidaysChangeListener(recorder);
        api.subscribeSpot("GBPUSD", null);
        // After the listener is removed, no event arrives within 300 ms.
        assertNull(recorder.events.poll(300, TimeUnit.MILLISECONDS));
    }
}
