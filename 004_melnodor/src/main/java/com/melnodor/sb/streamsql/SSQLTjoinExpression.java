/*
 * Builds a tuple-based join of two different streams, each read through exactly one tuple window.
 * The constructor resolves both streams and checks the window count on each side. It rejects two
 * streams with the same name and validates each window. It then derives one shared timeout,
 * defaults a missing predicate to "true", binds the target list and computes the output schema.
 * modifyApp later feeds the two window sizes, the two streams, the predicate, the targets and the
 * timeout into JoinTypecheckInfo, then creates a "join" operator with left and right inputs and
 * the given output stream.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.List;

public class SSQLTjoinExpression extends SSQLExpression {
	private final Stream streamL;
	private final Stream streamR;
	private final Window windowL;
	private final Window windowR;
	private final Interval timeout;
	private final CExpr predicate;
	private final List<TargetedExpr> exprs;
	private final Schema schema;
	private final LocatedString windowLName;
	private final LocatedString windowRName;
	
  	/**
  	 * All validation runs here, so a badly formed join fails while the expression is being built,
  	 * before modifyApp ever creates an operator.
  	 */
  	public SSQLTjoinExpression(SSQLApplication app, ExprContext ctxt,
            SSQLWinSourceDecl leftSource, SSQLWinSourceDecl rightSource,
            CExpr predicate, TargetList targetList,
            Location sourceLocs)
            throws TypecheckException, ExprException, SSQLException {

		// OK we need to create a bunch of crap
  		streamL = leftSource.stream.getStream(app);
  		streamR = rightSource.stream.getStream(app);

  		// The window-count checks run before any get(0) below, so that index is always present.
  		// Each side must have exactly one window: zero and two or more are both rejected, each
  		// with its own message.
  		if (leftSource.getWindows().size() < 1)
  			throw new SSQLException("Missing left window for join", leftSource);
  		if (rightSource.getWindows().size() < 1)
  			throw new SSQLException("Missing right window for join", rightSource);
  		if (leftSource.getWindows().size() > 1)
  			throw new SSQLException("Too many left windows for join", leftSource);
  		if (rightSource.getWindows().size() > 1)
  			throw new SSQLException("Too many right windows for join", rightSource);
  		
  		windowL = leftSource.getWindows().get(0).getWindow();
  		windowR = rightSource.getWindows().get(0).getWindow();
  		
  		windowLName = leftSource.getWindows().get(0).getWindowName();
  		windowRName = rightSource.getWindows().get(0).getWindowName(); 
  				
  		// Streams are compared by name, not by identity, so two separate references that resolve
  		// to the same named stream are still refused.
  		if (streamL.getName().equals(streamR.getName()))
  			throw new TypecheckException(sourceLocs, "Unable to create join: both streams are the same");
		// Both windows are fully validated before the timeout is looked at, so type and ADVANCE
		// errors are reported ahead of timeout errors.
		validateWindow(windowL, windowLName);
		validateWindow(windowR, windowRName);
		
		this.timeout = validateTimeout();
		
  		 // The predicate parameter is replaced here, before it is stored in the final field.
  		 if (predicate == null) {
    	    // No predicate given: join every pair
    		predicate  = ctxt.parse("true");
    	}
    	this.predicate = predicate;

    	// The schema is derived from the bound expressions, and getOutputSchema returns exactly
    	// this value.
    	exprs = targetList.bindExprs(ctxt, null);
    	schema = TargetListUtil.toSchemaForSSQL(exprs);
  }
	
	/**
	 * Builds the shared timeout. When neither window has one, it returns null. When only one has a
	 * timeout, it throws, pointing at the window that lacks it. When both differ, it throws. When
	 * both match, the text is parsed as a TIMESTAMP interval located at the left window. For
	 * example, left "10" with right empty fails at windowRName.
	 */
	private Interval validateTimeout() throws SSQLException, ExprException {
		if (!Util.isEmpty(windowL.getTimeout()) && Util.isEmpty(windowR.getTimeout()))
			throw new SSQLException(
					"Unable to create tuple join: To use a timeout both windows must specify a timeout", 
					windowRName);
		if (!Util.isEmpty(windowR.getTimeout()) && Util.isEmpty(windowL.getTimeout()))
			throw new SSQLException(
					"Unable to create tuple join: To use a timeout both windows must specify a timeout", 
					windowLName);
		
		// The one-sided cases have already thrown, so this returns null only when both timeouts
		// are empty.
		if (Util.isEmpty(windowR.getTimeout()) || Util.isEmpty(windowL.getTimeout()))
			return null;
		
		// The raw timeout strings are compared, so two spellings of the same duration are treated
		// as different.
		if (!windowR.getTimeout().equals(windowL.getTimeout()))
			throw new SSQLException(
					Msg.format("Unable to create tuple join: To use a timeout both"
							+ " windows must specify the same timeout: {0} != {1}",
							windowL.getTimeout(), windowR.getTimeout()), windowLName);
		return Interval.parse(CType.TIMESTAMP, windowL.getTimeout(), 
				new ParseDescriptor("timeout", windowLName.getLocation()));
	}
	
	/**
	 * In this String overload the exception carries no source location. The LocatedString overload
	 * below attaches the item's location.
	 */
	private void validateWindowItemNotPresent(String item, String itemName, String windowName) throws SSQLException {
		if (!Util.isEmpty(item))
			throw new SSQLException(MessageFormat.format(
					"Invalid window {0} for tuple join: Unexpected {1} specified: {2}", 
					windowName, itemName, item));
	}
	
	private void validateWindowItemNotPresent(LocatedString item, String itemName, String windowName) throws SSQLException {
		if (!Util.isEmpty(item))
			throw new SSQLException(MessageFormat.format(
					"Invalid window {0} for tuple join: Unexpected {1} specified: {2}", 
					windowName, itemName, item), item.getLocation());
	}
	
	/**
	 * This overload delegates to the String overload through the expression's string form, so
	 * errors about EMIT predicates carry no source location.
	 */
	private void validateWindowItemNotPresent(SBExpr item, String itemName, String windowName) throws SSQLException {
		// Let's string it up here and save some clunky typing
		validateWindowItemNotPresent(item == null ? null : item.getStringRep(), itemName, windowName);
	}
	
	// Check the window... throws an SSQLException if it can't be used for a tuple join
	private void validateWindow(Window window, LocatedString windowName) throws SSQLException {
		
		if (!Loc.equalsValue(window.getType(), WindowTypes.TUPLE))
			throw new SSQLException(
					Msg.format("Invalid window {0} for tuple join: Invalid type: {1}", 
							windowName, window.getType()), windowName);
		
		// ADVANCE must parse as an integer equal to exactly 1. A parse failure is rethrown with
		// the window name, the raw text and the cause. For example, ADVANCE 2 gives "Expecting
		// ADVANCE of 1: got: 2".
		int advance = 0;
		try {
			advance = ExprUtil.parseInt(window.getAdvance());
		} catch (ExprException e) {
			throw new SSQLException(
					Msg.format("Invalid window {0} for tuple join: Unable to convert ADVANCE: {1}",
							new Object[] {window.getName(), window.getAdvance(), e}), windowName);
		}
		
		if (advance != 1)
			throw new SSQLException(
					Msg.format("Invalid window {0} for tuple join: Expecting ADVANCE of 1: got: {1}", 
							window.getName(), String.valueOf(advance)), windowName);
		
		// The emit interval and the emit predicate are both reported under the label "EMIT".
		validateWindowItemNotPresent(window.getEmitInterval(), "EMIT", window.getName());
		validateWindowItemNotPresent(window.getEmitPredicate(), "EMIT", window.getName());
		validateWindowItemNotPresent(window.getOpen(), "OPEN", window.getName());
		validateWindowItemNotPresent(window.getClose(), "CLOSE", window.getName());
		validateWindowItemNotPresent(window.getOffset(), "OFFSET", window.getName());
		
		// Even a single PARTITION BY attribute rejects the window.
		if (window.getPartitionAttributes().size() > 0)
			throw new SSQLException(Msg.format(
					"Invalid window {0} for tuple join: Unexpected PARTITION BY specified: {1}", 
					window.getName(), window.getPartitionAttributes()), windowName);
		
		if (window.isValidAlways())
			throw new SSQLException(
					Msg.format("Invalid window {0} for tuple join: Unexpected VALID ALWAYS specified", 
							new Object[] {window.getName()}), windowName);
	}
	
	
  	
  	/**
  	 * The sizes, their parse descriptors and the tuple items are all given in left-then-right
  	 * order. Index 0 is always the left source and index 1 the right.
  	 */
  	@Override
  	public void modifyApp(SSQLApplication app, Stream outputStream)
    		throws StreamBaseException {

  		TypecheckErrors errors = new TypecheckErrors();
        JoinTypecheckInfo mti = new JoinTypecheckInfo(
        		app.newExprContext(), 
        		Loc.wrap(JoinTypecheckInfo.JoinByType.TUPLES, getLocation()),
        		null,
        		new LocatedString[] {windowL.getSize(), windowR.getSize()},
        		new ParseDescriptor[] {
        				new ParseDescriptor("left-size", windowLName.getLocation()),
        				new ParseDescriptor("right-size", windowRName.getLocation())},
        		new TupleItem[] {streamL, streamR},
        		predicate, 
        		new CExprList(exprs),
        		timeout,
        		errors);
        // An error collected by the typecheck info stops the method here, before the output schema
        // is set or any operator is created.
        errors.throwFirstError();
        mti.setOutputSchema(getOutputSchema());
        
        // The input streams follow the same left, right order as the sizes and tuple items passed
        // to JoinTypecheckInfo.
        createOperator(app, "join", mti, toStreamArray(streamL, streamR), toStreamArray(outputStream));

    }

    @Override
    public Schema getOutputSchema() {
        return schema;
    }

}
