package com.melnodor.sb.util;

import java.util.LinkedList;

public class BlockingQueue<T> {
    public static final int POP_NO_WAIT = -1;
	public static final int POP_WAIT_FOREVER = 0;
	
	private final LinkedList<T> theQueue = new LinkedList<T>(); 
	private boolean isClosed = false;
	private int maxLength = 0;

    public BlockingQueue() {		
    }
	
	public BlockingQueue(int maxlength) {
		this.maxLength = maxlength;
	}
	
	public void close() {
		synchronized(theQueue) {
			isClosed = true;
			clear();
		}	
	}
	
	public boolean isClosed() {
		return isClosed;
	}
	
	public void clear() {
		synchronized(theQueue) {
			theQueue.clear();
			theQueue.notifyAll();
		}		
	}
	
	public boolean push(T o) throws InterruptedException {
		synchronized (theQueue) {
			if (maxLength > 0) { // 0 or less length means never block on push
				while (!isClosed && theQueue.size() >= maxLength) {
					theQueue.wait(); // never time out
				}
			}

			if (isClosed)
				return false;

			// Add object to end of list
			theQueue.add(pushCallback(o));
			// Wake up all waiters on object arrival
			theQueue.notifyAll();
			return true;
		}
	}	

	/**
	 * Puts the object at the front of the queue, without waiting for room.
	 *
	 * @return false if the queue is closed
	 */
	public boolean pushFirst(T o) throws InterruptedException {
		synchronized (theQueue) {
			if (isClosed)
				return false;
			theQueue.addFirst(pushCallback(o));
			theQueue.notifyAll();
			return true;
		}
	}

	/**
	 * Called under the queue's lock with each object pushed; the object returned is queued.
	 */
	protected T pushCallback(T value) {
		return value;
	}

	/**
	 * Called under the queue's lock with each object popped; the object returned is handed out.
	 */
	protected T popCallback(T value) {
		return value;
	}
	
    /**
     * Remove and return the front of the queue. Wait till there's something available.
     * 
     * @return the front object
     * @throws InterruptedException
     */
    public T pop() throws InterruptedException {
    	return pop(POP_WAIT_FOREVER);
    }

    /**
     * Remove and return the front of the queue. Wait for the given time.
     * 
     * @return the front object or null
     * @throws InterruptedException
     */
    public T pop(long timeoutMS) throws InterruptedException {
		synchronized (theQueue) {
			// Any objects available?
			while (!isClosed && theQueue.isEmpty() && timeoutMS > POP_NO_WAIT) {
				theQueue.wait(timeoutMS);
				if (timeoutMS != 0)
					break;
			}			
			
			if (isClosed || theQueue.isEmpty()) {
				return null;
			}

			final T ret = theQueue.removeFirst();
			
			//tell the pushers when they can start queueing again. Prevent spurious wakes.
			if( maxLength > 0 && theQueue.size()+1 >= maxLength) {
				theQueue.notify();
			}
			return popCallback(ret);
		}    	
    }
	
	public int size() {
		synchronized(theQueue) {
			return theQueue.size();
		}
	}
}
