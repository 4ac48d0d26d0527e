/*
 * Models a tuple-typed value for expression code generation. A tuple with a given Schema is laid
 * out as a flat run of components: a boolean null flag at index 0, followed by each field's own
 * components in field order. Field views and sub-declarations address a field by adding its first
 * component index to a field-local index, so the ref tables built in the constructor drive
 * comparison, hashing, null handling and string building. Values are read and written through
 * three paths: runtime Tuple objects, a length-prefixed byte buffer, and flat variants that hoist
 * variable declarations into a separate container and guard assignments with not-null conditions.
 * Instances are cached per thread by Schema, except when field names are sanitized or a coerced
 * layout is built.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Block;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.StmtSequence;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.AbstractCValues.CTypedNullValue;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.BoundMemberReference;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CListType.CBasicArrayRef;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.TupleString;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class CTupleType extends CParameterizedRepType {
	/**
	 * Byte width of the int length prefix in front of a serialized tuple in a buffer; readers skip
	 * it and add it to the stored length.
	 */
	private static final int SIZE_OF_LENGTH = 4;
	private static final CG.Expr SIZE_OF_LENGTH_EXPR = CG.literal(SIZE_OF_LENGTH);
	private final Schema m_schema;
	public static final int NULL_REF = 0;				// null is the 0 index for classes
	private final int [] refsForRef;					// the i_th ref is sub ref refsForRef[i] of its field
	private final int [] offsetForRef;					// the i_th val comes from sub field (offsetForRef[i]) of refsForRef[i] (a ref idx?)
	/**
	 * Field CTypes in schema position order; the ref tables, getClassName and getMemberType all
	 * index into this array.
	 */
	private final CType [] childTypes;
	/**
	 * First flattened component index of each field. createSubValue, createSubDecl and
	 * getComponentOffsetForField look fields up here, so a Field that is not from m_schema trips
	 * their assertion.
	 */
	private Map<Schema.Field, Integer> refOffsetForField = new HashMap<Schema.Field, Integer>();

	/**
	 * One Schema-to-type map per thread, so lookups and inserts need no locking, and equal schemas
	 * on the same thread share one CTupleType.
	 */
	private static final ThreadLocal<Map<Schema, CTupleType>> tupleTypeCache
		= new ThreadLocal<Map<Schema, CTupleType>>() {
		@Override
		protected synchronized Map<Schema, CTupleType> initialValue() {
			return new HashMap<Schema, CTupleType>();
		}
	};

	/**
	 * Builds a schema from the given component types and returns the cached type for it; a
	 * validation failure is rethrown unchecked.
	 */
	public static CTupleType forTypes(CType[] types, boolean ignoreNullTypes) {
		try {
			Schema s = ExprUtil.schemaFor(types, ignoreNullTypes);
			return forSchema(s);
		}
		catch (ApplicationValidationException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static CTupleType forSchema(Schema s) {
		return forSchema(s, false);
	}

	/**
	 * Tuple values never use zero copy; evaluation goes through TupleEval and the cache getter
	 * named below.
	 */
	@Override
	protected boolean supportZeroCopy() {
		return false;
	}

	@Override
	public Class<?> getEvalBaseClass() {
		return EvalInterfaces.TupleEval.class;
	}

	@Override
	public String getCacheGetterMethod() {
		return "getTupleEvalCache";
	}

	/**
	 * Sanitized variants are never cached, so each call with sanitizeFieldNames builds a new
	 * instance. Otherwise the first call for a schema on this thread builds and stores the type,
	 * and later calls return that same instance.
	 */
	public static CTupleType forSchema(Schema s, boolean sanitizeFieldNames) {
		if (tupleTypeCache == null || sanitizeFieldNames) {
			return new CTupleType(s, Arrays.asList(CUtil.toCTypes(s.getFields(), sanitizeFieldNames)), sanitizeFieldNames);
		}

		CTupleType ctype = tupleTypeCache.get().get(s);
		if (ctype == null) {
			ctype = new CTupleType(s, Arrays.asList(CUtil.toCTypes(s.getFields(), sanitizeFieldNames)), sanitizeFieldNames);
			tupleTypeCache.get().put(s, ctype);
		}
		return ctype;
	}

	/**
	 * The class order must match the ref layout: the boolean at position 0 is the NULL_REF null
	 * flag, and each field's classes follow in field order.
	 */
	private static Class<?> [] classesForTypes(List<CType> types) {
		// Including all classes inherited by the field types
		List<Class<?>> classes = new ArrayList<Class<?>>();

		// Add one class for just the null flag
		classes.add(boolean.class);

		// Add the classes for each field type
		for (CType t : types) {
			Util.addAll(classes, t.getClasses());
		}

		return classes.toArray(new Class<?>[classes.size()]);		
	}

	/**
	 * Builds the ref tables. For a field a with one class and a field b with two, totalRefs is 4
	 * and refOffsetForField maps a to 1 and b to 2. offsetForRef becomes [-1, index of a, index of
	 * b, index of b] and refsForRef becomes [-1, 0, 0, 1].
	 */
	protected CTupleType(Schema s, List<CType> types, boolean sanitizeFieldNames) {
		super(Tuple.class, DataType.TUPLE, classesForTypes(types));
		m_schema = s;

		// Add 1 for the top level null ref
		int totalRefs = 1;

		// One child type per tuple field
		childTypes = new CType[m_schema.getFieldCount()];
		// types must hold one entry per schema field in position order; a shorter list makes
		// List.get throw IndexOutOfBoundsException.
		for (int i = 0; i < childTypes.length; i++) {
			childTypes[i] = types.get(i);
			totalRefs += childTypes[i].getClassCount();
		}

		refsForRef = new int[totalRefs];
		offsetForRef = new int[totalRefs];

		// set offset and ref for top level in the 0th place
		refsForRef[NULL_REF] = -1;
		// -1 marks the null flag as belonging to no field; getFieldOffsetForRef and
		// getFieldRefForRef assert they are never asked about it.
		offsetForRef[NULL_REF] = -1;

		int sofar = 1;
		for (int i = 0; i < childTypes.length; i++) {
			int count = types.get(i).getClassCount();
			// note the first ref offset for this field
			refOffsetForField.put(m_schema.getField(i), sofar);

			for (int j = 0; j < count; j++) {
				// Stores the field's schema index, which is also how childTypes and CTupleValue
				// sub values are indexed.
				offsetForRef[sofar] = m_schema.getField(i).getIndex();
				refsForRef[sofar] = j;
				sofar++;
			}
		}

		assert sofar == totalRefs;
	}

	public Schema getSchema() { return m_schema; }

	@Override
	protected Expr compareToExprImpl(CValue a, CValue b, GenerationContext genCtxt) {
		CG.VarDecl result = new CG.VarDecl(int.class, null, CG.literal(0));
		genCtxt.add(result);
		CG.Block firstBranch = new CG.Block();
		// The first field's code is emitted into this block; each later field goes into the
		// equal-branch returned by the previous processField call.
		genCtxt.add(firstBranch);
		CG.StmtContainer curBranch = firstBranch;
		for (Schema.Field f : getSchema().getFields()) {
			curBranch = processField(f, a, b, genCtxt, curBranch, result);
		}

		return result.ref();
	}
	
	/**
	 * Emits one field's comparison into curBranch and returns the branch in which the next field
	 * must be compared, namely the one reached only when this field compared equal.
	 */
	private CG.StmtContainer processField(Schema.Field field, CValue a, CValue b, GenerationContext context,
			CG.StmtContainer curBranch, CG.VarDecl result) {
		// When nested tuple methods are being generated, a tuple field's comparison moves into its
		// own generated method, and later fields are compared only when that result is zero.
		if (field.getDataType() == DataType.TUPLE && context.isGeneratingNestedTupleMethods()) {
			createSubTupleMethod(field, a, b, context.push(curBranch), result);
			CG.If subIf = new CG.If();
			curBranch.add(subIf);
			// result already holds the nested method's return value, so testing it for zero
			// decides whether later fields run.
			return subIf.addCondition(CG.Op.EQ_0(result.ref()));
		} else {
			CValue l = createSubValue(a, field);
	
			CValue r = createSubValue(b, field);
	
			// Use the sub class to get a comparison expression
			CG.Expr part = l.compareToExpr(r, context.push(curBranch));
	
			CG.If ifStmt = new CG.If();
			curBranch.add(ifStmt);
	
			// If we get a zero comparison, run the next fields
			CG.StmtContainer conditionBranch = ifStmt.addCondition(CG.Op.EQ_0(part));
	
			// Otherwise, we need to capture this field comparison as the final result
			ifStmt.elseBlock.add(result.assign(part));
	
			return conditionBranch;
		}
	}
	
	/**
	 * Moves the comparison of a nested tuple field into a new method of the enclosing class and
	 * assigns that method's return value to result in the current context. The new method takes
	 * the enclosing method's arguments plus any list index variables. It compares the nested
	 * fields in order with processField, which recurses into deeper tuples, and returns the first
	 * nonzero result or 0.
	 */
	private void createSubTupleMethod(Field field, CValue a, CValue b,
			GenerationContext context, VarDecl result) {
		assert a.getType().getDataType() == DataType.TUPLE : a;
		assert b.getType().getDataType() == DataType.TUPLE : b;
		// Both sides must share one tuple type, since their field views are resolved through this
		// type's ref tables.
		assert a.getType() == b.getType() : a + ":" + b;

		assert context.isGeneratingNestedTupleMethods() : context;

		CG.ClassDecl enclosingClass = context.getEnclosingClass();
		assert enclosingClass != null : context;
		assert context.getEnclosingMethod().isPresent() : context;
		CG.MethodDecl enclosingMethod = context.getEnclosingMethod().get();

		CValue aSubTuple = createSubValue(a, field);
		CValue bSubTuple = createSubValue(b, field);
		
		Schema subTupleSchema = field.getSchema();
		assert subTupleSchema != null : field;
		
		// The parameters are the enclosing method's arguments plus list indexes, so expressions
		// built from those names keep resolving inside the new method.
		CG.VarDecl[] parameters = getMethodParameters(context, a);
		// Get name of method using name of field and a serial number
		String methodName = getSubTupleMethodName(field);

		CG.MethodDecl compareToMethod = new CG.MethodDecl(methodName, 2, CG.Type.INT, true, parameters);
		compareToMethod.addComment(subTupleSchema.toHumanString());
		
		enclosingClass.add(compareToMethod);
		
		// Generate call to eval new method from current tuple 
		CG.MethodCall callCompareToMethod = new CG.MethodCall(compareToMethod.name, parameters);
		// The call passes the same declarations as arguments, so each parameter receives the
		// caller's variable of the same name.
		context.add(result.assign(callCompareToMethod));
		
		// Create context for generated method.
		GenerationContext compareCtxt = new GenerationContext(compareToMethod, enclosingClass);
		// Marking the new context makes tuple fields nested inside this method split into further
		// methods as well.
		compareCtxt.setGeneratingNestedTupleMethods();
		
		// Cast the first argument to the enclosing class type like so,  
		// MyTuple other = (MyTuple) __arg0;
		CG.VarDecl otherObject = enclosingMethod.getArg(0);
		// No cast is emitted when the first argument is an array, a primitive, or already of the
		// enclosing class type.
		if (!otherObject.getType().isArray() && 
				!otherObject.getType().isPrimitive() && 
				!otherObject.getType().equals(enclosingClass.type)) {
			CG.VarDecl other = 
					new CG.VarDecl(enclosingClass.type, "other", 
						new CG.Cast(enclosingClass.type, otherObject.ref()));
			compareCtxt.add(other);
		}
		
		// Plays the role of result inside the new method: it stays 0 unless some nested field
		// compares unequal.
		CG.VarDecl comparision = new CG.VarDecl(CG.Type.INT, "comparision", CG.literal(0));
		compareCtxt.add(comparision);

		assert aSubTuple.getType() instanceof CTupleType : aSubTuple.getType();
		// The nested field's own type is used so that refs resolve against the nested schema
		// rather than the outer one.
		CTupleType subTupleType = (CTupleType) aSubTuple.getType();

		CG.StmtContainer curBranch = compareToMethod;
		for (Schema.Field f : subTupleSchema.getFields()) {
			curBranch = subTupleType.processField(f, aSubTuple, bSubTuple, compareCtxt, curBranch, comparision);
		}

		// The return is added after all field branches, so it yields whatever value the deepest
		// reached branch stored, or 0.
		compareCtxt.add(new CG.Return(comparision.ref()));
	}

	/**
	 * Returns the enclosing method's arguments followed by the index variables of value's nearest
	 * list ancestor, skipping those whose names are already arguments. Names are compared as
	 * strings, so an index with an argument's name is dropped. The enclosing method must have at
	 * least one argument.
	 */
	private CG.VarDecl[] getMethodParameters(GenerationContext context, CValue value) {
		assert context.getEnclosingMethod().isPresent() : context;
		CG.MethodDecl enclosingMethod = context.getEnclosingMethod().get();
		assert enclosingMethod.args.length > 0 : enclosingMethod;
		
		List<VarDecl> parameters = new ArrayList<VarDecl>();
		List<VarDecl> enclosingMethodParameters = Arrays.asList(enclosingMethod.args);
		parameters.addAll(enclosingMethodParameters);
		
		// Append list index variables that are not already parameters
		if (isContainedInList(value)){
			List<CG.VarDecl> indexes = getListIndexes(value);
			for (CG.VarDecl i : indexes){
				boolean found = false;
				String name = i.getNameIfDefined(); 
				assert name != null : i; 
				for (CG.VarDecl v : enclosingMethodParameters){
					if (name.equals(v.getNameIfDefined())){
						found = true;
						break;
					}	
				}
				if (!found){
					parameters.add(i);
				}
			}
		}

		CG.VarDecl[] empty = new CG.VarDecl[0];
		return parameters.toArray(empty);
	}

	/**
	 * True if value is itself a list, or if walking up its SubTupleCValue parents reaches a list
	 * before reaching a parent of another kind or the top.
	 */
	private boolean isContainedInList(CValue value){
		if (value.isList()){
			return true;
		}
		if (!(value instanceof SubTupleCValue)){
			return false;
		}
		boolean isInList = false;
		SubTupleCValue subTuple = (SubTupleCValue) value;
		while (subTuple.getParent() != null){
			if (subTuple.getParent().isList()){
				isInList = true;
				break;
			}
			if (subTuple.getParent() instanceof SubTupleCValue){
				subTuple = (SubTupleCValue) subTuple.getParent();
			} else {
				break;
			}
		}
		return isInList;
	}
	
	/**
	 * Collects the index variables of the value itself when it is a list, or else of the first
	 * list ancestor found by walking SubTupleCValue parents. Callers check isContainedInList
	 * first, because the assertion expects at least one index.
	 */
	private List<CG.VarDecl> getListIndexes(CValue value){
		List<CG.VarDecl> indexes = new ArrayList<CG.VarDecl>();
		if (value.isList()){
			assert value instanceof CBasicArrayRef : value;
			indexes.addAll(((CBasicArrayRef)value).getIndexes());
			return indexes;
		}
		assert value instanceof SubTupleCValue : value;
		SubTupleCValue subTuple = (SubTupleCValue) value;
		while (subTuple.getParent() != null){
			if (!subTuple.getParent().isList()){
				assert subTuple.getParent() instanceof SubTupleCValue : subTuple.getParent(); 
				subTuple = (SubTupleCValue) subTuple.getParent();
				continue;
			}
			assert subTuple.getParent() instanceof CBasicArrayRef : subTuple.getParent();  
			indexes.addAll(((CBasicArrayRef)subTuple.getParent()).getIndexes());
			break;
		}
		assert indexes.size() != 0 : value;
		return indexes;
	}
	
	/**
	 * A static counter shared by all instances and threads; its atomic increment gives every
	 * generated compare method a distinct suffix. A field named pos yields
	 * pos_tupleFieldCompareTo_0, then pos_tupleFieldCompareTo_1.
	 */
	private static AtomicLong m_count = new AtomicLong(0);
	private static String getSubTupleMethodName(Field field) {
		return field.getName() + "_tupleFieldCompareTo_" + m_count.getAndIncrement();
	}

	@Override
	protected Expr compareToExprImplWithReturn(CValue a, CValue b, GenerationContext genCtxt) {
		CG.VarDecl res = new CG.VarDecl(int.class, null, CG.literal(0));
		genCtxt.add(res);
		for (Schema.Field f: getSchema().getFields()) {
			CValue l = createSubValue(a, f);
			CValue r = createSubValue(b, f);
			CG.Expr part = l.compareToExprWithReturn(r, genCtxt);
			// startIf and endIf wrap only the return, so the next field's comparison is emitted
			// after it at the same level.
			genCtxt = genCtxt.startIf(CG.Op.NOT(CG.Op.EQ_0(part)));
			genCtxt.add(new CG.Return(part));
			genCtxt = genCtxt.endIf();
		}
		return res.ref();
	}

	@Override
	public CValue createNullValue() {
		final CValue values[] = new CValue[childTypes.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = childTypes[i].createNullValue();
		}

		return new CTypedNullValue(Location.NOWHERE, this) {
			@Override
			public boolean isLiteral() {
				return !SchemaUtil.hasCapture(CTupleType.this.getSchema());
			}

			@Override
			public CG.Expr componentRef(int i) {
				// For ref 3, in a layout where field 1 starts at ref 2, offset is 1 and remainder
				// is 1, so the second component of field 1's null value is returned.
				if (i == NULL_REF) return CG.literal(true);

				int offset = getFieldOffsetForRef(i);
				int remainder = getFieldRefForRef(i);
				return values[offset].componentRef(remainder);
			}

			@Override
			protected String getStringRepImpl() {
				// Produces nulltuple(...), listing each field's null value named after the field,
				// in schema order.
				StringBuilder ret = new StringBuilder("nulltuple(");
				List<String> childTypeNulls = new ArrayList<String>();
				for (Schema.Field f : CTupleType.this.getSchema().fields()) {
					CType child = CUtil.toCType(f);
					// Each field's type is rebuilt from the schema field here rather than taken
					// from childTypes.
					childTypeNulls.add(child.createNullValue().createNamedExpr(f.getName()).getStringRep());
				}
				ret.append(Util.join(", ", childTypeNulls)).append(")");
				return ret.toString();
			}
		};
	}


	@Override
	public CValue fromExternalExpression(GenerationContext ctxt, CG.Expr tupleExpr) {
		// Throw the 'expected' EvalException
		return fromExternalExpression(ctxt, tupleExpr, EvalException.class);
	}

	@Override
	public CValue fromExternalExpressionFlat(GenerationContext ctxt,
			StmtContainer vars,
			Expr expr,
			Class<? extends Throwable> promoteExceptionsTo) {
		// cvalue to return
		CVarDecl cDecl = new CVarDecl(Location.NOWHERE, this, null, ctxt, createNullValue());

		// try-catched
		if (promoteExceptionsTo != null) {
			// When promoteExceptionsTo is given, all later code goes inside a try that promotes
			// StreamBaseException to that type.
			CG.Try tryDecl = new CG.Try();

			tryDecl.promoteException(StreamBaseException.class, promoteExceptionsTo);
			ctxt.add(tryDecl);
			ctxt = ctxt.push(tryDecl.block);
		}

		// if not null
		CG.If notNullBlock = new CG.If();
		// The non-null test is stored in a variable so the same condition can guard every nested
		// field read.
		CG.VarDecl cond = new CG.VarDecl(Type.BOOLEAN, null, expr.isNotNull());
		ctxt.add(cond);
		ctxt.add(notNullBlock);
		CG.Block block = notNullBlock.addCondition(cond);
		// add helper code to block
		getDataFromTupleHelperFlat(ctxt, block, vars, expr, cDecl, promoteExceptionsTo, cond);

		return cDecl;
	}

	// call from the evalcode with the tuple 
	@Override
	public CValue fromExternalExpression(GenerationContext ctxt, CG.Expr tupleExpr, Class<? extends Throwable> promoteExceptionsTo) {
		// Same as the flat version, but declarations and reads are emitted inline. A null tuple
		// expression leaves cDecl at the null tuple value it starts with.
		CVarDecl cDecl = new CVarDecl(Location.NOWHERE, this, null, ctxt, createNullValue());

		if (promoteExceptionsTo != null) {
			CG.Try tryDecl = new CG.Try(); 
			tryDecl.promoteException(StreamBaseException.class, promoteExceptionsTo);
			ctxt.add(tryDecl);
			ctxt=ctxt.push(tryDecl.block);
		}

		ctxt = ctxt.startIf(tupleExpr.isNotNull());
		getDataFromTupleHelper(ctxt, tupleExpr, cDecl, promoteExceptionsTo);
		ctxt = ctxt.endIf();
		return cDecl;
	}

	@Override
	public void getDataFromTupleFlat(GenerationContext ctxt, StmtContainer decls, Expr tuple, Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo, Expr notNullCond) {
		// call the method helper
		doGetDataFromTupleFlat(ctxt, decls, tuple, field, decl, promoteExceptionsTo, notNullCond);
	}

	/**
	 * Reads a nested tuple field. Under notNullCond it fetches parentTuple.getTuple(parentField)
	 * and unpacks its fields into decl. The subTuple variable is declared null in decls so it
	 * stays visible to code outside the guarded block.
	 */
	@Override
	protected void getDataFromTupleFlatImpl(GenerationContext ctxt,
			StmtContainer decls,
			Expr parentTuple,
			Expr parentField,
			CLValue decl,
			Class<? extends Throwable> promoteExceptionsTo, Expr notNullCond) {
		// if block
		CG.If ifNot = new CG.If();
		ctxt.add(ifNot);
		CG.Block block = ifNot.addCondition(notNullCond);

		CG.VarDecl subTuple = new CG.VarDecl(Tuple.class,null, CG.Null);
		decls.add(subTuple);
		block.add(subTuple.assign(parentTuple.call("getTuple", parentField)));

		// unpack the sub tuple's fields into decl
		getDataFromTupleHelperFlat(ctxt, block, decls, subTuple, decl, promoteExceptionsTo, notNullCond);
	}

	/**
	 * Clears decl's null flag and reads each schema field from subTuple. Field handles come from
	 * the runtime tuple's own schema but are indexed by this type's field indexes, so both schemas
	 * must place each field at the same index.
	 */
	private void getDataFromTupleHelperFlat(GenerationContext ctxt, 
			Block block,
			StmtContainer varDecls,
			Expr subTuple,
			CLValue decl, 
			Class<? extends Throwable> promoteExceptionsTo, Expr notNullCond) {
		// set not null
		block.add(decl.assign(0, CG.BOOL_FALSE));

		// get fields from ctuple
		CG.VarDecl subFields = new CG.VarDecl(Schema.Field[].class, null, CG.Null);
		// subFields is declared in varDecls but assigned inside block, so it is filled only when
		// the guarding condition holds.
		varDecls.add(subFields);
		block.add(subFields.assign(subTuple.call("getSchema").call("getFields")));

		// with no fields nothing in the try can throw, so pretend something does
		List<Schema.Field> fields = m_schema.fields();
		if (fields.isEmpty() && promoteExceptionsTo != null) {
			CGUtil.pretendToThrow(TupleException.class, block);
		} else {
			for (Schema.Field f : fields) {
				CLValue sub = this.createSubDecl(ctxt, decl, f, false);
				// Every field reader receives the same notNullCond, so nested flat reads are
				// guarded by this tuple's not-null test.
				sub.getDataFromTupleFlat(ctxt, varDecls, subTuple, subFields.arrayElement(CG.literal(f.getIndex())), promoteExceptionsTo, notNullCond);
			}
		}
	}
	
	// reads the nested tuple from the parent and feeds it into the helper
	@Override
	protected void getDataFromTupleImpl(GenerationContext ctxt, Expr parentTuple, CG.Expr parentField, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
		CG.VarDecl subTuple = new CG.VarDecl(Tuple.class, null, parentTuple.call("getTuple", parentField));
		ctxt.add(subTuple);

		getDataFromTupleHelper(ctxt, subTuple, decl, promoteExceptionsTo);
	}

	// store sub tuple values into the matching sub declarations of decl
	private void getDataFromTupleHelper(GenerationContext ctxt, Expr tupleExpr, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
		// Component 0 set to false marks decl as non-null before any field is filled.
		ctxt.add(decl.assign(0, CG.BOOL_FALSE));
		// Field handles come from the runtime tuple's schema and are looked up by this type's
		// field indexes below.
		CG.VarDecl subFields = new CG.VarDecl(Schema.Field[].class, null, tupleExpr.call("getSchema").call("getFields"));
		subFields.setFinal();
		ctxt.add(subFields);

		List<Schema.Field> fields = m_schema.fields();

		if (fields.isEmpty() && promoteExceptionsTo != null) {
			// with no fields nothing in the try can throw, so pretend something does
			CGUtil.pretendToThrow(TupleException.class, ctxt);
		} else {
			for (Schema.Field f : fields) {
				// make the member and make it for the field
				CLValue sub = this.createSubDecl(ctxt, decl, f, false);

				sub.getDataFromTuple(ctxt, tupleExpr, subFields.arrayElement(CG.literal(f.getIndex())), promoteExceptionsTo);
			}
		}
	}

	/**
	 * Decodes a serialized tuple starting at foffset: a 4-byte length, then the tuple body, whose
	 * layout is measured from subFieldPos and whose field data begins after the null mask. Returns
	 * the stored length plus the 4-byte prefix, so a stored length of 20 gives 24.
	 */
	@Override
	protected CG.Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, CG.VarDecl foffset, CLValue value) {
		block.add(value.assign(0, CG.literal(false)));
		CLValue[] subValues = new CLValue[m_schema.getFieldCount()];
		for (Schema.Field f : m_schema.getFields()) {
			subValues[f.getIndex()] = createSubDecl(block, value, f, false);
		}

		CG.VarDecl length = new CG.VarDecl(CG.Type.INT, null, bog.getPrimitive(CG.Type.INT, foffset));
		length.setFinal();
		block.add(length);

		// subFieldPos skips the length prefix and is the base from which this schema's layout,
		// null mask included, is measured.
		CG.VarDecl subFieldPos = new CG.VarDecl(CG.Type.INT, null, CG.Op.SUM(foffset, SIZE_OF_LENGTH_EXPR));
		block.add(subFieldPos);

		// The field data offset lies just past the null mask; with a mask offset of 0 and a mask
		// size of 2, it is subFieldPos + 2.
		CG.VarDecl subFieldOffset = new CG.VarDecl(CG.Type.INT, null, CG.Op.ADD(subFieldPos, CG.literal(m_schema.getNullMaskOffset() + m_schema.getNullMaskSize())));
		block.add(subFieldOffset);

		for (Schema.Field f : m_schema.getFields()) {
			CLValue subDecl = subValues[f.getIndex()];

			// Every field decodes itself against this schema from the same two base positions.
			subDecl.getType().getDataFromBuffer(block, m_schema, f, bog, subFieldPos, subFieldOffset, subDecl);
		}
		return CG.Op.ADD(length.ref(), SIZE_OF_LENGTH_EXPR);
	}

	@Override
	protected CG.Expr getDataFromBufferFlatImpl(StmtSequence decls,
			GenerationContext outerBlock, 
			GenerationContext block, 
			ByteOpGenerator bog, 
			CG.VarDecl foffset,
			CLValue value, 
			CG.Expr condition) {

		block.add(value.assign(0, CG.literal(false)));
		CLValue[] subValues = new CLValue[m_schema.getFieldCount()];
		for (Schema.Field f : m_schema.getFields()) {
			// create value from the schema
			subValues[f.getIndex()] = createSubDecl(block, value, f, false);
		}

		CG.VarDecl length = new CG.VarDecl(CG.Type.INT, null, CG.literal(0));
		decls.add(length);
		block.add(length.assign(bog.getPrimitive(CG.Type.INT, foffset)));

		CG.VarDecl subFieldPos = new CG.VarDecl(CG.Type.INT, null, CG.literal(0));
		decls.add(subFieldPos);
		block.add(subFieldPos.assign(CG.Op.SUM(foffset, SIZE_OF_LENGTH_EXPR)));

		CG.VarDecl subFieldOffset = new CG.VarDecl(CG.Type.INT, null, CG.literal(0));
		decls.add(subFieldOffset);
		block.add(subFieldOffset.assign(CG.Op.ADD(subFieldPos, CG.literal(m_schema.getNullMaskOffset() + m_schema.getNullMaskSize()))));

		for (Schema.Field f : m_schema.getFields()) {
			CLValue subDecl = subValues[f.getIndex()];

			subDecl.getType().getDataFromBufferFlat(decls, outerBlock, m_schema, f, bog, subFieldPos, subFieldOffset, subDecl, condition);
		}
		return CG.Op.ADD(length.ref(), SIZE_OF_LENGTH_EXPR);
	}

	@Override
	protected void putDataToBufferImpl(CG.StmtContainer block, DataOutputGen dataGen, CValue value) {
		// The non-flat path passes no declaration container, not-null block or parent condition.
		putDataToBufferImpl(block, null, dataGen, value, null, null);
	}

	@Override
	protected void putDataToBufferImpl(StmtContainer block, StmtSequence varDecls, DataOutputGen dataGen, CValue value, Block notNullBlock, Expr parentIsNotNull) {
		CValue [] subValues = new CValue[m_schema.getFieldCount()];
		for (Schema.Field f : m_schema.getFields()) {
			subValues[f.getIndex()] = createSubValue(value, f);
		}

		// Flat form: the placeholder and start marker live in notNullBlock, and the back-patch
		// goes into the block returned by generateSerializeTupleFlat, so it runs after the flat
		// body is written.
		if (notNullBlock != null) {
			CG.VarDecl lenPlaceholder = dataGen.prepareMarker(varDecls, notNullBlock);
			notNullBlock.add(dataGen.writeInt(CG.literal(-1)));

			CG.VarDecl startMarker = dataGen.prepareMarker(varDecls, notNullBlock);

			assert(parentIsNotNull != null) : "expected non-null condition expr";
			CG.Block cleanupBlock = dataGen.generateSerializeTupleFlat(block, varDecls, m_schema, CG.literal(0), subValues, notNullBlock, parentIsNotNull);

			CG.VarDecl endMarker = dataGen.prepareMarker(cleanupBlock);
			dataGen.restoreMarker(cleanupBlock, lenPlaceholder);
			cleanupBlock.add(dataGen.writeInt(CG.Op.SUBSTRACT(endMarker.ref(), startMarker.ref())));
			dataGen.restoreMarker(cleanupBlock, endMarker);
		} else {
			CG.VarDecl lenPlaceholder = dataGen.prepareMarker(block);
			block.add(dataGen.writeInt(CG.literal(-1)));

			CG.VarDecl startMarker = dataGen.prepareMarker(block);
			dataGen.generateSerializeTuple(block, m_schema, CG.literal(0), subValues);
			CG.VarDecl endMarker = dataGen.prepareMarker(block);
			dataGen.restoreMarker(block, lenPlaceholder);
			block.add(dataGen.writeInt(CG.Op.SUBSTRACT(endMarker.ref(), startMarker.ref())));
			dataGen.restoreMarker(block, endMarker);
		}
	}

	// Write the value's fields into the parent's allocated sub tuple
	@Override
	protected void putDataToTupleImpl(GenerationContext ctxt, Expr parentTuple, CG.Expr parentField, CValue value, Class<? extends Throwable> promoteExceptionsTo) {
		// getAllocatedTuple on the parent field gives the nested tuple to write into; its own
		// schema supplies the Field handles, indexed by this type's field indexes.
		CG.VarDecl subTuple = new CG.VarDecl(Tuple.class, null, parentTuple.call("getAllocatedTuple", parentField));
		ctxt.add(subTuple);

		CG.VarDecl subFields = new CG.VarDecl(Schema.Field[].class, null, subTuple.call("getSchema").call("getFields"));
		subFields.setFinal();
		ctxt.add(subFields);

		// the field writes go into their own block
		CG.Block b = new CG.Block();
		ctxt.add(b);
		GenerationContext subCtxt = ctxt.push(b);

		for (Schema.Field f : m_schema.getFields()) {
			CValue subValue = createSubValue(value, f);

			subValue.getType().putDataToTuple(subCtxt, subTuple, subFields.arrayElement(CG.literal(f.getIndex())), subValue, promoteExceptionsTo);
		}
	}

	/**
	 * Names component i. The null flag is named null; any other ref is named by its field index,
	 * an underscore, and the field type's name for its local ref. If b has index 1 and takes refs
	 * 2 and 3, ref 3 gives 1_ followed by b's name for its ref 1.
	 */
	@Override
	public String getClassName(int i) {

		// top refcount null
		if (i == NULL_REF) {
			return "null";
		}
		else {
			//  which field that is 
			int field = getFieldOffsetForRef(i);
			// which sub ref for the field 
			int ref = getFieldRefForRef(i);
			return Integer.toString(field) + "_" + childTypes[field].getClassName(ref);
		}
	}

	@Override
	public CG.Type getExternalExpressionType() {
		return CG.Type.forClass(com.melnodor.sb.Tuple.class); 
	}

	@Override
	protected Expr hashExprImpl(StmtContainer block, CValue value) {
		CG.VarDecl hash = new CG.VarDecl(int.class, null, CG.literal(0));
		block.add(hash);

		for (Schema.Field f : m_schema.getFields()) {
			CValue sub = createSubValue(value, f);			
			block.add(hash.assign(CG.Op.ADD(CG.Op.MULTIPLY(hash.ref(), CG.literal(67)), sub.hashExpr(block))));
		}

		return hash.ref();
	}

	@Override
	public CG.Expr hashExprFlat(StmtContainer block, StmtContainer notNullBlock, CValue value, Expr parentNotNullExpr) {
		CG.VarDecl hash = new CG.VarDecl(int.class, null, CG.literal(0xdeadbeef));
		block.add(hash);

		Expr childHash = hashExprImplFlat(block, notNullBlock, value, parentNotNullExpr);
		CG.If ifNonNull = new CG.If().addTo(block);
		CG.Block nonNullBlock = ifNonNull.addCondition(CG.Op.AND(parentNotNullExpr, CG.Op.NOT(value.nullExpr())));
		nonNullBlock.add(hash.assign(childHash));

		return hash.ref(); 
	}

	/**
	 * Computes every field hash first, each guarded by the parent being non-null and this value
	 * being non-null. It then folds them with the same hash * 67 + fieldHash rule inside one if on
	 * that condition, leaving 0 otherwise.
	 */
	@Override
	protected CG.Expr hashExprImplFlat(CG.StmtContainer outerBlock,
			CG.StmtContainer parentNonNullBlock,
			CValue value,
			CG.Expr parentNotNullExpr) {

		CG.VarDecl hash = new CG.VarDecl(int.class, null, CG.literal(0));
		outerBlock.add(hash);

		CG.Expr[] subHashes = new CG.Expr[m_schema.getFieldCount()];

		int i = 0;
		for (Schema.Field f : m_schema.getFields()) {
			CValue sub = createSubValue(value, f);
			subHashes[i++] = sub.hashExprFlat(outerBlock, parentNonNullBlock,
					CG.Op.AND(parentNotNullExpr, CG.Op.NOT(value.nullExpr())));
		}

		CG.If ifNonNull = new CG.If();
		outerBlock.add(ifNonNull);

		CG.StmtContainer block = ifNonNull.addCondition(CG.Op.AND(parentNotNullExpr, CG.Op.NOT(value.nullExpr())));

		// subHashes was filled in schema field order, so position j here pairs with the j-th
		// field.
		for(int j = 0; j < m_schema.getFieldCount(); j++) {
			block.add(hash.assign(CG.Op.ADD(CG.Op.MULTIPLY(hash.ref(), CG.literal(67)), subHashes[j])));
		}
		return hash.ref();
	}

	@Override
	protected CG.Expr nullExprImpl(CValue decl) {
		return decl.componentRef(NULL_REF);
	}

	@Override
	public void setNotNull(CG.StmtContainer block, CLValue value) {
		block.add(value.assign(0, CG.literal(false)));
	}

	@Override
	public void setNull(CG.StmtContainer block, CLValue value) {
		// set the null
		block.add(value.assign(0,CG.literal(true)));

		// now set all of the children
		for (Schema.Field f : m_schema.getFields()) {
			CLValue sub = createSubDecl(null, value, f, false);
			sub.getType().setNull(block, sub);
		}
	}

	@Override
	public void setNullWithoutInitializing(StmtContainer block, CLValue value) {
		block.add(value.assign(0, CG.literal(true)));
	}

	@Override
	protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
		// TupleString tupleString = new TupleString(m_schema)
		CG.VarDecl tupleString = new CG.VarDecl(TupleString.class, null,
				new CG.New(TupleString.class, new CG.Expr[] { CG.literal(m_schema) }));
		genCtxt.add(tupleString);

		// GOTCHA: Variables scoped inside this code block will obscure local methods
		CG.Block scope = new CG.Block();
		genCtxt.add(scope);
		GenerationContext scopeCtxt = genCtxt.push(scope);

		for (int i = 0; i < m_schema.getFieldCount(); i++) {
			Schema.Field f = m_schema.getField(i);
			CValue v = createSubValue(value, f);

			// tupleString.appendField(i, subExpr, subExpr.nullExpr())
			scopeCtxt.add(tupleString.call("appendField", CG.literal(i), v.stringExpr(scopeCtxt), v.nullExpr()));
		}

		// return tupleString.toString()
		return tupleString.call("toString");
	}

	/**
	 * Converts the value to a runtime Tuple. The result variable stays null when the value is
	 * null; otherwise a tuple created from the schema is cleared and each field is written into it
	 * by index.
	 */
	@Override
	public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
		// tupleVar = null
		CG.VarDecl tupleVar = new CG.VarDecl(com.melnodor.sb.Tuple.class, null, CG.Null);
		genCtxt.add(tupleVar);	

		// if (!nullExpr)
		CG.If nonNull = new CG.If();
		genCtxt.add(nonNull);
		GenerationContext block = genCtxt.push(nonNull.addCondition(CG.Op.NOT(nullExpr(value))));

		// tupleVar = m_schema.createTuple();
		block.add(tupleVar.assign(CG.literal(m_schema).call("createTuple")));

		// try{
		GenerationContext logicBlock;
		// With promotion, the field writes run inside a try that promotes TupleException to
		// promoteExceptionsTo.
		if (promoteExceptionsTo != null) {
			CG.Try tryStmt = new CG.Try();
			block.add(tryStmt);

			// pretend the try block throws TupleException
			CGUtil.pretendToThrow(TupleException.class, tryStmt.block);

			tryStmt.promoteException(TupleException.class, promoteExceptionsTo);

			logicBlock = block.push(tryStmt.block);
		} else {
			logicBlock = block;
		}

		// Field handles are read from the created tuple and looked up by this type's field indexes
		// below.
		CG.VarDecl fieldsDecl = new CG.VarDecl(Schema.Field[].class, null, tupleVar.call("getSchema").call("getFields"));
		logicBlock.add(fieldsDecl);

		// tupleVar.clear();
		logicBlock.add(tupleVar.call("clear"));

		for (Schema.Field f : m_schema.getFields()) {
			int index = f.getIndex();
			CValue sub = createSubValue(value, f);

			// put value.($index) into tupleVar (non-null value)
			sub.getType().putDataToTuple(logicBlock, tupleVar, fieldsDecl.arrayElement(CG.literal(index)), sub, promoteExceptionsTo);
		}

		// return tupleVar
		return tupleVar.ref();
	}

	@Override
	public CG.Expr toJavaObjectFlat(StmtSequence decls, CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo, CG.Expr cond) {
		return toExternalExpressionFlat(decls, value, genCtxt, cond);
	}

	@Override
	public Expr toExternalExpressionFlat(StmtSequence decls, CValue value, GenerationContext outerBlock, Expr cond) {

		CG.VarDecl tupleVar = new CG.VarDecl(Tuple.class, null, CG.Null);
		decls.add(tupleVar);

		CG.VarDecl curCond = new CG.VarDecl(CG.Type.BOOLEAN, null, CG.Op.AND(cond, CG.Op.NOT(nullExpr(value))));
		outerBlock.add(curCond);

		GenerationContext block = outerBlock.startIf(curCond);

		block.add(tupleVar.assign(CG.literal(m_schema).call("createTuple")));

		CG.VarDecl fieldsDecl = new CG.VarDecl(Schema.Field[].class, null, CG.Null);
		decls.add(fieldsDecl);
		block.add(fieldsDecl.assign(tupleVar.call("getSchema").call("getFields")));

		block.add(tupleVar.call("clear"));

		for (Schema.Field f : m_schema.getFields()) {
			int index = f.getIndex();
			CValue sub = createSubValue(value, f);

			// put value.($index) into tupleVar (non-null value)
			// null: exceptions are not promoted here
			sub.getType().putDataToTupleFlat(decls, outerBlock, block, tupleVar, fieldsDecl.arrayElement(CG.literal(index)), sub, null, curCond);
		}

		return tupleVar.ref();
	}

	@Override
	public void putDataToTupleFlat(CG.StmtSequence decls, GenerationContext outer, GenerationContext inner, Expr parentTuple, CG.Expr parentField, CValue cValue, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
		putDataToTupleFlatImpl(decls, outer, inner, parentTuple, parentField, cValue, promoteExceptionsTo, cond);
	}

	@Override
	protected void putDataToTupleFlatImpl(CG.StmtSequence decls, GenerationContext outer, GenerationContext inner, Expr parentTuple, CG.Expr parentField,
			CValue cValue, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {

		CG.VarDecl curCond = new CG.VarDecl(CG.Type.BOOLEAN, null, CG.Op.AND(cond, CG.Op.NOT(nullExpr(cValue))));
		outer.add(curCond);

		GenerationContext ifNonNullBlock = outer.startIf(curCond);

		CG.VarDecl subTuple = new CG.VarDecl(Tuple.class, null, CG.Null);
		decls.add(subTuple);
		ifNonNullBlock.add(subTuple.assign(parentTuple.call("getAllocatedTuple", parentField)));

		CG.VarDecl subFields = new CG.VarDecl(Schema.Field[].class, null, CG.Null);
		decls.add(subFields);
		ifNonNullBlock.add(subFields.assign(subTuple.call("getSchema").call("getFields")));

		for (Schema.Field f : m_schema.getFields()) {
			CValue subValue = createSubValue(cValue, f);

			subValue.getType().putDataToTupleFlat(decls, outer, ifNonNullBlock, subTuple, subFields.arrayElement(CG.literal(f.getIndex())), subValue, promoteExceptionsTo, curCond);
		}

		ifNonNullBlock.endIf();
	}

	/**
	 * A view of one field of a parent value that owns no storage: component i of the field is the
	 * parent's component refOffset + i. With refOffset 2, component 1 maps to parent component 3.
	 */
	private static class SubTupleCValue extends CValue {
		final Schema.Field field;
		final CValue parent;
		final int refOffset;

		SubTupleCValue(Location loc, CType type, Schema.Field field, CValue parent, int refOffset) {
			super(loc, type);
			this.field = field;
			this.parent = parent;
			this.refOffset = refOffset;
		}

		/**
		 * Lazily cached hash; computed is set on first use so later calls do not recompute the
		 * parent's hash.
		 */
		private int hashVal = 0;
		private boolean computed = false;

		@Override
		public int exprHashCode() {
			if (computed) {
				return hashVal;
			}
			computed = true;
			return hashVal = getClass().hashCode() ^ parent.exprHashCode() ^ refOffset ^ field.hashCode() ;
		}

		@Override
		public boolean exprEquals(TypedExpr o) {
			return (o != null)
			&& (o instanceof SubTupleCValue)
			&& parent.exprEquals(((SubTupleCValue)o).parent)
			&& refOffset == ((SubTupleCValue)o).refOffset
			&& field.equals(((SubTupleCValue)o).field)
			;
		}

		@Override
		public CG.Expr componentRef(int i) {
			assert(i < getType().getClasses().length);
			return parent.componentRef(refOffset + i);
		}

		@Override
		protected String getStringRepImpl() {
			return parent.getStringRep() + "." + field.getName();
		}
		
		/**
		 * Lets the list-detection walks climb the chain of nested field views.
		 */
		private CValue getParent() {
			return parent;
		}
	}

	// value of one field of the parent tuple value
	public CValue createSubValue(CValue parent, final Schema.Field field) {
		assert(refOffsetForField.get(field) != null) : field + " not found in " + this;
		int refOffset = refOffsetForField.get(field);

		Schema.Field refField = field;	
		CType memberType = ((CTupleType) parent.getType()).getMemberType(field.getName()); 
		if (parent instanceof CTupleValue) {
			return ((CTupleValue) parent).getSubValue(field.getIndex());
		}
		return new SubTupleCValue(parent.getLocation(), memberType, refField, parent, refOffset);
	}
	

	// create an expr object for the sub fields of the composite type
	public CExpr createSubExpr(final CExpr parent, final Schema.Field field) {
		// Field access as an expression: the value is built only when calculated, by computing the
		// parent and taking the field's sub value, and its string form is parent.field.
		return new CExpr(parent.getLocation(), CUtil.toCType(field), parent) {
			@Override
			protected CValue calculateImpl(GenerationContext genCtxt) {		
				return createSubValue(parent.calculate(genCtxt), field);
			}


			@Override
			protected String getStringRepImpl() {
				return parent.getStringRep() + "." + field.getName();
			}
			
			@Override
			public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException{
				// Rebuilding with new children keeps the same field and treats the first child as
				// the new parent.
				return createSubExpr((CExpr)children.get(0), field);
			}
		};
	}

	// for the expr components create the named expressions
	public List<TargetedSimpleExpr> createSubExprs(CExpr parent) {
		// One named expression per schema field, each named after its field, in schema order.
		List<TargetedSimpleExpr> ret = new ArrayList<TargetedSimpleExpr>();
		for (Schema.Field f : getSchema().fields()) {
			ret.add(createSubExpr(parent, f).createNamedSimpleExpr(f.getName()));
		}

		return ret;
	}

	// create a new cvalue for the set of sub fields and their respective values on the tuple
	public CLValue createSubDecl(final CG.StmtContainer block, CLValue parent, final Schema.Field field) {
		// The assertion in the sub declaration is included by default.
		return createSubDecl(block, parent, field, true);
	}

	public CLValue createSubDecl(final CG.StmtContainer block, CLValue parent, final Schema.Field field, boolean includeAssert) {
		assert(refOffsetForField.get(field) != null) : field + " not found in " + this;
		// Declares the field's components inside parent starting at the field's first ref, using
		// the field's type derived from the schema.
		return parent.createSubDecl(block, CUtil.toCType(field), refOffsetForField.get(field), includeAssert);
	}

	public int getComponentOffsetForField(Schema.Field field) {
		assert(refOffsetForField.get(field) != null) : field + " not found in " + this;
		return refOffsetForField.get(field);
	}

	@Override
	public boolean equals(Object other) {
		// Two tuple types are equal when the base comparison passes and their schemas are equal;
		// field types are not compared separately.
		return super.defaultEquals(other)
		&& ((CTupleType)other).getSchema().equals(m_schema)
		;
	}

	@Override
	public String toString() {
		return m_schema.toHumanString();
	}

	public int getFieldOffsetForRef(int i) {
		assert(i != NULL_REF);
		// Maps a flattened ref to the schema index of its field; the null flag has no field.
		return offsetForRef[i];
	}

	public int getFieldRefForRef(int i) {
		assert(i != NULL_REF);
		// Maps a flattened ref to its index within its field's own components.
		return refsForRef[i];
	}


	// get the field type based on the name
	public CType getMemberType(String name) {
		try {
			// Looks the field up by name and returns its type by index; an
			// IndexOutOfBoundsException from the lookup is rethrown unchecked.
			return childTypes[m_schema.getFieldIndex(name)];
		} catch (IndexOutOfBoundsException e) {
			throw new RuntimeException(e);
		} 
	}


	public boolean hasField(String name) {
		return m_schema.hasField(name);
	}

	public CValue getMemberValue(CValue parent, String name) {
		return createSubValue(parent, getField(name)); 
	}
	
	public Field getField(String name) {
		try {
			// A TupleException from the schema lookup, such as for an unknown name, is rethrown
			// unchecked.
			return m_schema.getField(name);
		} catch (TupleException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isAddable() {
		return false;
	}

	@Override
	public CValue zero() {
		// Returns the untyped NULL value; tuples are not addable.
		return CValue.NULL;
	}

	@Override
	public CValue coerceFrom(CValue value) {
		// Returns value unchanged when the types are equal, and a typed null for the untyped NULL.
		// From another tuple type it matches target fields by name: present ones are coerced from
		// the source field, missing ones become null, and source-only fields are dropped. A target
		// (a, b) coerced from a source (a, c) takes a and nulls b. Any other type raises
		// IllegalArgumentException.
		if (value.getType().equals(this)) {
			return value;
		} else if (CValue.NULL.equals(value)) {
			return CValue.nullValue(this);
		} else if (value.getType() instanceof CTupleType) {
			final CTupleType fromType = (CTupleType) value.getType();
			CValue[] newValues = new CValue[childTypes.length];
			for (int i = 0; i < newValues.length; i++) {
				CType subToType = childTypes[i];
				String fieldName = m_schema.getField(i).getName();
				if (fromType.getSchema().hasField(fieldName)) {
					newValues[i] = subToType.coerceFrom(
							fromType.getMemberValue(value, fieldName));
				} else {
					newValues[i] = subToType.createNullValue();
				}
			}
			return makeMappedValue(value, newValues);
		} else {
			throw new IllegalArgumentException(
					Msg.format("cannot coerce {0} to {1}", value.getType(), this));
		}
	}

	@Override
	public CValue fieldMap(final CValue value,
			Set<SchemaUtil.CoercionOptions> options, CapturedSchemas schemaMap, GenerationContext genCtxt) {
		// When the source is a tuple and the options allow transforming captures, a FieldMapUtil
		// strategy maps source fields, passed in source order, to target values; otherwise this
		// falls back to coerceFrom. A TypecheckException from building the mapping is rethrown
		// unchecked.
		if (value.getType() instanceof CTupleType && SchemaUtil.CoercionOptions.canTransformCaptures(options)) {
			try {
				final CTupleType fromType = (CTupleType) value.getType();

				Schema inputFieldSchema = fromType.getSchema();
				Schema outputFieldSchema = getSchema();

				FieldMapStrategy mapper = FieldMapUtil.map(
						value.getLocation(),
						inputFieldSchema,
						"input field schema",
						outputFieldSchema,
						"output field schema",
						options,
						schemaMap);

				CValue[] inputSubArgs = new CValue[inputFieldSchema.getFieldCount()];
				for (int subI = 0; subI < inputSubArgs.length; subI++) {
					inputSubArgs[subI] = fromType.getMemberValue(value, inputFieldSchema.getField(subI).getName());
				}
				CValue[] newValues = mapper.generateCValuesFromInput(inputSubArgs, genCtxt);
				return makeMappedValue(value, newValues);
			} catch (TypecheckException te) {
				throw new RuntimeException(te);
			}
		} else {
			return coerceFrom(value);
		}
	}

	private CValue makeMappedValue(final CValue value,
			final CValue[] newValues) {
		// Wraps the original value with new field values. The null flag is still read from the
		// original value, while any other ref is resolved through this type's ref tables into
		// newValues. The result's type is a fresh, uncached CTupleType over the same schema, with
		// the new values' types as field types.
		List<CType> coercedChildTypes = Arrays.asList(CUtil.toCTypes(newValues));				

		return new AbstractCValues.CCoercedValue(value.getLocation(),
				new CTupleType(getSchema(), coercedChildTypes, false), value) {
			@Override
			public CG.Expr componentRef(int i) {
				if (i == NULL_REF) {
					return value.componentRef(i);
				} else {
					int fieldIndex = offsetForRef[i];
					int refWithinField = refsForRef[i];
					return newValues[fieldIndex].componentRef(refWithinField);
				}
			}
		};
	}


	@Override
	public boolean isScalar() {
		return false;
	}

	@Override
	public CompleteDataType createCompleteDataType() {
		return CompleteDataType.forTuple(m_schema);
	}

	@Override
	protected void assignImpl(StmtContainer block, CLValue dest, CValue src) {
		// Plain component copy when the source needs no normalization. Otherwise it emits: if src
		// is null, setNull on dest; else clear the flag and assign field by field, so each field's
		// own normalizing assignment runs.
		if (!src.getType().needsNormalization()) {
			super.assignImpl(block, dest, src);
			return;
		}
	
		CG.If cond = new CG.If();
		block.add(cond);
		block = cond.addCondition(src.nullExpr());
		setNull(block, dest);
		block = cond.elseBlock;
		block.add(dest.assign(0, CG.literal(false)));
		for (Schema.Field f : getSchema().fields()) {
			CLValue subDest = createSubDecl(block, dest, f);
			subDest.assignFrom(block, createSubValue(src, f));
		}
	}

	/*
	 * True if any field type needs normalization.
	 */
	@Override
	public boolean needsNormalization() {
		// True as soon as any field type needs normalization; a schema without fields never does.
		for (CType typ : childTypes) {
			if (typ.needsNormalization()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public CTupleType getDeclType() {
		// Returns the cached type derived from the schema, whose field types come from the schema
		// fields rather than from any coercion.
		return forSchema(getSchema());
	}

        public CExpr createMemberExpr(LocatedString name, AggregateExpr src) throws ExprException{
		// Member access by name is deferred to a BoundMemberReference over src at the name's
		// location.
		return new BoundMemberReference(name.getLocation(), src, name);
	}
}
