package com.melnodor.sb.runtime;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * A predicate on a stream.
 * This base class exposes a Boolean CExpr and provides for a context
 * for the expression.
 */
public abstract class StreamPredicate {

    private final App module;
    
	public StreamPredicate(App module) {
		this.module = module;
	}
    /**
     * The tupleid, connectionid and path variables are exposed under this prefix; stream fields
     * are exposed under FIELD_PREFIX.
     */
    public static final String PREDICATE_VAR_PREFIX = "system";
    public static final String FIELD_PREFIX = "input1";
	
    // variable identifiers
    public static final String CONNECTION_ID = "connectionid";
    public static final String TUPLE_ID = "tupleid";
    public static final String PATH = "path";
    
    // Schema fields
    private final Schema PREDICATE_SCHEMA = new Schema(PREDICATE_VAR_PREFIX, new Schema.Field[] { 
    		Schema.createField(DataType.LONG, TUPLE_ID), 
    		Schema.createField(DataType.STRING, CONNECTION_ID),
    		Schema.createField(DataType.STRING, PATH)});
    
    private CExpr predicateExpr;
    
    private Stream stream;
    
    /** runtime variable to retrieve the current tuple id */
    public final CVarDecl tupleIdDecl = new CVarDecl(CType.LONG, AppGenUtil.mangle(TUPLE_ID));
    
    /** runtime variable to retrieve the connectionid */
    public final CVarDecl connectionDecl = new CVarDecl(CType.STRING, AppGenUtil.mangle(CONNECTION_ID));
    
    /** runtime variable to retrieve the path */
    public final CVarDecl pathDecl = new CVarDecl(CType.STRING, AppGenUtil.mangle(PATH));

	/** 
	 * Parse and coerce the expression, unless already parsed.
	 */
	public void parse() throws ExprException {
		// Once a predicate is stored, later calls do nothing. setStream must come first, because
		// newExprContext and setPredicate read the stream.
		if (!parsed())
			setPredicate(doParse(newExprContext()));
	}
	
	/**
	 * Builds an expression context exposing the predicate variables and
	 * the fields of the stream.
	 */
	protected ExprContext newExprContext() {
		ExprContext ctxt = module.newExprContext();
		List<CExpr> exprs = new ArrayList<>();
    	// Listed in the same order as the fields of PREDICATE_SCHEMA (tupleid, connectionid,
    	// path).
    	exprs.add(tupleIdDecl);
    	exprs.add(connectionDecl);
    	exprs.add(pathDecl);
		ctxt.addVariables(StreamPredicate.PREDICATE_VAR_PREFIX, PREDICATE_SCHEMA, exprs);
		ctxt.addFieldReferences(StreamPredicate.FIELD_PREFIX, stream);
		return ctxt;
	}
	
	/**
	 * The result need not be boolean; setPredicate rejects or coerces it.
	 */
	protected abstract CExpr doParse(ExprContext ctxt) throws ExprException;
	
	public boolean parsed() { return predicateExpr != null; }
	public CExpr getPredicate() { return predicateExpr; }
	
	/**
	 * Called at most once per instance (asserted). The stored expression is the BOOL-coerced form,
	 * and a type that cannot coerce to BOOL throws with the stream name.
	 */
	private void setPredicate(CExpr predicateExpr) throws ExprException {
		assert this.predicateExpr == null;
		// Coerce to boolean
		if (!Coercer.canCoerce(predicateExpr.getType(), CType.BOOL))
		    throw new ExprException(predicateExpr.getLocation(), Msg.format("{0} predicate: \"{1}\" does not evaluate to boolean expression", stream.getName(), predicateExpr.getStringRep()));
		this.predicateExpr = Coercer.coerce(predicateExpr, CType.BOOL);
	}

    
	public abstract String getStringRep();

	protected Stream getStream() {
		return this.stream;
	}
	
	/**
	 * May be set only once (asserted), and must be set before parse.
	 */
	void setStream(Stream stream) {
		assert this.stream == null;
		this.stream = stream;
	}

}
