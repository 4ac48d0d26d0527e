/*
 * Builds the expression node for a user-supplied Java aggregate class. findForTypes uses
 * reflection to check that the class has no-argument calculate, release and init methods and
 * exactly one accumulate method matching the argument types. Generated code then drives one
 * instance of that class, held in a public final field of the window data class. initImpl emits
 * setRuntimeEnv and init, incrImpl evaluates the arguments and calls accumulate, calculateImpl
 * calls calculate and converts its result, and release calls release. Each call sits in a
 * generated try block that turns runtime and tuple exceptions into evaluation exceptions.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.BaseAggregateWindow;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CallJavaAggregateCallExpr extends AggregateFunctionBase {
	/**
	 * Method names looked up on the user class by reflection; calculate, release and init are
	 * looked up with no parameters.
	 */
	private final static String CALCULATE_METHOD_NAME = "calculate";
	private final static String ACCUMULATE_METHOD_NAME = "accumulate";
	private final static String RELEASE_METHOD_NAME = "release";
	private final static String INIT_METHOD_NAME = "init";
	
	/**
	 * Argument expressions in accumulate order; with a varargs accumulate, every entry from the
	 * last parameter's index onward feeds the varargs array.
	 */
	private final AggregateExpr[] args;
	/**
	 * Chosen by findForTypes; its parameter types decide which arguments get null checks before
	 * the generated call.
	 */
	private final Method accumulate;
	/**
	 * Its return type decides, in calculateImpl, which of three conversions the result goes
	 * through.
	 */
	private final Method calculate;
	/**
	 * Field declaration for the user aggregate instance, initialized with a no-argument
	 * constructor call; setInnerDataClass can replace it with the declaration of an equal
	 * expression already registered in the data class.
	 */
	private CG.FieldDecl userAggWindow;
	
	/**
	 * One parameter list of DataType values that some accumulate method accepts, plus whether that
	 * method is varargs.
	 */
	protected static class AccumulateSignature {
		DataType[] argTypes;
		boolean isVararg;
		
		public AccumulateSignature(DataType[] argTypes, boolean isVararg) {
			this.argTypes = argTypes;
			this.isVararg = isVararg;
		}
	}
	
	/**
	 * Set once the aggregate window field has been added to a data class;
	 * after that, simplifying leaves this expression as it is.
	 */
	private boolean mutated = false;

	/**
	 * Result of findForTypes: the user class, the matching accumulate and calculate methods and
	 * the expression result type, bundled for the public constructor.
	 */
	public static class Specifier {
		private final Method accumulate;
		private final Method calculate;
		private final CType retType;
		private final Class callee;
		
		public Specifier(Class callee, Method acc, Method calc, CType ret) {
			this.callee = callee;
			this.accumulate = acc;
			this.calculate = calc;
			this.retType = ret;
		}
		
		public Method getAccumulate() {
			return accumulate;
		}
		
		public Method getCalculate() {
			return calculate;
		}
		
		
		public CType getRetType() {
			return retType;
		}
		
		public Class getCallee() {
			return callee;
		}
	};
		
	/**
	 * Used by copyWithDifferentChildren: builds a fresh field declaration for the same class but
	 * keeps the name of the given declaration, if one is defined, so the copy refers to the same
	 * field.
	 */
	private CallJavaAggregateCallExpr(String functionName, Location loc,
			Class callee,
			CType retType,
			AggregateExpr[] args, 
			Method accum,
			Method calc, 
			CG.FieldDecl userAggWindow) throws ExprException {
		super(functionName, loc, retType, true, args);

		this.args = args;
		accumulate = accum;
		calculate = calc;

		CallJavaUtil.checkForPackage(loc, callee);
		
		this.userAggWindow = new CG.FieldDecl(callee, userAggWindow.getNameIfDefined(), 
				Modifier.PUBLIC | Modifier.FINAL, 
				new CG.New(callee));
	}
	
	/**
	 * Builds the field with no name, for a new expression rather than a copy.
	 */
	private CallJavaAggregateCallExpr(String functionName, Location loc,
			Class callee,
			CType retType,
			AggregateExpr[] args, 
			Method accum,
			Method calc) throws ExprException {
		super(functionName, loc, retType, true, args);

		this.args = args;
		accumulate = accum;
		calculate = calc;

		CallJavaUtil.checkForPackage(loc, callee);
		
		this.userAggWindow = new CG.FieldDecl(callee, null, 
				Modifier.PUBLIC | Modifier.FINAL, 
				new CG.New(callee));
	}
	
	public CallJavaAggregateCallExpr(String functionName, Location loc,
			AggregateExpr[] args,
			Specifier spec) throws ExprException {
		this(functionName,
				loc,
				spec.getCallee(),
				spec.getRetType(),
				args,
				spec.getAccumulate(),
				spec.getCalculate());
	}

	/**
	 * Lists every DataType parameter list that some public accumulate method of the class accepts.
	 * For accumulate(Object, Object) with N DataType values this yields N times N signatures. A
	 * method with any parameter that maps to no DataType contributes nothing.
	 */
	public static List<AccumulateSignature> findAllAccumulateSignatures(Class callee) throws ExprException {
		List<AccumulateSignature> ret = new ArrayList<AccumulateSignature>();
		
		for (Method m : callee.getMethods()) {
			if (!m.getName().equals(ACCUMULATE_METHOD_NAME)) 
				continue;
			Class[] sig = m.getParameterTypes();
			
			for (List<DataType> candidate : findSignatures(m, Arrays.asList(sig))) {
				ret.add(new AccumulateSignature(candidate.toArray(new DataType[0]), m.isVarArgs()));
			}
		}
		
		return ret;
	}
	
	/**
	 * Builds the per-parameter cross product recursively: an empty parameter list yields one empty
	 * signature, and each possible head type is prepended to every signature of the remaining
	 * parameters. An unmappable parameter returns an empty list, and since addAllVariations adds
	 * nothing for an empty rest, every level above also ends up empty.
	 */
	protected static List<List<DataType>> findSignatures(Method m, List<Class> sig) {
		List<List<DataType>> results = new ArrayList<List<DataType>>();
		if (sig.size() == 0) {
			results.add(new ArrayList<DataType>());
			return results;
		}
		
		List<List<DataType>> subSigs = findSignatures(m, sig.subList(1, sig.size()));
		if (sig.get(0).equals(Object.class)) {
			/*
			 * An Object parameter accepts every StreamBase type.
			 */
			for (DataType head : DataType.values()) {
				addAllVariations(results, head, subSigs);
			}
		} else {
			DataType type = DataType.forType(sig.get(0));
			if (type == null) {
				Msg.warn("Java method {0}({1}) is being ignored because it has a parameter of type {2}, which cannot be converted to a StreamBase type", 
						m.getName(), Arrays.asList(m.getParameterTypes()), sig.get(0));
				return new ArrayList<List<DataType>>();
			}
			
			addAllVariations(results, type, subSigs);
		}
		
		return results;
	}

	/**
	 * Prepends head to a fresh copy of each rest signature, so k rest signatures add k lists to
	 * results.
	 */
	private static void addAllVariations(List<List<DataType>> results, DataType head, List<List<DataType>> rests) {
		for (List<DataType> subSig : rests) {
			List<DataType> result = new ArrayList<DataType>();
			result.add(head);
			result.addAll(subSig);
			results.add(result);
		}
	}
	

	/******************* Static factory methods ********************/

    /**
     * Checks that the specified user aggregate {@link Class} has
     * {@code calculate()}, {@code release()} and {@code init()} methods and
     * exactly one {@code accumulate()} method compatible with the given
     * argument types.
     *
     * @param loc the StreamBase {@link Location}
     * @param callee the Java user aggregate {@link Class} to search
     * @param argCTypes an array of StreamBase types for the accumulate method
     * @return a {@link Specifier} describing the methods to call
     * @throws ExprException
     *             if a required method is missing, or no matching or
     *             multiple matching accumulate methods were found
     */
	
	public static Specifier findForTypes(Location loc, Class callee, CType[] argCTypes)
	throws ExprException {
		//make sure there are calculate, release and init methods
		Method calc;		
		try {
			// A null parameter array makes getMethod look up the no-argument overload; any lookup
			// failure becomes an ExprException naming the method.
			calc = callee.getMethod(CALCULATE_METHOD_NAME, (Class[])null);
		} catch (Exception e) {
			throw new ExprException(loc, Msg.format("Can''t find {0}() method in class {1}", CALCULATE_METHOD_NAME, callee.toString()));
		}

		try {
			// release and init are only checked for presence; generated code later calls them by
			// name.
			callee.getMethod(RELEASE_METHOD_NAME, (Class[])null);
		} catch (Exception e) {
			throw new ExprException(loc, Msg.format("Can''t find {0}() method in class {1}", RELEASE_METHOD_NAME, callee.toString()));
		}
		
		try {
			callee.getMethod(INIT_METHOD_NAME, (Class[])null);
		} catch (Exception e) {
			throw new ExprException(loc, Msg.format("Can''t find {0}() method in class {1}", INIT_METHOD_NAME, callee.toString()));
		}
		
		CompleteDataType[] argTypes = CUtil.toCompleteDataTypes(argCTypes);

		// make sure there is an accumulate method that matches these
		// input types
		List<Method> matchingAccumMethods = CallJavaUtil.getMatchingMethods(loc, callee,
							ACCUMULATE_METHOD_NAME, argTypes);

		// Only an assertion; with assertions off, an empty list falls through to the "none
		// compatible" error below.
		assert matchingAccumMethods.size() > 0;

		CompleteDataType retType = null;

		// Keeps only candidates whose result type can be determined: for a simple accumulate it
		// comes from calculate's primitive return type, otherwise from the accumulate method and
		// argument types. retType holds the last kept candidate's type, which is the one used when
		// exactly one survives.
		List<Method> matchingAccumMethodsSifted = new ArrayList<Method>();
		for (Method m : matchingAccumMethods) {
			CompleteDataType tmpRetType;
			if (CallJavaUtil.isSimpleMethod(m)) {
				tmpRetType = CompleteDataType.forSimpleType(
						CallJavaUtil.getReturnTypePrim(loc, calc));
			} else {
				tmpRetType = CallJavaUtil.getReturnType(loc, m, argTypes);
			}
			if  (tmpRetType != null) {
				retType = tmpRetType;
				matchingAccumMethodsSifted.add(m);
			}
		}

		// Exactly one candidate must remain; zero or several are reported as errors listing the
		// argument types.
		if (matchingAccumMethodsSifted.isEmpty()) {
			throw new ExprException(loc, Msg.format(
					"None of the Java methods " +
					"named \"{0}\" in class \"{1}\" are compatible with parameter(s): {2}",
					ACCUMULATE_METHOD_NAME,
					callee,
					CallJavaUtil.completeTypeListToString(argTypes)));
		}
		else if (matchingAccumMethodsSifted.size() > 1) {

			throw new ExprException(loc, Msg.format(
					"Ambiguity error: Multiple Java methods " +
					"named \"{0}\" in class \"{1}\" are compatible: {2}",
					ACCUMULATE_METHOD_NAME,
					callee,
					CallJavaUtil.completeTypeListToString(argTypes)));
		}

		Method accum = matchingAccumMethodsSifted.get(0);
		
		assert retType != null; //All types can be converted to some external type
		CType cretType = CUtil.toCType(retType);
		return new Specifier(callee, accum, calc, cretType);
	}

    /**
     * Rejects classes that are not BaseAggregateWindow subtypes before any method lookup, then
     * resolves the methods from the argument types and builds the node.
     */
    public static CallJavaAggregateCallExpr makeAggregateCallOp(
            String functionName, Location loc, Class callee, CExpr[] args)
			throws ExprException {

		if (! BaseAggregateWindow.class.isAssignableFrom(callee)) {
			throw new ExprException(loc, 
					Msg.format("Class {0} does not implement AggregateWindow", callee.toString()));
		}
		
		Specifier spec = findForTypes(loc, callee, CUtil.toCTypes(args));
		CallJavaAggregateCallExpr result = new CallJavaAggregateCallExpr(functionName, loc, args, spec);
		
		return result;
	}


	/**
	 * Code is produced through initImpl, incrImpl, calculateImpl and release instead; this method
	 * only throws an Error.
	 */
	public CValue generate(GenerationContext genCtxt) {
		throw new Error("this method is unused");
	}
	
	@Override
	protected void initImpl(GenerationContext genCtxt) {
		GenerationContext tryCtxt = createTryCtxt(genCtxt, "init");
		
		// setRuntimeEnv is emitted before init, so the user object already has its environment
		// when init runs.
		tryCtxt.add(userAggWindow.ref(tryCtxt.getWindowObj()).call("setRuntimeEnv", tryCtxt.getRuntimeEnv()));
		tryCtxt.add(userAggWindow.ref(tryCtxt.getWindowObj()).call("init"));
	}

	@Override
	public void release(GenerationContext genCtxt) {
		GenerationContext tryCtxt = createTryCtxt(genCtxt, "release");
		
		tryCtxt.add(userAggWindow.ref(tryCtxt.getWindowObj()).call("release"));
	}
	
	@Override
	public void incrImpl(GenerationContext genCtxt) {
		// A null value cannot be unboxed into a primitive Java parameter. The null flags of every
		// argument bound to a primitive parameter, or to a primitive varargs array, are ORed
		// together, and accumulate runs only when none is set. Arguments bound to reference
		// parameters are passed through unchecked.
		GenerationContext tryCtxt = createTryCtxt(genCtxt, "incr");

		int argsLen = args.length;
		CValue[] exprs = new CValue[argsLen];
		Class[] methodArgs = accumulate.getParameterTypes();

		CG.Expr anyNullExpr = null;
		// Index of the varargs parameter, or the parameter count when there is none. For
		// accumulate(double, int...) with four arguments, varargIdx is 1: argument 0 goes to the
		// double and arguments 1 to 3 go to the int array.
		int varargIdx = accumulate.isVarArgs() ? methodArgs.length - 1 : methodArgs.length;
		if (accumulate.isVarArgs()) {
			// The array's component type decides whether trailing arguments need null checks; an
			// int[] needs them, an Object[] does not.
			boolean isPrimitive = methodArgs[varargIdx].getComponentType().isPrimitive();
			for (int i = varargIdx; i < argsLen; i++) {
				exprs[i] = args[i].calculate(tryCtxt);
				if (isPrimitive) {
					if (anyNullExpr == null) {
						anyNullExpr = exprs[i].nullExpr();
					} else {
						anyNullExpr = CG.Op.OR(anyNullExpr, exprs[i].nullExpr());
					}
				}
			}
		}

		// Fixed parameters are evaluated after the trailing varargs ones, so their generated
		// evaluation code follows.
		for (int i = 0; i < varargIdx; i++) {
			exprs[i] = args[i].calculate(tryCtxt);
			if (methodArgs[i].isPrimitive()) {
				if (anyNullExpr == null) {
					anyNullExpr = exprs[i].nullExpr();
				} else {
					anyNullExpr = CG.Op.OR(anyNullExpr, exprs[i].nullExpr());
				}
			}
		}
		
		// With no primitive parameters anyNullExpr stays null and accumulate is called
		// unconditionally; otherwise the call is nested in the generated if, so a row with a null
		// primitive argument is skipped.
		if (anyNullExpr != null) {
			CG.If ifstmt = new CG.If();
			tryCtxt.add(ifstmt);
			tryCtxt = tryCtxt.push(ifstmt.addCondition(CG.Op.NOT(anyNullExpr)));
		}
		
		tryCtxt.add(userAggWindow.ref(tryCtxt.getWindowObj()).call(
				ACCUMULATE_METHOD_NAME,
				CallJavaUtil.convertArgs(exprs, accumulate, tryCtxt))
			);
	}
	
	/**
	 * Emits a try block into genCtxt and returns a context that writes inside it. pretendToThrow
	 * makes the block count as throwing TupleException, which Java requires before that checked
	 * exception can be handled. RuntimeException and TupleException raised inside are promoted to
	 * EvalException. The label comment goes to the outer context, after the try block.
	 */
	private GenerationContext createTryCtxt(GenerationContext genCtxt, String comment) {
		CG.Try tryBlock = new CG.Try();
		CGUtil.pretendToThrow(TupleException.class, tryBlock.block);
		genCtxt.add(tryBlock);
		tryBlock.promoteException(RuntimeException.class, EvalException.class);
		tryBlock.promoteException(TupleException.class, EvalException.class);
		GenerationContext tryCtxt = genCtxt.push(tryBlock.block);
		genCtxt.add(new CG.Comment(getClass().getName() + ": " + comment));
		return tryCtxt;
	}
	
	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {


		// The result variable is declared in the outer context, before the try block, so it stays
		// visible after the block.
		CVarDecl ret = new CVarDecl(getLocation(), getType()).add(genCtxt);

		
		GenerationContext tryCtxt = createTryCtxt(genCtxt, "calculate");
		
		Class retType = calculate.getReturnType();
				
		// Object form of the result's external type, used for the casts below.
		CG.Type objectType = getType().getExternalExpressionType().getObjectType();
		CG.Expr methodCall = userAggWindow.ref(tryCtxt.getWindowObj()).call(CALCULATE_METHOD_NAME);
		
		// Return types that CType.forClass maps directly are cast and assigned as they are. An
		// unmapped primitive array compatible with the list result is assigned as an array.
		// Anything else is cast to the object type; a null return sets the result null, otherwise
		// the value is unwrapped.
		if (CType.forClass(retType) == null) {
			if (CListType.plainAndCompatibleArrays(retType, ret.getType())) {
				//result of function is a list of primitives, assign it to our list
				CG.VarDecl methodValue = new CG.VarDecl(retType, null, methodCall.cast(retType));
				tryCtxt.add(methodValue);
				ret.assignFrom(tryCtxt, getType(), methodValue);
			} else {
				CG.VarDecl methodValue = new CG.VarDecl(objectType, null, methodCall.cast(objectType));
				tryCtxt.add(methodValue);

				CG.If retNull = new CG.If();
				CG.StmtContainer retNullBlock = retNull.addCondition(methodValue.ref().isNull());
				tryCtxt.add(retNull);
				ret.setNull(retNullBlock);

				// Later code goes into the else branch, so unwrapping never sees a null value.
				tryCtxt = tryCtxt.push(retNull.elseBlock);

				CG.Expr valueExpr = CallJavaUtil.makeArgUnwrapper(methodValue, retType);
				ret.assignFrom(tryCtxt, getType(), valueExpr);
			}
		} else {
			CG.VarDecl methodValue = new CG.VarDecl(getType().getExternalExpressionType(), null, methodCall.cast(objectType));
			tryCtxt.add(methodValue);
			ret.assignFrom(tryCtxt, getType(), methodValue);
		}
		
		return ret;
	}


	/**
	 * Once the aggregate window field has been set up in a data class,
	 * this expression is returned unchanged.
	 */
	
	@Override
	public AggregateExpr simplifyImpl() throws ExprException {
		if (mutated)
			return this;
		return super.simplify();
	}

	@Override
	public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
		// Adds this node's field to the data class and registers the node under the hash code of
		// its string form. The assertion fails only when the data class is already set up and
		// another node sits under this expression's hash.
		int hash = prepareHash(key, getStringRepImpl());
		{
			CallJavaAggregateCallExpr ins = dataClass.getIns(hash, this);
			dataClass.addField(userAggWindow);
			// From here on simplifyImpl returns this node unchanged.
			mutated = true;
			assert dataClass.notSetup() || dataClass.getIns(
					exprHashCode(), this) == null
					: "someone else has already set this up";
			dataClass.putRef(getStringRepImpl().hashCode(), this);
		}
	}

	@Override
	public void setInnerDataClass(DataClassWrapperGen dataClass, String key) {
		// Adopts the field declaration of a node registered for the same key and string form, so
		// generated code references that node's field; if none is found the current field is kept.
		int hash = prepareHash(key, getStringRepImpl());
		CallJavaAggregateCallExpr ins = dataClass.getIns(hash, this);
		if (ins != null)
			userAggWindow = ins.userAggWindow;
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
			throws ExprException {
		try {
			// The user class is recovered from the field's type, which can throw
			// ClassNotFoundException; passing the current field lets the copy keep its name.
			return new CallJavaAggregateCallExpr(getFunctionName(),
					getLocation(),
					userAggWindow.getType().toClass(),
					getType(), 
					children.toArray(new CExpr[0]),
					accumulate,
					calculate,
					userAggWindow);
		} catch (ClassNotFoundException ex) {
			throw new ExprException(getLocation(), MessageFormat.format(
					"Could not find Java class {0}", userAggWindow.getType().getName()), ex);
		}
	}
	
}
