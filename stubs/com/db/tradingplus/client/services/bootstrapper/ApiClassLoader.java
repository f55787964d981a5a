/*
 * Stand-in for the maker's update client, which no registry serves: a class loader over the jars that
 * NirvanaJarsDownloader downloaded. Classes of exactly the named packages come from the parent, so the API
 * types are the application's own; every other class is looked up in the downloaded jars first.
 */
package com.db.tradingplus.client.services.bootstrapper;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

public class ApiClassLoader extends URLClassLoader {
    private final List<String> packageNames;

    public ApiClassLoader(final URL[] urls, final String[] packageNames) {
        super(urls, ApiClassLoader.class.getClassLoader());
        this.packageNames = Arrays.asList(packageNames);
    }

    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        int dot = name.lastIndexOf('.');
        if (packageNames.contains(dot < 0 ? "" : name.substring(0, dot))) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
