/*
 * Receives FxApi callbacks and hands incoming quotes to a pool of worker threads that process them
 * through quoteService.doOneSubscription. Each quote is fanned out to the client subscriptions
 * mapped to its id, and one holder per client subscription is queued in a waiting map. A client
 * subscription already being processed gets its newer quotes parked in a pending map, which moves
 * them back to waiting when its worker finishes. So one worker at most handles a client
 * subscription at a time, and only its newest unprocessed quote survives. One lock object guards
 * all three collections, and connection callbacks drive the lifecycle and subscription services.
 */
package com.melnodor.sb.adapter.deutsche.marketdata;

import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterConfigurationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdminEventPublicationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.LifeCycleService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.LoggingService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.QuotePublicationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.StatusService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.SubscriptionService;
import com.melnodor.sb.adapter.deutsche.util.DBAdapterConstants;
import com.melnodor.sb.adapter.deutsche.util.QuotesHolder;
import com.melnodor.sb.adapter.deutsche.util.Subscription;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Msg;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;

public class DBAdapterFxApiListener implements FxApiListener, DBAdapterConstants, DBListenerThread {

	/*
	 * onQuotes callbacks are handled by separate worker threads.
	 * onQuotes simply enqueues the received quotes; the worker threads call quoteService.doOneSubscription().
	 * New quotes arriving from the callback while a quote is being processed, are merged - i.e. only the newest quote
	 * per client subscriptionId in each queue is kept
	 */
	private final AdapterConfigurationService adapterConfigService;

	private final LifeCycleService lifeCycleService;

	private final AdminEventPublicationService adminService;

	private final QuotePublicationService quoteService;

	private final SubscriptionService subscriptionService;

	private final LoggingService loggingService;

	private final Operator.RuntimeEnvironment runtimeEnv;

	private final StatusService statusService;

	/**
	 * Returns this object itself, which is both the FxApiListener and the DBListenerThread.
	 */
	public FxApiListener getListener(){
		return this;
	}

	/**
	 * QuotesThread is handling the onQuotes callbacks from ratesapi
	 * onQuotes creates the QuotesHolder record and puts it in the quotesWaitingMap - in a synchronized block.
	 * The QuotesThread extracts the first QuotesHolder from the quotesWaitingMap, puts its subscription
	 * in the quotesInprocessSet and then calls quoteService.doOneSubscription()
	 */
	class QuotesThread extends Thread {

		final int threadNum;

		public QuotesThread(int n){
			this.threadNum=n;
		}
		
		public void run(){
			QuotesHolder qh;
			loggingService.debug(Msg.format("Quotes processing thread {0} starting", threadNum));
			// Bounds each wait to 200 ms so a cleared shouldRun flag is noticed even when no quote
			// arrives to trigger a notify.
			long waitTime=200;

			QuotesHolder v;
			if (runtimeEnv!=null) runtimeEnv.registerUnmanagedThread(Msg.format(THREAD_NAME,threadNum));
 
			while (shouldRun){
				synchronized (lock) {
					if (quotesWaitingMap.isEmpty()){ 
						try {
							lock.wait(waitTime);
						} catch (InterruptedException e) { }
					}
					// Rechecks after waking, because the wait may have timed out or another worker
					// may have taken the entry first.
					if (quotesWaitingMap.isEmpty()) continue;
					// The first value in iteration order is the oldest waiting client
					// subscription, since re-putting an existing key into a LinkedHashMap keeps
					// its original position.
					Iterator<QuotesHolder> it = quotesWaitingMap.values().iterator();
					qh = it.next();
					//remove QuotesHolder record and add it to the in process set
					it.remove();
					// Marking it in process under the same lock as the removal makes addNewQuote
					// route further quotes for this client subscription to the pending map.
					quotesInprocessSet.add(qh.sub.getClientSubscriptionId());					
				}

				//process QuotesHolder record
				try{ 
					// Runs outside the lock so callbacks and other workers are not blocked while
					// one quote is processed.
					quoteService.doOneSubscription(qh, adapterConfigService.getDefaultTradableAmount());
				} catch( Throwable t) {
					loggingService.error(Msg.format("QP{0}: Unexpected error processing quotes", threadNum), t);
				} finally {
					synchronized (lock) {
						// Clears the in-process mark and promotes any pending quote to waiting
						// under the lock. No notify is sent, but this worker's next loop sees a
						// non-empty map.
						quotesInprocessSet.remove(qh.sub.getClientSubscriptionId());
						if (quotesPendingMap.containsKey(qh.sub.getClientSubscriptionId())){
							v = quotesWaitingMap.put(qh.sub.getClientSubscriptionId(),
									quotesPendingMap.remove(qh.sub.getClientSubscriptionId()));
							// The key was removed when this entry was taken, so a replaced entry
							// here is unexpected and is only logged.
							if (v != null){
								loggingService.debug(Msg.format("QP{0}: Pending Quotes already in waiting queue: {1}",
										threadNum, qh.quotes.getSubscriptionId()));
							}
						}
					}
				}
			}
			if (runtimeEnv!=null) runtimeEnv.unregisterUnmanagedThread();
			loggingService.debug(Msg.format("QP{0}: Quotes processing thread exiting with {1} quotes in queue",
					threadNum, quotesWaitingMap.size()));
		} 
	}

	private void  addNewQuote (Quotes quotes, long arrivalTime){
		// An empty collection queues nothing and sends no status.
		Collection<Subscription> subs = adminService.getSubscriptions(quotes.getSubscriptionId());
		QuotesHolder v, qh;
		int droppedInProcess=0, droppedWaiting=0, addToPending=0;
		long age = 0, count=0;
		StringBuilder droppedSubs = new StringBuilder();
		for (Subscription sub : subs){
			synchronized (lock) {
				qh = new QuotesHolder(quotes, sub, arrivalTime);
				
				if (quotesInprocessSet.contains(sub.getClientSubscriptionId())){
					// Pending keeps one holder per client subscription. A replaced holder passes
					// on its drop count plus one, so two successive replacements give a count of
					// 2.
					v = quotesPendingMap.put(sub.getClientSubscriptionId(),qh);
					if (v!=null) {
						qh.setDropCount(v.getDropCount()+1);
						droppedInProcess++;
						droppedSubs.append(sub.getClientSubscriptionId() +" ");
						if (loggingService.debug()){
							// arrivalTime comes from System.nanoTime, so dividing by 1000 gives
							// microseconds: 5,000,000 ns minus 2,000,000 ns gives 3000. With
							// latency data off, both times are 0 and the age is 0. age and count
							// describe only the last dropped subscription.
							age = (arrivalTime - v.arrivalTime)/1000L;
							count = qh.getDropCount();
						}
					}
					else if (loggingService.debug()) addToPending++;
				} else {
					// A replaced waiting holder counts as dropped, and the newer quote keeps the
					// older one's place in the queue.
					v = quotesWaitingMap.put(sub.getClientSubscriptionId(),qh); 
					if (v!=null){
						droppedWaiting++;
						droppedSubs.append(sub.getClientSubscriptionId() +" ");
						qh.setDropCount(v.getDropCount()+1);
						if (loggingService.debug()){
							age = (arrivalTime - v.arrivalTime)/1000L;
							count = qh.getDropCount();
						}
					}
					// Wakes one waiting worker for the newly queued entry.
					lock.notify();
				}
			}
		}
		if (droppedInProcess+droppedWaiting!=0){
			// droppedSubs is a space-separated list of the client subscription ids whose older
			// quote was discarded.
			statusService.sendStatus(StatusService.StatusType.Quote,droppedSubs.toString(), "Discarded",
					Msg.format("SubscriptionID {0}: Dropped {1}", quotes.getSubscriptionId(), droppedInProcess+droppedWaiting),null);
			
			
			if (loggingService.debug()){
				loggingService.debug(Msg.format("SubscriptionID {0}: {1} added to pending. {2} dropped inProcess, {3} dropped in waiting, with {4}uS newer. Drop count={5}, Subscriptions: {6}: waitingSize={7} pendingSize={8}", 
						quotes.getSubscriptionId(), addToPending,
						droppedInProcess, droppedWaiting, age, count, droppedSubs, quotesWaitingMap.size(), quotesPendingMap.size()));
			}
		}
	}

	private final String THREAD_NAME = "QuotesProcessingThread{0}";
	private int quotesWorkers=1;
	/**
	 * Guards quotesWaitingMap, quotesInprocessSet and quotesPendingMap. Every access that changes
	 * them synchronizes on it.
	 */
	private Object lock = new Object();
	private volatile boolean shouldRun = true;

	/**
	 * Keyed by client subscription id, so each id appears at most once in the waiting map and at
	 * most once in the pending map.
	 */
	private LinkedHashMap<String,QuotesHolder> quotesWaitingMap = new LinkedHashMap<String,QuotesHolder>();
	private Set<String> quotesInprocessSet = new HashSet<String>();
	private LinkedHashMap<String,QuotesHolder> quotesPendingMap = new LinkedHashMap<String,QuotesHolder>();



	@Override
	public int size() {
		int i;
		synchronized (lock) {
			i=quotesWaitingMap.size();
			i += quotesPendingMap.size();
		}
		return i;
	}


	@Override
	public void shouldStop() {
		loggingService.debug("Shutdown request for Quotes processing thread");
		// Workers are not interrupted. Each exits after finishing its current wait (up to 200 ms)
		// or its current quote.
		shouldRun = false;
	}


	public DBAdapterFxApiListener(final AdapterServices adapterServicesDelegate){
		this.adminService = adapterServicesDelegate.getAdminEventPublicationService();
		this.adapterConfigService = adapterServicesDelegate.getAdapterConfigurationService();
		this.lifeCycleService = adapterServicesDelegate.getLifeCycleService();
		this.quoteService = adapterServicesDelegate.getQuotePublicationService();
		this.loggingService = adapterServicesDelegate.getLoggingService();
		this.subscriptionService = adapterServicesDelegate.getSubscriptionService();
		this.runtimeEnv = adapterServicesDelegate.getRuntimeEnv();
		statusService = adapterServicesDelegate.getStatusService();
		// With a count of zero or less, the loop below starts no worker, and queued quotes are
		// never processed.
		quotesWorkers = adapterConfigService.getWorkerThreadCount();
		
		/*
		 * Fire up the Quote processing worker threads
		 */
		for (int i=0; i < quotesWorkers; i++){
		Thread t = new QuotesThread(i);		
		t.setName(Msg.format(THREAD_NAME,i));		
		t.setName(Msg.format(THREAD_NAME,i));
		t.start();
		}
	}

	private boolean firstConnectionUp = true;

	@Override
	public void onConnectionChanged(final int connectionStatus) {

		// 0 = connected, 1 = disconnected, 2 = unavailable
		if (connectionStatus == 0){

			lifeCycleService.fireConnected();
			loggingService.info("Connected to FxApi");

		} else if (connectionStatus == 1) {

			lifeCycleService.fireDisconnected();
			loggingService.info("Disconnected from FxApi. Reconnecting in " +
					adapterConfigService.getReconnectionWaitInterval() + " seconds.");

			// Blocks the callback thread, retrying until doTryConnect returns 0. An interval of 5
			// sleeps 5000 ms between attempts.
			while (lifeCycleService.doTryConnect() != 0) {
				try {
					Thread.sleep(adapterConfigService.getReconnectionWaitInterval()*1000);
				} catch (InterruptedException e) {
					loggingService.debug("Interrupted exception during FxApi reconnection attempt.");
					// An interrupt abandons reconnecting, so neither initial subscriptions nor
					// resubscription happen.
					return;
				}
			}

			// The flag is only read and cleared here, so the first successful reconnect through
			// this loop fires the initial subscriptions, and later ones resubscribe.
			if (firstConnectionUp) {
				firstConnectionUp = false;
				subscriptionService.fireInitialSubscriptions();
			} else {
				subscriptionService.resubscribe();
			}

		} else if(connectionStatus == 2){

			lifeCycleService.fireUnavailable();
			loggingService.info("*** Connection: UNAVAILABLE ***");

		} else {

			lifeCycleService.fireUnknownConnectionStatus();
			loggingService.debug("*** Connection: UNKNOWN - " + connectionStatus + " ***");

		}

	}

	@Override
	public void onDebug(final String message) {
	}

	@Override
	public void onError(final String message) {
	}

	@Override
	public void onInfo(final String message) {
	}

	@Override
	public void onWarning(final String message) {
	}

	@Override
	public void onQuotes(final Quotes quotes) {

		try {
			// The timestamp is taken only when latency data is wanted; otherwise 0 is stored.
			long arrivalTime = adapterConfigService.getIncludeLatencyData() ? System.nanoTime() : 0L;
			addNewQuote(quotes, arrivalTime);
		} catch (RuntimeException r){
			loggingService.error(
					"Exception on quote callback: " + r.getLocalizedMessage(), r);
		}

	}

	@Override
	public void onSubscriptionEnded(final String  subscriptionId) {
		try {
			adminService.fireSubscriptionEnded(subscriptionId);
		} catch (final Exception e) {
			loggingService.error(
					"Exception on subscription ended callback: " + e.getLocalizedMessage(), e);
		}
	}


}
