/*
 * Relays API callbacks for the interest sample. Quotes are passed to the trader's `enqueue`, and
 * connection changes and diagnostic messages are printed. The connection state is tracked so that
 * an ended subscription is renewed through the sample only while the connection is up.
 */
package ratesapi.fx.interestsample;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;

/**
 * The sample's listener: hands quotes to the trader, prints the other events, and subscribes again when a
 * subscription ends while the connection is up.
 */
class InterestApiListener implements FxApiListener
{
    private final InterestApiSample sample;                                                     //The sample to subscribe again
    private final InterestApiTrader trader;                                                     //Receives the quotes
    /**
     * Volatile, so that a status written by `onConnectionChanged` is seen by `onSubscriptionEnded`
     * on any thread.
     */
    private volatile boolean        connected = false;                                          //True while the connection is up

    InterestApiListener (InterestApiSample sample, InterestApiTrader trader)
    {
        this.sample = sample;
        this.trader = trader;
    }

    public void onConnectionChanged (int status)
    {
        // Any status other than CONNECTED, including UNAVAILABLE, counts as down.
        connected = status == FxApi.CONNECTED;
        System.out.println("*** Connection status: " + (connected ? "CONNECTED" : status == FxApi.DISCONNECTED ? "DISCONNECTED" : "UNAVAILABLE") + " ***");
    }

    public void onQuotes (Quotes quotes)
    {
        trader.enqueue(quotes);
    }

    public void onSubscriptionEnded (String subscriptionId)
    {
        System.out.println("*** Subscription ended : " + subscriptionId + " ***");
        // No resubscription while the connection is down.
        if (connected)
            sample.subscribe();
    }

    public void onDebug (String message)
    {
        System.out.println("DEBUG: " + message);
    }

    public void onInfo (String message)
    {
        System.out.println("INFO: " + message);
    }

    public void onWarning (String message)
    {
        System.out.println("WARNING: " + message);
    }

    public void onError (String message)
    {
        System.out.println("ERROR: " + message);
    }
}
