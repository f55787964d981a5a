package ratesapi.fx;

/**
 * Represents one or several FX quotes. It depends on the app request, and by default there is one quote per Quotes object.
 */
public interface Quotes {
    /**
     * @return The identifier
     */
    public String getId();
    
    /**
     * @return The currency pair
     */
    public String getCurrencyPair();

    /**
     * Returns the maximum amount that can be traded against quotes in a given currency.
     * 
     * @param currency The currency to check trading limits for. Must match either the left of the right side of the currency pair.
     * @param side The buy/sell side of the quote: {@link FxApi#BUY}, {@link FxApi#SELL} or {@link FxApi#BUY_AND_SELL}
     * @param clientId The client id of the returned quotation. The dealing user must have the right to trade on behalf.
     * @return The maximum amount that can be traded against the quotes in that currency
     */
    public double getMaxTradable(final String currency, final String side, final String clientId);

    /**
     * Returns the quotation given the tenor and the value amount.
     * 
     * @param tenor Supported tenors are "TODAY", "TOM", "1D", "2D" and more for outrights, "MONTHFWD", "1M", "2M" and more for swap,
     * @param side The buy/sell side of the quote: {@link FxApi#BUY}, {@link FxApi#SELL}
     * @param amount The amount to trade against
     * @return An interest "bid" or "mid" instrument quotation. The "ask" instrument quotation is null for now. Null is returned
     * if the <code>tenor</code> was not found, or there is no quotation for the requested tenor.
     */
    public Quote getQuote(final String tenor, final String valueDate, final String side, final double amount) throws FxApiException;

    /**
     * Returns the quotation given the tenor and the custom rate.
     * 
     * @param tenor Supported tenors are "TODAY", "TOM", "1D", "2D" and more for outrights, "MONTHFWD", "1M", "2M" and more for swap,
     * @param side The buy/sell side of the quote: {@link FxApi#BUY}, {@link FxApi#SELL}
     * @param amount The amount to trade against
     * @param clientRate The client rate to trade against. i.e. You want to buy USD/EUR at a given rate.
     *        The rate should be higher than the default bid EBS quotation. In the case of swap, you enter the far leg rate.
     * @return An interest "bid" or "mid" instrument quotation. The "ask" instrument quotation is null for now. Null is returned
     * if the <code>tenor</code> was not found, or there is no quotation for the requested tenor.
     */
    public Quote getClientQuote(final String tenor, String valueDate, final String side, final double amount, final double clientRate)
            throws FxApiException;

    /**
     * Returns the swap quotation given the near tenor, the far tenor and the notional and amount for two legs
     * 
     * @param nearTenor Supported tenors are "TODAY", "TOM", "1D", "2D" and more for outrights, "MONTHFWD", "1M", "2M" and more for swap,
     * @param farTenor Supported tenors are "TODAY", "TOM", "1D", "2D" and more for outrights, "MONTHFWD", "1M", "2M" and more for swap,
     * @param nearAmount The amount for the near leg quote
     * @param farAmount The amount for the far leg quote
     * @return An interest "bid" or "mid" instrument quotation. The "ask" instrument quotation is null for now. Null is returned
     * if the <code>tenor</code> was not found, or there is no quotation for the requested tenor.
     */
    public Quote getSwapQuote(final String nearTenor, final String farTenor, String nearValueDate, String farValueDate, final double nearAmount,
            final double farAmount) throws FxApiException;

    /**
     * Returns the quotations for different tenors and the "bid" and "ask" prices of financial instruments. Null is returned
     * if the <code>tenor</code> was not found, or there is no quotation for the requested <code>tenor</code>.
     * 
     * @param tenor Supported tenors are "TODAY", "TOM", "1D", "2D" and more for outrights, "MONTHFWD", "1M", "2M" and more for swap,
     * @param side The buy/sell side of the quote: {@link FxApi#BUY}, {@link FxApi#SELL}
     * @return An array of two "bid" and "ask" instrument quotations with different tenors
     */
    public Quote[] getPriceRungs(final String tenor, final String valueDate, final String side) throws FxApiException;

    /**
     * Returns the number of decimals to display for the amount of the first currency ALONE (8 would be database scale-1).
     * 
     * @return The number of decimals to display for the amount of the first currency ALONE
     */
    public int getSpotPriceDecimals();

    /**
     * Returns the tick size.
     * 
     * @return The tick size
     */
    public int getSpotTickSize();

    /**
     * Returns the minimal price negative rounding
     * 
     * @return The minimal price negative rounding
     */
    public double getSpotPriceRounding();

    /**
     * Returns the number of decimals to display for forward points on spot rates (always 2)
     * 
     * @return <code>2</code>
     */
    public int getForwardPointsDecimals();

    /**
     * Returns the tick size difference between cash and outright value dates in notation of each currency pair.
     * Negative value indicates that there is a general need to pay bid points and to get offer points
     * (ie, the absolute forward rate never exceeds the spot price).
     * Positive value indicates that there is a general need to get bid points and to pay offer points
     * (ie, the absolute forward rate is always above then the spot price).
     * 
     * @return The tick size difference
     * @see #getSpotTickSize()
     */
    public int getForwardPointsTickSize();

    /**
     * Returns the number of decimals to display for the left currency and amounts for outright currency pairs.
     * 
     * @return The number of decimals to display
     */
    public int getOutrightPriceDecimals();

    /**
     * Returns the minimum rounding of the right currency amounts for outright currency pairs. Ex: EUR/PLN is a 4-decimal
     * rounding, but 3 digits can be displayed, so the negative rounding value of <code>-3</code> will be returned.
     * 
     * @return The negative rounding value of the right currency
     */
    public double getOutrightPriceRounding();

    /**
     * Returns the number of decimals to display for the specified <code>currency</code>.
     * 
     * @param currency The currency to return the decimals for
     * @return The number of decimals to display for the bid and ask of the specified <code>currency</code>
     */
    public int getCurrencyDecimals(String currency);

    /**
     * Returns subscription id for the subscription.
     * 
     * @return The subscriptionId of the subscription
     */
    public String getSubscriptionId();

}
