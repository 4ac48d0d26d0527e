/*
 * Holds the parts of a code-generated method declaration that do not depend on how its arguments
 * are laid out. The constructor stores the return type and enclosing class, then hands
 * construction of the underlying MethodDecl to the subclass's setupMethodDecl. Most accessors and
 * the throws handling then delegate to getMethod(). Both call forms build a CMethodCallSite
 * through the subclass's createCallSite and ask it to emit the call. defineFields binds a tuple
 * item's schema fields to the method's CValue arguments.
 */
package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Msg;

import java.util.Set;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

@SkipForCodeGenComments
public abstract class AbstractMethodDecl implements CMethodDecl {
	private final Class ret;
	private final CG.ClassDecl enclosingClass;
	protected final boolean ignoreSimpleTypes;

	public AbstractMethodDecl(Class<?> ret, String name, int modifiers, CG.Type[] simpleTypes,
			CType[] types, final int maxRealArguments, CG.ClassDecl enclosingClass) {
		// Both fields are set before setupMethodDecl because subclass setup reads them through
		// getReturnType and getEnclosingClass.
		this.enclosingClass = enclosingClass;
		this.ret = ret;
		setupMethodDecl(name, modifiers, simpleTypes, types, maxRealArguments);
		// Assigned after setup, so setupMethodDecl always sees false here.
		ignoreSimpleTypes = false;
	}

	public AbstractMethodDecl(Class<?> ret, String name, int modifiers, CG.Type[] simpleTypes,
			CType[] types, final int maxRealArguments, CG.ClassDecl enclosingClass, boolean allowRefactoring, boolean ignoreSimpleTypes) {
		this.enclosingClass = enclosingClass;
		this.ret = ret;
		setupMethodDecl(name, modifiers, simpleTypes, types, maxRealArguments, allowRefactoring);
		// During setupMethodDecl this field still holds its default false; the passed value only
		// takes effect afterwards.
		this.ignoreSimpleTypes = ignoreSimpleTypes;
	}

	/**
	 * Runs inside the superclass constructor, before any subclass field initializers. Subclass
	 * state set here must live in fields without initializers, or those initializers would
	 * overwrite it.
	 */
	protected abstract void setupMethodDecl(String name, int modifiers, CG.Type[] simpleTypes,
			CType[] types, final int maxRealArguments);

	protected abstract void setupMethodDecl(String name, int modifiers, CG.Type[] simpleTypes,
			CType[] types, final int maxRealArguments, boolean allowRefactoring);
	
	@Override
	public abstract CValue[] getCArgs();

	@Override
	public abstract Expr[] getSimpleDecls();

	@Override
	public CG.MethodCall callCopyArgs(GenerationContext block, CG.Expr obj, final CValue[] args,
									  Expr... simpleArgs) {
		// The call site owns the argument handling; this method only picks the target object and
		// block.
		final CMethodCallSite outputs = createCallSite(block, args, simpleArgs);
		return outputs.call(block, obj);
	}

	@Override
	public CG.MethodCall callPassThrough(GenerationContext block, CG.Expr obj,
									     CMethodArguments inputArguments,
									     Expr... simpleFieldInputs) {
		final CMethodCallSite outputs = createCallSite(block, inputArguments, simpleFieldInputs);
		return outputs.call(block, obj);
	}

	@Override
	public CMethodDecl addThrows(Set<? extends Type> throwables) {
		getMethod().addThrows(throwables);
		return this;
	}

	@Override
	public Set<Type> getThrows() {
		return getMethod().getThrows();
	}

	@Override
	public CMethodDecl addThrows(Class<? extends StreamBaseException> clazz) {
		getMethod().addThrows(clazz);
		return this;
	}

	@Override
	public CG.Expr getSimpleDecl(int index) {
		return getSimpleDecls()[index];
	}

	@Override
	public String getName() {
		return getMethod().name;
	}

	@Override
	public void defineFields(GenerationContext genCtxt, TupleItem item) {
		defineFields(genCtxt, item, getCArgs());
	}
	/**
	 * Binds argument i to schema field i on the item's tuple handle. For example, fields (a, b)
	 * with cargs [x, y] define a as x and b as y. The assertion requires one value per field; with
	 * assertions off, the loop runs over cargs.length unchecked.
	 */
	public static void defineFields(GenerationContext genCtxt, TupleItem item, CValue[] cargs) {
		Schema schema = item.getSchema();
		final int length = cargs.length;
		assert length == schema.getFieldCount() : Msg.format("Length {0}, schema fieldcount {1}", length, schema.getFieldCount());
		for (int index = 0; index < length; ++index) {
			genCtxt.defineField(item.getTupleHandle(), schema.getField(index).getName(), cargs[index]);
		}
	}

	@Override
	public String toString() {
		return "CMethodDecl:" + getMethod();
	}

	@Override
	public Class<?> getReturnType() {
		return ret;
	}

	@Override
	public ClassDecl getEnclosingClass() {
		return enclosingClass;
	}

	@Override
	public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt)
			throws CompileException {
		getMethod().addToDeclaration(decl, opCtxt);
	}
}
