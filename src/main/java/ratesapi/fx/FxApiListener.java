package ratesapi.fx;

/**
 * Receives callback events from the Rates API
 */
public interface FxApiListener {
    /**
     * Indicates to the user that the status of the connection has changed.
     * 
     * @param status {@link FxApi#CONNECTED}, {@link FxApi#DISCONNECTED} or {@link FxApi#UNAVAILABLE}
     */
    public void onConnectionChanged(int status);

    /**
     * Indicates to the app that the new quotes are available.
     * 
     * @param quotes The new quotes
     */
    public void onQuotes(Quotes quotes);

    /**
     * Indicates to the app that the subscription has ended.
     * 
     * @param subscriptionId The subscriptionId of the subscription which has ended (the same Id which has been returned
     * when the subscription was created)
     */
    public void onSubscriptionEnded(String subscriptionId);

    /**
     * Debug notification event.
     * Use for development and debugging purpose only, not recommended for production use.
     * @param message notification message.
     */
    void onDebug(String message);

    /**
     * Information notification event.
     * Can be used to show different information like status, statistic, etc.
     * @param message notification message.
     */
    void onInfo(String message);

    /**
     * Warning notification event.
     * Inform about warning states.
     * @param message notification message.
     */
    void onWarning(String message);

    /**
     * Error notification event.
     * Inform about errors states and failed operations.
     * @param message notification message.
     */
    void onError(String message);
}
