package ratesapi.fx;

/**
 * One tradable price taken from a Quotes object. Exactly one of isSpot, isOutright and isSwap is
 * meant to describe it; the far leg getters return null dates and tenors for outrights. The trade
 * methods come in three families: plain trade, partial fill with an explicit amount, and trade at
 * a client-chosen rate. Each has an "on behalf" variant that takes an optional client id, and the
 * dealing user must hold the right to trade for that client. Wherever a rate argument is accepted,
 * 0 means "use the quote's own rate" rather than a rate of zero, so a real zero rate cannot be
 * requested. Each call returns a TradeResult. The given clientReference is carried into that
 * result and into any trade status event raised on rejection, so callers can match results by it.
 * Amounts passed to partial fills are rounded against the currency's fraction before use.
 */
public interface Quote {

    /**
     * Returns the identifier
     */
    public String getId();

    /**
     * Returns true if this is a spot quote, otherwise returns false
     */
    public boolean isSpot();

    /**
     * Returns true if this is an outright quote, otherwise returns false
     */
    public boolean isOutright();

    /**
     * Returns true if this is a swap quote, otherwise returns false
     */
    public boolean isSwap();

    /**
     * Returns true if the client rate is still "fair" for trading, otherwise returns false
     */
    public boolean isValid();

    /**
     * Returns the currency pair
     */
    public String getCurrencyPair();

    /**
     * Returns the buy/sell direction of this subscription: "B", "S" or "BS"
     */
    public String getBuySell();

    /**
     * Returns true if the quote is immediately tradable, ie, you can immediately submit a trade,
     * with or without displaying a TRADING UNAVAILABLE message in your GUI. If the quote is not tradable,
     * then you would need an additional confirmation to trade, eg, some text like 'price has changed,
     * please click X to continue'
     */
    public boolean isTradable();

    /**
     * Returns the currency to which amounts are rounded, ie, one of the currencies in the currency pair
     */
    public String getTradingCurrency();

    /**
     * Returns the 'all-in' rate for the spot date
     * 
     * @return The current rate for the spot date
     */
    public double getSpotRate();

    /**
     * Returns the date of spot leg, ISO-8601 compatible (yyyy-mm-dd)
     * 
     * @return The spot date
     */
    public String getSpotDate();

    /**
     * Return the tenor of near leg, ISO-8601 compatible (1M, 2W, ...)
     * 
     * @return The near leg tenor
     */
    public String getNearTenor();

    /**
     * Returns the date of the near leg, ISO-8601 compatible (yyyy-mm-dd)
     * 
     * @return The near leg date
     */
    public String getNearDate();

    /**
     * Returns the 'all-in' rate for near leg, including residual forward points
     * 
     * @return The near leg rate
     */
    public double getNearRate();

    /**
     * Returns the forward points price for the near leg
     * 
     * @return The forward points price for the near leg
     */
    public double getNearForwardPoints();

    /**
     * Returns the amount of the near leg buy direction
     * 
     * @return The amount of the near leg buy direction
     */
    public double getNearAmount();

    /**
     * Returns the tenor of far leg ISO-8601 compatible (1M, 2W, ...) or <code>null</code> for outright quote
     * 
     * @return The far leg tenor or <code>null</code> for outright quote
     */
    public String getFarTenor();

    /**
     * Returns the date of the far leg ISO-8601 compatible (yyyy-mm-dd) or <code>null</code> for outright quote
     * 
     * @return The far leg date or <code>null</code> for outright quote
     */
    public String getFarDate();

    /**
     * Returns the 'all-in' rate of far leg including residual forward points
     * 
     * @return The 'all-in' far leg rate
     */
    public double getFarRate();

    /**
     * Returns the amount of the far leg buy direction
     * 
     * @return The amount of the far leg buy direction
     */
    public double getFarAmount();

    /**
     * Returns the forward points price for the far leg
     * 
     * @return The forward points price for the far leg
     */
    public double getFarForwardPoints();

    /**
     * Returns the total swap points of the swap.
     * 
     * @return The total swap points of the swap
     */
    public double getSwapPoints();

    /**
     * Trade the quote you received, rejected if timestamp is invalid/expired
     * <p>
     * If this trade is rejected, Trade status event will be generated
     * Trade identifier <code>clientReference</code> is passed to Trade status event
     * 
     * @param clientReference The client reference of the trade
     * 
     * @return The trade result
     */
    public TradeResult trade(String clientReference);

    /**
     * Trade the quote on behalf of the specified client
     * 
     * @param clientId The client to trade on behalf on (optional)
     * @param clientReference The client reference of the trade
     * 
     * @return The trade result
     */
    public TradeResult tradeOnBehalf(final String clientId, final String clientReference);

    /**
     * Partial fill trade for the quote you received, rejected if timestamp is invalid/expired
     * <p>
     * If this trade is rejected, Trade status event will be generated
     * Trade identifier <code>clientReference</code> is passed to Trade status event
     * 
     * @param amount - the amount of the confirmation (after rounding against the currency fraction)
     * @param clientReference The client reference of the trade
     * @return The trade result
     */
    public TradeResult partialFill(final double amount, final String clientReference);

    /**
     * Partial fill trade for the quote you received, rejected if timestamp is invalid/expired
     * <p>
     * If this trade is rejected, Trade status event will be generated
     * Trade identifier <code>clientReference</code> is passed to Trade status event
     * 
     * @param amount - the amount of the confirmation (after rounding against the currency fraction)
     * @param rate The rate to use for partially-filled trade, use 0 if you want to use the original rate
     * @param clientReference The client reference of the trade
     * @return The trade result
     */
    public TradeResult partialFill(final double amount, double rate, final String clientReference);

    /**
     * Partial fill trade on behalf of a client for the quote you received, rejected if timestamp is invalid/expired.
     * This method allows dealers to partial fill on behalf of a client, giving a dealer the ability to show correct rate.
     * <p>
     * If this trade is rejected, Trade status event will be generated
     * Trade identifier <code>clientReference</code> is passed to Trade status event
     * 
     * @param amount - the amount of the confirmation (after rounding against the currency fraction)
     * @param onBehalfClientId - Optional. The client id to trade on behalf of. The dealing user must have the right to trade on behalf.
     * @param clientReference The client reference of the trade
     * @return The trade result
     */
    public TradeResult partialFillOnBehalf(final double amount, final String onBehalfClientId, final String clientReference);

    /**
     * Partial fill trade on behalf of a client for the quote you received, rejected if timestamp is invalid/expired.
     * This method allows dealers to partial fill on behalf of a client, giving a dealer the ability to show correct rate.
     * <p>
     * If this trade is rejected, Trade status event will be generated
     * Trade identifier <code>clientReference</code> is passed to Trade status event
     * 
     * @param amount The amount of the confirmation (after rounding against the currency fraction)
     * @param rate The rate to use for partially-filled trade. Use 0 to apply the original rate
     * @param onBehalfClientId - Optional. The client id to trade on behalf of. The dealing user must have the right to trade on behalf.
     * @param clientReference The client reference of the trade
     * @return The trade result
     */
    public TradeResult partialFillOnBehalf(final double amount, double rate, final String onBehalfClientId, final String clientReference);

    /**
     * Trade the quote you received using given custom prices, 
     * Trade is rejected if timestamp is invalid/expired, or if the new rate is considered unfair.
     * <p>
     * If this trade is rejected, Trade status event will be generated
     * Trade identifier <code>clientReference</code> is passed to Trade status event
     *   
     * @param rate The rate to trade on instead of the suggested rate, use 0 if you want to use the original rate
     * @param clientReference The client reference of the trade
     * @return The trade result
     */
    public TradeResult tradeOnClientRate(final double rate, final String clientReference);

    /**
     * Trade the quote you received on behalf of the specified client using given custom prices, 
     * Trade is rejected if timestamp is invalid/expired, or if the new rate is considered unfair.
     * 
     * <p>
     * If this trade is rejected, Trade status event will be generated
     * Trade identifier <code>clientReference</code> is passed to Trade status event
     * 
     * @param rate The rate to trade on instead of the suggested rate, use 0 if you want to use the original rate
     * @param clientId The client to trade on behalf on (optional)
     * @param clientReference The client reference of the trade
     * 
     * @return The trade result
     */
    public TradeResult tradeOnBehalfOnClientRate(final double rate, final String clientId, final String clientReference);

}
