/*
 * Checks, in a JVM of its own, that a debug-level mock session writes the id of a fresh quotes
 * event to both quote logs.
 */
package ratesapi.fx.common;

import org.junit.Test;

import ratesapi.fx.FxApi;

/** Alone in its JVM, since FxApi sets up its logs at the first connect only. */
public class LogTest {
    private final FxApi api = Recorder.api;
    private final Recorder recorder = new Recorder();

    @Test
    public void quotesAreLogged() throws Exception {
        recorder.connect(FxApi.LOG_LEVEL_DEBUG, "true", FxApi.MOCK_MARKET_SPEED, FxApi.MOCK_MARKET_SPEED_SLOW);
        String id = recorder.fresh(api.subscribeSpot("EURUSD", null)).getId();
        Recorder.logged("abfxquotes.log", id);
        Recorder.logged("abfxquotesdetails.log", id);
        api.disconnect();
    }
}
