package ratesapi.fx.interestsample;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;

/**
 * Spot API sample which exercises the following features:
 * <ul>
 * <li>Connect, then subscribe and receive tick data.</li>
 * <li>Where available, randomly selects a rung from the available price rungs.</li>
 * <li>Randomly invokes either the partial fill or full trade APIs.</li>
 * <li>Randomly invokes either the client-rate override trade APIs.</li>
 * </ul>
 *
 */
public class InterestApiSample
{
    /**
     * Used when no path is given on the command line; it is resolved against the working
     * directory.
     */
    private static final String DEFAULT_CONFIG_FILE = "InterestApiSample.properties";                               //Name of properties file

    private FxApi               api                 = FxApi.getInstance();                                      //The FxApi instance
    private InterestApiListener listener;                                                                           //Listens for callbacks from FxApi
    private InterestApiTrader   trader;                                                                             //Sample trader
    private Properties          properties;                                                                         //Initial config propeties
    private boolean             connected           = false;                                                        //True if connected
    private String              spotSubscriptionId  = "";                                                           //Id of spot subscription
    Thread traderThread;                                                 //Thread of execution for sample trader

    public static void main (String[] args)
    {
        String configFile = DEFAULT_CONFIG_FILE;
        if (args.length > 0)
            configFile = args[0];
        try
        {
            new InterestApiSample(configFile).run();
        }
        catch (IOException e)
        {
            System.out.println("Error reading config: "+e.getMessage());
        }
        
        
    }

    /**
     * A missing or unreadable file throws IOException before the shutdown hook is registered, so
     * main only prints the error.
     */
    public InterestApiSample (String fileName) throws IOException {
        properties = new Properties();
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName))) {
            properties.load(in);
        }
        // Registered once here, so Ctrl-C or any later System.exit, including the ones in run and
        // subscribe, goes through ShutdownHandler.
        Runtime.getRuntime().addShutdownHook(new Thread( new ShutdownHandler(), "Shutdown" ));
    }
    
       
    public void subscribe()
    {
        try
        {
           
        	// The subscription id is handed to the trader before its thread starts, so every
        	// quotes object it dequeues is compared against the real id and not the empty default.
        	spotSubscriptionId = api.subscribeSpot("EURUSD","");
		    
            trader.setSubscriptionId(spotSubscriptionId);
            System.out.println("*** Subscribed spot    : " + spotSubscriptionId   + " ***");
            
            
        }
        catch (FxApiException e)
        {
            System.out.println("*** Subscribe failed ***");
            System.exit(1);
        }
        
        
    }

    public void run()
    {
        System.out.println("*** Starting sample - press <ctrl>C to terminate. ***");
        // Every entry in the file is passed to FxApi before connect, so settings must be in place
        // before this loop runs.
        for (Map.Entry entry : properties.entrySet())
            api.setProperty((String)entry.getKey(), (String)entry.getValue());
        trader = new InterestApiTrader ("EURUSD");
        trader.setOnbehalfClientId(properties.getProperty("fxapi.client.onbehalf",""));
        listener = new InterestApiListener(this, trader);
        
       
        
		System.out.println("*** Connecting ***");
        // Connect to the FxApi
		
        if(connect() == FxApi.DISCONNECTED)
        {
			System.out.println("*** Connect failed ***");
			System.exit(1);
		}
        // Set only after a successful connect, so the shutdown hook never disconnects a session
        // that was never opened.
        connected = true;
        // Subscribe to market data
        subscribe();
        // Start the trader
        traderThread = new Thread(trader, "InterestApiTrader");
        traderThread.start();
        
        try {
			// Keeps the main thread alive until the trader loop ends after an interrupt.
			traderThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    public int connect()
    {
       return api.connect(listener);
    }

    
    private class ShutdownHandler implements Runnable
    {
        public void run()
        {
            System.out.println("*** Shutting down ***");
            
            // Ends the trader's wait() with InterruptedException, which stops its loop.
            if (traderThread != null) 	traderThread.interrupt();
            if (connected)
            {                
                System.out.println("*** Disconnecting ***");
                api.disconnect();
            }
            System.out.println("*** Completed ***");
        }
    }

}
