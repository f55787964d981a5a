/*
 * Runs on its own thread as a consumer of Quotes objects that another thread hands in through
 * enqueue; both sides share the queue under this object's monitor with wait/notify. For each
 * Quotes whose subscription id matches the one set through setSubscriptionId, run picks either an
 * interpolated quote for a random amount or a random rung, printing the whole rung ladder in the
 * rung case. Valid, tradable quotes are traded about one time in ten, by one of eight randomly
 * chosen call variants, and accepted results are acknowledged. An interrupt raised while the
 * thread waits on the queue ends the loop.
 */
package ratesapi.fx.interestsample;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

/**
 * Sample trader:
 * <ul>
 * <li>Runs in it's own thread. Dequeues quotes received</li>
 * <li>Randomly chooses between an interpolated rate and available rungs</li>
 * <li>Randomly makes the trade</li>
 * <li>Randomly chooses buy/sell and trade amounts</li>
 * <li>Randomly chooses to over-ride the client rate</li>
 * <li>Randomly chooses to do a partial fill</li>
 * </ul>
 */
class InterestApiTrader implements Runnable
{
    /**
     * Shared between the enqueuing thread and the trader thread; every read and write happens
     * inside a method or block synchronized on this trader.
     */
    private final List<Quotes>      queue;                                                      //Queue of Quotes objects received from spot listener
    private String                  onBehalfClientId;                                           //Client ID to use when dealing on behalf
    private String                  ccyPair;                                                    //The currency pair to use for this trader
    /**
     * Quotes whose subscription id does not equal this value are dequeued and dropped without any
     * output.
     */
    private String                  spotSubscriptionId;                                         //The id of the spot subscription
    /**
     * Cleared only when wait() is interrupted, so an interrupt that arrives during processing
     * takes effect at the next wait.
     */
    private boolean                 running             = true;                                 //Flag signals thread termination
    private Random                  random;                                                     //Random number generator


    InterestApiTrader (String ccyPair)
    {
        // A LinkedList keeps remove(0) in run constant-time.
        queue = new LinkedList<Quotes>();
        random = new Random();
        this.ccyPair = ccyPair;
    }
    
    // Adds a new quotes object into queue
    synchronized void enqueue (Quotes quotes)
    {
        // Wakes the trader thread if it is blocked in wait() on the empty queue.
        queue.add(quotes);
        notify();
    }

    public void setSubscriptionId (String id)
    {
        spotSubscriptionId = id;
    }

    public void setOnbehalfClientId(String id)
    {
        onBehalfClientId = id;
    }

    //Simple convenience methods for random behavior
    private boolean  getRandomBoolean() { return random.nextBoolean();}
    /**
     * Returns a value from 0 to rungs-1; nextInt throws for zero, so the caller only calls this
     * when at least one rung exists.
     */
    private int      getRandomRungNumber(int rungs) { return random.nextInt(rungs); }
    private String   getRandomBuySell() { return random.nextBoolean()?"B":"S"; }
    private int      getRandomAmountIndex() { return random.nextInt(amounts.length); }
    /**
     * nextFloat is uniform in [0, 1), so this is true with roughly a 10% chance.
     */
    private boolean  isTradeToBeExecuted() { return random.nextFloat()<0.1; }
    /**
     * Picks 0 to 5 pips and negates them for a sell, so a sell shifts the client rate down and a
     * buy shifts it up.
     */
    private double   getRandomOverridenRatePips(String buySell) { double ratePips = ratePipsList[random.nextInt(ratePipsList.length)]; return buySell.equals("S")? -ratePips: ratePips ; }

    
    // Dequeues quotes objects from the queue. When the quotes are of the spot subscription,
    // picks a quote and randomly trades it.
    public void run ()
    {
    	
        while (running)
            try
            {
                Quotes quotes = null;
                synchronized (this)
                {
                    // Re-checks emptiness after each wake-up so a spurious wake-up cannot reach
                    // remove(0) on an empty list.
                    while (queue.isEmpty())
                        wait();
                    // Only the removal is done under the lock; the slow printing and trading below
                    // run unlocked so enqueue is not blocked meanwhile.
                    quotes = queue.remove(0);
                }
                if (quotes.getSubscriptionId().equals(spotSubscriptionId))
                  {

                    try
                    {
                    	String sampleTag = "IAPISAMPLE";
                    
                    	boolean useInterpolated = getRandomBoolean();
                    	String buySell = getRandomBuySell();
                    	String nearOrFar = "SPOT";
                    	int randomAmountIndex = getRandomAmountIndex();
                    	// Drawn independently of randomAmountIndex and used only as the amount of
                    	// a partial fill.
                    	int overridenAmountIndex = getRandomAmountIndex();
                    
                    	Quote quote;
                    	String tag;

                    	if (useInterpolated)
                    	{
                    		// The interpolated path asks for a quote at exactly the chosen amount
                    		// rather than choosing among the published rungs.
                    		quote = quotes.getQuote(nearOrFar, null, buySell, amounts[randomAmountIndex]);
                    		tag = sampleTag + "-INTERPOLATED";
                    	}
                    	else
                    	{
                    		// You ask for the rungs.
                    		Quote[] priceRungs = quotes.getPriceRungs(nearOrFar, null, buySell);
       
                    		Quote[] otherPriceRungs = null;
                    		// The opposite side is fetched only so that both columns of the ladder
                    		// can be printed.
                    		String otherBuySell = "";
                    		if ( buySell.equals("B"))
                    			otherBuySell = "S";
                    		else
                    			otherBuySell = "B";
                    	
                    		otherPriceRungs = 
                    			quotes.getPriceRungs(nearOrFar, null, otherBuySell);
           
                    		// This part arranges them appropriately and prints them out                	
                    		Quote[] ratesListBuyCurrency = null, ratesListSellCurrency = null;
                    	
                    		// A sell request's rungs go in the buy column and a buy request's
                    		// rungs in the sell column, with the opposite side's rungs filling the
                    		// other column.
                    		if ( buySell.equals("S"))
                    		{
                    			ratesListBuyCurrency = priceRungs;
                    			ratesListSellCurrency = otherPriceRungs; 
                    		}
                    		else
                    		{
                    			ratesListBuyCurrency = otherPriceRungs;
                    			ratesListSellCurrency = priceRungs ;
                    		}
                	
                    		printPriceRungs(ratesListBuyCurrency, ratesListSellCurrency, quotes);
                    		// This is a very high level trading strategy and spot dealing.
                   
                    		int numberOfRungs = priceRungs.length;
                    		// With no rungs on the requested side, continue abandons this Quotes
                    		// and the loop returns to waiting on the queue.
                    		if ( numberOfRungs > 0)
                    		{
                    			int rungNumber = getRandomRungNumber(numberOfRungs);
                    			quote = priceRungs[rungNumber];
                    			tag = sampleTag+"-RUNG"+rungNumber;
                    		}
                    		else
                    			continue;
                    	}
                	
                    	// At this point, whatever quote was chosen is printed on the screen.
                    	System.out.println("*** Quote received. Valid: "+quote.isValid()+", tradable: "+quote.isTradable()+
                                           ", buy/sell: "+quote.getBuySell() +", amount: "+quote.getNearAmount()+", ccy: "+quote.getTradingCurrency()+
                                           ", date: "+quote.getNearDate()+" , rate: "+formatRate(quote.getNearRate(), quotes.getSpotPriceDecimals())+
                                           " ***");
                        // making the trade with the Quote object                
                    	if ( quote.isValid() && quote.isTradable() )
                    	{
                    		// and here, we do a bit of randomness. 
                	
                    		if ( isTradeToBeExecuted())
                    		{
                    			boolean doPartialFill = getRandomBoolean(); // This can happen to any tagged quote 
                    			boolean doTradeOnClientRate = getRandomBoolean();
                    			boolean doTradeOnBehalf = getRandomBoolean();
            
                    			TradeResult tradeResult;

                    			// The quote's near rate is the base to which any overridden-rate
                    			// pip shift is added.
                    			double aRate = quote.getNearRate();
            
                    			if (doPartialFill)
                    			{
                    				tag = tag + "-PARTIAL";
                    				double amount = amounts[overridenAmountIndex];
                    				if ( doTradeOnClientRate)
                    				{
                    					tag = tag + "-OVERRIDDENRATE";
                    					// The shift is pips times 10 to the power of minus the
                    					// tick size; for a rate of 1.1050 with tick size 4 and 3
                    					// pips, a buy gives 1.1053 and a sell gives 1.1047.
                    					double clientRate =  aRate+ 
                    						getRandomOverridenRatePips(buySell)*Math.pow(10, -1*quotes.getSpotTickSize());
                    					if ( doTradeOnBehalf)
                    					{
                    						System.out.println("Partial fill on "+amount+" at overridden rate= "+clientRate+" on behalf of "+onBehalfClientId);
                            		    	// Appending the current time in milliseconds gives
                            		    	// each trade tag a distinct suffix, such as
                            		    	// IAPISAMPLE-RUNG2-PARTIAL-OVERRIDDENRATE followed by
                            		    	// the time.
                            		    	tradeResult = quote.partialFillOnBehalf(amount, clientRate, onBehalfClientId, tag+"-"+System.currentTimeMillis());
                    					}
                    					else
                    					{
                    						System.out.println("Partial fill on "+amount+" at overridden rate= "+clientRate);
                    						tradeResult = quote.partialFill(amount, clientRate, tag+"-"+System.currentTimeMillis());
                    					}
                    				}
                    				else
                    				{
                    					if ( doTradeOnBehalf)
                    					{
                    						System.out.println("Partial fill on "+amount+" on behalf of "+onBehalfClientId);
                            		    	tradeResult =  quote.partialFillOnBehalf(amount, onBehalfClientId, tag+"-"+System.currentTimeMillis());
                    					}
                    					else
                    					{
                    						System.out.println("Partial fill on "+amount);
                    						tradeResult = quote.partialFill(amount, tag+"-"+System.currentTimeMillis());
                    					}
                    				}
                	
                    			}
                    			else
                    			{
                    				if ( doTradeOnClientRate)
                    				{
                    					tag = tag + "-OVERRIDDENRATE";
                    					double clientRate =  aRate+ 
                    							getRandomOverridenRatePips(buySell)*Math.pow(10, -1*quotes.getSpotTickSize());
                    					if (doTradeOnBehalf)
                    					{
                    						System.out.println("Trading at overridden rate= "+clientRate+" on behalf of "+onBehalfClientId);
                       		                tradeResult = quote.tradeOnBehalfOnClientRate(clientRate, onBehalfClientId, tag+"-"+System.currentTimeMillis());
                    					}
                    					else
                    					{
                    						System.out.println("Trading at overridden rate= "+clientRate);
                    						tradeResult = quote.tradeOnClientRate(clientRate, tag+"-"+System.currentTimeMillis());
                    					}
                    				}
                    				else
                    				{
                    					if (doTradeOnBehalf)
                    					{
                    						System.out.println("Trading on behalf of "+onBehalfClientId);
                    		                tradeResult = quote.tradeOnBehalf (onBehalfClientId, tag+"-"+System.currentTimeMillis());
                    					}
                    					else
                    					{
                    						System.out.println("Trading the quote ");
                    						tradeResult = quote.trade(tag+"-"+System.currentTimeMillis());
                    					}
                    				}
                    			}
                    			
                    			// The result is printed whatever its status; only a TRADE_ACCEPTED
                    			// status leads to an acknowledge call.
                    			System.out.println("Trade result created: " + tradeResult);
                    			// Only accepted results are acknowledged. All others are just
                    			// printed.
                    			if ( tradeResult.getStatus() == FxApi.TRADE_ACCEPTED)
                    			{
                    				tradeResult.acknowledge();
                    			}
                    		}

                    	}
                    }
                    catch (FxApiException e)
                    {
                        // Any FxApiException raised in this block, whether from reading rungs or
                        // quotes or from a trade call, lands here; the Quotes is skipped and the
                        // loop keeps running.
                        System.out.println("Unable to retreive quote from quotes:" + quotes);
                    }
                }
            }
            catch (InterruptedException e)
            {
                running = false;
            }
    }
    
    
    /**
     * Prints one line per index up to the longer of the two arrays, writing 0.0 for the side that
     * has run out; amounts are rounded to the base currency's decimals and rates to the spot price
     * decimals. Both arrays must be non-null.
     */
    private void printPriceRungs (Quote[] ratesListBuyCurrency, Quote[] ratesListSellCurrency, Quotes rates)
    {
    	// get # decimal places for buy ccy and sell ccy.
 
    	String ccyBase = rates.getCurrencyPair().substring(0, 3);
    	
    	// The base currency is taken as the first three characters of the pair, which assumes a
    	// pair such as EURUSD with that layout.
    	int decimalPlacesCcyBase = rates.getCurrencyDecimals(ccyBase);
    	
    	int spotPricePoints= rates.getSpotPriceDecimals();

    	for (int index = 0; index < ratesListBuyCurrency.length || index < ratesListSellCurrency.length; index++)
    	{
    		double buyAmount = 0 ;
    		double buyRate = 0.0 ;
    		double sellAmount = 0.0;
    		double sellRate = 0.0 ;
    		if ( index < ratesListBuyCurrency.length )
    		{
    			buyAmount = roundAmount(ratesListBuyCurrency[index].getNearAmount(), decimalPlacesCcyBase);
    			buyRate = roundAmount(ratesListBuyCurrency[index].getNearRate(), spotPricePoints);
    				
    		}
    		
    		if ( index < ratesListSellCurrency.length)
    		{
    			
    			sellAmount = roundAmount(ratesListSellCurrency[index].getNearAmount(), decimalPlacesCcyBase);
    			sellRate = roundAmount(ratesListSellCurrency[index].getNearRate(), spotPricePoints);
    		}
    		
    		System.out.println("RUNG "+index+":  "+buyAmount+"\t"+buyRate+"\t:\t"+sellRate+"\t"+sellAmount);

    	}
    }
    
    /**
     * Converts the double to its exact binary BigDecimal value, rounds half-up to the given scale
     * and converts back; 1.10537 at 4 places becomes 1.1054.
     */
    private double roundAmount(double val, int decimalPlaces)
    {
        BigDecimal roundedValBD = new BigDecimal(val);

        // setScale allows negative scales too, which would round to tens, hundreds and so on.
        roundedValBD = roundedValBD.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);

        return roundedValBD.doubleValue();

    }
    
    
    /** Retrieves a format style that has the correct number of spot decimal places
    *
    * Builds a style string for the DecimalFormatter using the
    * associated number of decimal places to provide a consistent display.
    *
    */
   private String formatRate (double rate, int spotPricePoints)
   {
       // Builds the pattern "#,##0." followed by one zero per spot decimal; with 4 decimals the
       // pattern is "#,##0.0000" and 1.10537 prints as 1.1054, with thousands grouping for rates
       // of 1,000 or more.
       StringBuffer ratePoints = new StringBuffer("#,##0");

       ratePoints.append(".");

       for (int index = 0; index < spotPricePoints; index++)
       {
           ratePoints.append('0');
       }

       // A new DecimalFormat is created on each call, so nothing is shared between calls.
       DecimalFormat rateFormat = new DecimalFormat(ratePoints.toString());
       return rateFormat.format(rate);

   }
   

   /**
    * Candidate trade amounts, indexed by getRandomAmountIndex; both the interpolated quote amount
    * and the partial-fill amount come from this list.
    */
   private final double[] amounts = { 100000, 200000, 500000, 1e6, 2.5e6, 3e6, 5e6 };
   /**
    * Pip offsets available for a client-rate override; a 0 entry leaves the overridden rate equal
    * to the quoted rate.
    */
   private final double[] ratePipsList =   { 0, 1, 2, 3, 4, 5};
}
