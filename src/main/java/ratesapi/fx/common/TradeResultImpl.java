/*
 * Records the outcome of one trade on a quote. The traded copy of the quote supplies amounts,
 * rates, dates and kind; the result adds an id for accepted trades, the trade time from the shared
 * clock, the dealer and the client. Left and right amounts are derived on each call from a leg's
 * amount and rate, converted between the pair's currencies and rounded to each currency's
 * decimals. `acknowledge` is the only change after construction, and `toString` reflects it.
 */
package ratesapi.fx.common;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.apache.log4j.Logger;

import ratesapi.fx.FxApi;
import ratesapi.fx.TradeResult;

/**
 * The result of a trade of the simulated market: accepted, or rejected with one of the reject reasons as
 * error code.
 */
class TradeResultImpl implements TradeResult {
    private static final Logger log = Logger.getLogger(TradeResultImpl.class);

    private final QuoteImpl quote;
    private final String errorCode;
    private final String tradeId;
    private final String clientReference;
    /**
     * Read from `FxApiUtilities.clock` when the result is created, so a pinned clock gives a fixed
     * trade time.
     */
    private final String tradeDateTime = LocalDateTime.now(FxApiUtilities.clock).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    private final String dealerUserId;
    private final String clientId;
    private boolean acknowledged;

    /**
     * @param quote The quote as traded: its amount and rate are the trade's
     * @param errorCode The reject reason, or null for an accepted trade
     */
    TradeResultImpl(final QuoteImpl quote, final String dealerUserId, final String onBehalfClientId, final String clientReference,
            final String errorCode) {
        this.quote = quote;
        this.errorCode = errorCode;
        // Only accepted trades get an id; rejected ones have null.
        this.tradeId = errorCode == null ? UUID.randomUUID().toString() : null;
        this.clientReference = clientReference;
        this.dealerUserId = dealerUserId;
        // A null or empty on-behalf id makes the dealer the client.
        this.clientId = onBehalfClientId == null || onBehalfClientId.equals("") ? dealerUserId : onBehalfClientId;
    }

    /** The amounts of a leg, left and right, rounded to the decimals of their currencies. */
    private double[] amounts(final double amount, final double rate) {
        String base = getCurrencyPair().substring(0, 3);
        // The pair is read as base + quote, the base being its first three letters.
        boolean inBase = quote.getTradingCurrency().equals(base);
        // Trading EUR 1e6 at 1.10016 gives left 1000000.00 and right 1100160.00; trading USD 2e6
        // at 1.1 gives left 1818181.82 and right 2000000.00. JPY rounds to whole units.
        return new double[] { FxApiUtilities.round(inBase ? amount : amount / rate, QuotesImpl.currencyDecimals(base)),
                FxApiUtilities.round(inBase ? amount * rate : amount, QuotesImpl.currencyDecimals(getCurrencyPair().substring(3))) };
    }

    public String getCurrencyPair() {
        return quote.getCurrencyPair();
    }

    public boolean isSpot() {
        return quote.isSpot();
    }

    public boolean isOutright() {
        return quote.isOutright();
    }

    public boolean isSwap() {
        return quote.isSwap();
    }

    public int getStatus() {
        return errorCode == null ? FxApi.TRADE_ACCEPTED : FxApi.TRADE_REJECTED;
    }

    public String getErrorMessage() {
        return errorCode == null ? null : "Trade " + clientReference + " rejected: " + errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String[] getErrorParameters() {
        // A reject's only parameter is the client reference.
        return errorCode == null ? null : new String[] { clientReference };
    }

    public String getTradeId() {
        return tradeId;
    }

    public String getClientReference() {
        return clientReference;
    }

    public String getTradeDateTime() {
        return tradeDateTime;
    }

    public String getDealerUserId() {
        return dealerUserId;
    }

    public String getClientName() {
        // No separate name is kept; the client id is reported as the name.
        return clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCounterpartyName() {
        return null;
    }

    public String getBuySell() {
        return quote.getBuySell();
    }

    public double getNearLeftAmount() {
        return amounts(quote.getNearAmount(), quote.getNearRate())[0];
    }

    public double getNearRightAmount() {
        return amounts(quote.getNearAmount(), quote.getNearRate())[1];
    }

    public double getNearRate() {
        return quote.getNearRate();
    }

    public String getNearValueDate() {
        return quote.getNearDate();
    }

    public double getFarLeftAmount() {
        // Outrights report 0 for far amounts.
        return isSwap() ? amounts(quote.getFarAmount(), quote.getFarRate())[0] : 0;
    }

    public double getFarRightAmount() {
        return isSwap() ? amounts(quote.getFarAmount(), quote.getFarRate())[1] : 0;
    }

    public double getFarRate() {
        return quote.getFarRate();
    }

    public String getFarValueDate() {
        return quote.getFarDate();
    }

    public double getForwardPoints() {
        // Near-leg forward points, derived from the day count alone.
        return quote.getNearForwardPoints();
    }

    public double getSwapPoints() {
        return quote.getSwapPoints();
    }

    public void acknowledge() {
        // The flag is set before logging, so the logged text ends with "acknowledged".
        acknowledged = true;
        log.info("Trade acknowledged: " + this);
    }

    public String toString() {
        // Swaps show the far leg and swap points; other trades show forward points.
        return "TradeResult[" + (errorCode == null ? "ACCEPTED" : "REJECTED " + errorCode) + ", tradeId=" + tradeId + ", clientReference=" + clientReference
                + ", " + tradeDateTime + ", dealer=" + dealerUserId + ", client=" + clientId + ", " + getCurrencyPair() + " " + getBuySell()
                + " " + getNearLeftAmount() + "/" + getNearRightAmount() + " @ " + getNearRate() + " value " + getNearValueDate()
                + (isSwap() ? ", far " + getFarLeftAmount() + "/" + getFarRightAmount() + " @ " + getFarRate() + " value " + getFarValueDate()
                        + ", swap points " + getSwapPoints() : ", forward points " + getForwardPoints())
                + (acknowledged ? ", acknowledged" : "") + "]";
    }
}
