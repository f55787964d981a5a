package ratesapi.fx;

/**
 * Represents the result of trade rejection
 */
public interface TradeResult {

    // Reject reasons
    public static final String TRADING_DISABLED = "TRADING DISABLED";
    /**
     * Reject reasons are plain upper-case strings containing spaces, not codes. The same text
     * appears elsewhere, such as the TRADING DISABLED reason that refreshQuotes may put in a
     * quotes event. Since these constants are public, changing their text changes values that
     * applications may compare against. Compare them with equals.
     */
    public static final String INSUFFICIENT_LIQUIDITY = "INSUFFICIENT LIQUIDITY";
    public static final String STALE_QUOTE = "STALE QUOTE";
    public static final String INVALID_RATE = "INVALID RATE";
    public static final String INVALID_AMOUNT = "INVALID AMOUNT";
    public static final String INVALID_PRODUCT = "INVALID PRODUCT";
    public static final String AGGREGATION_AFTER_CUTOFF = "AGGREGATION AFTER CUTOFF";
    /**
     * Broadest reason in the list; the other reasons name a specific cause.
     */
    public static final String SYSTEM_ERROR = "SYSTEM ERROR";

    /**
     * @return The currency pair, ie, "EUR/USD" for example
     */
    public String getCurrencyPair();

    /**
     * Returns true if this trade result is for a spot product
     */
    public boolean isSpot();

    /**
     * Returns true if this trade result is for a outright product
     */
    public boolean isOutright();

    /**
     * Returns true if this trade result is for a swap
     */
    public boolean isSwap();

    /**
     * Returns the trade result status, one of {@link FxApi#TRADE_ACCEPTED}, {@link FxApi#TRADE_REJECTED},
     * {@link FxApi#TRADE_STATUS_UNKNOWN}
     */
    public int getStatus();

    /**
     * Returns the error message if rejected, otherwise returns null
     */
    public String getErrorMessage();

    /**
     * Returns the error code if rejected, otherwise returns null
     */
    public String getErrorCode();

    /**
     * Returns the error parameters if rejected, otherwise returns null
     */
    public String[] getErrorParameters();

    /**
     * Returns the trade identifier which can be passed to other trade APIs
     */
    public String getTradeId();

    /**
     * Returns the client reference that is passed to {@link Quote#trade(String)}
     */
    public String getClientReference();

    /**
     * Returns the date and time (to the second) of the aggregation, as seen from EBS, eg, "2010-05-31 12:34:56"
     * <br><strong>Notes:</strong>
     * <br>The server time is used to disambiguate two trades which are confirmed in the same second.
     * <br>The server time can be ahead or behind the time on the app
     * <br>The server time is the same for all trades who are matched together
     * <br>The server used time zone depends on where the EBS Direct API is hosted.<br/><br/>
     */
    public String getTradeDateTime();

    /**
     * Returns the dealer user id of the person who submitted the trade
     */
    public String getDealerUserId();

    /**
     * Returns the client full name, in Western syntax "[First Name][space][Last Name]", ie, there is a space
     * only when both names are non-empty
     */
    public String getClientName();

    /**
     * Returns the client id of the person who submitted the trade
     */
    public String getClientId();

    /**
     * Returns the name of the counterParty or null for congested trades
     * <br><strong>Notes:</strong>
     * <br>Apps should not use the counterparty name to match the outgoing trades with the incoming trades,
     * they should use itemReference instead
     * <br>This method always returns null, because the system always provides anonymous markets
     */
    public String getCounterpartyName();

    /**
     * Returns the buy/sell direction, "B" (left currency bought) or "S" (left currency sold), for example if the trade
     * currency pair is EUR/USD and the direction is "B", it means that we have bought EUR and sold USD.
     */
    public String getBuySell();

    /**
     * Returns the trade amount on the left side, in the trade currency
     * 
     */
    public double getNearLeftAmount();

    /**
     * Returns the trade amount on the left right, in the trade currency
     * 
     */
    public double getNearRightAmount();

    /**
     * Returns the execution price, for example 1.3500 for EUR/USD
     */
    public double getNearRate();

    /**
     * Returns the value date, ISO date format, ie, "2009-09-17" for example
     */
    public String getNearValueDate();

    /**
     * Returns the trade amount on the left side, in the trade currency
     */
    public double getFarLeftAmount();

    /**
     * Returns the trade amount on the left right, in the trade currency
     */
    public double getFarRightAmount();

    /**
     * Returns the execution price for the far value date
     */
    public double getFarRate();

    /**
     * Returns the far value date, ISO date format, ie, "2009-09-17" for example
     */
    public String getFarValueDate();

    /**
     * Returns the 'forward points' for outright deals, for example "-20" or "+6.25" for EUR/USD. Notice that the points
     * always stay in the typical price format "+3", "+5.50", "-1.55" and so on.
     */
    public double getForwardPoints();

    /**
     * Returns the swap points
     */
    public double getSwapPoints();

    /**
     * Acknowledges a trade
     */
    public void acknowledge();
}
