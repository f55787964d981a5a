/*
 * Runs the interest sample against the mock market. The first test connects the sample listener,
 * starts the trader thread on a spot subscription, and waits for results until it has seen both an
 * interpolated trade and an on-behalf trade. Every result must carry a reference starting with
 * IAPISAMPLE and either the user name or the on-behalf client. The second test checks that a
 * notify without new data does not end the trader's wait.
 */
package ratesapi.fx.interestsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ratesapi.fx.FxApi;
import ratesapi.fx.TradeResult;
import ratesapi.fx.TradeResultListener;

public class SampleTest {

    @Test
    public void theSampleTradesInterpolatedQuotesAndOnBehalf() throws Exception {
        final BlockingQueue<TradeResult> results = new LinkedBlockingQueue<TradeResult>();
        FxApi api = FxApi.getInstance();
        api.setProperty(FxApi.MOCK, "TRUE");
        api.setProperty(FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_FAST);
        api.setProperty("user.name", "tester");
        InterestApiTrader trader = new InterestApiTrader("EURUSD");
        // Trades made on behalf are expected to carry client9, while all others carry the user
        // name tester.
        trader.setOnbehalfClientId("client9");
        assertEquals(FxApi.CONNECTED, api.connect(new InterestApiListener(new InterestApiSample("InterestApiSample.properties"), trader)));
        api.addTradeResultListener(new TradeResultListener() {
            public void tradeAccepted(final TradeResult trade) {
                results.add(trade);
            }

            public void tradeRejected(final TradeResult trade) {
                results.add(trade);
            }
        });
        trader.setSubscriptionId(api.subscribeSpot("EURUSD", null));
        Thread thread = new Thread(trader);
        thread.start();
        boolean interpolated = false, onBehalf = false;
        while (!interpolated || !onBehalf) {
            // Each result is awaited for up to 60 seconds. The loop ends only once both kinds have
            // been seen, in any order.
            TradeResult result = results.poll(60, TimeUnit.SECONDS);
            assertTrue(result.getClientReference().startsWith("IAPISAMPLE"));
            assertTrue(result.getClientId().equals("tester") || result.getClientId().equals("client9"));
            interpolated |= result.getClientReference().contains("INTERPOLATED");
            onBehalf |= result.getClientId().equals("client9");
        }
        // The trader is stopped by interrupt. The next line closes the session.
        thread.interrupt();
        api.disconnect();
    }

    @Test
    public void theTraderKeepsWaitingAfterASpuriousWakeup() throws Exception {
        InterestApiTrader trader = new InterestApiTrader("EURUSD");
        Thread thread = new Thread(trader);
        thread.start();
        // The loop spins until the trader blocks in wait, so the notify below cannot come before
        // that wait.
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        synchronized (trader) {
            trader.notify();
        }
        thread.join(1000);
        // If the thread is still alive a second after the bare notify, the trader checked its
        // condition again and went back to waiting.
        assertTrue(thread.isAlive());
        thread.interrupt();
    }
}
