/*
 * Holds one priced quote: a near leg and, for a swap, a far leg, each with tenor, date, rate and
 * amount, plus the spot rate and date it was priced from. QuotesImpl builds it for a quotes event.
 * Copies for a requested amount or client rate are made by `with` through a shallow clone. Every
 * trading overload funnels into one private `trade` that passes the quote, amount, rate and client
 * to the API of the owning event's subscription. A quote counts as valid only while its event is
 * the subscription's latest and the subscription has not ended.
 */
package ratesapi.fx.common;

import ratesapi.fx.FxApi;
import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;

/**
 * One priced leg (or swap) of a quotes event of the simulated market, or the fill of an order.
 */
class QuoteImpl implements Quote, Cloneable {
    /** The quotes event this quote belongs to; null for an order's fill. */
    private final QuotesImpl quotes;
    private final String currencyPair;
    private final String side;
    private final String tradingCurrency;
    private final double spotRate;
    private final String spotDate;
    private final String nearTenor;
    private final String nearDate;
    private double nearRate;
    private double nearAmount;
    private final String farTenor;
    private final String farDate;
    private double farRate;
    private double farAmount;
    /** The market rate of the leg that carries the trade rate (near for outrights, far for swaps). */
    private final double marketRate;

    /**
     * @param leg The near tenor and date, then the far tenor and date (null for an outright)
     */
    QuoteImpl(final QuotesImpl quotes, final String currencyPair, final String side, final String tradingCurrency,
            final double spotRate, final String spotDate, final String[] leg, final double nearRate, final double nearAmount,
            final double farRate, final double farAmount) {
        this.quotes = quotes;
        this.currencyPair = currencyPair;
        this.side = side;
        this.tradingCurrency = tradingCurrency;
        this.spotRate = spotRate;
        this.spotDate = spotDate;
        // The leg array must hold four entries; entries 2 and 3 are null for an outright, which
        // leaves `farDate` null and makes `isSwap` false.
        this.nearTenor = leg[0];
        this.nearDate = leg[1];
        this.nearRate = nearRate;
        this.nearAmount = nearAmount;
        this.farTenor = leg[2];
        this.farDate = leg[3];
        this.farRate = farRate;
        this.farAmount = farAmount;
        // This must come after `farDate` is assigned, because `isSwap` reads it. The value is
        // fixed here, so copies made by `with` keep the original market rate even after their
        // trade rate changes, and `isRateWorseForBank` compares against it.
        this.marketRate = isSwap() ? farRate : nearRate;
    }

    /**
     * A copy for another amount (the far amount follows when both legs were equal) and, unless the rate is 0,
     * another rate for the leg that carries it.
     */
    QuoteImpl with(final double amount, final double rate) {
        try {
            // The clone shares the final fields, including `quotes` and `marketRate`; only the
            // four non-final rate and amount fields are then changed on the copy.
            QuoteImpl copy = (QuoteImpl) clone();
            // The far amount follows the new amount only when both legs were equal. Near 1e6 and
            // far 1e6 with amount 5e5 gives both 5e5; near 1e6 and far 2e6 keeps far at 2e6.
            copy.farAmount = farAmount == nearAmount ? amount : farAmount;
            copy.nearAmount = amount;
            // A rate of 0 keeps the quoted rate; a swap carries the trade rate on its far leg, an
            // outright on its near leg.
            if (rate != 0 && isSwap()) {
                copy.farRate = rate;
            } else if (rate != 0) {
                copy.nearRate = rate;
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the trade rate is worse for the bank than the market's: below it when the client buys, above it when he sells. */
    boolean isRateWorseForBank() {
        // The far leg of a swap is priced on the opposite side (see `QuotesImpl.quote`), so for a
        // swap the client's direction is the inverse of `side`.
        boolean clientBuys = FxApi.BUY.equals(side) != isSwap();
        double rate = isSwap() ? farRate : nearRate;
        // The 1e-9 tolerance keeps a rate equal to the market, up to floating-point noise, from
        // counting as worse. A client buying at 1.10005 against a market of 1.10010 is worse for
        // the bank.
        return clientBuys ? rate < marketRate - 1e-9 : rate > marketRate + 1e-9;
    }


    public String getId() {
        // A fill has no event, so it has no id.
        return quotes == null ? null : quotes.getId();
    }

    public boolean isSpot() {
        return farDate == null && nearDate.equals(spotDate);
    }

    public boolean isOutright() {
        return farDate == null && !isSpot();
    }

    public boolean isSwap() {
        return farDate != null;
    }

    public boolean isValid() {
        return quotes != null && quotes.isLatest();
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public String getBuySell() {
        return side;
    }

    public boolean isTradable() {
        return isValid();
    }

    public String getTradingCurrency() {
        return tradingCurrency;
    }

    public double getSpotRate() {
        return spotRate;
    }

    public String getSpotDate() {
        return spotDate;
    }

    public String getNearTenor() {
        return nearTenor;
    }

    public String getNearDate() {
        return nearDate;
    }

    public double getNearRate() {
        return nearRate;
    }

    public double getNearForwardPoints() {
        // Depends only on the day count from spot to the near date, not on any rate: 6 days gives
        // 0.6.
        return QuotesImpl.forwardPoints(spotDate, nearDate);
    }

    public double getNearAmount() {
        return nearAmount;
    }

    public String getFarTenor() {
        return farTenor;
    }

    public String getFarDate() {
        return farDate;
    }

    public double getFarRate() {
        return farRate;
    }

    public double getFarAmount() {
        return farAmount;
    }

    public double getFarForwardPoints() {
        return isSwap() ? QuotesImpl.forwardPoints(spotDate, farDate) : 0;
    }

    public double getSwapPoints() {
        // The difference of the leg rates, expressed in pips. Near 1.10010 and far 1.10040 gives
        // 0.0003 / 0.0001 = 3.0.
        return isSwap() ? FxApiUtilities.round((farRate - nearRate) / QuotesImpl.PIP, QuotesImpl.FORWARD_POINTS_DECIMALS) : 0;
    }

    public TradeResult trade(final String clientReference) {
        // Trades the whole near amount; rate 0 keeps the quoted rate.
        return trade(nearAmount, 0, null, clientReference);
    }

    public TradeResult tradeOnBehalf(final String clientId, final String clientReference) {
        return trade(nearAmount, 0, clientId, clientReference);
    }

    public TradeResult partialFill(final double amount, final String clientReference) {
        return trade(amount, 0, null, clientReference);
    }

    public TradeResult partialFill(final double amount, final double rate, final String clientReference) {
        return trade(amount, rate, null, clientReference);
    }

    public TradeResult partialFillOnBehalf(final double amount, final String onBehalfClientId, final String clientReference) {
        return trade(amount, 0, onBehalfClientId, clientReference);
    }

    public TradeResult partialFillOnBehalf(final double amount, final double rate, final String onBehalfClientId, final String clientReference) {
        return trade(amount, rate, onBehalfClientId, clientReference);
    }

    public TradeResult tradeOnClientRate(final double rate, final String clientReference) {
        return trade(nearAmount, rate, null, clientReference);
    }

    public TradeResult tradeOnBehalfOnClientRate(final double rate, final String clientId, final String clientReference) {
        return trade(nearAmount, rate, clientId, clientReference);
    }

    private TradeResult trade(final double amount, final double rate, final String clientId, final String clientReference) {
        // Reaches the API through the owning event's subscription, so this relies on `quotes`
        // being set. Amount, rate and client id are passed on unchanged.
        return quotes.subscription.api.trade(this, amount, rate, clientId, clientReference);
    }

    public String toString() {
        // The far part is appended only for swaps.
        return "Quote[" + currencyPair + " " + side + " " + nearAmount + " " + tradingCurrency + " " + nearTenor + " " + nearDate + " @ " + nearRate
                + (isSwap() ? " / " + farAmount + " " + farTenor + " " + farDate + " @ " + farRate : "") + "]";
    }
}
