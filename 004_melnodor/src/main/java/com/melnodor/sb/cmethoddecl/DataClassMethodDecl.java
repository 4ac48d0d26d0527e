/*
 * Generates a method whose typed arguments are packed into one data-class object. The emitted
 * signature takes a final DataClassBase parameter dc, then the simple parameters, and the body
 * reads values through a local cast of dc. A call site either forwards an existing data-class
 * instance, when the values are exactly that instance's fields and compiler properties allow it,
 * or writes the values into a data-class held in a private final field of the calling class and
 * passes that field. Stashing copies the data-class reference into a field so a later method can
 * recover it. The cast local and the argument CValues are built lazily and then cached.
 */
package com.melnodor.sb.cmethoddecl;

import java.util.Arrays;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassCache.DataClassMethodArguments;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassSanitizedGen;
import com.melnodor.sb.dataclass.DataClassSanitizedGen.DataClassSantizedSelectedField;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;

@SkipForCodeGenComments
public class DataClassMethodDecl extends AbstractMethodDecl {
	/**
	 * Shared data class built from the CTypes; it supplies the parameter cast type, the value
	 * accessors and the assign helpers.
	 */
	private DataClassGen dataClassGen;
	private MethodDecl method;
	private VarDecl[] simpleDecls;
	/**
	 * dcArgDecl is the declared parameter; dcCastDecl is the typed local, created only by
	 * getCastedDecl.
	 */
	private VarDecl dcArgDecl;
	private VarDecl dcCastDecl;
	private GenerationContext block;
	private int modifiers;
	/**
	 * Values read from dcCast, computed once by getCArgs.
	 */
	private CLValue[] cargs;

	/**
	 * This method's own inputs as seen inside its body. Each instance keeps its own stash field,
	 * so stashArguments and unstashArguments must be called on the same instance to share it.
	 */
	private class MethodArguments implements DataClassCache.DataClassMethodArguments {
		private FieldDecl field;

		@Override
		public Expr[] getSimpleExprs() {
			// An Expr[] (not the VarDecl[] itself), so callers can add other expressions to it.
			return exprs(simpleDecls);
		}

		@Override
		public CValue[] getCValues() {
			return getCArgs();
		}

		@Override
		public Expr getDataClassInstance(final GenerationContext genCtxt) {
			return getCastedDecl();
		}

		@Override
		public boolean sameDataClass(DataClassGen other) {
			return dataClassGen.sameTypes(other);
		}

		public void stashArguments(ClassDecl clazz, Expr obj, GenerationContext block) {
			// Only the data-class reference is stored, so stashing is allowed only without simple
			// parameters, or when they are ignored.
			if (ignoreSimpleTypes || simpleDecls == null || simpleDecls.length == 0) {
				lazyInitStashField();

				clazz.add(field);
				block.add(field.assign(obj, getDataClassInstance(block)));
			} else {
				throw new UnsupportedOperationException("Can't stash arguments when there are simpledecls");
			}
		}

		private void lazyInitStashField() {
			if (field == null) {
				field = new FieldDecl(dataClassGen.getType(), null, 0);
			}
		}

		public CMethodArguments unstashArguments(Expr obj, CG.StmtContainer block) {
			if (ignoreSimpleTypes || simpleDecls == null || simpleDecls.length == 0) {
				lazyInitStashField();


				// Reads dcCastDecl, which exists once getCastedDecl has run; stashArguments
				// triggers that through getDataClassInstance. The new local takes dcCast's type
				// and name and is loaded from the stashed field on obj.
				VarDecl myDcCastDecl = new VarDecl(dcCastDecl.getType(), dcCastDecl.getNameIfDefined());
				block.add(myDcCastDecl);
				block.add(myDcCastDecl.assign(field.ref(obj)));

				return new MethodArguments();
			} else {
				throw new UnsupportedOperationException("Can't stash arguments when there are simpledecls");
			}
		}

		public DataClassGen getDataClassGen() {
			return dataClassGen;
		}

		@Override
		public VarDecl newDataClassInstance(GenerationContext genCtxt) {
			return dataClassGen.newVarDecl(null).addTo(genCtxt);
		}

		public boolean ignoreSimpleFields() {
			return ignoreSimpleTypes;
		}
	}

	/**
	 * Forwards an existing data-class expression instead of copying values into a new one.
	 */
	private class PassThroughCallSite implements CMethodCallSite {
		private Expr[] simpleExprs;
		private final Expr dataClassArg;
		private final Type returnType;
	
		public PassThroughCallSite(Expr[] simpleArgs, Expr dataClassArg, Type returnType) {
			this.simpleExprs = exprs(simpleArgs);
			this.dataClassArg = dataClassArg;
			this.returnType = returnType;
		}

		@Override
		public MethodCall call(GenerationContext ctxt, Expr obj) {
			// Argument order matches the declared parameters: the data class first, then the
			// simple arguments.
			return new CG.MethodCall(obj, getName(), getReturnType(), Util.concat(dataClassArg, exprs(simpleExprs)));
		}

		@Override
		public CMethodArguments getCallSiteArgument() {
			return new MethodArguments();
		}

		@Override
		public Type getReturnType() {
			return returnType;
		}
	}
	
	/**
	 * Builds a call by writing the values into a data-class field of the calling class and passing
	 * that field.
	 */
	private class AssignAllCallSite implements CMethodCallSite {
		private CG.Expr[] simpleExprs;
		private CValue[] cvals = new CValue[0];
		private CG.FieldDecl callingArgDecl;
		/**
		 * Sum of getModificationCount over cvals, recomputed by assignCValues and compared when
		 * deciding reuse.
		 */
		private int cvalsModificationCount;
		private Type returnType;
	
		@Override
		public CG.MethodCall call(GenerationContext ctxt, Expr obj) {
			// When sharing is on, the site last registered under this data class's key in the
			// context is the reuse candidate.
			AssignAllCallSite cachedCallSite = CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_SHARE_ASSIGNALL
				   ? (AssignAllCallSite) ctxt.getProperty(dataClassGen.getKey())
				   : null;
			
			if(reuseCallingArgDecl(cachedCallSite)) {
			    this.callingArgDecl = cachedCallSite.callingArgDecl;
			    ctxt.add(new CG.Comment("AssignAllCallSite optimization used - reusing previously defined callsite"));
			}
			
			if(this.callingArgDecl == null) {
				// A new field is named from the mangled method name plus "MethodArg" and made
				// private and final in the calling class.
				this.callingArgDecl = dataClassGen.newFieldDecl(
						AppGenUtil.mangleUnique(getName()) + "MethodArg",
						Modifier.PRIVATE);
				this.callingArgDecl.setFinal();
				ctxt.getEnclosingClass().add(callingArgDecl);

				// We manage a DataClass field in the ClassDecl for this method
				dataClassGen.callSetFields(ctxt,
						this.callingArgDecl.ref(new This(ctxt.getEnclosingClass().type)),
						new CExprList(cvals), false
				);
				// Registering this site lets later call sites with the same values reuse its
				// field.
				ctxt.setProperty(dataClassGen.getKey(), this);
			}
			
			return new CG.MethodCall(obj, getName(), getReturnType(),
					Util.concat(
							this.callingArgDecl.ref(new This(ctxt.getEnclosingClass().type)),
						    exprs(simpleExprs)));
		}

		/**
		 * Reuse needs equal modification sums, equal lengths and the same CValue object at each
		 * position. For example, [a, b] matches [a, b] but not [b, a], and any change to the sum
		 * forces a new field.
		 */
		private boolean reuseCallingArgDecl(AssignAllCallSite cachedCallSite) {
			if (cachedCallSite == null)
				return false;
		
			if (this.cvalsModificationCount != cachedCallSite.cvalsModificationCount)
				return false;
			
			int thisSize = Util.size(this.cvals);
			int cachedSize = Util.size(cachedCallSite.cvals);
			if ( thisSize != cachedSize)
				return false;
			
			for (int i = 0; i < thisSize; i++) 
				if ( this.cvals[i] != cachedCallSite.cvals[i])
					return false;
			
			return true;
		}

		public void assignSimpleExprs(CG.Expr... exprs) {
			// Appends to earlier simple expressions rather than replacing them.
			this.simpleExprs = Util.concat(exprs(this.simpleExprs), exprs(exprs));
		}
		public void assignReturnType(CG.Type returnType) {
			this.returnType = returnType;
		}
		public void assignCValues(CValue... args) {
			// A null argument keeps the current values; otherwise the new ones are appended and
			// the sum is recomputed over all values. For example, counts 2 and 3 give 5.
			this.cvals = args == null ? this.cvals : Util.concat(this.cvals, args);
			
			cvalsModificationCount = 0;
			for (final CValue cval : this.cvals) {
				cvalsModificationCount += cval.getModificationCount();
			}
		}

		@Override
		public CG.Type getReturnType() {
			return returnType;
		}

		@Override
		public CMethodArguments getCallSiteArgument() {
			return new MethodArguments();
		}
	}

	public DataClassMethodDecl(Class<?> ret, String name, int modifiers, CG.Type[] simpleTypes, CType[] types,
			final int maxRealArguments, CG.ClassDecl enclosingClass) {
		super(ret, name, modifiers, simpleTypes, types, maxRealArguments, enclosingClass);
	}

	public DataClassMethodDecl(Class<?> ret, String name, int modifiers, CG.Type[] simpleTypes,
			CType[] types, final int maxRealArguments, CG.ClassDecl enclosingClass, boolean allowRefactoring, boolean ignoreSimpleTypes) {
		super(ret, name, modifiers, simpleTypes,types, maxRealArguments, enclosingClass, allowRefactoring, ignoreSimpleTypes);
	}

	public Type getType() {
		return dataClassGen.getType();
	}

	public DataClassGen getDataClassGen() {
		return dataClassGen;
	}

	@Override
	protected void setupMethodDecl(String name, int modifiers, CG.Type[] simpleTypes,
			CType[] types, final int maxRealArguments, boolean allowRefactoring) {
		// Builds the data class from the types and one VarDecl per simple type. The method is
		// declared with dc first and the simple parameters after it, and its body context is
		// created on the enclosing class.
		dataClassGen = DataClassCache.createSharedDataClass(types);
		this.modifiers = modifiers;
		this.simpleDecls = new VarDecl[simpleTypes.length];
		for (int i = 0; i < this.simpleDecls.length; ++i) {
			this.simpleDecls[i] = new VarDecl(simpleTypes[i]);
		}
		
		this.dcArgDecl = new VarDecl(DataClassBase.class, "dc");
		this.dcArgDecl.setFinal();
		
		this.method = new MethodDecl(name, modifiers, getReturnType(),
				allowRefactoring, Util.concat(this.dcArgDecl, this.simpleDecls));
		this.block = new GenerationContext(getMethod(),getEnclosingClass());
	}

	@Override
	protected void setupMethodDecl(String name, int modifiers, CG.Type[] simpleTypes,
			CType[] types, final int maxRealArguments) {
		// Same steps as the overload above, without the allowRefactoring flag.
		dataClassGen = DataClassCache.createSharedDataClass(types);
		this.modifiers = modifiers;
		this.simpleDecls = new VarDecl[simpleTypes.length];
		for (int i = 0; i < this.simpleDecls.length; ++i) {
			this.simpleDecls[i] = new VarDecl(simpleTypes[i]);
		}
		
		this.dcArgDecl = new VarDecl(DataClassBase.class, "dc");
		this.dcArgDecl.setFinal();
		
		this.method = new MethodDecl(name, modifiers, getReturnType(),
				Util.concat(this.dcArgDecl, this.simpleDecls));
		this.block = new GenerationContext(getMethod(),getEnclosingClass());
	}

	private Expr getCastedDecl() {
		// On first use, inserts a final dcCast local holding dc cast to the data class type at the
		// start of the method. Abstract methods get no such local, so null is returned for them.
		if (dcCastDecl == null && ! Modifier.isAbstract(modifiers)) {
			dcCastDecl = new VarDecl(dataClassGen.getType(), "dcCast", this.dcArgDecl
				.cast(dataClassGen.getType()));
			dcCastDecl.setFinal();

			method.insertFirst(dcCastDecl);
		}
		return dcCastDecl;
	}

	public Expr[] getSimpleDecls() {
		return simpleDecls;
	}

	public void pushBlock(StmtContainer newBlock) {
		block = block.push(newBlock);
	}

	public GenerationContext getBody() {
		return block;
	}

	public CValue[] getCArgs() {
		// The first call also forces creation of the dcCast local.
		if (cargs == null) {
			cargs = dataClassGen.getValues(getCastedDecl());
		}
		return cargs;
	}

	public CType[] getCTypes() {
		return dataClassGen.getTypes(); 
	}

	public CG.MethodDecl getMethod() {
		return method;
	}

	public CMethodDecl subMethod(final Class<?> returnType, final String name, final int modifiers,
			final ClassDecl enclosingClass, CG.Type... simpleTypes) {
		return MethodFactory.newDecl(returnType,
				name, modifiers, simpleTypes, getCTypes(), enclosingClass, false);
	}

	@Override
	public CMethodArguments getInputArgs() {
		return new MethodArguments();
	}

	@Override
	public CMethodCallSite createCallSite(final GenerationContext genCtxt, CValue[] args,
										  CG.Expr... simpleArgs) {
		// Pass-through needs the property on and the values to be exactly the fields of one
		// instance; otherwise an AssignAllCallSite is built.
		if (CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_ALLOW_PASSTHROUGH) { 
			CG.Expr dcArg = recoverArgFromCValues(dataClassGen, args);
			if (dcArg != null) {
				return new PassThroughCallSite(simpleArgs, dcArg, CG.Type.forClass(getReturnType()));
			}
		} 
		
		AssignAllCallSite site = new AssignAllCallSite();
		site.assignCValues(args);
		site.assignSimpleExprs(simpleArgs);
		site.assignReturnType(CG.Type.forClass(getReturnType()));
		return site;
	}

	public CMethodCallSite createCallSite(final GenerationContext genCtxt,
            							  CMethodArguments args,
										  CG.Expr... simpleArgs) {
		// Unless the arguments ignore simple fields, their simple expressions come before
		// simpleArgs. For example, [x] and [y] give [x, y].
		simpleArgs = args.ignoreSimpleFields() ? exprs(simpleArgs) : Util.concat(exprs(args.getSimpleExprs()), exprs(simpleArgs));
		if (CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_ALLOW_PASSTHROUGH
			&& args instanceof DataClassMethodArguments) {
			final DataClassMethodArguments inputArgs = (DataClassMethodArguments) args;
			if (inputArgs.sameDataClass(dataClassGen)) {
				return new PassThroughCallSite(simpleArgs, inputArgs.getDataClassInstance(genCtxt),
						CG.Type.forClass(getReturnType()));				
			}
		}
			
		// Falls back to copying the values, keeping the merged simple arguments.
		return createCallSite(genCtxt, args.getCValues(), simpleArgs);
	}

	public CMethodCallSite createCallSite() {
		return new AssignAllCallSite();
	}

	@Override
	public void assign(GenerationContext genCtxt, DataClassGen otherDataClassGen, Expr otherInstance) {
		final DataClassMethodArguments thisMethodArgs = (DataClassMethodArguments) getInputArgs();
		// With the same data class the whole dc object is assigned; otherwise fields are set one
		// by one from this method's values.
		if (thisMethodArgs.sameDataClass(otherDataClassGen)) {
			otherDataClassGen.callAssign(genCtxt, otherInstance, dcArgDecl);
		} else {
			otherDataClassGen.callSetFields(genCtxt, otherInstance, new CExprList(thisMethodArgs.getCValues()), true);
		}
	}

	/**
	 * Returns the data class instance whose fields are exactly the given values,
	 * or null if the values don't all come from one such instance.
	 */
	public static CG.Expr recoverArgFromCValues(DataClassGen dataClassGen, CValue... args) {
		// The count of values must equal the data class's and be nonzero.
		if(dataClassGen.getValueCount() != args.length || args.length == 0) {
			return null;
		}

		// Only a sanitized selected field can be traced back to its owning object. That object is
		// the candidate, and every value must equal its field at the same index. For example,
		// [o.f0, o.f1] yields o, but [o.f0, p.f1] yields null.
		if (args[0] instanceof DataClassSantizedSelectedField) {
			DataClassSantizedSelectedField arg = (DataClassSantizedSelectedField) args[0];
			CG.Expr ret = arg.getTargetObject();
			DataClassSanitizedGen argDataClass = arg.getDataClass();
			if(argDataClass.getValueCount() != dataClassGen.getValueCount()) {
				return null;
			} 
				
			for (int i = 0; i < args.length; i++) {
				CValue other = dataClassGen.getValue(ret, i);
				if (!other.exprEquals(args[i])) {
					return null;
				}
			}
			return ret;
		} else {
			return null;
		}
	}

	/** The expressions as an Expr[] (empty for null), which other expressions can be added to. */
	private static Expr[] exprs(Expr[] exprs) {
		return exprs == null ? new Expr[0] : Arrays.copyOf(exprs, exprs.length, Expr[].class);
	}
}
