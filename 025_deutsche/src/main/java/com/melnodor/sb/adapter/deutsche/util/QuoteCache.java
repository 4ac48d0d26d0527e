/*
 * Holds recently received quotes by quote id in a process-wide singleton so they can be looked up
 * again later. Entries keep insertion order. Each add stores a quote that expires at now plus the
 * quote timeout in seconds, and the first add starts a single-threaded scheduler that runs the
 * cleaner every cleaning interval in seconds. The cleaner first trims the oldest entries above the
 * maximum size, then drops expired entries from the oldest end. All map access is synchronized on
 * the map itself.
 */
package com.melnodor.sb.adapter.deutsche.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ratesapi.fx.Quote;

public class QuoteCache {
	private static QuoteCache theInstance = new QuoteCache();
	
	/**
	 * Counter shared through the singleton; each cached entry takes the next value, which toString
	 * and dumpQuoteCache show.
	 */
	private int seqnum = 0;
	private static class CachedQuote {
		private long expirationTime;
		private Quote quote;
		private int seqnum;
		
		public CachedQuote(Quote quote, int timeout) {
			// The timeout is in seconds: a 10 second timeout with the clock at 1,000,000 ms
			// expires at 1,010,000 ms.
			this.expirationTime = System.currentTimeMillis() + timeout * 1000;
			this.quote = quote;
			this.seqnum = theInstance.seqnum++;
		}
		
		@Override
		public String toString() {
			long now = System.currentTimeMillis();
			// The 'Expires in' value goes negative once an entry is past its expiry but has not
			// yet been cleaned.
			return String.format("%d Quote id: '%s', Expires in %d ms, Quote: '%s'",
					seqnum, quote.getId(), (expirationTime-now), quote);
		}
	}

	/**
	 * LinkedHashMap keeps insertion order, which the cleaner uses to remove the oldest entries
	 * first; re-adding an existing id replaces the entry but keeps its original position.
	 */
	private Map<String, CachedQuote> quoteCache = new LinkedHashMap<String, CachedQuote>();
	
	public void add(Quote quote) {
		CachedQuote cachedQuote = new CachedQuote(quote, getQuoteTimeout());
		synchronized (quoteCache) {
			quoteCache.put(quote.getId(), cachedQuote);
			
			// The scheduler is created lazily under the map lock, so only one is started; the
			// interval is read at this moment, and later setCleaningInterval calls do not change
			// the running schedule.
			if (cacheCleanerService == null) {
				cacheCleanerService = Executors.newSingleThreadScheduledExecutor();
				
				cacheCleanerService.scheduleAtFixedRate(new cacheCleaner(), 
	    				cleaningInterval,
	    				cleaningInterval,
	    				TimeUnit.SECONDS);
			}
		}
	}
	
	/**
	 * Returns null for an id never added or already removed; an expired entry the cleaner has not
	 * yet reached is still returned.
	 */
	public Quote getQuote(String quoteId) {
		Quote ret = null;
		synchronized (quoteCache) {
			CachedQuote cachedQuote = quoteCache.get(quoteId);
			ret = cachedQuote == null ? null : cachedQuote.quote;
		}
		return ret;
	}
	
    public class cacheCleaner implements Runnable {
        @Override
        public void run () {
		synchronized (quoteCache) {
			int cacheSize = quoteCache.size();
			// Example: 10,005 entries with a maximum of 10,000 gives 5, so the five oldest are
			// removed.
			int entriesToRemove = cacheSize - maxCacheSize;
			int entriesRemoved = 0;
			
			// Trim the oldest entries beyond the maximum cache size
			if (entriesToRemove > 0) {
				Iterator<String> it = quoteCache.keySet().iterator();
				while (entriesToRemove-- > 0) {
					it.next();
					it.remove();
					entriesRemoved++;
				}
			}
			
			// Remove expired quotes, oldest first
			long now = System.currentTimeMillis();
			Iterator<String> it = quoteCache.keySet().iterator();
			while (it.hasNext()) {
				String quoteId = it.next();
				CachedQuote cachedQuote = quoteCache.get(quoteId);
				// Stops at the first unexpired entry on the assumption that later entries expire
				// later, which holds while every entry was added with the same timeout.
				if (now < cachedQuote.expirationTime) {
					break; // Stop on first non expired entry
				}
				it.remove();
			}
		}
        }
    }
    
    public void dumpQuoteCache() {
    	synchronized(quoteCache) {
    		for (String quoteId : quoteCache.keySet()) {
    			System.out.println(quoteCache.get(quoteId));
    		}
    	}
    }
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private int maxCacheSize = 10000;
	private ScheduledExecutorService cacheCleanerService = null;
	private int cleaningInterval = 1;
	private int quoteTimeout = 10;
	
	private QuoteCache() {} // Singleton
	
	public static QuoteCache getInstance() {
		return theInstance;
	}
	
	public int getMaxCacheSize() {
		return maxCacheSize;
	}

	public void setMaxCacheSize(int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	public int getCleaningInterval() {
		return cleaningInterval;
	}

	public void setCleaningInterval(int cleaningInterval) {
		this.cleaningInterval = cleaningInterval;
	}

	public int getQuoteTimeout() {
		return quoteTimeout;
	}

	public void setQuoteTimeout(int quoteTimeout) {
		this.quoteTimeout = quoteTimeout;
	}

	/**
	 * shutdownNow stops the cleaner thread; nothing happens if no quote was ever added.
	 */
	public static void shutdown() {
		if (theInstance != null && theInstance.cacheCleanerService != null) {
			theInstance.cacheCleanerService.shutdownNow();
		}
	}
}
