/*
 * Prices one quotes event from a single mid and the legs configured on its subscription, and
 * answers look-ups of single quotes, rung ladders, swap quotes and the maximum tradable amount.
 * The constructor resolves every leg's tenor to a date once, so all quotes of the event share the
 * same dates. `rate` applies the side, the rung's half spread and a per-day forward adjustment.
 * `rungs` builds either the single quote of a custom subscription or a full ladder, and `quote`
 * assembles a QuoteImpl whose far leg is priced on the opposite side. QuoteImpl asks `isLatest`
 * whether it may still trade, so a newer event on the same subscription makes all of this event's
 * quotes invalid.
 */
package ratesapi.fx.common;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

/**
 * One quotes event of a subscription, priced from the simulated market's mid at the time of the event.
 * Rungs are 1M, 3M, 5M and 10M of the base currency; the half spread is 0.5 pip at the first rung and
 * 0.5 pip more per rung, and an outright adds 0.1 pip per day from the spot date to its value date.
 */
class QuotesImpl implements Quotes {
    /**
     * Rung sizes are in the base currency; a rung's index also sets its spread.
     */
    static final double[] RUNGS = { 1e6, 3e6, 5e6, 1e7 };
    static final int SPOT_PRICE_DECIMALS = 5, SPOT_TICK_SIZE = 4, FORWARD_POINTS_DECIMALS = 2;
    /**
     * One pip is 10^-4 = 0.0001.
     */
    static final double PIP = Math.pow(10, -SPOT_TICK_SIZE);
    private static final Logger quotesLog = Logger.getLogger("quoteslog");
    private static final Logger quotesDetailsLog = Logger.getLogger("quotesdetailslog");

    /**
     * A new random id per event, shared by its quotes and its log lines.
     */
    private final String id = UUID.randomUUID().toString();
    final FxApiImpl.Subscription subscription;
    private final String currencyPair;
    /** The currency of the rung amounts: the base currency, or a custom subscription's amount currency. */
    private final String tradingCurrency;
    private final double mid;
    /** The side without a price in this event, or null. */
    final String missingSide;
    /**
     * Resolved once, so every quote of the event uses the same spot date.
     */
    private final String spotDate = FxApiUtilities.tenorDate("SPOT");
    /** Near tenor and date, far tenor and date, with the dates of the tenors resolved for this event. */
    private final List<String[]> legs = new ArrayList<String[]>();

    QuotesImpl(final FxApiImpl.Subscription subscription, final double mid, final String missingSide) {
        this.subscription = subscription;
        this.currencyPair = subscription.currencyPair;
        this.tradingCurrency = subscription.amountCurrency;
        this.mid = mid;
        this.missingSide = missingSide;
        for (String[] leg : subscription.legs) {
            // Builds new arrays, so the subscription's legs keep their unresolved form; an
            // outright's null far tenor and date stay null.
            legs.add(new String[] { leg[0], date(leg[0], leg[1]), leg[2], date(leg[2], leg[3]) });
        }
    }

    private static String date(final String tenor, final String date) {
        // An explicit date wins; the tenor is resolved only when no date was given, and both null
        // give null.
        return date != null || tenor == null ? date : FxApiUtilities.tenorDate(tenor);
    }

    static double rate(final double mid, final String side, final String spotDate, final String valueDate, final int rung) {
        // Rung 0 gives 0.5 pip, rung 3 gives 2 pips.
        double halfSpread = 0.5 * (rung + 1) * PIP;
        // The forward adjustment is added for both sides. Mid 1.10000, BUY, rung 1, value date 6
        // days after spot: 1.10000 + 0.0001 + 0.00006 = 1.10016. SELL at spot, rung 1: 1.09990.
        return FxApiUtilities.round(mid + (FxApi.BUY.equals(side) ? halfSpread : -halfSpread)
                + FxApiUtilities.days(spotDate, valueDate) * 0.1 * PIP, SPOT_PRICE_DECIMALS);
    }

    /** The index of the smallest rung that covers the amount, or -1 beyond the largest. */
    static int rung(final String currencyPair, final String currency, final double amount, final double mid) {
        // Takes the first three letters of the pair as the base; an amount in the other currency
        // is converted by dividing by the mid. 2e6 USD at mid 1.1 is about 1.82e6 EUR, which falls
        // in rung 1 (3M).
        double baseAmount = currency.equals(currencyPair.substring(0, 3)) ? amount : amount / mid;
        for (int i = 0; i < RUNGS.length; i++) {
            if (RUNGS[i] >= baseAmount) {
                return i;
            }
        }
        return -1;
    }

    static double forwardPoints(final String spotDate, final String valueDate) {
        // 6 days gives 0.6.
        return FxApiUtilities.round(FxApiUtilities.days(spotDate, valueDate) * 0.1, FORWARD_POINTS_DECIMALS);
    }

    static int currencyDecimals(final String currency) {
        return "JPY".equals(currency) ? 0 : 2;
    }

    boolean isLatest() {
        // An identity check: once the subscription stores a newer event, this one is no longer
        // latest.
        return subscription.latest == this && !subscription.ended;
    }

    /** The leg that a tenor or, without one, a value date names; swaps are named by their far leg. */
    private String[] leg(final String tenor, final String valueDate) {
        for (String[] leg : legs) {
            // A swap leg (far date present) is matched on its far tenor or date, any other leg on
            // its near ones.
            int i = leg[3] != null ? 2 : 0;
            // A non-empty tenor takes precedence; the value date is consulted only when the tenor
            // is null or empty.
            if (tenor != null && !tenor.equals("") ? tenor.equals(leg[i]) : valueDate != null && valueDate.equals(leg[i + 1])) {
                return leg;
            }
        }
        return null;
    }

    private QuoteImpl[] rungs(final String[] leg, final String side) {
        // An empty array here is what `getQuote` turns into NO_PRICE and `log` skips.
        if (side.equals(missingSide) || !subscription.direction.contains(side)) {
            return new QuoteImpl[0];
        }
        if (subscription.custom) {
            // The larger of the two amounts picks one rung for both legs, so near 1e6 and far 2e6
            // are both priced at rung 1.
            int rung = rung(currencyPair, tradingCurrency, Math.max(subscription.nearAmount, subscription.farAmount), mid);
            return rung < 0 ? new QuoteImpl[0] : new QuoteImpl[] { quote(leg, side, rung, subscription.nearAmount, rung, subscription.farAmount) };
        }
        QuoteImpl[] rungs = new QuoteImpl[RUNGS.length];
        for (int i = 0; i < RUNGS.length; i++) {
            // Each rung's amount is its size, used for both legs of a swap; an outright's far
            // amount is 0.
            rungs[i] = quote(leg, side, i, RUNGS[i], i, leg[3] == null ? 0 : RUNGS[i]);
        }
        return rungs;
    }

    private QuoteImpl quote(final String[] leg, final String side, final int nearRung, final double nearAmount, final int farRung, final double farAmount) {
        // The far leg of a swap goes the opposite way, so it is priced on the other side.
        String otherSide = FxApi.BUY.equals(side) ? FxApi.SELL : FxApi.BUY;
        // The spot rate uses the spot date as its value date, so it has no forward adjustment.
        return new QuoteImpl(this, currencyPair, side, tradingCurrency, rate(mid, side, spotDate, spotDate, nearRung), spotDate, leg,
                rate(mid, side, spotDate, leg[1], nearRung), nearAmount, leg[3] == null ? 0 : rate(mid, otherSide, spotDate, leg[3], farRung), farAmount);
    }

    private static FxApiException noPrice(final String side) {
        return FxApiUtilities.exception("NO_PRICE", "No price on side", side);
    }

    private static FxApiException tooLarge(final double amount) {
        return FxApiUtilities.exception("INSUFFICIENT_LIQUIDITY", "No rung covers the amount", String.valueOf(amount));
    }

    public String getId() {
        return id;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public double getMaxTradable(final String currency, final String side, final String clientId) {
        double max = 0;
        for (String[] leg : legs) {
            for (String oneSide : new String[] { FxApi.BUY, FxApi.SELL }) {
                // `side` may name both sides; each side it contains contributes its rungs.
                for (QuoteImpl rung : side.contains(oneSide) ? rungs(leg, oneSide) : new QuoteImpl[0]) {
                    max = Math.max(max, rung.getNearAmount());
                }
            }
        }
        String base = currencyPair.substring(0, 3);
        // The maximum is in the trading currency. The pair's other currency is converted through
        // the mid, and a currency outside the pair gives 0. For example, trading EUR with max 1e7,
        // USD at mid 1.1 gives 1.1e7.
        if (currency.equals(tradingCurrency)) {
            return max;
        } else if (!currency.equals(base) && !currency.equals(currencyPair.substring(3))) {
            return 0;
        }
        return tradingCurrency.equals(base) ? max * mid : max / mid;
    }

    public Quote getQuote(final String tenor, final String valueDate, final String side, final double amount) throws FxApiException {
        String[] leg = leg(tenor, valueDate);
        if (leg == null) {
            // An unknown tenor or date gives null, not an exception.
            return null;
        }
        QuoteImpl[] rungs = rungs(leg, side);
        if (rungs.length == 0) {
            throw noPrice(side);
        }
        // Rungs are in ascending order, so the first that covers the amount is the cheapest. An
        // amount of 2e6 takes rung 1 (3M) and returns a copy with amount 2e6 at rung 1's rate.
        for (QuoteImpl rung : rungs) {
            if (rung.getNearAmount() >= amount) {
                return rung.with(amount, 0);
            }
        }
        throw tooLarge(amount);
    }

    public Quote getClientQuote(final String tenor, final String valueDate, final String side, final double amount, final double clientRate)
            throws FxApiException {
        QuoteImpl quote = (QuoteImpl) getQuote(tenor, valueDate, side, amount);
        // `getQuote` already checked the side and the size; the client rate then replaces the
        // trade rate, and 0 keeps it.
        return quote == null ? null : quote.with(amount, clientRate);
    }

    public Quote getSwapQuote(final String nearTenor, final String farTenor, final String nearValueDate, final String farValueDate,
            final double nearAmount, final double farAmount) throws FxApiException {
        String nearDate = knownDate(nearTenor, nearValueDate);
        String farDate = knownDate(farTenor, farValueDate);
        if (nearDate == null || farDate == null) {
            return null;
        }
        // Only a direction of exactly SELL quotes the sell side; every other direction quotes buy.
        String side = subscription.direction.equals(FxApi.SELL) ? FxApi.SELL : FxApi.BUY;
        if (side.equals(missingSide)) {
            throw noPrice(side);
        }
        // Each leg gets its own rung here, unlike a custom subscription's ladder, which uses the
        // larger amount for both.
        int nearRung = rung(currencyPair, tradingCurrency, nearAmount, mid);
        int farRung = rung(currencyPair, tradingCurrency, farAmount, mid);
        if (nearRung < 0 || farRung < 0) {
            throw tooLarge(Math.max(nearAmount, farAmount));
        }
        // The tenors are passed as given, possibly null; the dates come from this event's legs.
        return quote(new String[] { nearTenor, nearDate, farTenor, farDate }, side, nearRung, nearAmount, farRung, farAmount);
    }

    /** The date of a leg of this event that the tenor or, without one, the date names; null if none does. */
    private String knownDate(final String tenor, final String valueDate) {
        for (String[] leg : legs) {
            // Checks the near (i = 0) and far (i = 2) entries of every leg, skipping entries
            // without a date.
            for (int i = 0; i <= 2; i += 2) {
                if (leg[i + 1] != null && (tenor != null && !tenor.equals("") ? tenor.equals(leg[i]) : leg[i + 1].equals(valueDate))) {
                    return leg[i + 1];
                }
            }
        }
        return null;
    }

    public Quote[] getPriceRungs(final String tenor, final String valueDate, final String side) throws FxApiException {
        String[] leg = leg(tenor, valueDate);
        return leg == null ? null : rungs(leg, side);
    }

    public int getSpotPriceDecimals() {
        return SPOT_PRICE_DECIMALS;
    }

    public int getSpotTickSize() {
        return SPOT_TICK_SIZE;
    }

    public double getSpotPriceRounding() {
        // The negative of the decimal count: -5.
        return -SPOT_PRICE_DECIMALS;
    }

    public int getForwardPointsDecimals() {
        return FORWARD_POINTS_DECIMALS;
    }

    public int getForwardPointsTickSize() {
        // outright rates always lie above the spot rate
        return 1;
    }

    public int getOutrightPriceDecimals() {
        return SPOT_PRICE_DECIMALS;
    }

    public double getOutrightPriceRounding() {
        return -SPOT_PRICE_DECIMALS;
    }

    public int getCurrencyDecimals(final String currency) {
        return currencyDecimals(currency);
    }

    public String getSubscriptionId() {
        return subscription.id;
    }

    /** Writes the event to the quotes log and its rungs to the quotes details log. */
    void log() {
        // A missing or unsubscribed side logs no rungs.
        quotesLog.info(this);
        for (String[] leg : legs) {
            for (String side : new String[] { FxApi.BUY, FxApi.SELL }) {
                for (QuoteImpl rung : rungs(leg, side)) {
                    quotesDetailsLog.info(id + " " + rung);
                }
            }
        }
    }

    public String toString() {
        // The mid is shown with one more decimal than prices.
        return "Quotes[id=" + id + ", subscription=" + subscription.id + ", " + currencyPair + ", mid=" + FxApiUtilities.round(mid, SPOT_PRICE_DECIMALS + 1)
                + (missingSide == null ? "" : ", no price on side " + missingSide) + "]";
    }
}
