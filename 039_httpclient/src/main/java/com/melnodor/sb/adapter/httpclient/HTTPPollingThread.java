/*
 * Calls processTuple on the client with one fixed tuple every pollFreq milliseconds, skipping
 * while the client is suspended, until stop clears a shared atomic flag. The stored Thread is only
 * kept and returned.
 */
package com.melnodor.sb.adapter.httpclient;

import com.melnodor.sb.Tuple;

import java.util.concurrent.atomic.AtomicBoolean;

public class HTTPPollingThread implements Runnable {
    
    private HTTPClient client;
    private AtomicBoolean shouldRun = new AtomicBoolean(true);
    private int pollFreq;
    private Tuple tuple;
    private Thread thread;
    
    
    HTTPPollingThread(HTTPClient client, Tuple tuple, int pollFreq) {
        this.client = client;
        this.tuple = tuple;
        this.pollFreq = pollFreq;
    }
    
    
    
    @Override
    public void run() {
        long currentMs = System.currentTimeMillis();
        while(shouldRun.get()) {
            // Checked every 100 ms, so with pollFreq 1000 a call happens on roughly every tenth
            // wake-up.
            if ((System.currentTimeMillis() - currentMs) >= pollFreq && !client.isSuspended() ) {
                currentMs = System.currentTimeMillis();
               
                
                client.processTuple(tuple);
            }
            
            try {
                // Interrupts are ignored; only the flag ends the loop, within about 100 ms.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            
        }
        
    }
    

    public void stop() {
        shouldRun.set(false);
    }



    public Thread getThread() {
        return thread;
    }



    public void setThread(Thread thread) {
        this.thread = thread;
    }

}
