/*
 * Tests trading on mock quotes: direct and partial trades, client rates, on-behalf trades, stale
 * quotes, swaps, fetching past trades, and market and limit orders. Every trade result is expected
 * both as a return value and through the listener queue, so heard and rejected check both
 * together. setUp fixes the clock and the user name, which the results report as trade time,
 * dealer and default client.
 */
package ratesapi.fx.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ratesapi.fx.FxApi;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeQuery;
import ratesapi.fx.TradeResult;

public class TradingTest {
    private final FxApi api = Recorder.api;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        Recorder.clock("2030-06-04T10:00:00");
        api.setProperty("user.name", "tester");
    }

    @After
    public void tearDown() {
        api.disconnect();
    }

    /** The result, after checking that the listener heard it. */
    private TradeResult heard(final TradeResult result) throws InterruptedException {
        // The listener must receive the very object the call returned, not a copy.
        assertSame(result, recorder.nextResult());
        return result;
    }

    private void rejected(final String errorCode, final TradeResult result) throws InterruptedException {
        // A rejection carries an error code but no trade id.
        assertEquals(FxApi.TRADE_REJECTED, heard(result).getStatus());
        assertEquals(errorCode, result.getErrorCode());
        assertNull(result.getTradeId());
    }

    @Test
    public void quoteTradesReturnTheirResultsAndHandThemToTheListeners() throws Exception {
        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_SLOW, FxApi.ALLOW_PARTIAL_QUOTES, "false");
        api.addTradeResultListener(recorder);
        String id = api.subscribeSpot("EURUSD", null);
        Quotes quotes = recorder.fresh(id);
        // Partial quotes are off, so the buy side exists. 2e6 is priced at the 3e6 rung.
        Quote quote = quotes.getQuote("SPOT", null, "B", 2e6);
        double rate = quote.getNearRate();
        TradeResult result = heard(quote.trade("ref1"));
        assertEquals(FxApi.TRADE_ACCEPTED, result.getStatus());
        assertNotNull(result.getTradeId());
        assertEquals("ref1", result.getClientReference());
        assertEquals("tester", result.getDealerUserId());
        assertEquals("tester", result.getClientId());
        // The trade time comes from the fixed clock, formatted as date, space and time.
        assertEquals("2030-06-04 10:00:00", result.getTradeDateTime());
        assertTrue(result.isSpot());
        assertEquals("B", result.getBuySell());
        assertEquals(2e6, result.getNearLeftAmount(), 0);
        // The right amount is the left amount times the rate, and the 0.005 tolerance allows
        // rounding to a cent.
        assertEquals(2e6 * rate, result.getNearRightAmount(), 0.005);
        assertEquals(rate, result.getNearRate(), 0);
        assertEquals("2030-06-06", result.getNearValueDate());
        assertTrue(result.toString().contains("ref1"));

        assertEquals("client7", heard(quote.tradeOnBehalf("client7", "ref2")).getClientId());
        // Adding 0.004 to the amount still fills exactly 1e6, so parts below a cent are dropped.
        assertEquals(1e6, heard(quote.partialFill(1e6 + 0.004, "ref3")).getNearLeftAmount(), 0);
        // For this buy, a client rate above the quoted rate is accepted and becomes the trade
        // rate. The lower rate at bad3 is refused.
        result = heard(quote.partialFillOnBehalf(1e6, rate + 1e-4, "client7", "ref4"));
        assertEquals(rate + 1e-4, result.getNearRate(), 0);
        assertEquals("client7", result.getClientId());
        // An empty client id falls back to the user name.
        result = heard(quote.partialFillOnBehalf(1e6, "", "ref5"));
        assertEquals(rate, result.getNearRate(), 0);
        assertEquals("tester", result.getClientId());
        assertEquals(rate + 2e-4, heard(quote.partialFill(5e5, rate + 2e-4, "ref6")).getNearRate(), 0);
        assertEquals(rate + 3e-4, heard(quote.tradeOnClientRate(rate + 3e-4, "ref7")).getNearRate(), 0);
        assertEquals("client8", heard(quote.tradeOnBehalfOnClientRate(0, "client8", "ref8")).getClientId());
        assertEquals(FxApi.TRADE_ACCEPTED, heard(quotes.getClientQuote("SPOT", null, "B", 1e6, rate + 1e-4).trade("ref9")).getStatus());

        // 3e6 is more than the 2e6 this quote was made for. 0.004 at bad2 is too small to trade.
        // Both are refused as invalid amounts.
        rejected(TradeResult.INVALID_AMOUNT, quote.partialFill(3e6, "bad1"));
        rejected(TradeResult.INVALID_AMOUNT, quote.partialFill(0.004, "bad2"));
        rejected(TradeResult.INVALID_RATE, quote.partialFill(1e6, rate - 1e-5, "bad3"));
        Quote sell = quotes.getQuote("SPOT", null, "S", 1e6);
        // For a sell, the direction flips: a client rate above the quoted rate is refused.
        rejected(TradeResult.INVALID_RATE, sell.tradeOnClientRate(sell.getNearRate() + 1e-5, "bad4"));
        rejected(TradeResult.INVALID_RATE, quotes.getClientQuote("SPOT", null, "S", 1e6, sell.getNearRate() + 1e-5).trade("bad5"));

        // The result acknowledged here is ref5's, and its trade id must then show up in the API
        // log.
        result.acknowledge();
        Recorder.logged("abfxapi.log", "Trade acknowledged: TradeResult[ACCEPTED, tradeId=" + result.getTradeId());

        // Fetching a fresh event makes the earlier quote invalid, so trading it is refused as
        // stale.
        Quote latest = recorder.fresh(id).getQuote("SPOT", null, "B", 1e6);
        assertFalse(quote.isValid());
        rejected(TradeResult.STALE_QUOTE, quote.trade("stale"));
        api.unsubscribe(id);
        // Once the subscription ends, even its latest quote is stale.
        rejected(TradeResult.STALE_QUOTE, latest.trade("ended"));

        Quote swap = recorder.fresh(api.subscribeSwap("EURUSD", null)).getQuote("1M", null, "B", 1e6);
        result = heard(swap.trade("swap"));
        assertTrue(result.isSwap());
        assertEquals("2030-07-08", result.getFarValueDate());
        // The far leg is expected to carry the same 1e6 as the near leg.
        assertEquals(1e6, result.getFarLeftAmount(), 0);
        assertEquals(swap.getFarRate(), result.getFarRate(), 0);
        assertEquals(2.2, result.getSwapPoints(), 1e-9);
        // The client rate is checked against the far rate too, so raising it by 1e-5 is refused.
        rejected(TradeResult.INVALID_RATE, swap.tradeOnClientRate(swap.getFarRate() + 1e-5, "swap far rate"));

        api.removeTradeResultListener(recorder);
        // The trade still goes through, but a listener that has been removed hears nothing.
        swap.trade("unheard");
        assertNull(recorder.results.poll());
    }

    @Test
    public void submittedTradesAreFetchedByDateAndClient() throws Exception {
        // 2030-07-01 is a Monday, so the sell quote's spot date is a working day.
        Recorder.clock("2030-07-01T10:00:00");
        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_SLOW, FxApi.ALLOW_PARTIAL_QUOTES, "false");
        api.addTradeResultListener(recorder);
        String id = api.subscribeSpot("EURUSD", null);
        final Quote quote = recorder.fresh(id).getQuote("SPOT", null, "S", 1e6);
        api.submitTrade("EURUSD", quote, "sub1");
        TradeResult first = recorder.nextResult();
        assertEquals(1e6, first.getNearLeftAmount(), 0);
        // A partial amount of 5e5 with rate 0 is expected to fill 5e5.
        api.submitTrade("EURUSD", quote, 5e5, 0, "sub2");
        TradeResult second = recorder.nextResult();
        assertEquals(5e5, second.getNearLeftAmount(), 0);
        api.submitTrade("USDJPY", quote, "sub3");
        // A quote for another pair is not thrown but reported to the listener as INVALID_PRODUCT.
        assertEquals(TradeResult.INVALID_PRODUCT, recorder.nextResult().getErrorCode());
        // A null quote throws at once, with the client reference among the parameters.
        Recorder.refused("sub4", () -> api.submitTrade("EURUSD", null, "sub4"));
        TradeResult third = quote.tradeOnBehalf("c1", "sub5");
        Recorder.clock("2030-07-02T10:00:00");
        // Trading after the clock has moved gives this trade the date 2030-07-02.
        TradeResult fourth = recorder.fresh(id).getQuote("SPOT", null, "S", 1e6).trade("sub6");

        TradeQuery query = new TradeQuery();
        query.setFromTradeDate("2030-07-01");
        // Only accepted trades come back, in the order they were made, so the rejected sub3 is
        // absent. The from date includes its own day.
        assertArrayEquals(new TradeResult[] { first, second, third, fourth }, api.fetchTrades(query));
        query.setToTradeDate("2030-07-01");
        assertArrayEquals(new TradeResult[] { first, second, third }, api.fetchTrades(query));
        query.setFromTradeDate("2030-07-02");
        // An empty to date leaves the range open, so only the trade on 2030-07-02 remains.
        query.setToTradeDate("");
        assertArrayEquals(new TradeResult[] { fourth }, api.fetchTrades(query));
        query = new TradeQuery();
        query.setClientId("c1");
        // A new query with only a client id keeps just the trade made on behalf of c1.
        assertArrayEquals(new TradeResult[] { third }, api.fetchTrades(query));
    }

    @Test
    public void ordersFillRejectOrExpire() throws Exception {
        recorder.connect(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_FAST);
        api.addTradeResultListener(recorder);
        // An empty cutoff lets the order fill at once near the market rate of about 1.1, for the
        // spot date.
        api.submitMarketOrder("EURUSD", "2030-06-06", "EUR", "B", "", 1e6, "m1");
        TradeResult result = recorder.nextResult();
        assertEquals(FxApi.TRADE_ACCEPTED, result.getStatus());
        assertEquals(1.1, result.getNearRate(), 0.01);
        assertEquals("2030-06-06", result.getNearValueDate());
        // The cutoff 09:59:59 is already before the clock's 10:00:00, so the order is rejected.
        api.submitMarketOrder("EURUSD", "2030-06-06", "USD", "S", "2030-06-04 09:59:59", 1e6, "m2");
        assertEquals(TradeResult.AGGREGATION_AFTER_CUTOFF, recorder.nextResult().getErrorCode());
        // 2e7 is beyond the largest rung of 1e7, hence insufficient liquidity.
        api.submitMarketOrder("EURUSD", "2030-06-06", "EUR", "S", "2030-06-04 11:00:00", 2e7, "m3");
        assertEquals(TradeResult.INSUFFICIENT_LIQUIDITY, recorder.nextResult().getErrorCode());
        Recorder.refused("tomorrow", () -> api.submitMarketOrder("EURUSD", "2030-06-06", "EUR", "S", "tomorrow", 1e6, "m4"));
        Recorder.refused("GBP", () -> api.submitLimitOrder("EURUSD", "2030-06-06", "GBP", "S", "", 1e6, 1.0, "l0"));
        // GBP is not in the pair, "tomorrow" is not a valid time, and 2030-06-08 is a Saturday.
        // All three are refused by throwing.
        Recorder.refused("2030-06-08", () -> api.submitLimitOrder("EURUSD", "2030-06-08", "EUR", "S", "", 1e6, 1.0, "l0"));

        // A buy limit of 2.0 is above the market, so it fills at once, at the limit rate itself.
        api.submitLimitOrder("EURUSD", "2030-06-06", "EUR", "B", "", 1e6, 2.0, "l1");
        result = recorder.nextResult();
        assertEquals("l1", result.getClientReference());
        assertEquals(2.0, result.getNearRate(), 0);
        // ten years later the outright rate for that date lies some 365 pips below the spot rate
        api.submitLimitOrder("EURUSD", "2030-06-06", "EUR", "B", "", 1e6, 1.08, "l2");
        assertNull(recorder.results.poll(300, TimeUnit.MILLISECONDS));
        // 2030-06-06 now lies about 3650 days before spot. At 1e-5 a day the outright falls to
        // about 1.1 - 0.0365 = 1.064, below the 1.08 limit, so the pending order fills.
        Recorder.clock("2040-06-04T10:00:00");
        result = recorder.nextResult();
        assertEquals("l2", result.getClientReference());
        assertEquals(FxApi.TRADE_ACCEPTED, result.getStatus());
        assertEquals(1.08, result.getNearRate(), 0);

        // A buy limit of 0.5 never fills, so the order waits until the clock passes its 10:00:05
        // cutoff and is then rejected.
        api.submitLimitOrder("EURUSD", "2040-06-05", "EUR", "B", "2040-06-04 10:00:05", 1e6, 0.5, "l3");
        assertNull(recorder.results.poll(300, TimeUnit.MILLISECONDS));
        Recorder.clock("2040-06-04T10:00:06");
        result = recorder.nextResult();
        assertEquals("l3", result.getClientReference());
        assertEquals(TradeResult.AGGREGATION_AFTER_CUTOFF, result.getErrorCode());
        api.submitLimitOrder("EURUSD", "2040-06-05", "EUR", "S", "", 1e6, 5.0, "l4");
        // Disconnecting rejects the still-pending sell limit with the same cutoff code.
        api.disconnect();
        assertEquals(TradeResult.AGGREGATION_AFTER_CUTOFF, recorder.nextResult().getErrorCode());
    }
}
