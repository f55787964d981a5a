/*
 * Tests the mock market through the shared FxApi and a Recorder. The tests cover session
 * replacement, spot price rungs, forward and swap legs and their value dates, working-day rolling,
 * the mock settings that shape the feed, and refresh and unsubscribe. Each test fixes the clock
 * before it connects, which makes the value dates fixed, and disconnects afterwards so the next
 * test starts without a session. Quotes are mostly read through Recorder.fresh, so each assertion
 * sees an event delivered during the call rather than a stale one left in the queue.
 */
package ratesapi.fx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ratesapi.fx.FxApi;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

public class MarketTest {
    private final FxApi api = Recorder.api;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // 2030-06-04 is a Tuesday, so spot falls two working days later, on Thursday 2030-06-06.
        Recorder.clock("2030-06-04T10:00:00");
    }

    @After
    public void tearDown() {
        api.disconnect();
    }

    @Test
    public void aSecondSessionIsRefusedOrReplacesTheFirst() throws Exception {
        recorder.connect();
        api.setProperty(FxApi.REPLACE_SESSION, "false");
        Recorder refused = new Recorder();
        // REPLACE_SESSION is false, so this second connect is refused and the refused recorder
        // hears an error event.
        assertEquals(FxApi.DISCONNECTED, api.connect(refused));
        assertTrue(refused.next().startsWith("error"));
        // Recorder.connect turns REPLACE_SESSION back on, so this session replaces the first one.
        // The first recorder then hears status 1, the same status the replacing recorder hears
        // when it is disconnected.
        Recorder replacing = new Recorder().connect();
        assertEquals("connection 1", recorder.next());
        api.disconnect();
        assertEquals("connection 1", replacing.next());
        // With no session left, subscribing is refused, and the empty string is the value that
        // must appear among the exception's parameters.
        Recorder.refused("", () -> api.subscribeSpot("EURUSD", null));
    }

    @Test
    public void spotQuotesArePricedFromTheMarket() throws Exception {
        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_SLOW);
        String id = api.subscribeSpot("EURUSD", "");
        assertFalse(id.isEmpty());
        Quotes quotes = recorder.fresh(id);
        assertEquals(id, quotes.getSubscriptionId());
        Quote[] buy = quotes.getPriceRungs("SPOT", null, "B");
        Quote[] sell = quotes.getPriceRungs("SPOT", null, "S");
        // One side of an event can be empty, so one more fresh event is taken before the rungs are
        // read.
        if (buy.length == 0 || sell.length == 0) {
            quotes = recorder.fresh(id);
            buy = quotes.getPriceRungs("SPOT", null, "B");
            sell = quotes.getPriceRungs("SPOT", null, "S");
        }
        // The four rungs are expected at 1, 3, 5 and 10 million, with the spread widening by one
        // pip per rung: 1e-4 at rung 0 up to 4e-4 at rung 3.
        double[] amounts = { 1e6, 3e6, 5e6, 1e7 };
        for (int i = 0; i < 4; i++) {
            assertEquals(amounts[i], buy[i].getNearAmount(), 0);
            assertEquals((i + 1) * 1e-4, buy[i].getNearRate() - sell[i].getNearRate(), 1e-9);
        }
        assertEquals(1.1, buy[0].getNearRate(), 0.01);
        // 2e6 lies between the first rung (1e6) and the second (3e6), so it is priced at the
        // second rung's rate, the first rung that covers the amount.
        Quote quote = quotes.getQuote("SPOT", null, "B", 2e6);
        assertEquals(2e6, quote.getNearAmount(), 0);
        assertEquals(buy[1].getNearRate(), quote.getNearRate(), 0);
        assertTrue(quote.isSpot());
        assertEquals("2030-06-06", quote.getNearDate());
        // An empty tenor together with the spot date selects the same spot quote.
        assertEquals(quote.getNearRate(), quotes.getQuote("", "2030-06-06", "B", 2e6).getNearRate(), 0);
        // A spot subscription has no 1M leg and no quote for the non-spot date 2030-06-07, so both
        // lookups give null.
        assertNull(quotes.getQuote("1M", null, "B", 1e6));
        assertNull(quotes.getPriceRungs(null, "2030-06-07", "B"));
        final Quotes latest = quotes;
        // 2e7 is above the largest rung of 1e7, so the quote is refused, with the amount formatted
        // by Double.toString as "2.0E7" among the exception's parameters.
        Recorder.refused("2.0E7", () -> latest.getQuote("SPOT", null, "S", 2e7));
        assertEquals(1.00001, quotes.getClientQuote("SPOT", null, "S", 1e6, 1.00001).getNearRate(), 0);
        assertEquals(1e7, quotes.getMaxTradable("EUR", "BS", null), 0);
        // Prices carry five decimals while the tick size is 4, which matches the one-pip (1e-4)
        // spread steps above.
        assertEquals(5, quotes.getSpotPriceDecimals());
        assertEquals(4, quotes.getSpotTickSize());
        assertEquals(0, quotes.getCurrencyDecimals("JPY"));
        assertEquals(2, quotes.getCurrencyDecimals("USD"));

        // GBPUSD is refused until MOCK_ALWAYS_CONNECT is set, whereas the malformed pair EURUS
        // stays refused even then.
        Recorder.refused("GBPUSD", () -> api.subscribeSpot("GBPUSD", null));
        api.setProperty(FxApi.MOCK_ALWAYS_CONNECT, "true");
        Recorder.refused("EURUS", () -> api.subscribeSpot("EURUS", null));
        Quotes other = recorder.fresh(api.subscribeSpot("GBPUSD", null));
        assertEquals("GBPUSD", other.getCurrencyPair());
        // The GBPUSD limit in USD is expected to be within one percent of ten million.
        assertEquals(1.0, other.getMaxTradable("USD", "BS", null) / 1e7, 0.01);
    }

    @Test
    public void forwardAndSwapLegsFollowTheTenors() throws Exception {
        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_SLOW, FxApi.ALLOW_PARTIAL_QUOTES, "false");
        Quotes forward = recorder.fresh(api.subscribeForward("EURUSD", "fwd"));
        assertEquals("fwd", forward.getSubscriptionId());
        // Counted from spot on 2030-06-06, the dates lie -2, -1, 0, 7, 32 and 92 days away. 1M
        // lands on Saturday 2030-07-06 and rolls to Monday 07-08, which is why its offset is 32
        // and not 30.
        String[] tenors = { "TODAY", "TOM", "SPOT", "1W", "1M", "3M" };
        String[] dates = { "2030-06-04", "2030-06-05", "2030-06-06", "2030-06-13", "2030-07-08", "2030-09-06" };
        int[] days = { -2, -1, 0, 7, 32, 92 };
        double spotRate = forward.getQuote("SPOT", null, "S", 1e6).getNearRate();
        for (int i = 0; i < tenors.length; i++) {
            Quote outright = forward.getQuote(tenors[i], null, "S", 1e6);
            assertEquals(dates[i], outright.getNearDate());
            // The outright is the spot rate plus 1e-5 per day. For 1M that is 32 days, giving 3.2
            // forward points and spot + 0.00032.
            assertEquals(spotRate + days[i] * 1e-5, outright.getNearRate(), 1e-9);
            assertEquals(days[i] * 0.1, outright.getNearForwardPoints(), 1e-9);
            // Only the non-spot tenors count as outrights, so SPOT alone, at offset 0, is not
            // flagged.
            assertEquals(days[i] != 0, outright.isOutright());
        }

        Quotes swap = recorder.fresh(api.subscribeSwap("EURUSD", null));
        Quote oneMonth = swap.getQuote("1M", null, "B", 1e6);
        assertTrue(oneMonth.isSwap());
        assertEquals("2030-06-06", oneMonth.getNearDate());
        assertEquals("2030-07-08", oneMonth.getFarDate());
        // The buy-side 1M swap is expected at 2.2 points, which is not the 3.2 forward points of
        // the sell-side 1M outright.
        assertEquals(2.2, oneMonth.getSwapPoints(), 1e-9);
        assertEquals(oneMonth.getFarRate(), swap.getSwapQuote("SPOT", "1M", null, null, 1e6, 1e6).getFarRate(), 0);
        // Asking for a 2M far leg gives null rather than throwing.
        assertNull(swap.getSwapQuote("SPOT", "2M", null, null, 1e6, 1e6));
    }

    @Test
    public void tenorsFollowTheWorkingDays() throws Exception {
        // 2030-12-21 is a Saturday, so getToday still reports that date, while TODAY rolls to
        // Monday 12-23. TOM falls on 12-24, and SPOT skips 12-25 to land on 12-26. 1M from spot
        // lands on Sunday 2031-01-26 and rolls to Monday 01-27.
        Recorder.clock("2030-12-21T10:00:00");
        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_SLOW, FxApi.ALLOW_PARTIAL_QUOTES, "false");
        assertEquals("2030-12-21", api.getToday());
        Quotes forward = recorder.fresh(api.subscribeForward("EURUSD", null));
        String[] tenors = { "TODAY", "TOM", "SPOT", "1W", "1M" };
        String[] dates = { "2030-12-23", "2030-12-24", "2030-12-26", "2031-01-02", "2031-01-27" };
        for (int i = 0; i < tenors.length; i++) {
            assertEquals(dates[i], forward.getQuote(tenors[i], null, "B", 1e6).getNearDate());
        }
    }

    @Test
    public void mockSettingsShapeTheMarket() throws Exception {
        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_SLOW, FxApi.MOCK_SUBSCRIBE_FAILS_CHANCE_PERCENT, "100");
        // A 100 percent failure chance makes every subscribe throw.
        Recorder.refused("EURUSD", () -> api.subscribeSpot("EURUSD", null));
        api.setProperty(FxApi.MOCK_SUBSCRIBE_FAILS_CHANCE_PERCENT, "0");
        api.subscribeSpot("EURUSD", null);
        // With the failure chance at 0 the subscribe succeeds, but the slow market sends nothing
        // within a second.
        assertNull(recorder.quotes.poll(1, TimeUnit.SECONDS));

        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_FAST, FxApi.ALLOW_PARTIAL_QUOTES, "false",
                FxApi.MOCK_STANDARD_SUBSCRIBE_MINIMUM_QUOTES, "3", FxApi.MOCK_STANDARD_SUBSCRIBE_MAXIMUM_QUOTES, "3");
        String ending = api.subscribeSpot("EURUSD", null);
        int events = 0;
        // The loop counts the events heard before the end of the subscription, then adds the
        // quotes still queued. With minimum and maximum both set to 3, the total is expected to be
        // exactly 3.
        for (String event = recorder.next(); !event.equals("ended " + ending); event = recorder.next()) {
            events++;
        }
        events += recorder.quotes.size();
        assertEquals(3, events);
        // Empty values unset the limits, so the next subscription keeps running and is expected to
        // raise a warning naming it and a side, B or S.
        api.setProperty(FxApi.MOCK_STANDARD_SUBSCRIBE_MAXIMUM_QUOTES, "");
        api.setProperty(FxApi.MOCK_STANDARD_SUBSCRIBE_MINIMUM_QUOTES, "");
        String running = api.subscribeSpot("EURUSD", null);
        String warning = recorder.next();
        assertTrue(warning, warning.startsWith("warning") && warning.contains(running) && warning.matches(".*side [BS]"));
        for (Quotes quotes : recorder.quotes) {
            // Partial quotes are off, so every event carries all four rungs on each side: 4 + 4 =
            // 8.
            assertEquals(8, quotes.getPriceRungs("SPOT", null, "B").length + quotes.getPriceRungs("SPOT", null, "S").length);
        }

        // Reconnecting with only the fast speed leaves partial quotes allowed. The loop then waits
        // up to 200 events for one with an empty side, and quoting that side must be refused with
        // the side among the parameters.
        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_FAST);
        api.subscribeSpot("EURUSD", null);
        for (int i = 0; i < 200; i++) {
            final Quotes quotes = recorder.nextQuotes();
            for (final String side : new String[] { "B", "S" }) {
                if (quotes.getPriceRungs("SPOT", null, side).length == 0) {
                    Recorder.refused(side, () -> quotes.getQuote("SPOT", null, side, 1e6));
                    return;
                }
            }
        }
        throw new AssertionError("no partial quotes");
    }

    @Test
    public void unsubscribeAndRefresh() throws Exception {
        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_SLOW);
        String first = api.subscribeSpot("EURUSD", "first");
        String second = api.subscribeForward("EURUSD", null);
        api.refreshQuotes(first);
        // refreshQuotes delivers during the call, so an immediate poll without waiting finds
        // exactly one event, for the named subscription only.
        assertEquals(first, recorder.quotes.poll().getSubscriptionId());
        assertNull(recorder.quotes.poll());
        api.refreshQuotes(null);
        // A null id refreshes every subscription. Delivery order is not fixed, so the ids are
        // compared as sets.
        assertEquals(new HashSet<String>(Arrays.asList(first, second)),
                new HashSet<String>(Arrays.asList(recorder.quotes.poll().getSubscriptionId(), recorder.quotes.poll().getSubscriptionId())));
        Recorder.refused("nope", () -> api.refreshQuotes("nope"));
        api.unsubscribe(first);
        assertEquals("ended first", recorder.next());
        // After unsubscribe the id is unknown, so refreshing it is refused just like the made-up
        // "nope".
        Recorder.refused("first", () -> api.refreshQuotes("first"));
    }
}
