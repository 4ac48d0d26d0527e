/*
 * Builds method declarations for generated classes, and wraps CValue arguments so they can be
 * passed into those methods. Every newDecl overload ends in a DataClassMethodDecl. The shorter
 * overloads fill in defaults: a void return, CG.Type.NO_TYPES for the simple parameters, a Schema
 * turned into CType[] by CUtil.toCTypes, and false for ignoreSimpleTypes. Most of them go through
 * the seven-argument overload, which also turns refactoring on. toMethodArgs returns the
 * CValueMethodArguments wrapper. A caller stashes those arguments as fields of an object and later
 * unstashes them as field reads on that object.
 */
package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;

@SkipForCodeGenComments
public class MethodFactory
{
    /**
     * Carries arguments only as CValues, with no plain CG expressions. Stashing and unstashing
     * move them through fields of a generated class.
     */
    private static final class CValueMethodArguments implements CMethodArguments
    {
        private final CValue[] args;

        /**
         * Built on the first stashArguments call, one field per argument with that argument's
         * type, and reused on every later call. It stays null until then, so unstashArguments must
         * only follow a stash.
         */
        private CFieldDecl[] fields;

        private CValueMethodArguments(CValue[] args)
        {
            this.args = args;
        }

        @Override
        public CG.Expr[] getSimpleExprs()
        {
            // Null, not an empty array, signals that this wrapper has no simple expressions;
            // callers read getCValues instead.
            return null;
        }

        @Override
        public CValue[] getCValues()
        {
            return args;
        }

        @Override
        public void stashArguments(CG.ClassDecl clazz,
                                   CG.Expr obj,
                                   GenerationContext block)
        {
            // Creating the field declarations once keeps their identity stable, so the field
            // selections made in unstashArguments match the fields that were assigned.
            if (fields == null) {
                fields = new CFieldDecl[args.length];
                for (int i = 0; i < args.length; i++) {
                    fields[i] = new CFieldDecl(args[i].getType(), 0);
                }
            }

            // Each call adds every field to the given class and then, in the given block, assigns
            // argument i into field i of obj. The index order ties each value to its field.
            for (int i = 0; i < args.length; i++) {
                fields[i].add(clazz);
                fields[i].select(obj).assignFrom(block, args[i]);
            }
        }

        @Override
        public CMethodArguments unstashArguments(CG.Expr obj,
                                                 CG.StmtContainer block)
        {
            // Only reads are built here: for each index, a selection of field i on obj. With two
            // stashed arguments the result holds obj's field 0 and field 1, in that order.
            CValue[] unstashed = new CValue[args.length];
            for (int i = 0; i < args.length; i++) {
                unstashed[i] = fields[i].select(obj);
            }
            // The new wrapper has its own fields still null, so it must be stashed itself before
            // it can be unstashed.
            return new CValueMethodArguments(unstashed);
        }

        @Override
        public CG.Expr getDataClassInstance(GenerationContext genCtxt)
        {
            // Gets a data class shared among callers with the same argument types, declares a
            // fresh variable of it named from "args", and fills its fields from the arguments. The
            // variable is returned as the expression that stands for the whole argument list.
            DataClassGen gen = DataClassCache.createSharedDataClass(CUtil.toCTypes(args));
            CG.VarDecl decl = gen.newVarDecl(CG.unique("args"));
            genCtxt.add(decl);
            gen.callSetFields(genCtxt, decl, new CExprList(args));
            return decl;
        }

        @Override
        public boolean ignoreSimpleFields()
        {
            return false;
        }
    }

    private MethodFactory()
    {
    }

    public static CMethodDecl newDecl(Class<?> ret,
                                      String name,
                                      int modifiers,
                                      Schema schema,
                                      CG.ClassDecl enclosingClass)
    {
        // Keeps the caller's return type, but gives no simple parameter types, turns on
        // refactoring and keeps simple types.
        return newDecl(ret, name, modifiers, CG.Type.NO_TYPES,
                       CUtil.toCTypes(schema), enclosingClass, false);
    }

    public static CMethodDecl newDecl(Class<?> ret,
                                      String name,
                                      int modifiers,
                                      CType[] types,
                                      CG.ClassDecl enclosingClass)
    {
        return newDecl(ret, name, modifiers, CG.Type.NO_TYPES, types,
                       enclosingClass, false);
    }

    public static CMethodDecl newDecl(String name,
                                      int modifiers,
                                      CG.Type[] simpleTypes,
                                      Schema schema,
                                      CG.ClassDecl enclosingClass,
                                      boolean ignoreSimpleTypes)
    {
        return newDecl(void.class, name, modifiers, simpleTypes,
                       CUtil.toCTypes(schema), enclosingClass, ignoreSimpleTypes);
    }

    public static CMethodDecl newDecl(String name,
                                      int modifiers,
                                      CG.Type[] simpleTypes,
                                      Schema schema,
                                      CG.ClassDecl enclosingClass)
    {
        return newDecl(void.class, name, modifiers, simpleTypes,
                       CUtil.toCTypes(schema), enclosingClass, false);
    }

    public static CMethodDecl newDecl(String name,
                                      int modifiers,
                                      Schema schema,
                                      CG.ClassDecl enclosingClass)
    {
        return newDecl(void.class, name, modifiers, CG.Type.NO_TYPES,
                       CUtil.toCTypes(schema), enclosingClass, false);
    }

    /**
     * Unlike the other short overloads, this one passes the caller's allowRefactoring flag on,
     * rather than a fixed true.
     */
    public static CMethodDecl newDecl(String name,
                                      int modifiers,
                                      boolean allowRefactoring,
                                      Schema schema,
                                      CG.ClassDecl enclosingClass)
    {
        return newDecl(void.class, name, modifiers, CG.Type.NO_TYPES,
                       CUtil.toCTypes(schema), enclosingClass, allowRefactoring, false);
    }

    public static CMethodDecl newDecl(String name,
                                      int modifiers,
                                      CType[] types,
                                      CG.ClassDecl enclosingClass)
    {
        return newDecl(void.class, name, modifiers, CG.Type.NO_TYPES, types,
                       enclosingClass, false);
    }

    public static CMethodDecl newDecl(Class<?> ret,
                                      String name,
                                      int modifiers,
                                      CG.Type[] simpleTypes,
                                      Schema schema,
                                      CG.ClassDecl enclosingClass)
    {
        // The assert fires only when assertions are enabled; otherwise a null class reaches the
        // constructor as it is.
        assert enclosingClass != null : "Enclosing class is null";
        // Uses the constructor without the refactoring and ignore-simple-types flags, so whatever
        // defaults that constructor applies hold here.
        return new DataClassMethodDecl(ret, name, modifiers, simpleTypes,
                                       CUtil.toCTypes(schema), 0,
                                       enclosingClass);
    }

    public static CMethodDecl newDecl(Class<?> ret,
                                      String name,
                                      int modifiers,
                                      CG.Type[] simpleTypes,
                                      CType[] types,
                                      CG.ClassDecl enclosingClass,
                                      boolean ignoreSimpleTypes)
    {
        // Refactoring is always allowed through this overload; callers who need to turn it off use
        // the eight-argument form.
        return newDecl(ret, name, modifiers, simpleTypes, types, enclosingClass, true, ignoreSimpleTypes);
    }

    public static CMethodDecl newDecl(Class<?> ret,
                                      String name,
                                      int modifiers,
                                      CG.Type[] simpleTypes,
                                      CType[] types,
                                      CG.ClassDecl enclosingClass,
                                      boolean allowRefactoring,
                                      boolean ignoreSimpleTypes)
    {
        assert enclosingClass != null : "Enclosing class is null";
        return new DataClassMethodDecl(ret, name, modifiers, simpleTypes,
                                       types, 0, enclosingClass, allowRefactoring,
                                       ignoreSimpleTypes);
    }

    /**
     * The array is stored as given, so the arguments keep the order of the call.
     */
    public static CMethodArguments toMethodArgs(CValue... args)
    {
        return new CValueMethodArguments(args);
    }
}
