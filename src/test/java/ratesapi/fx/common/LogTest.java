package ratesapi.fx.common;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        for (String log : new String[] { "abfxquotes.log", "abfxquotesdetails.log" }) {
            File file = new File(System.getProperty("fxapi.log.dir"), log);
            for (int i = 0; i < 100 && !(file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(id)); i++) {
                Thread.sleep(100);
            }
            assertTrue(log, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(id));
        }
        api.disconnect();
    }
}
