package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for statements that change a table. The input comes either from a named stream or from an
 * input expression, and each constructor sets only one of the two.
 */
public abstract class SSQLTableModifyStatement extends SSQLStatement {

	// at most one of these is non-null
	private final SSQLStream stream;
	private SSQLExpression inputExpression;
	
	protected final SSQLTable table;
	private final ExprContext returningCtxt;

	// originalInputHandle is the handle of the plain input stream (if any). When the input
	// comes from an expression, expandedInputHandle records the handle of the anonymous
	// stream it is written into, so that expressions referring to the original handle
	// can be rewritten to use it.
	protected TupleHandle originalInputHandle;
	protected TupleHandle expandedInputHandle;
	
	public SSQLTableModifyStatement(SSQLTable table, SSQLStream stream, ExprContext returningCtxt) {
		this.table = table;
		this.stream = stream;
		this.returningCtxt = returningCtxt;
		this.inputExpression = null;
		// This dereferences stream, so this constructor needs a non-null stream. Only this path
		// sets originalInputHandle; the expression constructor leaves it null.
		originalInputHandle = stream.getTupleHandle();
	}
	
	public SSQLTableModifyStatement(SSQLTable table, SSQLExpression expr, ExprContext returningCtxt) {
		this.table = table;
		this.stream = null;
		this.returningCtxt = returningCtxt;
		this.inputExpression = expr;
	}

	
	/**
	 * This function is used to make sure that all the inputs we need stick around
	 * if we're doing a delete from a select. "Make sure" is here meant to imply we
	 * will modify the input stream so that it goes through an extra select statement
	 * that fills in the blank names with the names of the fields expected to be deleted.
	 * All the Expressions in exprs are modified to use the the newly passed-through
	 * fields (if any).
	 * 
	 * Note: the secondary side of this is that whenever we delete something, we
	 * actually have the data in that thing. This is super convenient for making a
	 * returning clause, and various other pieces of magic.
	 * 
	 * @return the list of updated exprs
	 */
	public <T extends TargetedExpr> List<T> preserveInputs(List<T> exprs)
			throws SSQLException, ExprException {
		// Collects every field that exprs refer to. Each one must still be present in the input
		// after any select has projected its targets.
		List<TupleFieldRef> preserveFields = TargetListUtil.getAllFieldReferences(exprs);

		TupleHandle handleToSubstitute = null;
		Map<String, AggregateExpr> substitutes = new HashMap<String, AggregateExpr>();
		/*
		 * There are three options:
		 * 
		 * 1) We have an inputExpression which is an SSQLAbstractSelect
		 * 2) We just have an input stream
		 * 3) We have an inputExpression that isn't a select
		 * 
		 * Let's handle the that last to options quickly:
		 * 2) If we just have a plain old stream, we're doing something like:
		 * 	delete foo from stream bar
		 * We don't have any inputs we're passing through, so we are all set.
		 * 
		 * 3) If we have any other expression, it is left alone.
		 * 
		 * 1) If we actually have a select, then let's munge it so the passthrough is handled.
		 */
		if (inputExpression != null) {
			// Only a select input is rewritten. A plain stream has nothing to pass through, and
			// other expressions are used as they are.
			if (inputExpression instanceof SSQLAbstractSelect) {
				SSQLAbstractSelect expr = (SSQLAbstractSelect) inputExpression;
				
				List<TargetedExpr> references = new LinkedList<TargetedExpr>();
				List<TargetedExpr> currentInputFields = expr.getTargets();
				Set<TupleFieldRef> availableFields = expr.getAvailableReferences();
				
				Set<TupleFieldRef> passedFields = new HashSet<TupleFieldRef>();
				Set<LocatedString> passedFieldNames = new HashSet<LocatedString>();
				/* Alright, first thing's first, Let's see what our "currentInputFields"
				 * are.
				 */
				for (TargetedExpr target : currentInputFields) {
					String name = target.getNameString();
					TupleFieldRef ref = target.getInnerFieldReference();
					/* create a list of field references we don't need to pass-through */
					if ((ref != null) && name.equals(ref.getFieldName())) {
						passedFields.add(ref);
					}
					
					// Every output name is recorded, computed ones included, so that an added
					// pass-through column cannot take a name that is already in use.
					passedFieldNames.add(LocatedString.wrap(name, target));
				} 
				// At this point we should have a list of things that we're already passing out
				// or we passed them in with the exception of constants

				for (TupleFieldRef requested : preserveFields) {
					// skip field references that are already passed through
					if (passedFields.contains(requested)) continue;

					// make sure we haven't made one up
					if (!availableFields.contains(requested)) continue;

					// OK, now we have one that we don't have that we need
					if (passedFieldNames.contains(LocatedString.wrap(requested.getFieldName()))) {
						// add a renamed version because it's name is already used
						String newName = "_SB__passthrough_" + requested.getFieldName();
						// The name is already taken, so the field is emitted under a prefixed
						// name. For example, a field "price" becomes "_SB__passthrough_price".
						references.add(requested.createNamedExpr(newName));
						passedFields.add(requested);
						/* ok, now that we've done that it was most certainly added, for
						 * the next part let's just say, that... uh... the last handle
						 * *is* the handle to use and those field references substitute[]
						 * map will work.
						 */
						handleToSubstitute = requested.getTupleHandle();
						// Maps the original name to the renamed column so that substitute can
						// rewrite references to it. Only the handle of the last renamed field is
						// kept, and all substitutes are applied against that one handle.
						substitutes.put(requested.getFieldName(),
								new TupleFieldRef(requested.getType(), handleToSubstitute, newName));
					} else {
						references.add(requested.createNamedExpr(requested.getFieldName()));
						passedFields.add(requested);						
					}
				} 
				//modify inputExpression to have our new pass through fields
				inputExpression = expr.expandVirtual(references);
			}
		} 
		
		/*
		 * Remanipulate our exprs to replace any *wildcards* for the modified input. Don't
		 * want them to see the extra garbage we put in their inputstream...
		 */
		if (handleToSubstitute != null) {
			// A new list is built only when some field was renamed. Otherwise the caller gets back
			// the very list it passed in.
			List<T> ret = new ArrayList<T>();
			for (T exp : exprs) {
				// This is an unchecked cast. A result of a different expression class would fail
				// where the element is used, not here.
				T expPrime = (T) ExprUtil.substitute(handleToSubstitute, substitutes, exp);
				ret.add(expPrime);
			}
			return ret;
		} else {
			return exprs;
		}
			
	}
	
	public ExprContext getExprContext() {
		return returningCtxt;
	}
	
	/**
	 * This method returns the input stream. When the input is an expression, it creates
	 * an anonymous stream, records its TupleHandle for use in creating expression
	 * contexts etc., and has the expression write into it.
	 */
	private Stream getInputStream(SSQLApplication app) throws StreamBaseException {
		// A stream input takes precedence over an input expression.
		if (stream != null) {
			// Easy option, we're just getting an unadulterated input stream 
			return stream.getStream(app);
		} else if (inputExpression != null) {
			SSQLExpression inputStreamExpr = inputExpression;

			// create a stream and assign this operator we're about to create into it
			Stream ret = app.createAnonymousStream("tableInput", getLocation());
			
			// Grab the resulting TupleHandle so we can find out the calculated fields he be
			// making
			expandedInputHandle = ret.getTupleHandle();
			// The handle is recorded before the expression is wired to write into the anonymous
			// stream, so that modifyAppHelper can rewrite references to it.
			inputStreamExpr.modifyApp(app, ret);
			return ret;
		} else {
			throw new StreamBaseException("Somehow a table modify statement got generated without an input stream");
		}
	}
	
	/**
	 * This is the heart and soul of table modification whether inline or via FROM.
	 * 
	 * output is not used (and is generally null) for pure SSQL statements, but is
	 * the actual output for STREAM EXPRESSIONS.
	 */
	private final void modifyAppHelper(SSQLApplication app, QueryTypecheckInfo ti, Stream output) 
		throws StreamBaseException {
		// This must run first because it is what sets expandedInputHandle for the check that
		// follows.
		Stream input = getInputStream(app);
		// The typecheck info is redirected to the anonymous stream's handle only when an
		// expression created that stream and the handle differs.
		if (expandedInputHandle != null && !expandedInputHandle.equals(originalInputHandle)) {
			ti.rewriteThis(originalInputHandle, expandedInputHandle, null);
		}
		
		createOperator(app, "query", ti, input, output);
	}

	@Override
	public final void modifyApp(SSQLApplication app) throws StreamBaseException {
		super.modifyApp(app);
		// Statement form: there is no target list and no output stream.
		modifyAppHelper(app, getTypecheckInfo(null), null);
	}
	
	/**
	 * Both a STATEMENT _and_ an EXPRESSION need complete table modification. This
	 * function creates the correct QueryTypecheckInfo from a table.
	 * @param target is only non-null if it was provided by an expression. 
	 */
	protected abstract QueryTypecheckInfo getTypecheckInfo(List<TargetedExpr> target)
		throws TypecheckException;
	
	
	/**
	 * Wraps this statement as an expression. Its output schema is computed once, here, from ssql.
	 * When wired, it writes into the output stream it is given.
	 */
	public SSQLExpression makeExpression(final List<TargetedExpr> ssql) throws SSQLException {
		final Schema schema = TargetListUtil.toSchemaForSSQL(ssql);
		SSQLExpression ret = new SSQLExpression() {
			@Override
			public Schema getOutputSchema() {
				return schema;
			}

			@Override
			public void modifyApp(SSQLApplication app, Stream outputStream)
					throws StreamBaseException {
				// The qualified this calls the enclosing statement's getTypecheckInfo with the
				// expression's target list.
				modifyAppHelper(app, SSQLTableModifyStatement.this.getTypecheckInfo(ssql), outputStream);
			}
		};
		ret.setLocation(getLocation());
		return ret;
	}
	
	
	@Override
	public void setErrorStream(Stream s, Location l) throws SSQLException  {
		super.setErrorStream(s, l);
		// The error stream is forwarded to whichever input source is set.
		if (inputExpression != null) {
			inputExpression.setErrorStream(s, l);
		}
		
		if (stream != null) {
			stream.setErrorStream(s, l);
		}
	}
	
	/**
	 * Every column in cols becomes a named variable, so the index key expressions can refer to
	 * those columns. One binding is made per key-schema field, in key order.
	 */
	static protected NamedSimpleExprBindings makeBindingsFromIndex(AppQueryTable qt, TableIndex index, NamedSimpleExprBindings cols) throws ExprException {
		ExprContext ctxt = new ExprContext(qt.getOwnerApp().getTypecheckEnv());
		for (TargetedSimpleExpr column : cols.getExprs()) {
			ctxt.addVariable(column.getNameString(), column);
		}
		List<TargetedSimpleExpr> fields = new ArrayList<TargetedSimpleExpr>();
		for (int i = 0; i < index.getKeySchema().getFieldCount(); i++) {
			fields.add(index.createNamedExpr(LocatedString.wrap(index.getKeySchema().getField(i).getName()),
					LocatedString.wrap(index.getOriginalField(i)),
					ctxt));
		}
		return new NamedSimpleExprBindings(qt, fields.toArray(new TargetedSimpleExpr[0]));
	}
	
	
	/**
	 * Create bindings from upsert as a both a op and stmt.. 
	 * @param bindingSchema what the bindings need to create
	 * @param columnMap mapping from field num in index to field num in upsert stmt(s).. If null, identity map.
	 * @param exprs The set of expressions that are bound to the columns. (i.e. same cardinality as columns)
	 */
	static protected NamedSimpleExprBindings makeBindingsFromColumns(AppQueryTable qt, Schema bindingSchema, int[] columnMap, List<? extends CExpr> exprs) {
		Schema vs = qt.getSchema();
		TargetedSimpleExpr[] ret = new TargetedSimpleExpr[bindingSchema.getFieldCount()];
		for (int i = 0; i < bindingSchema.getFieldCount(); i++) {
			Schema.Field keyF = bindingSchema.getField(i);
			String name = keyF.getName();
			// columnMap is indexed by the table's field index, not by the binding index. For
			// example, if "id" is table field 2 and columnMap[2] is 0, then exprs.get(0) is bound
			// to "id".
			int keyFId = vs.getFieldIndex(name);
			int insertU = (columnMap == null ? keyFId : columnMap[keyFId]); 
			CExpr e = exprs.get(insertU);
			ret[i] = e.createNamedSimpleExpr(name);
			// The type check runs after the binding has been made. A mismatch throws an unchecked
			// RuntimeException instead of a typecheck error.
			if (!CUtil.toCType(keyF).canAssignFrom(e.getType())) {
				throw new RuntimeException("Input select statement doesn't have compatible fields or types");
			}
		}
		return new NamedSimpleExprBindings(qt, ret);
	}
	
	
	/**
	 * This takes a set of full bindings: bindings for each field in the schema of the List of Exprs
	 * and fills in TupleFieldRefs to the old tuple for unbound fields.
	 */
	static protected NamedSimpleExprBindings addConstantsToExprs(AppQueryTable qt, NamedSimpleExprBindings exprs) {
		HashMap<String, TargetedSimpleExpr> map = new HashMap<String, TargetedSimpleExpr>();
		for (TargetedSimpleExpr expr : exprs.getExprs(qt.getTupleHandle())) {
			// Duplicate names are caught only when assertions are enabled. Without them, put keeps
			// the later expression.
			Object old = map.put(expr.getNameString(), expr);
			assert old == null : "already in map " + old + " failed to add " + expr;
		}
		Schema schema =  qt.getSchema();
		TargetedSimpleExpr[] ret = new TargetedSimpleExpr[schema.getFieldCount()];
		for (int i = 0; i < ret.length; i++) {
			Schema.Field f = schema.getField(i);
			TargetedSimpleExpr ne = map.get(f.getName());
			// A table field with no binding keeps its old value through a reference to the old
			// tuple. The result always follows the table's schema order.
			if (ne == null) {
				CExpr c = new TupleFieldRef(Location.NOWHERE, qt.getOldTupleItem().getTupleHandle(), f);
				ret[i] = c.createNamedSimpleExpr(f.getName());
			} else {
				ret[i] = ne;
			}
		}
		return new NamedSimpleExprBindings(qt, ret);
	}
	
}
