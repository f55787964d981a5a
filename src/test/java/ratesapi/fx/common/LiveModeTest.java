/*
 * Checks that connecting with a realm URL loads the FX implementation from a jar published under
 * that realm, not from the class path. It runs in three steps: it connects to an empty realm and
 * expects a refusal, then publishes the jar and expects the quotes class to come from an
 * ApiClassLoader and the jar to be cached, then republishes a changed jar. The loaded class must
 * be reused when the jar is unchanged and replaced when it changes. publish copies the compiled
 * classes from target/classes, so the build must have compiled them before this test runs.
 */
package ratesapi.fx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import com.db.tradingplus.client.services.bootstrapper.ApiClassLoader;

import ratesapi.fx.FxApi;

public class LiveModeTest {
    /**
     * The single FxApi instance held by Recorder, so properties set here last for the rest of the
     * JVM.
     */
    private final FxApi api = Recorder.api;
    private final Recorder recorder = new Recorder();

    /** Publishes a jar of the compiled implementation; a changed one holds one more entry. */
    private static void publish(final File jar, final boolean changed) throws IOException {
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Every file directly under the compiled package goes into the jar under the same
            // package path, so the jar can serve the implementation classes.
            for (File file : new File("target/classes/ratesapi/fx/common").listFiles()) {
                out.putNextEntry(new JarEntry("ratesapi/fx/common/" + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
            // The extra empty entry only makes the jar's bytes differ from the first publish,
            // which is what the reconnect is expected to notice.
            if (changed) {
                out.putNextEntry(new JarEntry("changed"));
            }
        }
    }

    private Class<?> quotesClass() throws Exception {
        // A quotes object is built by the implementation, so its class shows which loader supplied
        // the implementation.
        return recorder.fresh(api.subscribeSpot("GBPJPY", null)).getClass();
    }

    @Test
    public void connectLoadsTheImplementationPublishedInTheRealm() throws Exception {
        File realm = Files.createTempDirectory("realm").toFile();
        api.setProperty("realm.url", realm.toURI().toString());
        api.setProperty("keystore.alias", "test");
        // No jar exists under the realm yet, so the connect is refused.
        assertEquals(FxApi.DISCONNECTED, api.connect(recorder));

        File jar = new File(realm, "tplus/servers/dbag/web/update/fxapi/8.1/fxapi.jar");
        publish(jar, false);
        assertEquals(FxApi.CONNECTED, api.connect(recorder));
        Class<?> loaded = quotesClass();
        assertTrue(loaded.getClassLoader() instanceof ApiClassLoader);
        // A successful connect copies the jar into a cache folder under fxapi.log.dir.
        assertTrue(new File(System.getProperty("fxapi.log.dir"), "cache/fxapi.jar").isFile());
        api.disconnect();
        assertEquals(FxApi.CONNECTED, api.connect(recorder));
        // Same jar, so the reconnect must hand back the very class loaded before.
        assertSame(loaded, quotesClass());
        api.disconnect();

        publish(jar, true);
        assertEquals(FxApi.CONNECTED, api.connect(recorder));
        Class<?> reloaded = quotesClass();
        // Reconnecting after the changed jar is published must yield a newly loaded class.
        assertNotSame(loaded, reloaded);
        assertTrue(reloaded.getClassLoader() instanceof ApiClassLoader);
        api.disconnect();
    }
}
