/*
 * Typechecks a two-input join and records what the join generator and the SQL printer need later.
 * The constructor first checks that the predicate is boolean. For joins by VALUES it then resolves
 * each side's ordering field to an index and checks that the two field types support subtraction
 * in both directions. After that, unless the join-by is missing, it builds one JoinBufferInfo per
 * side by parsing that side's window size. All problems go to the shared TypecheckErrors rather
 * than being thrown. JoinGenerateSSQL prints a different statement for each join-by kind: a
 * windowed SELECT for TUPLES, or a VJOIN with a BETWEEN range for VALUES.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CBoolLiteralValue;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operators.JoinGenerator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;

/**
 * The typecheck representation for a Join operator.
 */
public class JoinTypecheckInfo extends TypecheckInfo {

	/**
	 * Inputs are indexed by these constants: LEFT is 0 and RIGHT is 1, so every two-element array
	 * here is read by them.
	 */
	public static final int RIGHT = 1;
	public static final int LEFT = 0;
	
	public static final String BY_VALUES = "VALUES";
	public static final String BY_TUPLES = "TUPLES";
		
	public enum JoinByType { TUPLES, VALUES }
	
	/**
	 * Null when no join-by was given, in which case no buffer infos are built and the unwrap calls
	 * below see a null value.
	 */
	private final Loc<JoinByType> joinBy;
	/**
	 * Holds one ordering field name per input, used only for joins by VALUES; each name is
	 * resolved against that input's schema.
	 */
	private final LocatedString[] orderOnFields;

	/**
	 * Holds the unparsed window size text per input, parsed into an Interval of INT for TUPLES or
	 * of the ordering field's type for VALUES.
	 */
	private final LocatedString[] windowSize;
	
	private final CExpr predicate;
	private final CExprList exprs;
	private final Interval timeout;
	private final StorageMethod dataStorageMethod;
	
	/**
	 * Per-side buffer description built once in the constructor; being an inner class, it keeps a
	 * reference to the owning info in typecheckInfo.
	 */
	public class JoinBufferInfo {
		public final Interval size;
		/**
		 * Holds the opposite input's window size parsed with this side's ordering type; it is set
		 * only for VALUES joins and stays null for TUPLES.
		 */
		public final Interval otherSize;
		public final Schema schema;
		public final int input;
		public final TupleItem inputItem;
		public final JoinTypecheckInfo typecheckInfo;
	
		JoinBufferInfo(Interval size, Interval otherSize, Schema schema, int
		               input, TupleItem inputItem) {
			this.size = size;
			this.otherSize = otherSize;
			this.schema = schema;
			this.input = input;
			this.inputItem = inputItem;
			this.typecheckInfo = JoinTypecheckInfo.this;
		}
	}
	
	/**
	 * Slots stay null when joinBy is null.
	 */
	private final JoinBufferInfo[] joinBufferInfo = new JoinBufferInfo[2];
	/**
	 * Slots default to 0 and are overwritten only when the ordering field is found, so this is
	 * meaningful only for VALUES joins that typechecked cleanly.
	 */
	protected final int[] orderOnIndex = new int[2];
	private final TupleItem[] tupleItems;
	private final TypecheckErrors errors;

	private final static int INPUT_COUNT = 2;


	//**** Constructor methods

	public JoinTypecheckInfo(ExprContext ctxt, Loc<JoinByType> pJoinBy, 
			LocatedString[] pOrderOnFields,
	                         LocatedString[] size, ParseDescriptor[] windowDescriptors,
	                         TupleItem[] tupleItems, 
	                         CExpr pPredicate, CExprList pExprs, 
	                         Interval pTimeout,
	                         TypecheckErrors errors) {
		// Sets the data storage method to NONE; the second constructor differs only in taking it
		// from the caller.
		joinBy = pJoinBy;
		orderOnFields = pOrderOnFields;
		windowSize = size;
		this.tupleItems = tupleItems;
		exprs = pExprs;
		predicate = pPredicate;
		timeout = pTimeout;
		this.errors = errors;
		dataStorageMethod = StorageMethod.NONE;

		// Both size and windowDescriptors must have two entries, since they are indexed by LEFT
		// and RIGHT here and in createJoinBufferInfo.
		Msg.debug("size: l: {0} r: {1}",windowSize[0],windowSize[1]);
		if (pOrderOnFields != null) {
			Msg.debug("orderon: l: {0} r: {1}", pOrderOnFields[0], pOrderOnFields[1]);
		}

		if (pPredicate != null) {
			if (!pPredicate.getType().getDataType().equals(DataType.BOOL)) {
				errors.error(pPredicate, com.melnodor.sb.operators.Messages
						.getString("JoinGenerator.JoinPredicateBadTypeException"));
			}
		}

		// setupOrderOn must run before the buffer infos are built; it fills orderOnIndex and
		// reports a missing ordering field first.
		if (Loc.equalsValue(joinBy, JoinByType.VALUES)) {
			setupOrderOn(ctxt);
		}

		if (joinBy != null) {
			joinBufferInfo[0] = createJoinBufferInfo(LEFT, windowDescriptors);
			joinBufferInfo[1] = createJoinBufferInfo(RIGHT, windowDescriptors);
		}
	}

	public JoinTypecheckInfo(ExprContext ctxt, Loc<JoinByType> pJoinBy, 
			LocatedString[] pOrderOnFields, 
	                         LocatedString[] size, ParseDescriptor[] windowDescriptors,
	                         TupleItem[] tupleItems,
	                         CExpr pPredicate, CExprList pExprs, Interval pTimeout,
	                         TypecheckErrors errors, StorageMethod dataStorageMethod) {
		joinBy = pJoinBy;
		orderOnFields = pOrderOnFields;
		windowSize = size;
		this.tupleItems = tupleItems;
		exprs = pExprs;
		predicate = pPredicate;
		timeout = pTimeout;
		this.errors = errors;
		this.dataStorageMethod = dataStorageMethod;

		Msg.debug("size: l: {0} r: {1}",windowSize[0],windowSize[1]);
		if (pOrderOnFields != null) {
			Msg.debug("orderon: l: {0} r: {1}", pOrderOnFields[0], pOrderOnFields[1]);
		}

		
		if (pPredicate != null) {
			if (!pPredicate.getType().getDataType().equals(DataType.BOOL)) {
				errors.error(pPredicate, com.melnodor.sb.operators.Messages
						.getString("JoinGenerator.JoinPredicateBadTypeException"));
			}
		}

		if (Loc.equalsValue(joinBy, JoinByType.VALUES)) {
			setupOrderOn(ctxt);
		}

		// a missing join-by is already reported as required
		if (joinBy != null) {
			joinBufferInfo[0] = createJoinBufferInfo(LEFT, windowDescriptors);
			joinBufferInfo[1] = createJoinBufferInfo(RIGHT, windowDescriptors);
		}
	}

	//**** Accessor methods
	public CExprList getExprs() {
		return exprs;
	}

	public CExpr getPredicate() {
		return predicate;
	}

	public JoinByType getJoinByType() {
		return Loc.unwrap(joinBy);
	}
	
	public boolean joinByTuples() {
		return Loc.equalsValue(joinBy, JoinByType.TUPLES);
	}
	
	public boolean joinByValues() {
		return Loc.equalsValue(joinBy, JoinByType.VALUES);
	}

	public boolean hasTimeout() {
		return (timeout != null);
	}
	
	/**
	 * Precondition: hasTimeout() is true, because timeout is dereferenced without a check.
	 */
	public CValue getTimeout() {
		return timeout.value();
	}

	public JoinBufferInfo getJoinBufferInfo(int which) {
		return joinBufferInfo[which];
	}

	public JoinBufferInfo getLeftJoinBufferInfo() {
		return joinBufferInfo[LEFT];
	}

	public JoinBufferInfo getRightJoinBufferInfo() {
		return joinBufferInfo[RIGHT];
	}

	public int getOrderOnIndex(int which) {
		return orderOnIndex[which];
	}

	public TupleItem getTupleItem(int which) {
		return tupleItems[which];
	}

	@Override
	public StorageMethod getDataStorageMethod() {
		return dataStorageMethod;
	}

	/**
	 * *** Private Methods
	 */
	
	private void setupOrderOn(ExprContext ctxt) {
		CType leftType = setupOrderOnIndex(LEFT);
		CType rightType = setupOrderOnIndex(RIGHT);
		// The error location spans both ordering field names, so one message covers a mismatch
		// between them.
		typesSupportDifference(ctxt, leftType, rightType, Location.superSet(orderOnFields));
	}
	
	/**
	 * Builds a throwaway context on the same typecheck environment and binds a and b to null
	 * values of the two types. It then parses a - b and b - a, so both directions of subtraction
	 * must typecheck. The VALUES SQL form subtracts and adds sizes to the ordering field, which is
	 * why the check is needed. A failure in either parse yields one error.
	 */
	private void typesSupportDifference(ExprContext baseCtxt, CType leftType, CType rightType, LocatedItem errorLoc) {
		ExprContext ctxt = new ExprContext(baseCtxt.getTypecheckEnv());
		ctxt.addVariable("a", leftType.createNullValue());
		ctxt.addVariable("b", rightType.createNullValue());
		try {
			ctxt.parse("a - b", "test types");
			ctxt.parse("b - a", "test types");
		} catch (ExprException e) {
			errors.error(errorLoc, "The first and second stream ordering fields must be of compatible type");
		}
	}
	
	/**
	 * Returns the ordering field's type, or CType.NULL when the branch is not taken. orderOnIndex
	 * and the type are stored only when errorIfTrue returns true for the index == -1 test. The
	 * message receives input + 1, so inputs are numbered 1 and 2.
	 */
	private CType setupOrderOnIndex(int input) {
		Schema s = tupleItems[input].getSchema();
		int index = s.getFieldIndex(orderOnFields[input]);
		CType ret = CType.NULL;
		if (errors.errorIfTrue(index == -1, 
				orderOnFields[input],
		                     com.melnodor.sb.operators.Messages.getString("JoinGenerator.MissingOrderOnFieldException"),
						orderOnFields[input], input + 1)) {
			orderOnIndex[input] = index;
			ret = CUtil.toCType(s.getField(index));
		}
		return ret;
	}

	private JoinBufferInfo createJoinBufferInfo(int input, ParseDescriptor []pds) {
		Interval size = null;
		Interval otherSize = null;
		// Switches on joinBy, so the constructor calls this only after the null check.
		switch (Loc.unwrap(joinBy)) {
		case TUPLES:
			Interval zero = Interval.zero(CType.INT);
			try {
				size = Interval
						.parse(
								CType.INT,
								windowSize[input],
								pds[input]);
	                        // Rejects a negative tuple count. If the parse threw, the catch
	                        // reports it instead and size stays null.
	                        errors.errorIfTrue(size.compareTo(zero) < 0, windowSize[input], "Invalid {0} window size: {1},  must be > 0", inputName(input), windowSize[input]);
		            } catch (ExprException e) {
		                    errors.error(e);
		            }
			break;
		case VALUES:
			try {
				// A null ordering name leaves both sizes null. The two parses are caught
				// separately, so a bad size on one side still lets the other side's size be parsed
				// and reported.
				if (orderOnFields[input] != null) {
					// This lookup is by name, unlike setupOrderOnIndex, and a TupleException from
					// it is reported as an invalid ordering field.
					Schema.Field orderByField = tupleItems[input].getSchema().getField(orderOnFields[input].getString());
					CType type = CUtil.toCType(orderByField);
					try {
						size = Interval.parse(type, windowSize[input], pds[input]);
					} catch (ExprException e) {
						errors.error(e);
					}
					try {
						otherSize = Interval.parse(type, windowSize[otherInput(input)], pds[otherInput(input)]);
					} catch (ExprException e) {
						errors.error(e);
					}
				}
			} catch (TupleException e) {
				errors.error(orderOnFields[input],
						Msg
						.format(com.melnodor.sb.operators.Messages
								.getString("JoinGenerator.InvalidOrderOnFieldException"),
								Util.quote(orderOnFields[input])));
			}
			break;
		default:
			errors.error(joinBy,
					Msg
					.format(com.melnodor.sb.operators.Messages
							.getString("JoinGenerator.InvalidJoinByValueException"),
							Util.quote(joinBy)));
		}
		// The JoinBufferInfo is always returned, even after errors, so callers may see null sizes.
		return new JoinBufferInfo(size, otherSize, tupleItems[input].getSchema(), input, 
		                          tupleItems[input]);
	}
	 
 
	/**
	 * **** SQL Output Methods
	 */

	@Override
	protected void printStreamSQLImpl(SQLRep rep, Operator orig) throws NoSQLRepException {
		printStreamSQLHonorKeywords(new JoinGenerateSSQL(rep, orig, this));
	}
	
	/**
	 * Maps 0 to "left" and 1 to "right" for messages; any other value throws
	 * IllegalArgumentException.
	 */
	public static String inputName(int input) {
		if (input == LEFT)
			return "left";  //$NON-NLS-1$
		if (input == RIGHT)
			return "right"; //$NON-NLS-1$
		throw new IllegalArgumentException(
				Msg
				.format(
						com.melnodor.sb.operators.Messages
						.getString("JoinGenerator.IllegalArgumentInternalError"),
						input));
	}

	
	private class JoinGenerateSSQL extends TypecheckInfo.GenerateSSQL<JoinTypecheckInfo> {
		
		public JoinGenerateSSQL(SQLRep rep, Operator op, JoinTypecheckInfo typecheckInfo) {
			super(rep, op, typecheckInfo);
		}
		
		@Override
		public void generate() throws NoSQLRepException {
			// For TUPLES, with sizes "10" and "20", the output is SELECT ..., then FROM L[SIZE 10
			// ADVANCE 1 TUPLES], R[SIZE 20 ADVANCE 1 TUPLES], then WHERE predicate and INTO. When
			// a timeout is set, it is printed inside both window brackets.
			switch (Loc.unwrap(joinBy)) {
				case TUPLES:
					rep.print("SELECT ") //$NON-NLS-1$
					.print(exprs, operator, operator.getOutput(0).getStream().getSchema())
					.println();
		            rep.print("FROM "); //$NON-NLS-1$
		            rep.printStreamName(operator.getInput(LEFT).getStream());
		            rep.print("[SIZE ").print(windowSize[LEFT].getString()).print(" ADVANCE 1 TUPLES"); //$NON-NLS-1$ //$NON-NLS-2$
		            if (timeout != null) {
		                rep.print(" TIMEOUT ").print(timeout.toSQLRep()); //$NON-NLS-1$
		            }
		            rep.print("]").print(", "); //$NON-NLS-1$ //$NON-NLS-2$
		            rep.printStreamName(operator.getInput(RIGHT).getStream());
		            rep.print("[SIZE ").print(windowSize[RIGHT].getString()).print(" ADVANCE 1 TUPLES"); //$NON-NLS-1$ //$NON-NLS-2$
		            if (timeout != null) {
		                rep.print(" TIMEOUT ").print(timeout.toSQLRep()); //$NON-NLS-1$
		            }
		            rep.println("]"); //$NON-NLS-1$
		            rep.print("WHERE ").print(predicate, operator).println(); //$NON-NLS-1$
		            rep.printInto(operator);
					break;
	                
				case VALUES:
					final boolean selfJoin;
					// A self-join is when both inputs carry the same tuple handle; field names
					// would otherwise collide.
					if (operator.getInputCount() == 2
							&& operator.getInput(LEFT).getStream().getTupleHandle().equals(
									operator.getInput(RIGHT)
											.getStream().getTupleHandle())) {
						selfJoin = true;
					} else {
						selfJoin = false;
					}
	
					// For a self-join, the processor rewrites the input1 and input2 prefixes in
					// field names to the left and right aliases that are added to FROM below.
					rep.print("VJOIN ").print(exprs, operator, operator.getOutput(0).getStream().getSchema(),selfJoin ? new SQLRep.StringProcessor() {
						@Override
						public String process(String fieldName) {
							return fieldName.replace("input1", "left").replace("input2", "right");
						}
					} : null, null).println(); //$NON-NLS-1$
					final ArrayList<String> aliases = new ArrayList<String>();
					
					if (selfJoin) {
						aliases.add("left");
						aliases.add("right");
						rep.printFrom(operator, aliases).println();
					} else {
						rep.printFrom(operator).println();
					}
					// Prints right BETWEEN left - rightSize AND left + leftSize. For example, with
					// ordering fields t and u, a left size of 5 and a right size of 3, it prints
					// WHERE u BETWEEN t - 3 AND t + 5.
					rep.print("WHERE ")  //$NON-NLS-1$
							.printIdentifier(orderOnFields[RIGHT].getString())
							.print(" BETWEEN ") //$NON-NLS-1$
							.printIdentifier(orderOnFields[LEFT].getString())
							.print(" - ").print(windowSize[RIGHT]) //$NON-NLS-1$
							.print(" AND ") //$NON-NLS-1$
							.printIdentifier(orderOnFields[LEFT].getString())
							.print(" + ").print(windowSize[LEFT]) //$NON-NLS-1$
							.println();
					
					// A literal true predicate adds nothing to the range test, so the AND clause
					// is skipped for it.
					if (predicate != null
							&& !(predicate instanceof CBoolLiteralValue && ((CBoolLiteralValue) predicate).getValue())) {
						rep.print("AND ").print(predicate, operator).println(); //$NON-NLS-1$
					}
					if (timeout != null) {
						rep.print("TIMEOUT ").print(timeout.toSQLRep()).println(); //$NON-NLS-1$
					}
					rep.printInto(operator);
					break;
				};
		}
	} 

	/**
	 * Swaps 0 and 1; any other value throws IllegalArgumentException, as inputName does.
	 */
	public static int otherInput(int input) {
		if (input == LEFT)
			return RIGHT;
		if (input == RIGHT)
			return LEFT;
		throw new IllegalArgumentException(
				Msg
				.format(
						com.melnodor.sb.operators.Messages
						.getString("JoinGenerator.IllegalArgumentInternalError"),
						input));
	}

	@Override
	public OpGenerator createGenerator() {
		return new JoinGenerator();
	}

	
}
