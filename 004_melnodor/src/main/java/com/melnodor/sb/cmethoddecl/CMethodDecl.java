/*
 * Sets out a generated method whose typed CValue arguments travel alongside optional extra
 * "simple" parameters. A caller either copies CValues into a call or passes through arguments it
 * already received. Both forms go through a CMethodCallSite obtained from createCallSite, which
 * then emits the call. The method body is built through getBody, and pushBlock moves it into a
 * nested statement container. addToDeclaration places the finished method into a Janino type
 * declaration.
 */
package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.ClassPart;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;

import java.util.Set;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public interface CMethodDecl extends ClassPart {

	MethodDecl getMethod();

	CG.MethodCall callCopyArgs(GenerationContext block, CG.Expr obj, final CValue[] cexprs,
							   CG.Expr... simpleArgs);
	
	/** Call this method from an enclosed method, passing through the same arguments.
	 * 
	 */
	CG.MethodCall callPassThrough(GenerationContext block,
                                         CG.Expr obj,
                                         CMethodArguments methodArgs,
                                         CG.Expr... simpleArgs);

	String getName();

	CG.Expr[] getSimpleDecls();

	CG.Expr getSimpleDecl(int index);

	/**
	 * Binds each field of the tuple item's schema to the matching argument value, position by
	 * position.
	 */
	public void defineFields(GenerationContext genCtxt, TupleItem newoutTI);

	Class getReturnType();

	/**
	 * Later statements go into the nested container until another push.
	 */
	void pushBlock(StmtContainer newBlock);

	CValue[] getCArgs();
	
	CType[] getCTypes();

	GenerationContext getBody();

	public ClassDecl getEnclosingClass();
	
	@Override
	public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException;

	Set<Type> getThrows(); 
	
	CMethodDecl addThrows(Class<? extends StreamBaseException> clazz);

	CMethodDecl addThrows(Set<? extends Type> throwables);
	/**
	 * The data-class implementation gives the sub-method this method's CTypes, so calls passing
	 * these inputs can take the pass-through path.
	 */
	CMethodDecl subMethod(Class<?> returnType, String name, final int modifiers,
			final ClassDecl enclosingClass, Type... simpleTypes);
	CMethodArguments getInputArgs();
	public CMethodCallSite createCallSite(GenerationContext genCtxt, CValue[] args, CG.Expr... simpleArgs);
	public CMethodCallSite createCallSite(GenerationContext ctxt, CMethodArguments methodArgs,
                                          CG.Expr... simpleArgs);

	/**
	 * Returns a call site with no arguments or simple expressions yet.
	 */
	public CMethodCallSite createCallSite();

	/**
	 * Copies this method's input values into otherInstance, an instance of otherDataClassGen's
	 * class.
	 */
	public void assign(GenerationContext genCtxt, DataClassGen otherDataClassGen, CG.Expr otherInstance);

}
