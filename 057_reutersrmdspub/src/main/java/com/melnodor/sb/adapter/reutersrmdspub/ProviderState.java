package com.melnodor.sb.adapter.reutersrmdspub;

import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Token;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds every client, token and item request, and moves requests from pending to active as images
 * are published. All five maps are guarded by one lock. A token gets its TokenInfo when requested
 * and is placed in exactly one pending map. Only a pending subscription later moves to the active
 * map.
 */
public class ProviderState
{
	/**
     * ProviderState is maintaining state information for all clients, tokens and items.
	 *
	 * There is a separate map for registered clients' tokens, registered tokens, pending published snapshots, 
	 * pending published subscriptions and registered subscriptions.
	 *
	 * There are interfaces to operate on all of the maps:
	 * - addClient
	 * - removeClient
	 * - addItemRequest
	 * - removeItemRequest
	 * - imagePublished
	 * - sendMsgWithAttribInfo // has the client included attrib info in updates
	 *
	 */

	// the adapter using the provider state
	public ProviderState(ReutersRMDSPublish adapter)
	{
		this.adapter = adapter;
	}
	private ReutersRMDSPublish adapter = null;

	// simple class holding the token information
	public static class TokenInfo
	{
		private Handle handle;
		private String item;
		private boolean includeAttribInfoInUpdates;
		
		public TokenInfo(Handle handle, String item, boolean includeAttribInfoInUpdates)
		{
			this.handle = handle;
			this.item = item;
			this.includeAttribInfoInUpdates = includeAttribInfoInUpdates;
		}
		
		public Handle getHandle() { return handle; }
		public String getItem() { return item; }
		public boolean isIncludeAttribInfoInUpdates() { return includeAttribInfoInUpdates; }
	}

	/**
	 * Guards all five maps. The public get...Tokens methods below take it as well.
	 */
	private Object lock = new Object();
	
	// map of handles and corresponding tokens
	// <Handle, {Token}>
	private Map<Handle, HashSet<Token>> clientTokens = new HashMap<Handle, HashSet<Token>>();
	// map of tokens and corresponding information
	// <Token, TokenInfo>
	private Map<Token, TokenInfo> tokenInfoMap = new HashMap<Token, TokenInfo>();
	// map of snapshots, before image is published
	// <item, {Token}>
	private Map<String, Set<Token>> pendingSnapshots = new TreeMap<String, Set<Token>>();
	// map of subscriptions, before image is published
	// <item, {Token}>
	private Map<String, Set<Token>> pendingSubscriptions = new TreeMap<String, Set<Token>>();
	// map of subscriptions, after image is published
	// <item, {Token}>
	private Map<String, Set<Token>> activeSubscriptions = new TreeMap<String, Set<Token>>();

	public String[] getPendingSnapshots() { 
		synchronized(lock) { return pendingSnapshots.keySet().toArray(new String[0]); }
	}
	
	public TokenInfo getTokenInfo(Token token) { 
		synchronized(lock) { 
			// Returns null for a token that was never requested or was already removed.
			if (tokenInfoMap.containsKey(token))
				return tokenInfoMap.get(token);
			else
				return null;
		} 
	}
	
	public String[] getPendingSubscriptions() { 
		synchronized(lock) { return pendingSubscriptions.keySet().toArray(new String[0]); }
	}
	
	public String[] getActiveSubscriptions() { 
		synchronized(lock) { return activeSubscriptions.keySet().toArray(new String[0]); }
	}
	
	/**
	 * A zero-length array has no elements to change, so one instance is shared as the empty result
	 * and as the type argument for toArray.
	 */
	private static Token[] emptyTokenArray = new Token[0];
	
	// the below functions take the lock themselves
	public Token[] getPendingSnapshotTokens(String item) {
		// Returns an array rather than the live set, so the caller can iterate it while the set
		// changes.
		synchronized(lock) {
			Set<Token> tokens = pendingSnapshots.get(item);
			return tokens == null ? emptyTokenArray : tokens.toArray(emptyTokenArray);
		}
	} 
	public Token[] getPendingSubscriptionTokens(String item) {
		synchronized(lock) {
			Set<Token> tokens = pendingSubscriptions.get(item);
			return tokens == null ? emptyTokenArray : tokens.toArray(emptyTokenArray);
		}
	} 
	public Token[] getActiveSubscriptionTokens(String item) {
		synchronized(lock) {
			Set<Token> tokens = activeSubscriptions.get(item);
			return tokens == null ? emptyTokenArray : tokens.toArray(emptyTokenArray);
		}
	} 
	
	// check if the clients of token in set have indicated interest for this update
	public void sendMsgWithAttribInfo(String item, boolean isUpdate, Boolean[] msgWithAttrib)
	{
		// msgWithAttrib needs at least two non-null elements, because they are unboxed. Flags are
		// only ever set to true, so values the caller passed in are kept. Once both flags are true
		// no further map can change the answer, so the remaining maps are skipped.
		synchronized(lock) {
			// activeSubscriptions
			checkMapForSendMsgWithAttribInfo(item, isUpdate, msgWithAttrib, activeSubscriptions);
			if (msgWithAttrib[0] && msgWithAttrib[1])
				return;

			// only check pending subscription and snapshots if initial message/image
			if (!isUpdate) {
				// pendingSubscriptions
				checkMapForSendMsgWithAttribInfo(item, isUpdate, msgWithAttrib, pendingSubscriptions);
				if (msgWithAttrib[0] && msgWithAttrib[1])
					return;

				// pendingSnapshots
				checkMapForSendMsgWithAttribInfo(item, isUpdate, msgWithAttrib, pendingSnapshots);
			}
		}
	}

	// msgWithAttrib[0]: treat message as with attributedInfo, true if any client included attributeInfo (true)
	// msgWithAttrib[1]: treat message as without attributedInfo, true if any client didn't include attributeInfo (true)
	private void checkMapForSendMsgWithAttribInfo(String item, boolean isUpdate, Boolean[] msgWithAttrib, Map<String, Set<Token>> subMap) {
		// check for client wanted attrib info
		if (subMap.containsKey(item)) {
			Set<Token> tokens = subMap.get(item);
			for (Token token : tokens) {
				// A token without TokenInfo sets neither flag.
				if (tokenInfoMap.containsKey(token)) {
					if (tokenInfoMap.get(token).isIncludeAttribInfoInUpdates())
						msgWithAttrib[0] = true;
					else
						msgWithAttrib[1] = true;
				}
				if (msgWithAttrib[0] && msgWithAttrib[1])
					break;
			}
		}
	}
	
	public void addClient(Handle handle, String hostname)
	{
		int count;
		synchronized(lock) {
			// Adding a handle again replaces its token set with an empty one.
			clientTokens.put(handle, new HashSet<Token>());
			// The count is taken under the lock, so the event text matches the state at that
			// moment. Events are sent after the lock is released.
			count = clientTokens.size();
		}
		adapter.sendClientSessionEventTuple(true, hostname, "" + count + " client session(s) active");
		dump("Client " + toString(handle) + " added");
	}
	
	public void removeClient(Handle handle, String hostname)
	{
		// Items are collected so that unsubscribe events can be sent after the lock is released.
		Set<String> items = new HashSet<String>();
		int count;
		synchronized(lock) {
			// The handle must have been added first. An unknown handle gives null, and the loop
			// throws. Every token of the client must still have a TokenInfo, or the .item access
			// throws.
			Set<Token> tokens = clientTokens.get(handle);
			// remove client's tokens
			for (Token token : tokens) {
				String item = tokenInfoMap.remove(token).item;
				items.add(item);
				Set<Token> pendingSnapshotTokens = pendingSnapshots.get(item);
				if (pendingSnapshotTokens != null) {
					pendingSnapshotTokens.remove(token);
					if (pendingSnapshotTokens.size() == 0)
						pendingSnapshots.remove(item);
				}
				Set<Token> pendingSubscriptionTokens = pendingSubscriptions.get(item);
				if (pendingSubscriptionTokens != null) {
					pendingSubscriptionTokens.remove(token);
					if (pendingSubscriptionTokens.size() == 0)
						pendingSubscriptions.remove(item);
				}
				Set<Token> activeSubscriptionTokens = activeSubscriptions.get(item);
				if (activeSubscriptionTokens != null) {
					activeSubscriptionTokens.remove(token);
					if (activeSubscriptionTokens.size() == 0)
						activeSubscriptions.remove(item);
				}
			}
			clientTokens.remove(handle);
			count = clientTokens.size();
			// An item is unsubscribed only when no snapshot or subscription is pending and no
			// active subscriber remains.
			for (String item : items.toArray(new String[0]))
				if (item == null || pendingSnapshots.containsKey(item) || pendingSubscriptions.containsKey(item) || activeSubscriptions.containsKey(item))
					items.remove(item);
		}
		// send out item unsubscribe events
		for (String item : items)
			adapter.sendItemUnsubscribeEventTuple(item);
		adapter.sendClientSessionEventTuple(false, hostname, "" + count + " client session(s) active");
		dump("Client " + toString(handle) + " removed");
	}
	
	public void addItemRequest(Handle handle, Token token, String item, boolean snapshot, boolean includeAttribInfoInUpdates)
	{
		boolean sendEvent;
		synchronized(lock) {
			// The handle must have been registered with addClient, or this throws.
			clientTokens.get(handle).add(token);
			// tokenInfo
			tokenInfoMap.put(token, new TokenInfo(handle, item, includeAttribInfoInUpdates));
			// A snapshot and a subscription for the same item wait in different maps, so a
			// snapshot can be satisfied without creating a subscription.
			Map<String, Set<Token>> pendingMap = snapshot ? pendingSnapshots : pendingSubscriptions;
			if (!pendingMap.containsKey(item))
				pendingMap.put(item, new HashSet<Token>());
			pendingMap.get(item).add(token);
			// a snapshot event is sent if a snapshot was requested or the item is already actively subscribed
			sendEvent = snapshot || activeSubscriptions.containsKey(item);
		}
		dump("Request by client " + toString(handle) + " for item " + item + " added");
		// send out snapshot or subscribe event
		if (sendEvent)
			adapter.sendItemSnapshotEventTuple(item);
		else
			adapter.sendItemSubscribeEventTuple(item);
		adapter.setTimeToPublish();
	}
	
	public void removeItemRequest(Token token)
	{
		Handle handle = null;
		String item = null;
		boolean unsubscribe;
		synchronized(lock) {
			// remove tokens from maps
			TokenInfo tokenInfo = tokenInfoMap.remove(token);
			// The token must be known. An unknown token gives null TokenInfo and throws here.
			handle = tokenInfo.getHandle();
			item = tokenInfo.getItem();
			// remove token from parent maps
			Set<Token> pendingSnapshotTokens = pendingSnapshots.get(item);
			if (pendingSnapshotTokens != null) {
				pendingSnapshotTokens.remove(token);
				if (pendingSnapshotTokens.size() == 0)
					pendingSnapshots.remove(item);
			}
			Set<Token> pendingSubscriptionTokens = pendingSubscriptions.get(item);
			if (pendingSubscriptionTokens != null) {
				pendingSubscriptionTokens.remove(token);
				if (pendingSubscriptionTokens.size() == 0)
					pendingSubscriptions.remove(item);
			}
			Set<Token> activeSubscriptionsTokens = activeSubscriptions.get(item);
			if (activeSubscriptionsTokens != null) {
				activeSubscriptionsTokens.remove(token);
				if (activeSubscriptionsTokens.size() == 0)
					activeSubscriptions.remove(item);
			}
						
			HashSet<Token> tokens = clientTokens.get(handle);
			if (tokens != null)
				tokens.remove(token);
			tokenInfoMap.remove(token);
			unsubscribe = item != null && !pendingSnapshots.containsKey(item) && !pendingSubscriptions.containsKey(item) && !activeSubscriptions.containsKey(item);
		}
		// send out event if needed
		if (unsubscribe)
			adapter.sendItemUnsubscribeEventTuple(item);
		dump("Request by client " + toString(handle) + " for item " + item + " removed");
	}
	
	/** Clean all pending snapshots, pending subscriptions and active subscriptions for this item.
	 * @param item
	 *            The item name.
	 */
	public void removeItem(String item) {
		// The token sets are copied into arrays first, because removeItemRequest removes from
		// these same sets and may drop their map entries. Iterating the live sets would throw
		// ConcurrentModificationException. The nested synchronized in removeItemRequest re-enters
		// the lock this thread already holds. Unsubscribe events are therefore sent while the lock
		// is held.
		synchronized(lock) {
			Set<Token> pendingSnapshotTokens = pendingSnapshots.get(item);
			Set<Token> pendingSubscriptionTokens = pendingSubscriptions.get(item);
			Set<Token> activeSubscriptionTokens = activeSubscriptions.get(item);
			Token[][] tokens = new Token[][] {
					pendingSnapshotTokens == null ? null : pendingSnapshotTokens.toArray(new Token[0]),
					pendingSubscriptionTokens == null ? null : pendingSubscriptionTokens.toArray(new Token[0]),
					activeSubscriptionTokens == null ? null : activeSubscriptionTokens.toArray(new Token[0])
			};
			for (Token[] token_array : tokens) {
				if (token_array != null) {
					for (Token token : token_array) {
						removeItemRequest(token);
					}
				}
			}
		}
	}
	
	public void imagePublished(String item)
	{
		synchronized(lock) {
			Set<Token> subs;
			// images under snapshot sent to clients
			pendingSnapshots.remove(item);
			// send stored subscriptions and move to active subscription map
			subs = pendingSubscriptions.remove(item);
			if (subs != null) {
				// Tokens join an existing active set. Otherwise the set just removed from the
				// pending map becomes the active set itself.
				if (activeSubscriptions.containsKey(item))
					activeSubscriptions.get(item).addAll(subs);
				else
					activeSubscriptions.put(item, subs);
			}
		}
		dump("Image for " + item + " published");
	}
	
	public void dump(String desc)
	{
		dump(desc, false);
	}
	
	public void dump(String desc, boolean dumpAlways)
	{
		// Nothing is built unless tracing is on or dumpAlways is set. A forced dump logs at info
		// level; otherwise it is logged only when debug is enabled.
		if (!dumpAlways && !adapter.trace())
			return;
		StringBuilder sb = new StringBuilder();
		sb.append(desc + "\n");
		sb.append("****************************************************************\n");
		synchronized(lock) {
		Set<Handle> handles = clientTokens.keySet();
		sb.append("clients (" + handles.size() + "):" + "\n");
		for (Handle handle : clientTokens.keySet()) {
			sb.append("    handle: " + toString(handle) + "\n");
			Set<Token> tokens = clientTokens.get(handle);
			for (Token token : tokens) {
				ProviderState.TokenInfo tokenInfo = tokenInfoMap.get(token);
				sb.append("        token: " + toString(token) + ", item: " + tokenInfo.getItem() + "\n");
			}
		}
		sb.append("tokens (" + tokenInfoMap.size() + "):" + "\n");
		for (Token token : tokenInfoMap.keySet()) {
			ProviderState.TokenInfo tokenInfo = tokenInfoMap.get(token);
			sb.append("    token: " + toString(token) + "\n");
			sb.append("        handle: " + toString(tokenInfo.getHandle()) + "\n");
			sb.append("        item: " + tokenInfo.getItem() + "\n");
			sb.append("        IncludeAttribInfoInUpdates: " + tokenInfo.isIncludeAttribInfoInUpdates() + "\n");
		}
		sb.append("pending snapshots (" + pendingSnapshots.size() + "):" + "\n");
		for (String item : pendingSnapshots.keySet()) {
			Set<Token> tokens = pendingSnapshots.get(item);
			sb.append("    item: " + item + "\n");
			for (Token token : tokens) {
				// Each token listed in these maps is expected to have a TokenInfo; otherwise
				// getHandle throws.
				ProviderState.TokenInfo tokenInfo = tokenInfoMap.get(token);
				Handle handle = tokenInfo.getHandle();
				sb.append("        handle: " + toString(handle) + ", token: " + toString(token) + "\n");
			}
		}
		sb.append("pending subscriptions (" + pendingSubscriptions.size() + "):" + "\n");
		for (String item : pendingSubscriptions.keySet()) {
			Set<Token> tokens = pendingSubscriptions.get(item);
			sb.append("    item: " + item + "\n");
			for (Token token : tokens) {
				ProviderState.TokenInfo tokenInfo = tokenInfoMap.get(token);
				Handle handle = tokenInfo.getHandle();
				sb.append("        handle: " + toString(handle) + ", token: " + toString(token) + "\n");
			}
		}
		sb.append("active subscriptions (" + activeSubscriptions.size() + "):" + "\n");
		for (String item : activeSubscriptions.keySet()) {
			Set<Token> tokens = activeSubscriptions.get(item);
			sb.append("    item: " + item + "\n");
			for (Token token : tokens) {
				ProviderState.TokenInfo tokenInfo = tokenInfoMap.get(token);
				Handle handle = tokenInfo.getHandle();
				sb.append("        handle: " + toString(handle) + ", token: " + toString(token) + "\n");
			}
		}
		}
		sb.append("****************************************************************\n");
		if (dumpAlways)
			adapter.info(sb.toString());
		else if (adapter.debug())
			adapter.debug(sb.toString());
	}
	
	// clean Handle.toString
	private static String toString(Handle handle) 
	{
		// The greedy ".*@" strips everything up to and including the last '@'. For example,
		// "x.HandleImpl@1a2b" becomes "1a2b". A string without '@' is returned unchanged.
		return handle.toString().replaceAll(".*@", "");
	}

	// clean Token.toString
	private static String toString(Token token) 
	{
		return token.toString().replaceAll(".*@", "");
	}
}
