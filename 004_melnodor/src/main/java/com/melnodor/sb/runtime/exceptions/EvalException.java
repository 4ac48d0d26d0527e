/*
 * Carries an evaluation error plus optional context about where it happened: operator path, input
 * port, node name, tuple text, description, action and time, each filled in after construction by
 * its setter. The three constructors without a LocatedItem also record an error type looked up
 * from the runtime class. The two LocatedItem constructors make no setType call here. Equality and
 * hashing depend only on the message.
 */
package com.melnodor.sb.runtime.exceptions;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.sbd.Errors;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Path;

public class EvalException extends StreamBaseException {

	private static final long serialVersionUID = 1L;

	private Path operatorPath;
	private int inputPort;
	private String description;
	private String tupleString;
	private String nodeName;
	private String action;
	private Timestamp time;
	
	public EvalException (String s){
		super(s);
		// getClass() is used, so a subclass instance is typed by its own class rather than by
		// EvalException.
		this.setType(Errors.forClass(this.getClass()).toString());
    }
	
	public EvalException (String s, Throwable ex){
		super(s, ex);
		this.setType(Errors.forClass(this.getClass()).toString());
	}
	
	public EvalException (Throwable ex){
		super(ex.getMessage(), ex);
		this.setType(Errors.forClass(this.getClass()).toString());
	}
	
	public EvalException (LocatedItem i, String s){
		super(i, s);
	}
	
	public EvalException (LocatedItem i, String s, Throwable ex){
		super(i, s, ex);
	}
	
	@Override
	public boolean equals(Object obj){
		if (obj != null && obj instanceof EvalException){
			EvalException e = (EvalException)obj;
			if (this.getMessage() == null) {
				return (e.getMessage() == null);
			}
			return this.getMessage().equals(e.getMessage());
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode(){
		return this.getMessage() == null ? 0 : this.getMessage().hashCode();
	}
	
	public void setDescription (String s){
		description = s;
	}
	
	public String getDescription(){
		return description;
	}
	
	public void setOperatorPath(Path path) {
	    operatorPath = path;
	}
	public void setOperatorPath(String path) {
        operatorPath = new Path(path);
    }
	
    /**
     * Both accessors return null until a path is set; the name is the last component of the stored
     * path.
     */
    public String getOperatorName() { return operatorPath != null ? operatorPath.getLastComponent() : null; }
    public String getOperatorPath() { return operatorPath != null ? operatorPath.toString() : null; }
    
	public void setInputPort(int port) {
		inputPort = port;
	}
	
	public int getInputPort() {
		return inputPort;
	}
	
	public void setTupleString (String s){
		tupleString = s;
	}
	
	public String getTupleString(){
		return tupleString;
	}
	
	public String getNodeName() {
		return nodeName;
	}
	
	public void setNodeName(String value) {
		nodeName = value;
	}

	public String getAction() {
		return action;
	}
	
	/**
	 * When no action was set explicitly, this falls back to the action that Errors holds for this
	 * exception's type string.
	 */
	public String getActionOrDefault() {
		return action == null ? Errors.getType(getType()).getAction().toString() : action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Timestamp getTime() {
		return time;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}
	
}
