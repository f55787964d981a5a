package ratesapi.fx;

/**
 * Receives trades results from the API
 */
public interface TradeResultListener {

    /**
     * Callback called when a trade is accepted
     * 
     * @param trade The {@link TradeResult}
     */
    public void tradeAccepted(TradeResult trade);

    /**
     * Callback called when a trade is rejected
     * 
     * @param trade The {@link TradeResult}
     */
    public void tradeRejected(TradeResult trade);
}
