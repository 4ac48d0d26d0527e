package com.melnodor.sb.expr;

import static com.melnodor.sb.codegen.CG.*;

import com.melnodor.sb.DataType;
import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.classloader.ClassLoadUtil;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.expr.visitor.NeededFieldsSearch;
import com.melnodor.sb.google.common.collect.Sets;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.GeneratedOnDemand;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.StatsReporter;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LRUCache;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ThreadUtil;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates a compile-time-generated Java class implementing a generic
 * expression evaluator.  This class is useful for constructing Java
 * classes which evaluate expressions of compile-time-unknown (at the
 * StreamBase level) types.  The caller supplies an input schema and a
 * return type (either a standard Java class type such as String.class,
 * or a StreamBase schema), and this class generates a Java class which
 * can be compiled to evaluate the types specified.
 * 
 */
public class RuntimeExpr
{
	private final Schema _inputSchema;
	private final Schema _outputSchema;
	private InnerClassDecl _classDecl;
	private CMethodDecl _evalMethod;
	private CMethodDecl _mapMethod;
	private Expr _callGetFactory;
	private final String _methodName;

	/**
	 * A factory for creating an arbitrary Object instance. The Object
	 * returned by createEvaluator can be cast to the superclass of the
	 * generated class.
	 * 
	 */
	public interface EvaluatorFactory
	{
		/**
		 * Compiles the expression into a new Java class and instantiates it.
		 * 
		 * @param env The runtime environment for evaluating the expression
		 * @param expression The expression to evaluate
		 * @param description Description of the expression being evaluated
		 * @param loader The classloader that compiling and evaluating the expression should use
		 * @param ctorArgs the constructor arguments for the new evaluation instance.
		 * 
		 * @return an instance cast to the superclass/interface of this factory.
		 * 
		 * @throws ExprException for errors during parsing or typechecking the expression
		 * @throws CompilationException for errors converting the expression into a Java class
		 */
		Object createEvaluator(RuntimeEnv env, String expression, String description, ClassLoader loader, Object[] ctorArgs)
			throws ExprException, CompilationException;
	}

	/**
	 * A serializable EvaluatorFactory that can be used to create Java evaluation classes.
	 *
	 */
	public static class EvaluatorFactoryImpl implements EvaluatorFactory, Serializable
	{
		/**
		 * This is kept fixed so that serialized factories remain readable as this class.
		 */
		private static final long serialVersionUID = -7893953243249999067L;

		private final Class<?> _superclass;
		private final Class<?> _returnType;
		private final Schema _outputSchema;
		private final Schema _inputSchema;
		private final Class<?>[] _ctorArgTypes;
		private final String _methodName;

		public EvaluatorFactoryImpl(Class<?> superclass, Class<?> returnType,
									Schema outputSchema, Schema inputSchema, 
									Class<?>[] ctorArgTypes, String methodName)
		{
			_superclass = superclass;
			_returnType = returnType;
			_outputSchema = outputSchema;
			_inputSchema = inputSchema;
			_ctorArgTypes = ctorArgTypes;
			_methodName = methodName;
		}

		/* (non-Javadoc)
		 * @see com.melnodor.sb.expr.RuntimeExpr.EvaluatorFactory#createEvaluator(com.melnodor.sb.runtime.RuntimeEnv, java.lang.String, java.lang.String, java.lang.ClassLoader, java.lang.Object[])
		 */
		public Object createEvaluator(final RuntimeEnv env, final String expression, final String description,
									  final ClassLoader loader, final Object ctorArgs[])
		    throws ExprException, CompilationException 
		{
			try {
				// ExprException and CompilationException causes are rethrown unwrapped so callers
				// see their declared types. Any other failure becomes an ExprException at the
				// wrapper's location.
				return ThreadUtil.blockingRunInThread(new Callable<Object>()
				{
					public Object call() throws Exception
					{
						return RuntimeExpr.createRuntimeEvaluator(env, _superclass, _returnType, _outputSchema, 
								_inputSchema, expression, description, _ctorArgTypes, ctorArgs, loader, _methodName);
					}	
				});
				
			} catch (StreamBaseException e) {
				if (InternalProperties.StreamBase.PRINT_JAVA_STACK_TRACES) {
					Msg.error(e);
				}
				if (e.getCause() instanceof ExprException) {
					throw (ExprException)e.getCause();
				}
				if (e.getCause() instanceof CompilationException) {
					throw (CompilationException)e.getCause();
				}
				throw new ExprException(e.getLocation(), e);
			}
		}
	}
	
	/**
	 * Generates an abstract static inner class of outer, extending
	 * superclass, with an evaluation method of the given name and return
	 * type over the input schema, a constructor taking ctorArgTypes that
	 * passes them to the superclass constructor, and a static getFactory()
	 * method returning an {@link EvaluatorFactory} for the class
	 * (see also {@link RuntimeExprBase}). The outputSchema can be null.
	 * <ul>
	 *    <li>Fields and inner classes can be added to {@link #getClassDecl}
	 *    <li>The evaluation method is available from {@link #getEvalMethod}
	 * </ul>
	 */
	public RuntimeExpr(ClassDecl outer, String className, Class<?> superclass, String methodName,
					   Class<?> returnType, Schema outputSchema, 
					   Schema inputSchema, Class<?>[] ctorArgTypes)
	    throws IllegalArgumentException
	{
		// This must be set before generateEvaluatorClass, which names the eval method from it.
		_methodName = methodName;
		_inputSchema = inputSchema;
		_outputSchema = outputSchema;

		// Order matters. generateEvaluatorClass sets _classDecl, which the next two calls add to,
		// and it names the eval method from _methodName. The schema fields must also be set before
		// generateGetFactory, because they are written into the factory as literals.
		generateEvaluatorClass(outer, className, superclass, returnType, inputSchema, false);
		generateConstructor(_classDecl, ctorArgTypes, new VarDecl[0]);
		generateGetFactory(returnType, ctorArgTypes);
	}

	/**
	 * Like the other RuntimeExpr constructor with these modifications:
	 * 1) the class name is generated and the method name is "eval"
	 * 2) the factory is set up to create evaluators with no constructor arguments
	 * 3) a map method is generated as well
	 */
	public RuntimeExpr(ClassDecl outer, Class<?> superClass,
					   Class<?> returnType, Schema outputSchema, 
					   Schema inputSchema)
	{
		_methodName = "eval";
		_inputSchema = inputSchema;
		_outputSchema = outputSchema;

		// A generated class name lets several such evaluators live in one outer class. Passing
		// true adds the map method.
		generateEvaluatorClass(outer, JaninoUtil.makeUniqueVariable("evalInterfaces"), superClass, returnType, inputSchema, true);
		generateConstructor(_classDecl, new Class[0], new VarDecl[0]);
		generateGetFactory(returnType, new Class[0]);
	}

	/**
	 * Returns the generated evaluator class declaration.
	 */
	public InnerClassDecl getClassDecl()
	{
		return _classDecl;
	}

	public CMethodDecl getEvalMethod()
	{
		return _evalMethod;
	}

	public CMethodDecl getMapMethod()
	{
		return _mapMethod;
	}

	public Expr getFactory()
	{
		return _callGetFactory;
	}

	private void generateEvaluatorClass(ClassDecl outerClass, 
										String className, 
										Class<?> superclass, 
										Class<?> returnType, 
										Schema inputSchema, 
										boolean runtimeExprSubClass)
	{
		int classModifiers, evalModifiers;
		// class must be static to prevent it from holding a reference to our outer class
		classModifiers = Modifier.PUBLIC | Modifier.STATIC | Modifier.ABSTRACT;  
		evalModifiers = Modifier.PUBLIC | Modifier.ABSTRACT;
		
		if(superclass != null)
			_classDecl = new InnerClassDecl(outerClass, className, classModifiers, superclass);
		else
			_classDecl = new InnerClassDecl(outerClass, className, classModifiers);

		// The abstract eval method here and the concrete one built in createRuntimeEvaluator both
		// come from MethodFactory.newDecl with the same return type, method name, no extra types
		// and the same input schema. The compiled subclass only implements it if all four match.
		_evalMethod = MethodFactory.newDecl(returnType, _methodName, evalModifiers,
				Type.NO_TYPES, inputSchema, _classDecl);

		_evalMethod.addThrows(EvalException.class);
		_classDecl.add(_evalMethod);
		
		// apply(DataClassBase) casts its argument to the typed data class and passes it to the eval method
		VarDecl dcbDecl = new VarDecl(DataClassBase.class);
		MethodDecl applyMethod = new MethodDecl("apply", Modifier.PUBLIC,
												Object.class, new VarDecl[] { dcbDecl });
		applyMethod.addThrows(EvalException.class);
		GenerationContext applyContext = new GenerationContext(applyMethod, _classDecl);
		// apply casts its argument to this shared data class for the input schema's types. A
		// DataClassBase of any other class fails that cast at run time.
		DataClassGen typed = DataClassCache.createSharedDataClass(CUtil.toCTypes(inputSchema));
		VarDecl data = new VarDecl(typed.getType(), "data",
				new Cast(typed.getType(), dcbDecl.ref()));
		applyContext.add(data);
		// apply returns whatever the eval method returns, called on this instance with the typed
		// data class as its arguments.
		applyContext.add(new Return(_evalMethod.callPassThrough(applyContext, new This(), typed.asMethodArgument(data))));
		_classDecl.add(applyMethod);

		// override what's in the base class since it can be generated better
		MethodDecl meth = MethodDecl.override(RuntimeExprBase.class, "getInputDCB");
		_classDecl.add(meth);
		// The base class returns null; here a fresh instance of the typed input data class is
		// returned.
		meth.add(new Return(typed.New()));
		
		if (runtimeExprSubClass) {
			// Add the map function to map one DCB into another 
			_mapMethod = MethodFactory.newDecl(
				DataClassBase.class, "map", Modifier.PUBLIC, new Type[]{
					Type.forClass(DataClassBase.class),
					Type.forClass(Schema.class),
					Type.forClass(Module.class)
				}, inputSchema, _classDecl
			);
			_classDecl.add(_mapMethod);
			{
				MethodDecl mapMethod = _mapMethod.getMethod();
				// By position the arguments match RuntimeExprBase.map: 0 is the input DCB, 1 the
				// output DCB, 2 the actual schema and 3 the module. The transformer is looked up
				// from the module's container and keyed by the required fields, the actual schema
				// and the compiled-in input schema.
				VarDecl transformer = new VarDecl(FieldTransformer.class, "ft",
					mapMethod.getArg(3).call("getMainModule").call("getContainer").call("getCachedFieldTransformer",
						new MethodCall("getRequiredFields"),
						mapMethod.getArg(2),
						literal(inputSchema)
					)
				);
				mapMethod.add(transformer);
				If ifNull = new If();
				mapMethod.add(ifNull);
				// With no transformer, the input DCB is returned unchanged, the same as the base
				// map.
				ifNull.addCondition(transformer.isNull()).add(new Return(mapMethod.getArg(0)));
				mapMethod.add(new Return(transformer.call("transform",
							mapMethod.getArg(0),
							mapMethod.getArg(1))));
			}
		}
	}

	/** Adds a public constructor taking the super arguments followed by extraArgs, calling super with the super arguments. */
	private static MethodDecl generateConstructor(ClassDecl clazz, Class<?>[] superArgTypes, VarDecl[] extraArgs)
	{
		// The assert is the body of this if. It only runs with assertions enabled.
		if (clazz.superclass == null)
			assert superArgTypes.length == 0 : "Evaluator class cannot have constructor arguments if it has no superclass";

		int numCtorArgs = superArgTypes.length + extraArgs.length;
		int numSuperArgs = superArgTypes.length;
		VarDecl[] ctorArgDecls = new VarDecl[numCtorArgs];
		for (int i = 0; i < numSuperArgs; ++i)
			ctorArgDecls[i] = new VarDecl(superArgTypes[i]);

		// The extra arguments follow the superclass arguments. Only the leading superclass
		// arguments are passed to super.
		System.arraycopy(extraArgs, 0, ctorArgDecls, numSuperArgs, extraArgs.length);

		// create constructor
		MethodDecl ctor = new MethodDecl(clazz.type.getLastComponent(),
											Modifier.PUBLIC, (Type)null, ctorArgDecls);
		clazz.add(ctor);

		// call super(superArgs...)
		if (clazz.superclass != null)
		{
			VarDecl[] superArgDecls;
			// With no extra arguments, the whole argument array is reused for the super call.
			if (numCtorArgs == numSuperArgs)
			{
				superArgDecls = ctorArgDecls;
			}
			else
			{
				superArgDecls = new VarDecl[numSuperArgs];
				System.arraycopy(ctorArgDecls, 0, superArgDecls, 0, numSuperArgs);
			}
			ctor.add(new CallSuper(superArgDecls));
		}

		return ctor;
	}

	private Expr generateNewFactory(Class<?> returnType, Class<?>[] ctorArgTypes)
	{
		Expr ctorArgTypesExpr = classArrayToExpr(ctorArgTypes);

		// The factory records this abstract class as the superclass for EvaluatorFactoryImpl.
		// Every evaluator it compiles therefore extends this class and supplies the eval body. A
		// null output schema is emitted as a null literal.
		FieldDecl factory = new FieldDecl(
				EvaluatorFactory.class,
				"factory",
				Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL,
				new New(
						EvaluatorFactoryImpl.class,
						new Expr[]
						                  {
								_classDecl.type.toClassExpr(),               // generated evaluator class
								Type.forClass(returnType).toClassExpr(),
								_outputSchema == null ? Null : literal(_outputSchema),
								literal(_inputSchema),
								ctorArgTypesExpr,             // ctor arg types
								literal(_methodName)
						                  })
		);

		_classDecl.add(factory);
		return factory;
	}

	private static NewArray classArrayToExpr(Class<?>[] classes)
	{
		int length = classes.length;
		Expr[] classExprs = new Expr[length];
		for (int i = 0; i < length; ++i)
			classExprs[i] = Type.forClass(classes[i]).toClassExpr();

		return new NewArray(Class[].class, classExprs);
	}

	private void generateGetFactory(Class<?> returnType, Class<?>[] ctorArgTypes)
	{
		// create static getFactory method and a call to it
		MethodDecl getFactoryMethod = new MethodDecl("getFactory",
				Modifier.STATIC | Modifier.PUBLIC,
				EvaluatorFactory.class);
		_classDecl.add(getFactoryMethod);
		getFactoryMethod.add(
				new Return(
						generateNewFactory(returnType, ctorArgTypes)));

		// Outer generated code uses this static call on the generated class to obtain its factory.
		_callGetFactory = new StaticMethodCall(_classDecl.type, getFactoryMethod.name);
	}

	/** Compiles the expression into a new class extending superclass and instantiates it with ctorArgs.
	 * @throws StreamBaseException */
	static Object createRuntimeEvaluator(RuntimeEnv env, Class<?> superclass, Class<?> expectedReturnType, Schema outSchema, Schema inputSchema, 
										 String expression, String description, Class<?>[] ctorArgTypes, Object[] ctorArgs, 
										 ClassLoader loader, String methodName) throws StreamBaseException
	{
		// Each constructor argument must have a matching type. Both arrays are passed unchanged to
		// the reflective constructor lookup below.
		assert ctorArgTypes.length == ctorArgs.length;

		// create master class to decl all new stuff inside
		MainClassDecl topClass = new MainClassDecl(Type.unique("runtime.RuntimeExpr"), Modifier.PUBLIC, Type.forClass(superclass));
		topClass.setDescription(expression);
		topClass.addComment("Eval for expression " + expression);
		topClass.addImplements(GeneratedOnDemand.class);
		
		// create constructor(ctorArgs*), and super() with right args
		generateConstructor(topClass, ctorArgTypes, VarDecl.NO_ARGS);

		final CMethodDecl impl = MethodFactory.newDecl(expectedReturnType, methodName, Modifier.PUBLIC, Type.NO_TYPES, inputSchema, topClass);
		impl.addThrows(EvalException.class);
		topClass.add(impl);

		// parse/typecheck the expression over the input fields
		TypecheckEnv typecheckEnv = (env == null)  ?  new TypecheckEnv() : env.getTypecheckEnv();
		// Evaluators always typecheck with NowImplementation.IMPL_SYSTEM, whatever env supplies.
		// With no env, a fresh TypecheckEnv is used.
		typecheckEnv.setNowImpl(NowImplementation.IMPL_SYSTEM);
		ExprContext ctxt = new ExprContext(typecheckEnv);
		ctxt.createFunctionsFromNamedSchema();
		CValue[] cargs = impl.getCArgs();
		// The eval method has one argument per input field, in schema order. These arguments are
		// bound as the "input" variables the expression refers to.
		assert inputSchema.getFieldCount() == cargs.length;

		ctxt.addVariables("input", inputSchema, cargs);		
		CExpr expr = getFilterExpression(ctxt, expression, description, expectedReturnType, outSchema);
		
		GenerationContext genCtxt = new GenerationContext(impl.getBody(), topClass);
		CValue value = expr.calculate(genCtxt);
		// The result is returned in its external Java form, which getFilterExpression has already
		// checked against expectedReturnType.
		impl.getBody().add(new Return(value.toExternalExpression(genCtxt)));

		// override the RuntimeExprBase methods describing the input
		generateRequiredFieldsMethod(inputSchema, topClass, expr);
		generateTransformableMethod(inputSchema, topClass);
		generateDescribeInputSchemaMethod(inputSchema, topClass);
		generateInputSchemaHashString(inputSchema, topClass);
		generateGetInputSchemaMethod(inputSchema, topClass);
		
		// compile
		final CGCompilationResults results = CompilationUnit.compile(topClass, loader);
		// The compiled class is loaded by name through this class loader, not through the caller's
		// loader directly.
		ClassLoader myLoader = results.getClassLoader(loader);
		// load the class and instantiate it
		try {
			Class<?> clazz = ClassLoadUtil.forName(myLoader, topClass.type.getName());
			// getConstructor must find exactly the signature generateConstructor built from the
			// same ctorArgTypes. Any reflective failure, including one thrown by the superclass
			// constructor, is reported as an ExprException at the expression's location.
			return clazz.getConstructor(ctorArgTypes).newInstance(ctorArgs);
		} catch (Exception e) {
			throw new ExprException(expr.getLocation(),
					Msg.format("Unable to instantiate {0} class {1}",
							description, topClass.type.getName()), e);
		}
	}

	/** Parses the expression and checks that it returns the expected type (and schema, for tuples).
	 *  @throws ExprException */
	private static CExpr getFilterExpression(ExprContext ctxt, 
											 String expression,
											 String description, 
											 Class<?> expectedReturnType,
											 Schema outSchema) 
	    throws ExprException
	{
		Msg.debug("FilterExpression: ({0}), expected type: {1}", expression, expectedReturnType.getName());
		CExpr expr = ctxt.parse(expression, description);
		CType returnCType = expr.getType();
		Type returnSimpleType = returnCType.getExternalExpressionType();
		boolean isTuple = false;
		try {
			Class<?> clazz = returnSimpleType.toClass();
			// If the classes differ, the || short-circuits and isTuple stays false, so the message
			// shows bare type names. Schemas are compared, and shown, only when both sides are the
			// same Tuple class. A tuple result therefore needs a non-null outSchema.
			if ( !(clazz.equals(expectedReturnType)) ||
					(isTuple = Tuple.class.isAssignableFrom(clazz)) && !(outSchema.equals(((CTupleType)returnCType).getSchema())))
			{
				throw new ExprException(expr.getLocation(),
						Msg.format("Expression {0} returns the wrong type.  Expected {1}, got {2}",
								expression, 
								DataType.typeNameFor(expectedReturnType) + (isTuple ? outSchema.toHumanString() : ""),
								DataType.typeNameFor(clazz) + (isTuple ? ((CTupleType)returnCType).getSchema().toHumanString() : ""))
				);
			}
			return expr;		
		} catch (ClassNotFoundException e) {
			throw new ExprException(expr.getLocation(),
						Msg.format("Invalid return type {0} from runtime expression", returnSimpleType),
						e);
		}
	}

	// Searches expression tree looking for fields which it needs.
	private static void generateRequiredFieldsMethod(Schema inputSchema, MainClassDecl topClass, 
												     CExpr expr) throws ExprException 
	{
		MethodDecl meth = MethodDecl.override(RuntimeExprBase.class, "getRequiredFields");
		topClass.add(meth);
		final Set<String> fields = new HashSet<String>();
		NeededFieldsSearch visitor = new NeededFieldsSearch(inputSchema) {
			@Override
			public void notifyFound(String fieldName) {
				fields.add(fieldName);
			}			
		};
		expr.accept(visitor);
		Expr[] args = new Expr[fields.size()];
		int i = 0;
		for(String field : fields)
			args[i++] = literal(field);
		FieldDecl required = new FieldDecl(
			Set.class, 
			unique("required"), 
			Modifier.FINAL | Modifier.STATIC,
			fields.isEmpty() 
				? new StaticVarRef(Collections.class, "EMPTY_SET") 
				: new StaticMethodCall(Sets.class, "newHashSet", args)
		);
		topClass.add(required);
		meth.add(new Return(required));
	}

	private static void generateTransformableMethod(Schema inputSchema, MainClassDecl topClass) 
	{
		MethodDecl transformableMethod = MethodDecl.override(RuntimeExprBase.class, "transformable");
		topClass.add(transformableMethod);
		// Whether a schema can be transformed is decided by DataClassFactories against the
		// compiled-in input schema.
		transformableMethod.add(new Return(new StaticMethodCall(
			DataClassFactories.class,
			"transformable",
			transformableMethod.getArg(0),
			literal(inputSchema)
		)));
	}

	private static void generateDescribeInputSchemaMethod(Schema inputSchema, MainClassDecl topClass) 
	{
		// Code we are generating looks like this:
		// String describeInputSchema() {
		//    return "humanInputSchema";
		// }
		MethodDecl descMeth = MethodDecl.override(RuntimeExprBase.class, "describeInputSchema");
		topClass.add(descMeth);
		descMeth.add(new Return(literal(inputSchema.toHumanString())));
	}
	
	private static void generateInputSchemaHashString(Schema inputSchema, MainClassDecl topClass) 
	{
		// Code we are generating looks like this:
		// String getInputSchemaHashString() {
		//    return "inputSchemaHashString";
		// }
		MethodDecl descMeth = MethodDecl.override(RuntimeExprBase.class, "getInputSchemaHashString");
		topClass.add(descMeth);
		descMeth.add(new Return(literal(inputSchema.getHashString())));
	}

	private static void generateGetInputSchemaMethod(Schema inputSchema, MainClassDecl topClass) 
	{
		// Code we are generating looks like this:
		// Schema getInputSchema() {
		//    return <inputSchema>;
		// }
		MethodDecl descMeth = MethodDecl.override(RuntimeExprBase.class, "getInputSchema");
		topClass.add(descMeth);
		descMeth.add(new Return(literal(inputSchema)));
	}

	/////////////////////////////////////////////////////////////////////
	// Base class of generated evaluators
	public static abstract class RuntimeExprBase
	{
		private RuntimeEnv env;

		/**
		 * Throws instead of returning null when no runtime environment has been set.
		 */
		public RuntimeEnv getEnv() throws EvalException {
			if (env != null)
				return env;
			throw new EvalException("Expression evaluated in a context without full runtime information");
		}

		public void setEnv(RuntimeEnv env) {
			this.env = env;
		}

		public String describeInputSchema() {
			return "<UNKNOWN>";
		}

		public String getInputSchemaHashString() {
			return null;
		}

		public Schema getInputSchema() {
			return null;
		}
		
		public DataClassBase getInputDCB() {
			return null;
		}

		/**
		 * Writes the evaluated value into field idx of output.
		 */
		public void setValue(int idx, DataClassBase input, Tuple output)
				throws EvalException, TupleException 
		{
			output.setField(idx, apply(input));
		}

		public abstract Object apply(DataClassBase argDCB) throws EvalException;
		public abstract Class<?> getResultClass();

		/**
		 * Adapts a DCB into the internal DCB form of this RuntimeExpr.
		 * The base implementation returns args unchanged.
		 * 
		 * @param args DCB to adapt
		 * @param out DCB that may receive the result
		 * @param actualScm the true Schema of args.
		 * @param module module providing the field transformer cache
		 * 
		 * @return the adapted DCB, or args itself
		 * @throws StreamBaseException
		 */		
		public DataClassBase map(DataClassBase args, DataClassBase out, Schema actualScm, Module module) 
		throws StreamBaseException {
			return args;
		}
		
		public boolean transformable(Schema inputSchema)
		{
			return true;
		}
		
		/**
		 * Null here means "no information", unlike the empty set a compiled evaluator returns when
		 * it reads no fields.
		 */
		public Set<String> getRequiredFields()
		{
			return null;
		}

		public final RuntimeExprBase getVariant(String key) {
			return variants.get(key);
		}

		public final void cacheVariant(String key, RuntimeExprBase runExpr) {
			variants.put(key, runExpr);
		}

		/**
		 * Each instance, including the two markers, gets its own variant map. The map is a plain
		 * HashMap with no synchronization.
		 */
		private final Map<String, RuntimeExprBase> variants;

		{
			variants = new HashMap<String, RuntimeExprBase>();
		}

		// Marker instances
		public static final RuntimeExprBase REUSE_ABLE = new RuntimeExprBase() {
			@Override
			public Class<?> getResultClass() {
				return null;
			}
			@Override
			public Object apply(DataClassBase args) {
				return null;
			}
		};

		public static final RuntimeExprBase EXACT_MATCH = new RuntimeExprBase() {
			@Override
			public Class<?> getResultClass() {
				return null;
			}
			@Override
			public Object apply(DataClassBase args) {
				return null;
			}
		};
	}

	public static enum SchemaCompat
	{
		EXACT,			// List of fields in the two schemas is exactly the same, possibly with different types
		HAS_REQUIRED, 	// All of RuntimeExprBase.getRequiredFields() exist in actual schema
		NO_MATCH		// A required field does not exist in actual schema
	}

	public static class Cache implements StatsReporter
	{
		private static final Logger logger = LoggerFactory.getLogger(Cache.class);
		/**
		 * initialized with the configured evaluation cache size
		 */
		private final LRUCache<String, RuntimeExprBase> lru;
		
		/** most recently used entry, to speed up search */
		private RuntimeExprBase localCache = null;		
		private String lastExpr = null;
		
		private final Object LRU_LOCK = new Object();

		// stats
		private long hitCounter = 0L;
		private long missCounter = 0L;		

		private final String location;

		public Cache(Object module, String location)
		{
			// The starting capacity comes from the configured evaluation cache size.
			lru = new LRUCache<String, RuntimeExprBase>(CompilerProperties.getInstance().CACHE.EVAL_CACHE_SIZE);
			this.location = location;
			// Stats are reported only when a Module is passed; any other object is ignored.
			if (module instanceof Module)
				((Module)module).registerStatsReporter(this);				
		}

		public void clear()
		{
			// The fast-path entry is cleared as well, so a cleared expression can't still be
			// served from localCache. The hit and miss counters restart at zero.
			synchronized (LRU_LOCK)
			{
				lru.clear();
				hitCounter = missCounter = 0;
				lastExpr = null;
				localCache = null;
			}
		}

		public int getSize()
		{
			return lru.size();
		}

		public int getCapacity()
		{
			return lru.getCapacity();
		}

		public RuntimeExprBase getExpr(String expr)
		{
			synchronized (LRU_LOCK)
			{
				// A repeat of the last expression skips the LRU lookup. A null expr throws
				// NullPointerException here, and a null lastExpr never matches.
				if (expr.equals(lastExpr)) {
					hitCounter++;
					return localCache;
				}
				
				RuntimeExprBase ret;
				if ((ret = lru.get(expr)) != null) {
					hitCounter++;
					lastExpr = expr;
					localCache = ret;
					return ret;
				}
				// A miss returns null and leaves the fast-path entry unchanged.
				missCounter++;
			}
			return null;
		}

		public void cacheExpr(String expr, RuntimeExprBase reb)
		{
			synchronized (LRU_LOCK)
			{
				// The newly cached entry also becomes the fast-path entry, so an immediate lookup
				// of the same expression is a hit.
				lastExpr = expr;
				localCache = reb;
				lru.put(expr, reb);
			}
			if (CompilerProperties.getInstance().CACHE.DUMP_EVAL_CACHE_STATS_ON_MISS)
			{
				logger.info("cache miss for expression '{}'\n\ttotal misses {}\n\ttotal hits {}",
						expr , missCounter, hitCounter);
			}
		}

		public String getLocation()
		{
			return location;
		}

		public long getHitCounter()
		{
			return hitCounter;
		}

		public long getMissCounter()
		{
			return missCounter;
		}

		// Only ever grows the capacity.
		public void setCapacity(int capacity)
		{
			if (capacity > lru.getCapacity())
			{
				lru.setCapacity(capacity);
			}
		}

		@Override
		public String getStatsDescription() {
			return Msg.format(
					"{0}\n" +
					"\tRuntimeExprCache: numHits={1}; numMisses={2}; size={3};",
					location, hitCounter, missCounter, lru.size());
		}
		
		@Override
		public String toString()
		{
			StringBuilder ret = new StringBuilder();
			for (Entry<String, RuntimeExprBase> entry : lru.entrySet())
				ret.append("EXPR: [").append(entry.getKey()).append("] ==> [").append(entry.getValue().getClass()).append(entry.getValue().describeInputSchema()).append("]\n\n");
			return ret.toString();
		}
	}
}
