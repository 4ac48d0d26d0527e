/*
 * Pairs an input adapter with an output adapter through one shared object, which carries a
 * suspended flag for each side and a message cache between them. getSharedObjectInstance must come
 * first: under a lock it looks the adapter up in two static registries and either joins an
 * existing object or creates one. After that, each adapter calls resume, suspend and shutdown on
 * its own side. Through the cache, one side stores a message and receives a generated id. The
 * other side hands that id back to take the message out, and stale entries are dropped by age.
 */
package com.melnodor.sb.adapter.common.wombat;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MamaAdapterSharedObject implements Runnable, Comparable<MamaAdapterSharedObject> {
	/**
	 * Objects owned by an input adapter, or by an output adapter with no link name, in insertion
	 * order; output adapters search this list for their partner.
	 */
	public static final List<MamaAdapterSharedObject> sharedObjects = new ArrayList<MamaAdapterSharedObject>();
	/**
	 * Output adapters that asked to link by name but found no input adapter yet, each keyed to the
	 * ownerless object it will share once a matching input adapter arrives.
	 */
	public static final Map<ISharableAdapter,MamaAdapterSharedObject> adaptersInLimbo = new HashMap<ISharableAdapter, MamaAdapterSharedObject>();

	/**
	 * The adapter whose registration put this object into sharedObjects: the input adapter for
	 * paired objects, or an output adapter with no link name; it stays null while the object sits
	 * in limbo.
	 */
	private Operator _owner;
    InputAdapter    _inAdapter  = null;
    OutputAdapter   _outAdapter = null;
    /**
     * Volatile so that a flag written on one adapter's thread is visible to the partner reading it
     * on another.
     */
    private volatile boolean    _inputAdapterIsSuspended  = false;
    private volatile boolean    _outputAdapterIsSuspended = false;
    /**
     * Keyed by ids from AtomicIdGenerator, which are unique across every shared object in the
     * process, not just this one.
     */
    private ConcurrentHashMap<Long, CachedMessage> passthroughCache = new ConcurrentHashMap<Long, CachedMessage>();
    /**
     * Held for the whole of each registration, so the two static collections are read and changed
     * together.
     */
    private static Object mutex = new Object();

    /**
     * Output adapters look for an already registered input adapter, while input adapters look in
     * limbo for a waiting output adapter. The adapter must also be an Operator and an InputAdapter
     * or OutputAdapter, since it is cast to those types.
     */
    public static MamaAdapterSharedObject getSharedObjectInstance(ISharableAdapter adapter) 
    	throws StreamBaseException {
    	MamaAdapterSharedObject sharedObj = null;
    	synchronized (mutex) {
	    	if (adapter instanceof OutputAdapter) {
	    		if (adapter.getAdapterToLinkWith() != null) {
	    			MamaAdapterSharedObject obj = matchAgainstSharedObjectList(adapter);
	    			if (obj != null) {
	    				sharedObj = obj;
	    			} else {
	    				// no match yet; park the adapter until its partner shows up
	    				sharedObj = new MamaAdapterSharedObject();
	    				// The parked object gets no owner and is not added to sharedObjects until
	    				// an input adapter takes it out of limbo below.
	    				adaptersInLimbo.put(adapter, sharedObj);
	    			}
	    			sharedObj.setOutputAdapter((OutputAdapter) adapter);
	    		} else {
					// matchAgainstSharedObjectList skips objects owned by output adapters, so this
					// object never gains an input adapter through name matching.
					sharedObj = new MamaAdapterSharedObject();
		    		sharedObj.setOutputAdapter((OutputAdapter) adapter);
		    		sharedObj.setOwner((Operator) adapter);
		    		sharedObjects.add(sharedObj);
	    		}
			} else {
				// check the adapters waiting in limbo for a partner
				Map.Entry<ISharableAdapter, MamaAdapterSharedObject> entry = matchAgainstLimboList(adapter);
				// A limbo hit reuses the waiting output adapter's object, which already holds that
				// output adapter; removing the entry stops a second input adapter from claiming
				// it.
				if (entry != null) {
					sharedObj = entry.getValue();
		    		adaptersInLimbo.remove(entry.getKey());
	    			
	    		} else {
					sharedObj = new MamaAdapterSharedObject();

	    		}
	    		// Every input adapter becomes the owner and is listed, so later output adapters
	    		// can find it by name.
	    		sharedObj.setOwner((Operator) adapter);
	    		sharedObj.setInputAdapter((InputAdapter) adapter);
	    		sharedObjects.add(sharedObj);
			}
    	}
    	
		return sharedObj;
    }

	/**
	 * A limbo entry qualifies when it is in the same container and its link name equals this
	 * input's name. The module is the part before the first '.', so 'MyNode.x' gives 'MyNode'. A
	 * same-module hit returns at once, in HashMap iteration order. Otherwise exactly one candidate
	 * is returned, and two or more throw.
	 */
	private static Map.Entry<ISharableAdapter, MamaAdapterSharedObject> matchAgainstLimboList(
			ISharableAdapter inputAdapter) throws StreamBaseException {
		List<Map.Entry<ISharableAdapter, MamaAdapterSharedObject>> possibleMatches = new ArrayList<Map.Entry<ISharableAdapter, MamaAdapterSharedObject>>(); 
		for (Map.Entry<ISharableAdapter, MamaAdapterSharedObject> entry : adaptersInLimbo.entrySet()) {
			ISharableAdapter outputAdapter = entry.getKey();
			if ((outputAdapter.getAdapterToLinkWith() != null) &&
		    	(outputAdapter.getContainerName().compareTo(inputAdapter.getContainerName()) == 0)) {
				String sTargetInputAdapter = outputAdapter.getAdapterToLinkWith();
				if (sTargetInputAdapter.compareTo(inputAdapter.getName()) == 0) {
					// adapters declared in different modules are only kept as possible matches
					String inModuleName = outputAdapter.getFullyQualifiedName().substring(0, outputAdapter.getFullyQualifiedName().indexOf('.'));
					String outModuleName = inputAdapter.getFullyQualifiedName().substring(0,inputAdapter.getFullyQualifiedName().indexOf('.'));
					if (inModuleName.compareTo(outModuleName) == 0) {
						// names match and both correspond to the same module
						return entry;
					} else {
						possibleMatches.add(entry);
					}
				}
			}
		}
		// With no candidates, null tells the caller to create a fresh object.
		if(possibleMatches.size() == 1) {
			return possibleMatches.get(0);
		} else if (possibleMatches.size() > 1) {
			StringBuilder sMsg = new StringBuilder();
			sMsg.append(String.format("More than one Input adapter wants to link with an Output adapter named '%s', and no uniques matches can be found to satisfy all of them. Those Input adapters are:",
					inputAdapter.getName()));
			for (Map.Entry<ISharableAdapter, MamaAdapterSharedObject> entry : possibleMatches) {
				sMsg.append("\n  - " + entry.getKey().getFullyQualifiedName());
			}
			throw new StreamBaseException(sMsg.toString());
		}
		return null;
	}

    /**
     * 
     * @param in
     * @return the MamaAdapterSharedObject that is the match for the parameter in, or null if no match could be found
     * @throws StreamBaseException
     */
    private static MamaAdapterSharedObject matchAgainstSharedObjectList(
			ISharableAdapter in) throws StreamBaseException {
		// Only input-owned objects in the same container whose owner name equals this adapter's
		// link name are considered. If any listed object has no owner, the search throws at the
		// first one found.
		List<MamaAdapterSharedObject> possibleMatches = new ArrayList<MamaAdapterSharedObject>();
		for (MamaAdapterSharedObject obj : sharedObjects) {
			ISharableAdapter owner = (ISharableAdapter) obj.getOwner();
			if (owner == null) {
				throw new StreamBaseException("Found a shared object without an owner!");
			}
			if (!(owner instanceof OutputAdapter)) {
				if (in.getContainerName().compareTo(owner.getContainerName()) == 0) {
					// the name of the adapter this one should try to match up with
					String sTargetAdapter = in.getAdapterToLinkWith();
					if (sTargetAdapter.compareTo(owner.getName()) == 0) {
						// names match; they are a direct match if they correspond to the same module
						String inModuleName = in.getFullyQualifiedName().substring(0, in.getFullyQualifiedName().lastIndexOf('.'));
						// The module is everything before the last '.', so 'MyNode.sub.x' gives
						// 'MyNode.sub'. A same-module match returns immediately, without checking
						// whether the object already has an output adapter.
						String outModuleName = owner.getFullyQualifiedName().substring(0,owner.getFullyQualifiedName().lastIndexOf('.'));
						if (inModuleName.compareTo(outModuleName) == 0) {
							return obj;
						} else {
							// in and out adapters declared in different modules.
							possibleMatches.add(obj);
						}
						
					}
				}
			}
		}
		// A single cross-module candidate is accepted only while its output slot is empty;
		// otherwise this throws and names both adapters already linked.
		if (possibleMatches.size() == 1) {
			// in and out adapters declared in different modules
			MamaAdapterSharedObject obj = possibleMatches.get(0);
			if (obj.getOutputAdapter() == null) {
				return possibleMatches.get(0);
			} else {
				throw new StreamBaseException(String.format("Input adapter %s attempted to link with Output adapter %s, but that Output adapter is already " +
						"linked with Input adapter %s.", in.getFullyQualifiedName(), obj.getOutputAdapter().getFullyQualifiedName(),
						obj.getInputAdapter().getFullyQualifiedName()));
			}
			
		} else if(possibleMatches.size() > 1) {
			StringBuilder sMsg = new StringBuilder();
			sMsg.append(String.format("Input adapter %s wants to link with an Output adapter named '%s', but multiple Output adapters with that name were found. Those adapters are:",
					in.getFullyQualifiedName(), in.getAdapterToLinkWith()));
			for (MamaAdapterSharedObject obj: possibleMatches) {
				sMsg.append("\n  - " + obj.getOwner().getFullyQualifiedName());
			}
			throw new StreamBaseException(sMsg.toString());
		}
		
		return null;
	}

	private MamaAdapterSharedObject() {
    	
    }

    
    /**
     *  Does nothing.
     */
	@Override
	public void run() {
	}
	
	/**
	 * Each side keeps one adapter, so resuming with a different adapter of the same kind throws,
	 * while the same adapter may resume again any number of times. Anything that is not an
	 * InputAdapter is treated as the output side. The logger must be non-null, since it is always
	 * consulted.
	 */
	public void resume(Operator adapter, Logger logger) throws StreamBaseException {
		if (adapter instanceof InputAdapter) {
			if ((_inAdapter != null) && (_inAdapter != adapter)) {
				throw new StreamBaseException(String.format("Two separate input adapters ('%s' and '%s') have attempted" +
						" to use the same shared object.", adapter.getFullyQualifiedName(), _inAdapter.getFullyQualifiedName()));
			}
			this._inAdapter = (InputAdapter) adapter;
			_inputAdapterIsSuspended = false;
		} else {
			if ((_outAdapter != null) && (_outAdapter != adapter)) {
				throw new StreamBaseException(String.format("Two separate output adapters ('%s' and '%s') have attempted" +
						" to use the same shared object.", adapter.getFullyQualifiedName(), _outAdapter.getFullyQualifiedName()));
			}

			this._outAdapter = (OutputAdapter) adapter;
			_outputAdapterIsSuspended = false;
		}
		if (logger.isLoggable(Level.FINE))
			logger.fine(String.format("SharedObject instance %s is used by the following adapter pair: In: %s, Out: %s.",
					this.toString(),
					_inAdapter == null ? "<null>" : _inAdapter.getFullyQualifiedName(),
					_outAdapter== null ? "<null>" : _outAdapter.getFullyQualifiedName()));

	}
	
    /**
     * Nothing significant happens here; just setting the suspended flag.
     */
    public void suspend(Operator adapter) {
    	// The flag only changes; the adapter reference stays, so a later resume by the same
    	// adapter passes its check.
    	if (adapter instanceof InputAdapter) {
			_inputAdapterIsSuspended = true;
		} else {
			_outputAdapterIsSuspended = true;
		}
    }
    
    /**
     * Clearing the reference lets a different adapter of the same kind resume on this object
     * afterwards without throwing.
     */
    public void shutdown(Operator adapter) {
    	if (adapter instanceof InputAdapter) {
			_inputAdapterIsSuspended = true;
			_inAdapter = null;
		} else {
			_outputAdapterIsSuspended = true;
			_outAdapter = null;
		}
    	if ((_inAdapter == null) && (_outAdapter == null)) {
    	}
    }
    
    public boolean isInputAdapterSuspended() {
    	return _inputAdapterIsSuspended;
    }
    
    public boolean isOutputAdapterSuspended() {
    	return _outputAdapterIsSuspended;
    }


	public Operator getOwner() {
		return _owner;
	}

	/**
	 * @return the inAdapter
	 */
	public InputAdapter getInputAdapter() {
		return _inAdapter;
	}

	/**
	 * @param adapter the inAdapter to set
	 */
	public void setInputAdapter(InputAdapter adapter) {
		_inAdapter = adapter;
	}

	/**
	 * @return the outAdapter
	 */
	public OutputAdapter getOutputAdapter() {
		return _outAdapter;
	}

	/**
	 * @param adapter the outAdapter to set
	 */
	public void setOutputAdapter(OutputAdapter adapter) {
		this._outAdapter = adapter;
	}

	private void setOwner(Operator adapter) {
		this._owner = adapter;
	}

	/**
	 * Orders by the difference of hash codes, so two objects compare as equal only when their
	 * hashes match.
	 */
	@Override
	public int compareTo(MamaAdapterSharedObject o) {
		return this.hashCode() - o.hashCode();
	}
	
	/**
	 * Each stored message is stamped with the current wall-clock time, which cleanUpCacheOlderThan
	 * later measures its age from.
	 */
	public long storeInCache(Object msg) {
		long msgId = AtomicIdGenerator.nextId();
		passthroughCache.put(msgId, new CachedMessage(msg, System.currentTimeMillis()));
		return msgId;
	}
	
	/**
	 * Removal means each id yields its message once; an unknown, expired or already taken id
	 * returns null.
	 */
	public Object retrieveMessageFromCache(long msgId) {
		CachedMessage cachedObject = passthroughCache.remove(msgId);
		return cachedObject == null ? null : cachedObject.getMessage();
	}
	
	public int getSizeOfCache() {
		return passthroughCache.size();
	}
	
	/**
	 * Entries older than strictly numSeconds are dropped: with 30, an entry cached 30001 ms ago
	 * goes, and one cached 30000 ms ago stays. Removing while iterating is allowed on
	 * ConcurrentHashMap, and the null check covers an entry taken by a concurrent retrieve.
	 */
	public void cleanUpCacheOlderThan(int numSeconds) {
		long now = System.currentTimeMillis();
		for (Iterator<Long> it=passthroughCache.keySet().iterator(); it.hasNext();) {
			Long msgId = it.next();
			CachedMessage msg = passthroughCache.get(msgId);
			if ((msg != null) && (now - msg.getTimeCachedMillies() > (numSeconds * 1000))) {
				passthroughCache.remove(msgId);
			}
		}
	}

}
