/*
 * Exception that carries a numeric result code and, depending on the constructor used, the AVP
 * that failed and the header and message tuples. The code that catches it reads these values back;
 * the tuples and session id can also be filled in later through the setters.
 */
package com.melnodor.sb.adapter.diameter.avp;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.diameter.dictionary.AVP;

/**
 * Generic parse exception class.
 * 
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;
    
    
    /**
     * Held as a long; the int-code constructor widens its argument into this field.
     */
    protected long resultCode;
    protected AVP failedAVP;
    /**
     * No constructor sets this, so it stays null until setSessionId is called.
     */
    protected String sessionId;
    protected Tuple headerTuple;
    protected Tuple messageTuple;
    
    
    public ParseException (long errorCode, String message, AVP failedAVP, Tuple headerTuple, Tuple messageTuple){
        super(message);
        this.failedAVP = failedAVP;
        this.resultCode = errorCode;
        this.headerTuple = headerTuple;
        this.messageTuple = messageTuple;
    }
    
    /**
     * Leaves headerTuple and messageTuple null.
     */
    public ParseException (long errorCode, String message, AVP failedAVP){
    	super(message);
        this.failedAVP = failedAVP;
        this.resultCode = errorCode;
    }
    
    /**
     * Only the code and message are set; failedAVP, the tuples and sessionId all start as null.
     */
    public ParseException (int errorCode, String message){
    	super(message);
        this.resultCode = errorCode;
    }

    public long getResultCode() {
        return resultCode;
    }


    public void setResultCode(long resultCode) {
        this.resultCode = resultCode;
    }


    public Tuple getHeaderTuple() {
        return headerTuple;
    }


    public void setHeaderTuple(Tuple headerTuple) {
        this.headerTuple = headerTuple;
    }


    public Tuple getMessageTuple() {
        return messageTuple;
    }


    public void setMessageTuple(Tuple messageTuple) {
        this.messageTuple = messageTuple;
    }


    public AVP getFailedAVP() {
        return failedAVP;
    }


    public String getSessionId() {
        return sessionId;
    }


    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    
}
