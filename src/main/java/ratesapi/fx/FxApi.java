package ratesapi.fx;

import com.db.tradingplus.client.services.bootstrapper.ApiClassLoader;
import com.db.tradingplus.client.services.bootstrapper.NirvanaJarsDownloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.AsyncAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.varia.NullAppender;

/**
 * The <b>FxApi</b> class allows applications to interface with the rates API.
 */
public class FxApi {
    /**
     * Implementation object that does the real work; only the singleton's field is ever set,
     * because every public method on another FxApi object forwards to the singleton first.
     */
    private volatile FxApi delegate;
    /**
     * Static because it is filled by initLogging and later read by loadFxApi to place the download
     * cache; set also if internal logging is switched off by system property.
     */
    private static String logDirectory;

    /**
     * Loaded by name rather than referenced directly, so the class can come either from this
     * class's own loader or from a freshly built class loader over downloaded jars.
     */
    private static final String RATESAPI_FX_COMMON_FX_API_IMPL = "ratesapi.fx.common.FxApiImpl";
    private static final String UPDATE_CHANNEL_NAME = "/tplus/servers/dbag/web/update";
    
    private static final String VERSION = "8.1";
    private static final String API_NAME = "fxapi";
    private static final String API_PACKAGE_NAME = "ratesapi.fx";
    private static final String[] PACKAGE_NAMES = new String[] { API_PACKAGE_NAME };

    /**
     * This property can be set to "false" when {@link ratesapi.fx.FxApi} is used in an automated test scripts
     * to force the emission and catching of other quotes events (other than the
     * {@link ratesapi.fx.FxApiListener#onQuotes(Quotes)} event), when no quotes event occurs.
     */
    public static final String ALLOW_PARTIAL_QUOTES = "fxapi.allow.partial.quotes";

    /** An optional flag that will trigger automatic replacement of the old FxApi session when set to "true". */
    public static final String REPLACE_SESSION = "fxapi.replace.session";

    /** Whether the debug information will be logged to a separate file ("abfxquotesdetails.log"). */
    public static final String LOG_LEVEL_DEBUG = "fxapi.log.level.debug";

    /**
     * The maximum size of the logs (in megabytes).
     * This number is calculated as follows: [number of log files] * [size of one log file].
     */
    public static final String LOG_SIZE = "fxapi.log.size";

    /** Set to "TRUE" to run in the mock mode; the update server is then not contacted. */
    public static final String MOCK = "fxapi.mock";

    /**
     * If {@link ratesapi.fx.FxApi} is running in the mock mode this flag must be set to "true" to allow subscribe
     * requests for the currency pairs without FXI context configuration.
     * If this flag is not set, only predefined mock currencies are permitted.
     * Predefined mock currency pair is always permitted.
     */
    public static final String MOCK_ALWAYS_CONNECT = "fxapi.mock.always.connect";
    
    /** If {@link ratesapi.fx.FxApi} is running in the mock mode, selects the simulated quote delays (one of the MOCK_MARKET_SPEED_* values). */
    public static final String MOCK_MARKET_SPEED = "fxapi.mock.market.speed";

    /** Typically there is no pause between the quotes. */
    public static final String MOCK_MARKET_SPEED_SUPERFAST = "SUPERFAST";
    
    /** Typically there is a pause between the quotes (0.1 second). */
    public static final String MOCK_MARKET_SPEED_FAST = "FAST";
    
    /** Typically there is a pause between the quotes (3 seconds). */
    public static final String MOCK_MARKET_SPEED_STANDARD = "STANDARD";
    
    /** Typically there is a pause between the quotes (30 seconds). */
    public static final String MOCK_MARKET_SPEED_SLOW = "SLOW";

    /**
     * Optional parameter for the mock implementation only. The application should set this parameter to the integer value
     * from 0 to 100 to indicate the chance percentage of the subscribe requests failure. If 0 is set then all subscribe
     * requests will be successful. If 100 is set then all subscribe requests will fail.
     */
    public static final String MOCK_SUBSCRIBE_FAILS_CHANCE_PERCENT = "fxapi.mock.subscribe.fails.chance.percent";

    /** Optional parameter for the mock implementation only. Controls the minimum number of quotes for standard (not custom) subscribe. */
    public static final String MOCK_STANDARD_SUBSCRIBE_MINIMUM_QUOTES = "fxapi.mock.standard.subscribe.minimum.quotes";

    /** Optional parameter for the mock implementation only. Controls the maximum number of quotes for standard (not custom) subscribe. */
    public static final String MOCK_STANDARD_SUBSCRIBE_MAXIMUM_QUOTES = "fxapi.mock.standard.subscribe.maximum.quotes";

    /** Optional parameter for the mock implementation only. Controls the minimum number of quotes for custom subscribe. */
    public static final String MOCK_CUSTOM_SUBSCRIBE_MINIMUM_QUOTES = "fxapi.mock.custom.subscribe.minimum.quotes";

    /** Optional parameter for the mock implementation only. Controls the maximum number of quotes for custom subscribe. */
    public static final String MOCK_CUSTOM_SUBSCRIBE_MAXIMUM_QUOTES = "fxapi.mock.custom.subscribe.maximum.quotes";

    /** Possible status codes */
    public static final int CONNECTED = 0, DISCONNECTED = 1, UNAVAILABLE = 2;

    /** Possible trade direction values */
    public static final String BUY = "B", SELL = "S", BUY_AND_SELL = "BS";

    /** Trade result statuses */
    public static final int TRADE_ACCEPTED = 1, TRADE_REJECTED = 2, TRADE_STATUS_UNKNOWN = 3;

    /**
     * Only the singleton's copy is ever filled, since setProperty on any other FxApi object writes
     * through to the singleton.
     */
    private Properties properties = new Properties();
    /**
     * Created before the logger below is assigned, so the constructor and field initialisers must
     * not touch log.
     */
    private static final FxApi instance = new FxApi();
    private static final Logger log = Logger.getLogger(FxApi.class);
    /**
     * Guards initLogging, which adds appenders to named loggers; running it twice would attach a
     * second set and duplicate every log line.
     */
    private static boolean loggingInitialized = false;

    /**
     * Returns the singleton instance of this class.
     * 
     * @return The singleton instance of this class.
     */
    public static FxApi getInstance() {
        return instance;
    }

    /**
     * Sets the properties which control the API.
     * 
     * @param key The property key
     * @param value The property value
     */
    public void setProperty(final String key, final String value) {
        // Keys and values are trimmed before storing, so " fxapi.mock " and "fxapi.mock" are the
        // same key. A null key or value throws NullPointerException here.
        final String trimmedKey = key.trim();
        final String trimmedValue = value.trim();
        // Another FxApi object, such as a delegate subclass, must never keep its own settings;
        // everything lands in the singleton's table.
        if (this == instance) {
            properties.setProperty(trimmedKey, trimmedValue);
        } else {
            instance.setProperty(trimmedKey, trimmedValue);
        }
    }

    /**
     * Creates a new connection to the server.
     * 
     * All events will be sent to the listener.
     * 
     * @param listener The listener to receive callback events
     * @return 0 if the connection succeeds, 1 otherwise
     */
    public int connect(final FxApiListener listener) {
        try {
            // Logging must be ready before createDelegate, because the update path builds its
            // cache directory from logDirectory. If initLogging throws an unchecked error the flag
            // stays false and the next connect tries again.
            synchronized (FxApi.class) {
                if (!loggingInitialized) {
                    instance.initLogging();
                    loggingInitialized = true;
                }
            }

        if (this != instance) {
            return instance.connect(listener);
        } else {
            // A new delegate is chosen on every connect. Depending on the mode, this is the same
            // object as before or a new one.
            delegate = createDelegate();
                // Hands over the singleton's properties, so every setProperty call must come
                // before connect to take effect in the delegate.
                return delegate.connect(listener, properties);
            }
        } catch (Throwable e) {
            log.error("Failed to connect", e);
            return DISCONNECTED;
        }
    }

    /**
     * Used internally to intercept connect method invocation in the mock implementation.
     */
    protected int connect(final FxApiListener listener, final Properties properties) {
        // Only the delegate's override may run. The singleton always calls this on the delegate,
        // never on itself.
        throw new UnsupportedOperationException("Method FxApi.connect(listener, properties) shouldn't be invoked directly");
    }
    
    private FxApi createDelegate() {
        try {
            // With auto update off or in mock mode, an existing delegate is reused as is and no
            // download happens.
            if (isAutoupdateDisabled()) {
                if (delegate != null) {
                    return delegate;
                } else {
                    // Resolved through this class's own loader, so the implementation must already
                    // be on the application classpath.
                    return (FxApi) Class.forName(RATESAPI_FX_COMMON_FX_API_IMPL).newInstance();
                }
            } else {
                return loadFxApi();
            }
        } catch (Exception e) {
            // Wrapped so connect's catch sees one failure path, whatever the reflective cause.
            throw new RuntimeException("Failed to create FxApi instance", e);
        }
    }

    private boolean isAutoupdateDisabled() {
        // Both checks are exact, case-sensitive matches: the system property must be "true" and
        // MOCK must be "TRUE"; for example, fxapi.mock=true does not enable mock mode.
        return System.getProperty("fxapi.disable.autoupdate", "false").equals("true") 
                || properties.getProperty(MOCK, "FALSE").equals("TRUE");
    }
    
    private FxApi loadFxApi() throws Exception {
        // The cache lives under the log directory, e.g. "../log/cache" with the default directory.
        NirvanaJarsDownloader downloader = new NirvanaJarsDownloader(new File(logDirectory + File.separator + "cache"), 30000L, 60000L, API_NAME);
        downloader.setChannel(UPDATE_CHANNEL_NAME);
        downloader.setDistribVersion(VERSION);

        // Dotted keys take precedence over the "tplus_" forms; if neither is set the realm list is
        // null.
        downloader.setRealmUrls(properties.getProperty("realm.url", properties.getProperty("tplus_realm_url")));

        // Defaults to "" so the equalsIgnoreCase check below never sees null.
        String keystoreAlias = properties.getProperty("keystore.alias", properties.getProperty("tplus_keystore_alias", ""));
        downloader.setKeystoreAlias(keystoreAlias);

        // Key and trust stores are configured unless the alias is "test" (any case) and no
        // keystore URL is given under either key. In that one case the downloader gets no store
        // settings at all.
        if (!(keystoreAlias.equalsIgnoreCase("test") && properties.getProperty("keystore.url", properties.getProperty("tplus_keystore_url", "")).equals(""))) {
            // switch on single keystore file / two keystore files
            String keystoreUrl = properties.getProperty("keystore.url", properties.getProperty("tplus_keystore_url"));
            String keystorePassword = properties.getProperty("keystore.password", properties.getProperty("tplus_keystore_password"));

            // Without separate truststore settings the keystore file and password serve as the
            // truststore too, which gives the single-file layout.
            String truststoreUrl = properties.getProperty("truststore.url", keystoreUrl);
            String truststorePassword = properties.getProperty("truststore.password", keystorePassword);

            downloader.setKeystorePassword(keystorePassword);
            downloader.setKeystorePath(keystoreUrl);
            downloader.setTruststorePassword(truststorePassword);
            downloader.setTruststorePath(truststoreUrl);
        }

        // An absent user name is sent as "", not null.
        downloader.setUserId(properties.getProperty("user.name", properties.getProperty("tplus_user_name", "")));

        // download
        URL[] urls = downloader.download();

        // A new class loader is built only on the first load or when the downloaded jars changed.
        // Otherwise the running delegate and its classes are kept, so reconnecting without an
        // update does not reload code.
        if ((delegate == null) || (downloader.isFilesUpdated())) {
            ClassLoader classLoader = new ApiClassLoader(urls, PACKAGE_NAMES);
            return (FxApi) classLoader.loadClass(RATESAPI_FX_COMMON_FX_API_IMPL).newInstance();
        } else {
            return delegate;
        }
    }

    /**
     * Disconnects from the server.
     */
    public void disconnect() {
        // Unlike the other operations, disconnect before any connect only logs and does not throw.
        if (this != instance) {
            instance.disconnect();
        } else {
            if (delegate == null) {
                log.info("No FxApi implementation found");
            } else {
                delegate.disconnect();
            }
        }
    }

    /**
     * Subscribes to spot quotes.
     * 
     * The returned <code>subscriptionId</code> identifies the subscription and will be passed to future
     * quotes and subscription ended events.
     * 
     * @param currencyPair One of predefined currency pairs.
     * @param subscriptionId Subscription Id for subscription management. Can be <code>null</code>.
     * If subscriptionId is <code>null</code> or empty system will generate a unique subscription Id.
     * Generated subscription Id can be obtained by {@link ratesapi.fx.Quotes#getSubscriptionId()}
     * @throws FxApiException Thrown when the currency pair is unsupported or hidden.
     * @return A unique subscriptionId. This subscriptionId will be the same as passed to the method, of non-empty.
     * If passed subscriptionId is <code>null</code> or empty generated subscription Id will be returned.
     */
    public String subscribeSpot(final String currencyPair, final String subscriptionId) throws FxApiException {
        if (this != instance) {
            return instance.subscribeSpot(currencyPair, subscriptionId);
        } else {
            // Before a successful connect, getDelegate throws IllegalStateException, an unchecked
            // exception, not FxApiException. The same applies to every forwarding method below.
            return getDelegate().subscribeSpot(currencyPair, subscriptionId);
        }
    }

    /**
     * Subscribes to outright quotes for the value date.
     * 
     * The returned <code>subscriptionId</code> identifies the subscription and will be passed to future
     * quotes and subscription ended events.
     * 
     * The app can pass <code>subscriptionId</code> that's not <code>null</code> (should not be empty).
     * In this case the same <code>subscriptionId</code> will be returned by the method and passed to
     * quotes and subscription ended events and {@link ratesapi.fx.Quotes#getSubscriptionId()}.
     * 
     * If app doesn't pass the <code>subscriptionId</code> or passes null or empty string, the system generates
     * a unique <code>subscriptionId</code> and returns it.
     * 
     * @param currencyPair One of predefined currency pairs.
     * @param subscriptionId Subscription Id for subscription management. Can be <code>null</code>.
     * If subscriptionId is <code>null</code> or empty system will generate a unique subscription Id.
     * Generated subscription Id can be obtained by {@link ratesapi.fx.Quotes#getSubscriptionId()}
     * @throws FxApiException Thrown when the currency pair is unsupported or hidden.
     * @return A unique <code>subscriptionId</code>
     */
    public String subscribeForward(final String currencyPair, final String subscriptionId) throws FxApiException {
        if (this != instance) {
            return instance.subscribeForward(currencyPair, subscriptionId);
        } else {
            return getDelegate().subscribeForward(currencyPair, subscriptionId);
        }
    }

    /**
     * Subscribes to swap quotes.
     * 
     * The returned <code>subscriptionId</code> identifies the subscription and will be passed to future
     * quotes and subscription ended events.
     * 
     * @param currencyPair One of predefined currency pairs.
     * @param subscriptionId Subscription Id for subscription management. Can be <code>null</code>.
     * If subscriptionId is <code>null</code> or empty system will generate a unique subscription Id.
     * Generated subscription Id can be obtained by {@link ratesapi.fx.Quotes#getSubscriptionId()}
     * @throws FxApiException Thrown when the currency pair is unsupported or hidden.
     * @return A unique <code>subscriptionId</code>
     */
    public String subscribeSwap(final String currencyPair, final String subscriptionId) throws FxApiException {
        if (this != instance) {
            return instance.subscribeSwap(currencyPair, subscriptionId);
        } else {
            return getDelegate().subscribeSwap(currencyPair, subscriptionId);
        }
    }

    /**
     * Subscribes to a custom outright quote
     * 
     * The returned <code>subscriptionId</code> identifies the subscription and will be passed to future
     * quotes and subscription ended events.
     * 
     * @param currencyPair The desired currency pair for the requested quote
     * @param amountCurrency The currency of the amount, must match either the base or terms currency of the currency pair
     * @param valueDate The ISO-8601 format value date, e.g. "2009-09-17". The date must be a business day
     * @param dealDirection The deal direction: "B" for buy, "S" for sell
     * @param amount The amount in the <code>amountCurrency</code>
     * @param subscriptionId Subscription Id for subscription management. Can be <code>null</code>.
     * If subscriptionId is <code>null</code> or empty system will generate a unique subscription Id.
     * Generated subscription Id can be obtained by {@link ratesapi.fx.Quotes#getSubscriptionId()}
     * @throws FxApiException Thrown when an argument is invalid
     * @return A unique subscriptionId. This subscriptionId will be the same as passed to the method, of non-empty.
     * If passed subscriptionId is <code>null</code> or empty generated subscription Id will be returned.
     */
    public String subscribeCustom(final String currencyPair, final String amountCurrency, final String valueDate,
            final String dealDirection, final double amount, final String subscriptionId) throws FxApiException {
        if (this != instance) {
            return instance.subscribeCustom(currencyPair, amountCurrency, valueDate, dealDirection, amount, subscriptionId);
        } else {
            return getDelegate().subscribeCustom(currencyPair, amountCurrency, valueDate, dealDirection, amount, subscriptionId);
        }
    }

    /**
     * Subscribes to a custom swap quote.
     * The returned <code>subscriptionId</code> identifies the subscription and will be passed to future
     * quotes and subscription ended events.
     * 
     * @param currencyPair The desired currency pair for the requested quote
     * @param amountCurrency The currency of the amount, must match either the base or terms currency of the currency pair
     * @param nearValueDate The ISO-8601 format near value date, e.g. "2009-09-17". The date must be a business day
     * @param farValueDate The ISO-8601 format far value date, e.g. "2009-09-17". The date must be a business day
     * @param nearDirection the near leg direction: "B" for buy, "S" for sell
     * @param nearAmount The near amount in the <code>amountCurrency</code>
     * @param farAmount The far amount in the <code>amountCurrency</code>
     * @param subscriptionId Subscription Id for subscription management. Can be <code>null</code>.
     * If subscriptionId is <code>null</code> or empty system will generate a unique subscription Id.
     * Generated subscription Id can be obtained by {@link ratesapi.fx.Quotes#getSubscriptionId()}
     * @throws FxApiException Thrown when an argument is invalid
     * @return A unique subscriptionId. This subscriptionId will be the same as passed to the method, of non-empty.
     * If passed subscriptionId is <code>null</code> or empty generated subscription Id will be returned.
     */
    public String subscribeCustomSwap(final String currencyPair, final String amountCurrency,
            final String nearValueDate, final String farValueDate, final String nearDirection, final double nearAmount,
            final double farAmount, final String subscriptionId) throws FxApiException {
        if (this != instance) {
            return instance.subscribeCustomSwap(currencyPair, amountCurrency, nearValueDate, farValueDate, nearDirection, nearAmount, farAmount, subscriptionId);
        } else {
            return getDelegate().subscribeCustomSwap(currencyPair, amountCurrency, nearValueDate, farValueDate, nearDirection, nearAmount, farAmount, subscriptionId);
        }
    }

    /**
     * Subscribes to a custom spot roll quote.
     * The returned <code>subscriptionId</code> identifies the subscription and will be passed to future
     * quotes and subscription ended events.
     * 
     * @param currencyPair The desired currency pair for the requested quote
     * @param amountCurrency The currency of the amount, must match either the base or terms currency of the currency pair
     * @param nearTenor The near leg tenor, can be "TODAY+n" (where n is the number of business days in future), "TODAY" or "TOM"
     * @param nearAmount The amount of the near leg in the <code>amountCurrency</code>
     * @param farAmount The amount of the far leg in the <code>amountCurrency</code>
     * @param farTenor The far leg tenor, can be "TODAY+n" (where n is the number of business days in future), "TODAY" or "TOM"
     * @param subscriptionId Subscription Id for subscription management. Can be <code>null</code>.
     * If subscriptionId is <code>null</code> or empty system will generate a unique subscription Id.
     * Generated subscription Id can be obtained by {@link ratesapi.fx.Quotes#getSubscriptionId()}
     * @throws FxApiException Thrown when an argument is invalid
     * @return A unique subscriptionId. This subscriptionId will be the same as passed to the method, of non-empty.
     * If passed subscriptionId is <code>null</code> or empty generated subscription Id will be returned.
     */
    public String subscribeCustomSpotRoll(final String currencyPair, final String amountCurrency,
            final String nearTenor, final double nearAmount, final double farAmount, final String farTenor, final String subscriptionId)
            throws FxApiException {
        if (this != instance) {
            return instance.subscribeCustomSpotRoll(currencyPair, amountCurrency, nearTenor, nearAmount, farAmount, farTenor, subscriptionId);
        } else {
            return getDelegate().subscribeCustomSpotRoll(currencyPair, amountCurrency, nearTenor, nearAmount, farAmount, farTenor, subscriptionId);
        }
    }

    /**
     * Unsubscribes from quotes.
     * 
     * @param subscriptionId the subscription to unsubscribe
     */
    public void unsubscribe(final String subscriptionId) {
        if (this != instance) {
            instance.unsubscribe(subscriptionId);
        } else {
            getDelegate().unsubscribe(subscriptionId);
        }
    }

    /**
     * Refreshes the quotes. A quotes event is always be emitted,
     * possibly with the TRADING DISABLED reason in case it was not previously available.
     * 
     * @param subscriptionId Optional subscriptionId.
     * If subscriptionId is not null and non-empty only quotes for that subscription will be refreshed.
     * If subscriptionId is <code>null</code> or empty, all quotes will be refreshed.
     * 
     * @throws FxApiException Thrown when the specified subscription Id is invalid
     */
    public void refreshQuotes(final String subscriptionId) throws FxApiException {
        if (this != instance) {
            instance.refreshQuotes(subscriptionId);
        } else {
            getDelegate().refreshQuotes(subscriptionId);
        }
    }

    /**
     * Adds a trade result listener
     * 
     * @param listener The listener which will receive trade results callback events
     */
    public void addTradeResultListener(final TradeResultListener listener) {
        if (this != instance) {
            instance.addTradeResultListener(listener);
        } else {
            getDelegate().addTradeResultListener(listener);
        }
    }

    /**
     * Removes a trade result listener
     * 
     * @param listener The listener to remove
     */
    public void removeTradeResultListener(final TradeResultListener listener) {
        if (this != instance) {
            instance.removeTradeResultListener(listener);
        } else {
            getDelegate().removeTradeResultListener(listener);
        }
    }

    /**
     * Submits a trade from a quote.
     * @param currencyPair The currency pair of the trade
     * @param quote The quote to trade
     * @param clientReference An arbitrary reference for the trade
     * @throws FxApiException if an error occurs (ie, <code>quote</code> is null)
     */
    public void submitTrade(final String currencyPair, final Quote quote, final String clientReference) throws FxApiException {
        if (this != instance) {
            instance.submitTrade(currencyPair, quote, clientReference);
        } else {
            getDelegate().submitTrade(currencyPair, quote, clientReference);
        }
    }

    /**
     * Submits a trade from a quote with the given amount and rate.
     * @param currencyPair The currency pair of the trade
     * @param quote The quote to trade
     * @param amount The amount to trade
     * @param rate The rate to trade
     * @param clientReference An arbitrary reference for the trade.
     * @throws FxApiException if an error occurs (ie, <code>quote</code> is null).
     */
    public void submitTrade(final String currencyPair, final Quote quote, final double amount, final double rate,
            final String clientReference) throws FxApiException {
        if (this != instance) {
            instance.submitTrade(currencyPair, quote, amount, rate, clientReference);
        } else {
            getDelegate().submitTrade(currencyPair, quote, amount, rate, clientReference);
        }
    }

    /**
     * Submits an Market order request
     * @param currencyPair The desired currency pair for the requested quote
     * @param valueDate The ISO-8601 format value date, e.g. "2009-09-17". The date must be a business day
     * @param amountCurrency The currency of the amount, must match either the base or terms currency of the currency pair
     * @param dealDirection The deal direction: "B" for buy, "S" for sell
     * @param amount The amount in the <code>amountCurrency</code>
     * @param expiryTime The expiry date/time, in format "2012-08-23 08:00:00" (GMT). If empty FxApi will use the default. Optional parameter.
     * @param clientReference An arbitrary reference for the trade
     * @throws FxApiException if an error occurs.
     */
    public void submitMarketOrder(final String currencyPair, final String valueDate, final String amountCurrency,
            final String dealDirection, final String expiryTime, final double amount,
            final String clientReference) throws FxApiException {
        if (this != instance) {
            instance.submitMarketOrder(currencyPair, valueDate, amountCurrency, dealDirection, expiryTime, amount, clientReference);
        } else {
            getDelegate().submitMarketOrder(currencyPair, valueDate, amountCurrency, dealDirection, expiryTime, amount, clientReference);
        }
    }

    /**
     * Submits an limit order request
     * @param currencyPair The desired currency pair for the requested quote
     * @param valueDate The ISO-8601 format value date, e.g. "2009-09-17". The date must be a business day
     * @param amountCurrency The currency of the amount, must match either the base or terms currency of the currency pair
     * @param dealDirection The deal direction: "B" for buy, "S" for sell
     * @param amount The amount in the <code>amountCurrency</code>
     * @param limitPrice The Limit price to trade
     * @param expiryTime The expiry date/time, in format "2012-08-23 08:00:00" (GMT). If empty FxApi will use the default. Optional parameter.
     * @param clientReference An arbitrary reference for the trade
     * @throws FxApiException if an error occurs.
     */
    public void submitLimitOrder(final String currencyPair, final String valueDate,
            final String amountCurrency, final String dealDirection, final String expiryTime,
            final double amount, final double limitPrice, final String clientReference) throws FxApiException {
        if (this != instance) {
            instance.submitLimitOrder(currencyPair, valueDate, amountCurrency, dealDirection, expiryTime, amount, limitPrice, clientReference);
        } else {
            getDelegate().submitLimitOrder(currencyPair, valueDate, amountCurrency, dealDirection, expiryTime, amount, limitPrice, clientReference);
        }
    }
    
    /**
     * Fetches trades with status - confirmed and time greater than trade from date.
     * The array is sorted according to the order in which trades were originally submitted.
     * @param tradeQuery Trade Query
     * @return Array of trade results
     * @throws FxApiException if an error occurs
     */
    public TradeResult[] fetchTrades(final TradeQuery tradeQuery) throws FxApiException {
        if (this != instance) {
            return instance.fetchTrades(tradeQuery);
        } else {
            return getDelegate().fetchTrades(tradeQuery);
        }
    }

    /**
     * Gets the current date for the subscriptions, which is the same for all subscriptions, in ISO-8601 format.
     * 
     * @return The "current" date in ISO-8601 format, (ie '2009-09-17')
     */
    public String getToday() {
        if (this != instance) {
            return instance.getToday();
        } else {
            return getDelegate().getToday();
        }
    }

    /**
     * Returns the array of non-working days which follow the value date. The array is empty if there are no holidays.
     * 
     * @param fromDate The working day from which the holidays follow (in ISO-8601 format, eg, '2009-09-17')
     * @return The array of ISO-8601 dates when holidays follow
     * @throws FxApiException Thrown if the given holiday date is neither a current nor a future working day
     */
    public String[] getHolidays(final String fromDate) throws FxApiException {
        if (this != instance) {
            return instance.getHolidays(fromDate);
        } else {
            return getDelegate().getHolidays(fromDate);
        }
    }

    /**
     * Adds a listener for the holiday changes. It is only necessary to add this listener if the application wants
     * to keep track of the changes in the holiday calendars dynamically. Otherwise the holidays could be queried only
     * once using {@link ratesapi.fx.FxApi#getHolidays(String)}.
     * 
     * @param listener The listener to be added
     */
    public synchronized void addHolidaysChangeListener(final HolidaysChangeListener listener) {
        // The lock is taken on the object called. A call on another FxApi object therefore holds
        // that object's lock and then the singleton's.
        if (this != instance) {
            instance.addHolidaysChangeListener(listener);
        } else {
            getDelegate().addHolidaysChangeListener(listener);
        }
    }

    /**
     * Removes the previously registered holidays change listener.
     * 
     * @param listener The listener to be removed.
     */
    public synchronized void removeHolidaysChangeListener(final HolidaysChangeListener listener) {
        if (this != instance) {
            instance.removeHolidaysChangeListener(listener);
        } else {
            getDelegate().removeHolidaysChangeListener(listener);
        }
    }

    /**
     * Wires the log4j loggers used by the API. Everything is tied to fixed logger names, so the
     * implementation must log under these names for its output to reach these files.
     */
    private void initLogging() {
        try {
            // do not initialize logging if property was set
            if (Boolean.getBoolean("fxapi.do.not.init.internal.logging")) {
                // initialize NULL logging for quotes
                Logger quotesLog = Logger.getLogger("quoteslog");
                // Additivity off keeps quote traffic out of the application's own root appenders;
                // the NullAppender then discards it.
                quotesLog.setAdditivity(false);
                quotesLog.setLevel(Level.INFO);
                quotesLog.addAppender(new NullAppender());
                Logger quotesDetailsLog = Logger.getLogger("quotesdetailslog");
                quotesDetailsLog.setAdditivity(false);
                quotesDetailsLog.setLevel(Level.INFO);
                quotesDetailsLog.addAppender(new NullAppender());
                // Only sets logDirectory in this mode, since the update path's cache lives under it.
                logDirectory = System.getProperty("fxapi.log.dir", "../log");
                return;
            }

            // Defaults to "../log", relative to the working directory.
            logDirectory = System.getProperty("fxapi.log.dir");
            if (null == logDirectory) {
                logDirectory = "../log";
            }
            File folder = new File(logDirectory);
            // mkdir creates only the last path element. If the parent is missing, or creation
            // fails, logs go to the current directory instead.
            if (!folder.exists() && !folder.mkdir()) {
                logDirectory = ".";
            }

            // Compared ignoring case. This decides whether a third log file exists; it does not
            // lower any logger below INFO.
            boolean logDebug = properties.getProperty(LOG_LEVEL_DEBUG, "").equalsIgnoreCase("TRUE");
            // Defaults give each log 10 files of 20 MB, i.e. up to 200 MB per log.
            int maxBackupIndex = 9;
            int maxFileSize = 20;
            // let's calculate rolling log file parameters
            // Please note, the default values for maxBackupIndex and maxFileSize will be used in case:
            // a) property LOG_SIZE was not found or
            // b) property LOG_SIZE is not an integer value or
            // c) property LOG_SIZE threshold is to small to fit 2 files (1 backup file and 1 main file)
            if (properties.containsKey(LOG_SIZE)) {
                try {
                    // A non-number keeps the defaults.
                    int requestedSize = Integer.parseInt(properties.getProperty(LOG_SIZE));
                    if (requestedSize >= 3) {
                        // The budget is split across the logs that will exist: two normally, three
                        // with debug. For example, 15 without debug gives 7 MB per log, and since
                        // that is under 10 it becomes one 7 MB file with no backup.
                        int fileSize = requestedSize / (logDebug ? 3 : 2);
                        if (fileSize < 10) {
                            // if log file <10MB it's better to have no backup file
                            maxBackupIndex = 0;
                            maxFileSize = fileSize;
                        } else {
                            // if log file >=10MB we have 9 backup files with total number of files = 10.
                            // In case we don't have a rounded number for a maxFileSize, we will get just less
                            // than the requested size in a total.
                            maxBackupIndex = 9;
                            // For example, 100 without debug gives 50 MB per log, so 10 files of 5
                            // MB. 250 with debug gives 83, so 10 files of 8 MB: 240 MB in total,
                            // slightly under the request because of integer division.
                            maxFileSize = fileSize / (maxBackupIndex + 1);
                        }
                    }
                } catch (NumberFormatException e) {
                    // we will use the default values
                }
            }

            String fxApiLogFile = logDirectory + "/abfxapi.log";
            PatternLayout fmt = new PatternLayout("[ABFX API] %d{dd-MMM HH:mm:ss,SSS zzz} %5p - %m [%x] [%c{2}] [%t]%n");
            // Opened in append mode, so earlier runs' content is kept and rolled, not truncated.
            RollingFileAppender fileAppender = new RollingFileAppender(fmt, fxApiLogFile, true);
            fileAppender.setMaxBackupIndex(maxBackupIndex);
            fileAppender.setMaxFileSize(maxFileSize + "MB");
            // Writes happen on the appender's own thread; the buffer holds up to 1024 pending
            // events.
            AsyncAppender asyncFileAppender = new AsyncAppender();
            asyncFileAppender.setName("ratesapi.log");
            asyncFileAppender.setBufferSize(1024);
            asyncFileAppender.addAppender(fileAppender);
            Logger apiLog = Logger.getLogger("com.db");
            // Additivity off stops these events from being written again by root appenders; INFO
            // drops debug output from both hierarchies.
            apiLog.setAdditivity(false);
            apiLog.setLevel(Level.INFO);
            apiLog.addAppender(asyncFileAppender);
            // Both logger trees share one async appender and therefore one file.
            apiLog = Logger.getLogger("ratesapi.fx");
            apiLog.setAdditivity(false);
            apiLog.setLevel(Level.INFO);
            apiLog.addAppender(asyncFileAppender);

            // initialize the regular quotes log
            Logger quotesLog = Logger.getLogger("quoteslog");
            quotesLog.setAdditivity(false);
            quotesLog.setLevel(Level.INFO);
            String fxQuotesLogFile = logDirectory + "/abfxquotes.log";
            PatternLayout quotesFmt = new PatternLayout("[QUOTE] %d{dd-MMM HH:mm:ss,SSS zzz} %5p - %m [%x] [%c{2}] [%t]%n");
            RollingFileAppender quotesFileAppender = new RollingFileAppender(quotesFmt, fxQuotesLogFile, true);
            quotesFileAppender.setMaxBackupIndex(maxBackupIndex);
            quotesFileAppender.setMaxFileSize(maxFileSize + "MB");
            AsyncAppender asyncQuotesFileAppender = new AsyncAppender();
            asyncQuotesFileAppender.setName("quotes.log");
            asyncQuotesFileAppender.setBufferSize(1024);
            asyncQuotesFileAppender.addAppender(quotesFileAppender);
            quotesLog.addAppender(asyncQuotesFileAppender);

            // The details log follows the same size limits as the other two, which is why the
            // budget was divided by three above.
            if (logDebug) {
                // initialize quotesDetailsLog
                Logger quotesDetailsLog = Logger.getLogger("quotesdetailslog");
                quotesDetailsLog.setAdditivity(false);
                quotesDetailsLog.setLevel(Level.INFO);
                String fxQuotesDetailsLogFile = logDirectory + "/abfxquotesdetails.log";
                PatternLayout quotesDetailsFmt = new PatternLayout("[QUOTE] %d{dd-MMM HH:mm:ss,SSS zzz} %5p - %m [%x] [%c{2}] [%t]%n");
                RollingFileAppender quotesDetailsFileAppender = new RollingFileAppender(quotesDetailsFmt, fxQuotesDetailsLogFile, true);
                quotesDetailsFileAppender.setMaxBackupIndex(maxBackupIndex);
                quotesDetailsFileAppender.setMaxFileSize(maxFileSize + "MB");
                AsyncAppender asyncQuotesDetailsFileAppender = new AsyncAppender();
                asyncQuotesDetailsFileAppender.setName("quotes.details.log");
                asyncQuotesDetailsFileAppender.setBufferSize(1024);
                asyncQuotesDetailsFileAppender.addAppender(quotesDetailsFileAppender);
                quotesDetailsLog.addAppender(asyncQuotesDetailsFileAppender);
            } else {
                // Otherwise initialize NULL appender
                Logger quotesDetailsLog = Logger.getLogger("quotesdetailslog");
                // Still configured when not in use, so that writing to this logger never falls
                // through to parent appenders.
                quotesDetailsLog.setAdditivity(false);
                quotesDetailsLog.setLevel(Level.INFO);
                quotesDetailsLog.addAppender(new NullAppender());
            }
        } catch (IOException e) {
            // Only I/O errors from opening the log files are caught here. Other failures reach
            // connect's catch and leave loggingInitialized false.
            log.error("Unable to initialize Rates API loggers properly", e);
        }
    }

    /*
     * Get the delegate
     */
    private synchronized FxApi getDelegate() {
        // The field is volatile, so a caller sees the delegate as last set by connect on another
        // thread.
        if (delegate == null) {
            throw new IllegalStateException("No FxApi implementation found");
        }
        return delegate;
    }
}
