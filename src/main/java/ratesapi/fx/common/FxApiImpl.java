/*
 * Simulates an FX dealing connection. connect opens a Session, which is also a daemon market
 * thread: on every tick it moves each pair's mid by up to one pip, sends a quotes event for each
 * live subscription, and fills or expires resting limit orders. Subscriptions, mids, holidays and
 * orders belong to the session and go away with it. Accepted trades, the user id and the listener
 * lists stay on the API object across sessions. Every subscribe, order and query call goes through
 * session() and so needs connect first, and every trade outcome passes through complete.
 */
package ratesapi.fx.common;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.HolidaysChangeListener;
import ratesapi.fx.Quote;
import ratesapi.fx.TradeQuery;
import ratesapi.fx.TradeResult;
import ratesapi.fx.TradeResultListener;

/**
 * The implementation that {@link FxApi} loads by name. The dealing server cannot be had, so a simulated
 * market serves the quotes and the trades, in mock mode and in live mode alike; in live mode the
 * fxapi.mock.* settings are ignored and every well-formed pair is served.
 */
public class FxApiImpl extends FxApi {
    private static final Logger log = Logger.getLogger(FxApiImpl.class);
    /**
     * The only pair served in mock mode unless MOCK_ALWAYS_CONNECT is true; its mid starts at 1.1,
     * and every other pair's mid starts at 1.0.
     */
    private static final String MOCK_PAIR = "EURUSD";
    /**
     * The tenors of a standard forward subscription, one outright leg each.
     */
    private static final String[] FORWARD_TENORS = { "TODAY", "TOM", "SPOT", "1W", "1M", "3M" };
    /**
     * The far tenors of a standard swap subscription; each one is paired with a SPOT near side.
     */
    private static final String[] SWAP_TENORS = { "1W", "1M", "3M" };

    /**
     * Shared by the market thread and callers' threads; it picks the partial-quote sides, the mid
     * moves, the subscribe failures and the quote counts.
     */
    private final Random random = new Random();
    /**
     * Copy-on-write lists let a notification loop iterate a snapshot while listeners are added or
     * removed from other threads.
     */
    private final List<TradeResultListener> tradeResultListeners = new CopyOnWriteArrayList<TradeResultListener>();
    private final List<HolidaysChangeListener> holidaysChangeListeners = new CopyOnWriteArrayList<HolidaysChangeListener>();
    /** The accepted trades, in submission order. */
    private final List<TradeResultImpl> trades = new CopyOnWriteArrayList<TradeResultImpl>();
    /** The open session, or null. */
    private volatile Session session;
    /**
     * Stamped on every trade result; it is set on each connect and is not cleared by disconnect.
     */
    private String userId = "";

    /**
     * Synchronized with disconnect, so two connects cannot both open a session. An open session
     * refuses the connect unless REPLACE_SESSION parses as true, and then the old session is
     * closed first. Its listener therefore hears DISCONNECTED before the new listener hears
     * CONNECTED. CONNECTED is sent before the market thread starts, so no quotes event can come
     * ahead of it.
     */
    protected synchronized int connect(final FxApiListener listener, final Properties properties) {
        if (session != null) {
            if (!Boolean.parseBoolean(properties.getProperty(REPLACE_SESSION))) {
                log.warn("Connect refused: a session is already open");
                listener.onError("Connect refused: a session is already open");
                return DISCONNECTED;
            }
            disconnect();
        }
        // user.name wins over tplus_user_name; with neither set, the id is empty.
        userId = properties.getProperty("user.name", properties.getProperty("tplus_user_name", ""));
        session = new Session(listener, properties);
        log.info("Connected" + (session.mock ? " in mock mode" : "") + " as " + userId);
        listener.onConnectionChanged(CONNECTED);
        session.start();
        return CONNECTED;
    }

    /**
     * Clears the field before closing, so calls racing with close already fail NOT_CONNECTED; with
     * no session open it does nothing.
     */
    public synchronized void disconnect() {
        Session closing = session;
        if (closing != null) {
            session = null;
            closing.close();
        }
    }

    /**
     * Reads the volatile field once, so the caller keeps working with one session even if another
     * thread disconnects meanwhile.
     */
    private Session session() throws FxApiException {
        Session open = session;
        if (open == null) {
            throw FxApiUtilities.exception("NOT_CONNECTED", "No session is open", "");
        }
        return open;
    }

    public String subscribeSpot(final String currencyPair, final String subscriptionId) throws FxApiException {
        // One SPOT leg, both sides and no amount currency, so the subscription is not custom and
        // its quote limits come from the standard settings.
        return session().subscribe(currencyPair, subscriptionId, BUY_AND_SELL, null, 0, 0, standardLegs(new String[] { "SPOT" }, false));
    }

    public String subscribeForward(final String currencyPair, final String subscriptionId) throws FxApiException {
        return session().subscribe(currencyPair, subscriptionId, BUY_AND_SELL, null, 0, 0, standardLegs(FORWARD_TENORS, false));
    }

    public String subscribeSwap(final String currencyPair, final String subscriptionId) throws FxApiException {
        return session().subscribe(currencyPair, subscriptionId, BUY_AND_SELL, null, 0, 0, standardLegs(SWAP_TENORS, true));
    }

    /**
     * Legs use the layout near tenor, near date, far tenor, far date. Outright legs fill only the
     * near tenor, and swap legs put SPOT near and the tenor far. For example, tenor 1W with swap
     * true gives the leg {SPOT, null, 1W, null}.
     */
    private static String[][] standardLegs(final String[] tenors, final boolean swap) {
        String[][] legs = new String[tenors.length][];
        for (int i = 0; i < tenors.length; i++) {
            legs[i] = swap ? new String[] { "SPOT", null, tenors[i], null } : new String[] { tenors[i], null, null, null };
        }
        return legs;
    }

    public String subscribeCustom(final String currencyPair, final String amountCurrency, final String valueDate,
            final String dealDirection, final double amount, final String subscriptionId) throws FxApiException {
        // Pair, amount currency and a positive amount are checked before the direction and the
        // date, so a bad pair is the error reported first. The single leg carries the date in the
        // near-date slot and no tenor.
        Session open = session();
        open.checkCustom(currencyPair, amountCurrency, amount);
        checkDirection(dealDirection);
        String[] leg = { null, checkDate(valueDate), null, null };
        return open.subscribe(currencyPair, subscriptionId, dealDirection, amountCurrency, amount, 0, new String[][] { leg });
    }

    public String subscribeCustomSwap(final String currencyPair, final String amountCurrency, final String nearValueDate,
            final String farValueDate, final String nearDirection, final double nearAmount, final double farAmount,
            final String subscriptionId) throws FxApiException {
        // Both amounts must be positive, and the near and far dates are each checked on their own
        // by checkDate.
        Session open = session();
        open.checkCustom(currencyPair, amountCurrency, nearAmount, farAmount);
        checkDirection(nearDirection);
        String[] leg = { null, checkDate(nearValueDate), null, checkDate(farValueDate) };
        return open.subscribe(currencyPair, subscriptionId, nearDirection, amountCurrency, nearAmount, farAmount, new String[][] { leg });
    }

    public String subscribeCustomSpotRoll(final String currencyPair, final String amountCurrency, final String nearTenor,
            final double nearAmount, final double farAmount, final String farTenor, final String subscriptionId) throws FxApiException {
        // Takes tenors instead of dates: each side must be TODAY, TOM or TODAY+n, and the
        // direction is always BUY_AND_SELL.
        Session open = session();
        open.checkCustom(currencyPair, amountCurrency, nearAmount, farAmount);
        String[] leg = { checkTenor(nearTenor), null, checkTenor(farTenor), null };
        return open.subscribe(currencyPair, subscriptionId, BUY_AND_SELL, amountCurrency, nearAmount, farAmount, new String[][] { leg });
    }

    private static void checkDirection(final String direction) throws FxApiException {
        // A null direction fails too and is reported as "null".
        if (!BUY.equals(direction) && !SELL.equals(direction)) {
            throw FxApiUtilities.exception("INVALID_DIRECTION", "The direction is neither B nor S", String.valueOf(direction));
        }
    }

    /** A value date that is well formed, not before today and a working day. */
    private static String checkDate(final String date) throws FxApiException {
        // The strict parse reports malformed or nonexistent dates as INVALID_DATE before
        // LocalDate.parse reads the same text.
        try {
            FxApiUtilities.iso8601ToDate(date);
        } catch (ParseException e) {
            throw FxApiUtilities.exception("INVALID_DATE", "Malformed date", String.valueOf(date));
        }
        LocalDate day = LocalDate.parse(date);
        // Today itself passes; "today" is the date of the shared clock.
        if (day.isBefore(FxApiUtilities.today())) {
            throw FxApiUtilities.exception("DATE_IN_PAST", "The date is before today", date);
        }
        if (!FxApiUtilities.isWorkingDay(day)) {
            throw FxApiUtilities.exception("NOT_WORKING_DAY", "The date is not a working day", date);
        }
        return date;
    }

    private static String checkTenor(final String tenor) throws FxApiException {
        // n has one to three digits, so TODAY+0 and TODAY+999 pass; SPOT and week or month tenors
        // do not.
        if (tenor == null || !tenor.matches("TODAY|TOM|TODAY\\+\\d{1,3}")) {
            throw FxApiUtilities.exception("INVALID_TENOR", "The tenor is not TODAY, TOM or TODAY+n", String.valueOf(tenor));
        }
        return tenor;
    }

    /**
     * Never throws: with no session, a null id or an unknown id it does nothing. ended is set
     * under the lock that emit holds while it builds a quote, so any emit that starts afterwards
     * returns without building one.
     */
    public void unsubscribe(final String subscriptionId) {
        Session open = session;
        Subscription subscription = open == null || subscriptionId == null ? null : open.subscriptions.remove(subscriptionId);
        if (subscription != null) {
            synchronized (subscription) {
                subscription.ended = true;
            }
            log.info("Unsubscribed " + subscriptionId);
            open.listener.onSubscriptionEnded(subscriptionId);
        }
    }

    /**
     * A null or empty id re-emits every live subscription, and any other id must be live. Each
     * emit counts against the subscription's remaining events, so a refresh can end a limited
     * subscription.
     */
    public void refreshQuotes(final String subscriptionId) throws FxApiException {
        Session open = session();
        if (subscriptionId == null || subscriptionId.equals("")) {
            for (Subscription subscription : open.subscriptions.values()) {
                open.emit(subscription);
            }
        } else if (open.subscriptions.containsKey(subscriptionId)) {
            open.emit(open.subscriptions.get(subscriptionId));
        } else {
            throw FxApiUtilities.exception("UNKNOWN_SUBSCRIPTION", "Unknown subscription", subscriptionId);
        }
    }

    public void addTradeResultListener(final TradeResultListener listener) {
        tradeResultListeners.add(listener);
    }

    public void removeTradeResultListener(final TradeResultListener listener) {
        tradeResultListeners.remove(listener);
    }

    /** Trades a quote of this implementation: the amount is rounded first, and a rate of 0 is the quote's own. */
    TradeResult trade(final QuoteImpl quote, final double amount, final double rate, final String clientId, final String clientReference) {
        QuoteImpl traded = quote.with(FxApiUtilities.round(amount, QuotesImpl.currencyDecimals(quote.getTradingCurrency())), rate);
        String errorCode = !quote.isValid() ? TradeResult.STALE_QUOTE
                : traded.getNearAmount() <= 0 || traded.getNearAmount() > quote.getNearAmount() ? TradeResult.INVALID_AMOUNT
                : traded.isRateWorseForBank() ? TradeResult.INVALID_RATE : null;
        return complete(new TradeResultImpl(traded, userId, clientId, clientReference, errorCode));
    }

    /** Keeps an accepted trade and hands the result to the trade result listeners. */
    private TradeResult complete(final TradeResultImpl result) {
        // Listeners run on the caller's thread, which is the market thread for fills and expiries.
        log.info("Trade result: " + result);
        boolean accepted = result.getStatus() == TRADE_ACCEPTED;
        // Only accepted results are kept, so fetchTrades only ever returns accepted trades.
        if (accepted) {
            trades.add(result);
        }
        for (TradeResultListener listener : tradeResultListeners) {
            if (accepted) {
                listener.tradeAccepted(result);
            } else {
                listener.tradeRejected(result);
            }
        }
        return result;
    }

    public void submitTrade(final String currencyPair, final Quote quote, final String clientReference) throws FxApiException {
        // Trades the whole near amount at the quote's own rate (rate 0); a null quote reaches the
        // overload, which throws NO_QUOTE.
        submitTrade(currencyPair, quote, quote == null ? 0 : quote.getNearAmount(), 0, clientReference);
    }

    public void submitTrade(final String currencyPair, final Quote quote, final double amount, final double rate,
            final String clientReference) throws FxApiException {
        // A null quote throws instead of producing a rejected result.
        if (quote == null) {
            throw FxApiUtilities.exception("NO_QUOTE", "No quote to trade", clientReference);
        }
        // On a matching pair the quote itself handles the fill. On a mismatch a rejected
        // INVALID_PRODUCT result is completed without calling the quote, and the cast requires a
        // quote of this implementation.
        if (quote.getCurrencyPair().equals(currencyPair)) {
            quote.partialFill(amount, rate, clientReference);
        } else {
            complete(new TradeResultImpl((QuoteImpl) quote, userId, null, clientReference, TradeResult.INVALID_PRODUCT));
        }
    }

    public void submitMarketOrder(final String currencyPair, final String valueDate, final String amountCurrency,
            final String dealDirection, final String expiryTime, final double amount, final String clientReference) throws FxApiException {
        // Filled at once at the market rate. An expiry already past gives AGGREGATION_AFTER_CUTOFF
        // before liquidity is looked at, and an amount beyond the largest rung gives a NaN rate
        // and INSUFFICIENT_LIQUIDITY. The NaN rate is carried into the rejected result.
        Session open = session();
        Order order = open.order(currencyPair, valueDate, amountCurrency, dealDirection, expiryTime, amount, 0, clientReference);
        double rate = open.marketRate(order);
        complete(open.result(order, rate, order.expiry < FxApiUtilities.clock.millis() ? TradeResult.AGGREGATION_AFTER_CUTOFF
                : Double.isNaN(rate) ? TradeResult.INSUFFICIENT_LIQUIDITY : null));
    }

    public void submitLimitOrder(final String currencyPair, final String valueDate, final String amountCurrency,
            final String dealDirection, final String expiryTime, final double amount, final double limitPrice,
            final String clientReference) throws FxApiException {
        // The order rests in the session and is tried once right away. If the market has not
        // reached the limit, every tick retries it until it fills, expires or the session closes.
        Session open = session();
        Order order = open.order(currencyPair, valueDate, amountCurrency, dealDirection, expiryTime, amount, limitPrice, clientReference);
        open.orders.add(order);
        open.fill(order);
    }

    public TradeResult[] fetchTrades(final TradeQuery tradeQuery) throws FxApiException {
        // Needs an open session even though the trades outlive sessions.
        session();
        String from = tradeQuery.getFromTradeDate(), to = tradeQuery.getToTradeDate(), clientId = tradeQuery.getClientId();
        List<TradeResult> found = new ArrayList<TradeResult>();
        for (TradeResultImpl trade : trades) {
            // The first ten characters of the trade time are compared as strings against the
            // bounds. An empty bound leaves that end open, both bounds are inclusive, and a null
            // or empty client id matches every trade.
            String date = trade.getTradeDateTime().substring(0, 10);
            if ((from.equals("") || date.compareTo(from) >= 0) && (to.equals("") || date.compareTo(to) <= 0)
                    && (clientId == null || clientId.equals("") || clientId.equals(trade.getClientId()))) {
                found.add(trade);
            }
        }
        return found.toArray(new TradeResult[found.size()]);
    }

    public String getToday() {
        // Needs no session; the value is the shared clock's date in yyyy-MM-dd form.
        return FxApiUtilities.today().toString();
    }

    public String[] getHolidays(final String fromDate) throws FxApiException {
        session();
        List<String> holidays = new ArrayList<String>();
        // Collects the run of non-working days straight after fromDate and stops at the first
        // working day. fromDate must pass checkDate, so it is itself a working day no earlier than
        // today. A Friday gives that weekend, and a day followed by a working day gives an empty
        // array.
        for (LocalDate date = LocalDate.parse(checkDate(fromDate)).plusDays(1); !FxApiUtilities.isWorkingDay(date); date = date.plusDays(1)) {
            holidays.add(date.toString());
        }
        return holidays.toArray(new String[holidays.size()]);
    }

    public void addHolidaysChangeListener(final HolidaysChangeListener listener) {
        holidaysChangeListeners.add(listener);
    }

    public void removeHolidaysChangeListener(final HolidaysChangeListener listener) {
        holidaysChangeListeners.remove(listener);
    }

    /** A subscription of a session; its legs are near tenor and date, far tenor and date, dates of tenors left null. */
    static class Subscription {
        final FxApiImpl api;
        final String id;
        final String currencyPair;
        /** "B" or "S" for a custom outright or swap, "BS" otherwise. */
        final String direction;
        final String amountCurrency;
        /**
         * True when an amount currency was given; it picks the custom minimum and maximum quote
         * settings.
         */
        final boolean custom;
        /**
         * Zero for standard subscriptions; farAmount is also zero for a custom outright.
         */
        final double nearAmount;
        final double farAmount;
        final String[][] legs;
        /** The quotes events left before the subscription ends; 0 for no end. */
        long remaining;
        /** The latest quotes event sent. */
        volatile QuotesImpl latest;
        /**
         * Set by unsubscribe, by emit when remaining reaches zero, and by close; once it is set,
         * emit returns at once.
         */
        volatile boolean ended;

        Subscription(final FxApiImpl api, final String id, final String currencyPair, final String direction, final String amountCurrency,
                final boolean custom, final double nearAmount, final double farAmount, final String[][] legs, final long remaining) {
            this.api = api;
            this.id = id;
            this.currencyPair = currencyPair;
            this.direction = direction;
            this.amountCurrency = amountCurrency;
            this.custom = custom;
            this.nearAmount = nearAmount;
            this.farAmount = farAmount;
            this.legs = legs;
            this.remaining = remaining;
        }
    }

    /** A market or limit order; the expiry is in milliseconds, Long.MAX_VALUE for none. */
    private static class Order {
        final String currencyPair;
        final String valueDate;
        final String amountCurrency;
        final String dealDirection;
        final long expiry;
        final double amount;
        /**
         * Zero for market orders; a limit order's fill and its expiry rejection both use it as the
         * rate.
         */
        final double limitPrice;
        final String clientReference;

        Order(final String currencyPair, final String valueDate, final String amountCurrency, final String dealDirection,
                final long expiry, final double amount, final double limitPrice, final String clientReference) {
            this.currencyPair = currencyPair;
            this.valueDate = valueDate;
            this.amountCurrency = amountCurrency;
            this.dealDirection = dealDirection;
            this.expiry = expiry;
            this.amount = amount;
            this.limitPrice = limitPrice;
            this.clientReference = clientReference;
        }
    }

    /** A connected session and its market thread, which moves the mids and sends the quotes events. */
    private class Session extends Thread {
        final FxApiListener listener;
        final Properties properties;
        /**
         * True only when MOCK is exactly "TRUE"; only then do the pair limit, the failure chance,
         * the quote counts and the speed setting apply.
         */
        final boolean mock;
        /**
         * True unless the setting is "false" in any case, so a missing setting allows partial
         * quotes.
         */
        final boolean allowPartialQuotes;
        /** Milliseconds between ticks; 0 only yields. */
        final long pause;
        final Map<String, Subscription> subscriptions = new ConcurrentHashMap<String, Subscription>();
        /** The mid of each pair in use. */
        final Map<String, Double> mids = new ConcurrentHashMap<String, Double>();
        /** The holidays announced for each pair subscribed. */
        final Map<String, List<String>> holidays = new ConcurrentHashMap<String, List<String>>();
        final List<Order> orders = new CopyOnWriteArrayList<Order>();
        volatile boolean open = true;
        /**
         * The date the last tick saw; when the date changes, past holidays are removed.
         */
        private String today = FxApiUtilities.today().toString();

        Session(final FxApiListener listener, final Properties properties) {
            super("FxApi market");
            // A daemon thread, so an open session does not keep the JVM running.
            setDaemon(true);
            this.listener = listener;
            this.properties = properties;
            this.mock = "TRUE".equals(properties.getProperty(MOCK));
            this.allowPartialQuotes = !"false".equalsIgnoreCase(properties.getProperty(ALLOW_PARTIAL_QUOTES));
            // Outside mock mode the speed is always standard. SUPERFAST gives 0 (yield only), FAST
            // gives 100 ms, SLOW gives 30 s, and anything else gives 3 s.
            String speed = mock ? properties.getProperty(MOCK_MARKET_SPEED, MOCK_MARKET_SPEED_STANDARD) : MOCK_MARKET_SPEED_STANDARD;
            this.pause = speed.equals(MOCK_MARKET_SPEED_SUPERFAST) ? 0 : speed.equals(MOCK_MARKET_SPEED_FAST) ? 100
                    : speed.equals(MOCK_MARKET_SPEED_SLOW) ? 30000 : 3000;
        }

        /**
         * Returns -1 when the key is missing, blank or not an integer, and callers treat -1 as
         * unset.
         */
        private int intSetting(final String key) {
            try {
                return Integer.parseInt(properties.getProperty(key, "").trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        void checkPair(final String currencyPair) throws FxApiException {
            // Six upper-case letters; in mock mode only MOCK_PAIR passes, unless
            // MOCK_ALWAYS_CONNECT is true.
            if (currencyPair == null || !currencyPair.matches("[A-Z]{6}")
                    || (mock && !currencyPair.equals(MOCK_PAIR) && !Boolean.parseBoolean(properties.getProperty(MOCK_ALWAYS_CONNECT)))) {
                throw FxApiUtilities.exception("UNSUPPORTED_PAIR", "Unsupported currency pair", String.valueOf(currencyPair));
            }
        }

        void checkCustom(final String currencyPair, final String amountCurrency, final double... amounts) throws FxApiException {
            checkPair(currencyPair);
            // The amount currency must be the pair's first three letters or its last three.
            if (!currencyPair.substring(0, 3).equals(amountCurrency) && !currencyPair.substring(3).equals(amountCurrency)) {
                throw FxApiUtilities.exception("INVALID_CURRENCY", "The amount currency is not one of the pair's", String.valueOf(amountCurrency));
            }
            for (double amount : amounts) {
                // Written as !(amount > 0) so that NaN is rejected as well as zero and negatives.
                if (!(amount > 0)) {
                    throw FxApiUtilities.exception("INVALID_AMOUNT", "The amount is not positive", String.valueOf(amount));
                }
            }
        }

        String subscribe(final String currencyPair, final String subscriptionId, final String direction, final String amountCurrency,
                final double nearAmount, final double farAmount, final String[][] legs) throws FxApiException {
            checkPair(currencyPair);
            boolean custom = amountCurrency != null;
            // nextInt(100) draws 0 to 99, so an unset chance (-1) never fails, and 30 fails about
            // thirty calls in a hundred.
            if (mock && random.nextInt(100) < intSetting(MOCK_SUBSCRIBE_FAILS_CHANCE_PERCENT)) {
                throw FxApiUtilities.exception("SUBSCRIBE_FAILED", "Subscribe failed", currencyPair);
            }
            int min = intSetting(custom ? MOCK_CUSTOM_SUBSCRIBE_MINIMUM_QUOTES : MOCK_STANDARD_SUBSCRIBE_MINIMUM_QUOTES);
            int max = intSetting(custom ? MOCK_CUSTOM_SUBSCRIBE_MAXIMUM_QUOTES : MOCK_STANDARD_SUBSCRIBE_MAXIMUM_QUOTES);
            long remaining = 0;
            // Counts apply only in mock mode when at least one limit is set. The minimum is raised
            // to 1, and a maximum below it is raised to the minimum. So min 3 and max 5 give 3 to
            // 5 events, an unset min and max 4 give 1 to 4, and min 5 with max unset gives exactly
            // 5.
            if (mock && (min >= 0 || max >= 0)) {
                min = Math.max(min, 1);
                remaining = min + random.nextInt(Math.max(max, min) - min + 1);
            }
            // A null or empty id gets a random UUID, and a repeated id replaces the earlier
            // subscription in the map. A standard subscription's amount currency is the pair's
            // first currency.
            Subscription subscription = new Subscription(FxApiImpl.this, subscriptionId == null || subscriptionId.equals("")
                    ? UUID.randomUUID().toString() : subscriptionId, currencyPair, direction,
                    custom ? amountCurrency : currencyPair.substring(0, 3), custom, nearAmount, farAmount, legs, remaining);
            usePair(currencyPair);
            List<String> coming = FxApiUtilities.comingHolidays();
            // putIfAbsent means only the first subscription to a pair in this session announces
            // the coming holidays to the holiday listeners.
            if (holidays.putIfAbsent(currencyPair, new CopyOnWriteArrayList<String>(coming)) == null) {
                for (String date : coming) {
                    for (HolidaysChangeListener holidaysListener : holidaysChangeListeners) {
                        holidaysListener.holidayAdded(currencyPair, date);
                    }
                }
            }
            // Put in the map last, so the market thread cannot emit for it before its mid and
            // holidays exist.
            subscriptions.put(subscription.id, subscription);
            log.info("Subscribed " + subscription.id + " to " + currencyPair);
            return subscription.id;
        }

        private void usePair(final String currencyPair) {
            // putIfAbsent keeps a mid that has already moved; only the first use seeds it.
            mids.putIfAbsent(currencyPair, currencyPair.equals(MOCK_PAIR) ? 1.1 : 1.0);
        }

        /** Builds a new quotes event of the subscription and sends it, or a warning when it is partial and partial quotes are not allowed. */
        void emit(final Subscription subscription) {
            QuotesImpl quotes;
            boolean sent;
            boolean ended;
            synchronized (subscription) {
                if (subscription.ended) {
                    return;
                }
                // About one event in ten (nextInt(10) == 0) is built with a random side missing.
                quotes = new QuotesImpl(subscription, mids.get(subscription.currencyPair),
                        random.nextInt(10) == 0 ? (random.nextBoolean() ? BUY : SELL) : null);
                sent = quotes.missingSide == null || allowPartialQuotes;
                if (sent) {
                    subscription.latest = quotes;
                }
                // A remaining count of 0 never ends the subscription. Otherwise each built event
                // counts, sent or not, and the subscription leaves the map when the count hits
                // zero; with remaining 1, the next emit ends it.
                ended = subscription.remaining > 0 && --subscription.remaining == 0;
                if (ended) {
                    subscription.ended = true;
                    subscriptions.remove(subscription.id);
                }
            }
            // The listener calls happen outside the lock, so a slow listener does not block
            // unsubscribe. Once close has cleared open, the event is only logged.
            quotes.log();
            if (!open) {
                return;
            }
            if (sent) {
                listener.onQuotes(quotes);
            } else {
                listener.onWarning("Partial quotes of subscription " + subscription.id + " not sent: no price on side " + quotes.missingSide);
            }
            if (ended) {
                log.info("Subscription " + subscription.id + " ended");
                listener.onSubscriptionEnded(subscription.id);
            }
        }

        Order order(final String currencyPair, final String valueDate, final String amountCurrency, final String dealDirection,
                final String expiryTime, final double amount, final double limitPrice, final String clientReference) throws FxApiException {
            // Checks the pair, currency, positive amount and direction, then the expiry (GMT
            // yyyy-MM-dd HH:mm:ss; null or empty means none), then the value date. After that it
            // seeds the pair's mid, which marketRate reads.
            checkCustom(currencyPair, amountCurrency, amount);
            checkDirection(dealDirection);
            long expiry = Long.MAX_VALUE;
            if (expiryTime != null && !expiryTime.equals("")) {
                try {
                    expiry = FxApiUtilities.parseGmtDateTime(expiryTime).getTime();
                } catch (ParseException e) {
                    throw FxApiUtilities.exception("INVALID_EXPIRY", "Malformed expiry time", expiryTime);
                }
            }
            Order order = new Order(currencyPair, checkDate(valueDate), amountCurrency, dealDirection, expiry, amount, limitPrice, clientReference);
            usePair(currencyPair);
            return order;
        }

        /** The market rate for the order's side, date and amount; NaN beyond the largest rung. */
        double marketRate(final Order order) {
            double mid = mids.get(order.currencyPair);
            // QuotesImpl.rung returns a negative rung when the amount fits no rung, and that case
            // becomes NaN.
            int rung = QuotesImpl.rung(order.currencyPair, order.amountCurrency, order.amount, mid);
            return rung < 0 ? Double.NaN : QuotesImpl.rate(mid, order.dealDirection, FxApiUtilities.tenorDate("SPOT"), order.valueDate, rung);
        }

        /** Fills a limit order at its limit price when the market for its side has reached it. */
        void fill(final Order order) {
            double rate = marketRate(order);
            // A buy fills at or below the limit and a sell at or above it; NaN compares false both
            // ways, so an oversized order never fills. orders.remove succeeds for one caller only,
            // so a fill racing with the tick's expiry or with close completes just once.
            if ((BUY.equals(order.dealDirection) ? rate <= order.limitPrice : rate >= order.limitPrice) && orders.remove(order)) {
                complete(result(order, order.limitPrice, null));
            }
        }

        TradeResultImpl result(final Order order, final double rate, final String errorCode) {
            String spotDate = FxApiUtilities.tenorDate("SPOT");
            // Wraps the order as a one-leg outright quote at the rate, with the spot date and the
            // order's value date; a null error code marks acceptance.
            return new TradeResultImpl(new QuoteImpl(null, order.currencyPair, order.dealDirection, order.amountCurrency, rate, spotDate,
                    new String[] { null, order.valueDate, null, null }, rate, order.amount, 0, 0), userId, null, order.clientReference, errorCode);
        }

        public void run() {
            // Sleeps or yields, then ticks, until close clears open. The interrupt from close cuts
            // a sleep short, and a failed tick is logged without stopping the loop.
            while (open) {
                try {
                    if (pause == 0) {
                        Thread.yield();
                    } else {
                        Thread.sleep(pause);
                    }
                    tick();
                } catch (InterruptedException e) {
                    // disconnected
                } catch (RuntimeException e) {
                    log.error("Market tick failed", e);
                }
            }
        }

        private void tick() {
            String now = FxApiUtilities.today().toString();
            // On a change of date, past dates are dropped from each pair's holiday list. remove
            // returning true keeps any date from being announced twice.
            if (!now.equals(today)) {
                today = now;
                for (Map.Entry<String, List<String>> pairHolidays : holidays.entrySet()) {
                    for (String date : pairHolidays.getValue()) {
                        if (date.compareTo(now) < 0 && pairHolidays.getValue().remove(date)) {
                            for (HolidaysChangeListener holidaysListener : holidaysChangeListeners) {
                                holidaysListener.holidayRemoved(pairHolidays.getKey(), date);
                            }
                        }
                    }
                }
            }
            for (Map.Entry<String, Double> mid : mids.entrySet()) {
                // Each mid moves by a uniform amount in [-1, 1) pip per tick.
                mid.setValue(mid.getValue() + (random.nextDouble() - 0.5) * 2 * QuotesImpl.PIP);
            }
            for (Subscription subscription : subscriptions.values()) {
                emit(subscription);
            }
            for (Order order : orders) {
                // Expired orders are rejected at their limit price with AGGREGATION_AFTER_CUTOFF,
                // and the rest are tried for a fill.
                if (order.expiry < FxApiUtilities.clock.millis()) {
                    if (orders.remove(order)) {
                        complete(result(order, order.limitPrice, TradeResult.AGGREGATION_AFTER_CUTOFF));
                    }
                } else {
                    fill(order);
                }
            }
        }

        /** Ends the session: its subscriptions stop silently, its open orders are rejected. Never waits for the market thread. */
        void close() {
            // open is cleared first, so a concurrent emit stops calling the listener. The
            // rejections still reach the trade result listeners before DISCONNECTED reaches the
            // session listener.
            open = false;
            interrupt();
            for (Subscription subscription : subscriptions.values()) {
                subscription.ended = true;
            }
            subscriptions.clear();
            for (Order order : orders) {
                if (orders.remove(order)) {
                    complete(result(order, order.limitPrice, TradeResult.AGGREGATION_AFTER_CUTOFF));
                }
            }
            log.info("Disconnected");
            listener.onConnectionChanged(DISCONNECTED);
        }
    }
}
