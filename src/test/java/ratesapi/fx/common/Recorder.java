/*
 * Records the API's callbacks into blocking queues so that the tests can wait for them in order.
 * Quotes go to one queue, trade results to another, and connection, end, warning, error and
 * holiday events go as short strings such as "ended id" to a third. The static helpers fix the
 * clock, open a mock session with clean settings, fetch a freshly delivered quotes event, wait for
 * log lines and check refusals. connect must be called before quotes are fetched, since it clears
 * what earlier sessions left in the quotes queue.
 */
package ratesapi.fx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.HolidaysChangeListener;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;
import ratesapi.fx.TradeResultListener;

/** Records what the API calls back, for the tests. */
class Recorder implements FxApiListener, TradeResultListener, HolidaysChangeListener {
    /**
     * Every test shares this one instance, so properties and sessions persist across tests and
     * test classes.
     */
    static final FxApi api = FxApi.getInstance();
    /**
     * The queues are filled from the API's callback threads and drained by the test thread.
     */
    final BlockingQueue<Quotes> quotes = new LinkedBlockingQueue<Quotes>();
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    final BlockingQueue<TradeResult> results = new LinkedBlockingQueue<TradeResult>();

    /** Sets the clock to a fixed time, e.g. "2030-06-04T10:00:00". */
    static void clock(final String time) {
        // The implementation reads FxApiUtilities.clock, and appending "Z" makes Instant.parse
        // read the given time as UTC.
        FxApiUtilities.clock = Clock.fixed(Instant.parse(time + "Z"), ZoneOffset.UTC);
    }

    /** Opens a new mock session with this recorder, with the mock settings unset but for those given (key, value, key, value...). */
    Recorder connect(final String... settings) throws InterruptedException {
        api.setProperty(FxApi.MOCK, "TRUE");
        api.setProperty(FxApi.REPLACE_SESSION, "true");
        // Each mock key is reset to the empty string, so settings from an earlier test cannot leak
        // into this session.
        for (String key : new String[] { FxApi.MOCK_MARKET_SPEED, FxApi.ALLOW_PARTIAL_QUOTES, FxApi.MOCK_ALWAYS_CONNECT,
                FxApi.MOCK_SUBSCRIBE_FAILS_CHANCE_PERCENT, FxApi.MOCK_STANDARD_SUBSCRIBE_MINIMUM_QUOTES, FxApi.MOCK_STANDARD_SUBSCRIBE_MAXIMUM_QUOTES,
                FxApi.MOCK_CUSTOM_SUBSCRIBE_MINIMUM_QUOTES, FxApi.MOCK_CUSTOM_SUBSCRIBE_MAXIMUM_QUOTES }) {
            api.setProperty(key, "");
        }
        // Settings come in key, value pairs, so an odd count would throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < settings.length; i += 2) {
            api.setProperty(settings[i], settings[i + 1]);
        }
        assertEquals(FxApi.CONNECTED, api.connect(this));
        String event = next();
        // a session of this recorder that the new one replaced
        assertEquals("connection 0", event.equals("connection 1") ? next() : event);
        quotes.clear();
        return this;
    }

    String next() throws InterruptedException {
        // Gives null if no event arrives within ten seconds.
        return events.poll(10, TimeUnit.SECONDS);
    }

    Quotes nextQuotes() throws InterruptedException {
        return quotes.poll(10, TimeUnit.SECONDS);
    }

    TradeResult nextResult() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    /** A quotes event sent at once through refreshQuotes, so that its quotes are the latest. */
    Quotes fresh(final String subscriptionId) throws FxApiException {
        // This depends on refreshQuotes delivering during the call, which lets a plain poll find
        // the event. The method tries up to 100 times and gives up only if every call delivered
        // nothing.
        for (int i = 0; i < 100; i++) {
            quotes.clear();
            api.refreshQuotes(subscriptionId);
            Quotes sent = quotes.poll();
            if (sent != null) {
                return sent;
            }
        }
        throw new AssertionError("no quotes");
    }

    /** The log file under fxapi.log.dir must come to hold the text; the logs are written asynchronously. */
    static void logged(final String log, final String text) throws Exception {
        File file = new File(System.getProperty("fxapi.log.dir"), log);
        // The file is checked every 100 ms for about ten seconds before the final assertion reads
        // it once more.
        for (int i = 0; i < 100 && !(file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)); i++) {
            Thread.sleep(100);
        }
        assertTrue(log, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text));
    }

    interface Call {
        void run() throws FxApiException;
    }

    /** The call must throw FxApiException with a code and the offending value among its parameters. */
    static void refused(final String value, final Call call) {
        try {
            call.run();
            fail("accepted " + value);
        } catch (FxApiException e) {
            assertTrue(e.getCode().length() > 0);
            // If the value is missing, the failure message shows the error code and all the
            // parameters.
            assertTrue(e.getCode() + " " + Arrays.toString(e.getParameters()), Arrays.asList(e.getParameters()).contains(value));
        }
    }

    public void onConnectionChanged(final int status) {
        events.add("connection " + status);
    }

    public void onQuotes(final Quotes sent) {
        quotes.add(sent);
    }

    public void onSubscriptionEnded(final String subscriptionId) {
        events.add("ended " + subscriptionId);
    }

    /**
     * Debug and info messages are dropped, so they never show up in what next() returns.
     */
    public void onDebug(final String message) {
    }

    public void onInfo(final String message) {
    }

    public void onWarning(final String message) {
        events.add("warning " + message);
    }

    public void onError(final String message) {
        events.add("error " + message);
    }

    /**
     * Accepted and rejected trades share one queue, and tests tell them apart by their status.
     */
    public void tradeAccepted(final TradeResult trade) {
        results.add(trade);
    }

    public void tradeRejected(final TradeResult trade) {
        results.add(trade);
    }

    public void holidayAdded(final String currencyPair, final String holidayDate) {
        events.add("added " + currencyPair + " " + holidayDate);
    }

    public void holidayRemoved(final String currencyPair, final String holidayDate) {
        events.add("removed " + currencyPair + " " + holidayDate);
    }
}
