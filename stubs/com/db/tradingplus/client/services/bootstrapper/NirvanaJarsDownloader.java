/*
 * Stand-in for the maker's update client, which no registry serves. A realm URL names a folder (a file: URL
 * or a path) that stands in for the update server: an API version's jars are published at
 * <realm folder><channel>/<apiName>/<distribVersion>/*.jar. download() copies them into the cache folder.
 * The time-outs and the key and trust store settings are kept but not used.
 */
package com.db.tradingplus.client.services.bootstrapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class NirvanaJarsDownloader {
    private final File cacheDir;
    private final long connectTimeout;
    private final long readTimeout;
    private final String apiName;
    private String channel = "";
    private String distribVersion = "";
    private String realmUrls;
    private String keystoreAlias;
    private String keystorePassword;
    private String keystorePath;
    private String truststorePassword;
    private String truststorePath;
    private String userId;
    private boolean filesUpdated;

    public NirvanaJarsDownloader(final File cacheDir, final long connectTimeout, final long readTimeout, final String apiName) {
        this.cacheDir = cacheDir;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.apiName = apiName;
    }

    /**
     * Copies the jars published in the first realm that has any into the cache folder.
     * 
     * @return The URLs of the cached jars
     * @throws IOException when no realm is set, no realm publishes a jar, or a copy fails
     */
    public URL[] download() throws IOException {
        if (realmUrls == null || realmUrls.trim().equals("")) {
            throw new IOException("No realm URL set");
        }
        for (String realm : realmUrls.split(",")) {
            realm = realm.trim();
            File realmDir = realm.startsWith("file:") ? new File(URI.create(realm)) : new File(realm);
            File[] jars = new File(realmDir.getPath() + channel + "/" + apiName + "/" + distribVersion)
                    .listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars == null || jars.length == 0) {
                continue;
            }
            cacheDir.mkdirs();
            filesUpdated = false;
            URL[] urls = new URL[jars.length];
            for (int i = 0; i < jars.length; i++) {
                File cached = new File(cacheDir, jars[i].getName());
                if (!cached.exists() || !Arrays.equals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(jars[i].toPath()))) {
                    Files.copy(jars[i].toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    filesUpdated = true;
                }
                urls[i] = cached.toURI().toURL();
            }
            return urls;
        }
        throw new IOException("No " + apiName + " " + distribVersion + " jars published under " + realmUrls);
    }

    /** Whether the last download brought a new or changed jar. */
    public boolean isFilesUpdated() {
        return filesUpdated;
    }

    public void setChannel(final String channel) {
        this.channel = channel;
    }

    public void setDistribVersion(final String distribVersion) {
        this.distribVersion = distribVersion;
    }

    public void setRealmUrls(final String realmUrls) {
        this.realmUrls = realmUrls;
    }

    public void setKeystoreAlias(final String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }

    public void setKeystorePassword(final String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public void setKeystorePath(final String keystorePath) {
        this.keystorePath = keystorePath;
    }

    public void setTruststorePassword(final String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    public void setTruststorePath(final String truststorePath) {
        this.truststorePath = truststorePath;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }
}
