package com.melnodor.sb.codegen;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

public final class CG {
    static final Map<Type, Expr> m;

    public interface VarsContainer {
        void refactorLocalVars(RefactorContext ctxt);
    }

    public interface Refactorable {
        void refactor(RefactorContext ctxt);
    }

    public interface StmtContainer {
        void add(Stmt stmt);

        void insertFirst(Stmt stmt);

        Collection<Stmt> getStatements();

        boolean isEmpty();

        void addComment(String comment);

        void accept(StatementContainerVisitor v);

        void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic);
    }

    public interface StatementContainerVisitor {
        void visit(Stmt stmt);

        void reset();
    }

    public abstract static class Stmt {
        protected Location location = JaninoUtil.getLocation();

        /**
         * Adds this comment to the list of comments to be written at the location. Has
         * no effect unless the location is a stack frame location.
         */
        public void addComment(final String comment) {
            if (location instanceof JaninoUtil.StackFrameLocations) {
                final JaninoUtil.StackFrameLocations loc = (JaninoUtil.StackFrameLocations) location;
                loc.addComment(comment);
            }
        }

        /** Create equivalent Janino block statement */
        public abstract Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt)
                                                      throws CompileException;

        @Override
        public String toString() {
            try {
                // A throwaway optimization context is used for rendering. If rendering fails,
                // Object's default string is returned.
                return createBlockStatement(new OptimizationContext("dummy")).toString();
            }
            catch (final CompileException ex) {
                return super.toString();
            }
        }
        /**
         * If set to true this statement will be retained in its parent's statements
         * list.
         */
        private boolean stayInParent = false;


        public void markStayInParent() {
            stayInParent = true;
        }

        public abstract void refactorStatement(final RefactorContext context,
                                               final Type type,
                                               final CG.Expr ins,
                                               final boolean isStatic);

        private boolean alreadyRefactored = false;

        /* package */final void refactored() {
            alreadyRefactored = true;
        }

        /* package */final boolean isRefactored() {
            return alreadyRefactored;
        }

        public boolean stayInParent() {
            return stayInParent;
        }

        private Expr retVal = null;

        private boolean hasReturn = false;

        /**
         * Only the first non-null value is kept, and later calls are ignored. A null argument
         * still sets hasReturn but leaves the slot open for a later value.
         */
        public void setRetVal(final Expr expr) {
            if (retVal != null) {
                return;
            }
            hasReturn = true;
            retVal = expr;
        }

        public boolean hasReturn() {
            return hasReturn;
        }

        public Expr getRetVal() {
            return retVal;
        }
    }

    /**
     * Sequence of statements whose elements are flattened into the statements of
     * its container; it cannot generate a block statement by itself.
     */
    public static class StmtSequence extends Stmt implements StmtContainer, Refactorable, VarsContainer {
        private List<Stmt> elements;
        private boolean refactoredVars = false;

        public StmtSequence() {
            this(new ArrayList<Stmt>(2));
        }

        private StmtSequence(final List<Stmt> elements) {
            this.elements = elements;
        }

        @Override
        public void refactorStatement(final RefactorContext context,
                                      final Type type,
                                      final CG.Expr ins,
                                      final boolean isStatic) {
            refactored();
            // Elements already refactored, for example through another container, are skipped so
            // that each is refactored once.
            for (final Stmt st : elements) {
                if (!st.isRefactored()) {
                    st.refactorStatement(context, type, ins, isStatic);
                }
            }
        }

        @Override
        public void refactorLocalVars(final RefactorContext ctxt) {
            // The guard makes the pass run once. Block-level variables of this sequence are
            // handled first, then nested sequences each run their own pass.
            if (!refactoredVars) {
                Block.doRefactorLocalVars(ctxt, elements);
                for (final Stmt s : elements) {
                    if (s instanceof StmtSequence) {
                        ((StmtSequence) s).refactorLocalVars(ctxt);
                    }
                }
                refactoredVars = true;
            }
        }

        @Override
        public void refactor(final RefactorContext ctxt) {
            // doRefactor returns a new list, which replaces the elements.
            elements = Block.doRefactor(ctxt, elements, this, false);
        }

        @Override
        public void add(final Stmt stmt) {
            if (stmt != null) {
                elements.add(stmt);
                return;
            }
            throw new IllegalArgumentException("Statement cannot be null");
        }

        @Override
        public void insertFirst(final Stmt stmt) {
            if (stmt != null) {
                elements.add(0, stmt);
                return;
            }
            throw new IllegalArgumentException("Statement cannot be null");
        }

        @Override
        public boolean isEmpty() {
            return elements.isEmpty();
        }

        @Override
        public void accept(final StatementContainerVisitor v) {
            for (final Stmt st : elements) {
                v.visit(st);
            }
        }

        /** Returns the statements, with nested sequences expanded in place */
        @Override
        public Collection<Stmt> getStatements() {
            // The flattening is recursive and yields a new list, so changes to the result do not
            // affect this sequence.
            final List<Stmt> res = new ArrayList<Stmt>();
            for (final Stmt s : elements) {
                if (s instanceof StmtSequence) {
                    final StmtSequence ss = (StmtSequence) s;
                    res.addAll(ss.getStatements());
                    continue;
                }
                res.add(s);
            }
            return res;
        }

        @Override
        public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt)
                                                      throws CompileException {
            // A sequence has no block form of its own; its container must expand it through
            // getStatements.
            throw new RuntimeException("StmtSequence.createBlockStatement() called directly");
        }
    }

    public static class StaticMethodCall extends Expr {
        protected final String methodName;
        protected final Type calleeType;
        protected Expr[] exprs;

        public StaticMethodCall(final Type calleeType,
                                final String method,
                                final Expr... exprs) {
            this.calleeType = calleeType;
            methodName = method;
            this.exprs = exprs;
            // These checks run after the fields are set and only when assertions are enabled.
            assert calleeType != null;
            assert method != null;
            assert exprs != null;
            assert ! Arrays.asList(exprs).contains(null);
        }

        public StaticMethodCall(final Class calleeClass,
                                final String method,
                                final Expr... exprs) {
            this(Type.forClass(calleeClass), method, exprs);
            final Method[] methods = calleeClass.getMethods();
            for (final Method m : methods) {
                // The check matches only public methods, which are the ones getMethods returns, by
                // name, static modifier and argument count. Parameter types are not compared, and
                // any varargs overload of the name passes whatever the count.
                if (BitOps.isSet(m.getModifiers(), Modifier.STATIC) &&
                        method.equals(m.getName()) &&
                        (m.getParameterTypes().length == exprs.length || m.isVarArgs())) {
                    return;
                }
            }
            throw new RuntimeException(MessageFormat.format(
                                                            "{0}.{1} of arity {2} could not be found",
                                                            calleeClass.getName(),
                                                            method,
                                                            exprs.length));
        }

        public void refactorStatement(final RefactorContext context,
                                      final Type type,
                                      final CG.Expr ins,
                                      final boolean isStatic) {
            refactored();
            if (exprs != null) {
                for (final Expr expr:exprs) {
                    if (!expr.isRefactored()) {
                        expr.refactorStatement(context, type, ins, isStatic);
                    }
                }
            }
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
            return new Java.MethodInvocation(location,
                                             new Java.AmbiguousName(location, calleeType.getComponents(opCtxt)),
                                             methodName,
                                             JaninoUtil.convertToRvalues(exprs, opCtxt));
        }
    }

    /**
     * Reference to a static variable of a class.
     */
    public static class StaticVarRef extends Expr{
        private final Type containingType;
        private final String var;

        public StaticVarRef(final Type containingType, final String var) {
            this.containingType = containingType;
            this.var = var;
        }

        public void refactorStatement(final RefactorContext context,
                                      final Type type,
                                      final CG.Expr ins,
                                      final boolean isStatic) {
        }

        public StaticVarRef(final Class<?> containingClass, final String var) {
            this(Type.forClass(containingClass), var);
            try {
                // getField finds only public fields, so a non-public field is reported as missing,
                // as is a SecurityException.
                Field field = containingClass.getField(var);
                if(! BitOps.isSet(field.getModifiers(), Modifier.STATIC))
                    throw new RuntimeException(MessageFormat.format("{0}.{1} is not static",
                            containingClass.getName(), var));
            } catch (final SecurityException e) {
                throw new RuntimeException(MessageFormat.format("{0}.{1} does not exists",
                        containingClass.getName(), var));
            } catch (final NoSuchFieldException e) {
                throw new RuntimeException(MessageFormat.format("{0}.{1} does not exists",
                        containingClass.getName(), var));
            }
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) {
            // For example, components [com, x, Foo] with var BAR give the name com.x.Foo.BAR.
            final String[] subComp = containingType.getComponents(opCtxt);
            final String[] components = new String[subComp.length+1];
            System.arraycopy(subComp, 0, components, 0, subComp.length);
            components[subComp.length] = var;
            return new Java.AmbiguousName(location, components);
        }
    }

    /**
     * Expression that translates to a class literal (for instance, the way to
     * access a Class object for MyClass would be MyClass.class in java).
     */
    public static class ClassLiteralRef extends Expr {

        public final Type type;

        /** Create a CG.Expr that wraps a class literal. */
        public ClassLiteralRef(final Type type) {
            this.type = type;
        }

        /** Create a CG.Expr that wraps a class literal. */
        public ClassLiteralRef(final Class<?> type) {
            this.type = Type.forClass(type);
        }

        @Override
        public void refactorStatement(final RefactorContext context,
                                      final Type type,
                                      final Expr ins,
                                      final boolean isStatic) {
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) {
            return new Java.ClassLiteral(location,
                                         type.getFullyQualifiedTypeName(opCtxt).toType());
        }

    }

    /**
     * Return a CG.Expr referencing this enum constant.
     */
    public static EnumRef enumRef(final Enum e) {
        return new EnumRef(e);
    }

    /** Shortcut method, wrapping the enum references in {@code EnumSet.of()} */
    public static Expr enumSet(final Enum... e) {
        // EnumSet.of has no zero-argument form, so an empty array would produce a call that does
        // not compile.
        assert (e.length > 0);
        final Expr[] exprs = new Expr[e.length];
        for (int i = 0; i < e.length; i++) {
            exprs[i] = enumRef(e[i]);
        }
        // The reflection check passes for any count because EnumSet.of has a varargs overload.
        return new StaticMethodCall(EnumSet.class, "of", exprs);
    }

    /**
     * Creates a Java enumeration reference.
     */
    public static class EnumRef extends Expr {

        /** The enumeration to reference. */
        public final Enum enumeration;
        public final Type containingType;

        public EnumRef(final Enum enumeration) {
            this.enumeration = enumeration;
            containingType = Type.forClass(enumeration.getClass());
        }

        @Override
        public void refactorStatement(final RefactorContext context,
                                      final Type type,
                                      final Expr ins,
                                      final boolean isStatic) {
        }
        
        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) {
            final String[] subComp = containingType.getComponents(opCtxt);
            int length = subComp.length;
            // Constants with bodies are anonymous classes (numbered); use the enclosing enum type
            if(containingType.getLastComponent().matches("\\d+")) {
                // For example, components [p, E, 1] for constant NAME drop the trailing "1" and
                // give p.E.NAME rather than p.E.1.NAME.
                length--;
            }
            final String[] components = new String[length+1];
            System.arraycopy(subComp, 0, components, 0, length);
            components[length] = enumeration.name();
            return new Java.AmbiguousName(location, components);
        }
    }

    /** Points to this, accessible in the expression */
    public static final class This extends Expr {
        private final Type localType;
        //Set when refactored: the instance and type this reference is redirected to
        private Expr redirectedIns = null;
        private Type redirectedType = null;

        public This() {
            localType = null;
        }

        public This(final Class clazz) {
           this(Type.forClass(clazz));
        }

        public void refactorStatement(final RefactorContext context,
                                      final Type type,
                                      final CG.Expr ins,
                                      final boolean isStatic) {
           // Refactoring only records the target instance and type; createRValue reads them later,
           // so the redirection takes effect only if refactoring runs before code generation.
           refactored();
           redirectedIns = ins;
           redirectedType = type;
        }

        public This(final Type type) {
            super(type);
            assert (type != null);
            localType = type;
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
           // Without an explicit type, the reference is the redirected instance if refactoring set
           // one, or else a plain this.
           if(localType == null) {
              if(redirectedIns != null)
                 return redirectedIns.createRValue(opCtxt);
              else
                 return new Java.ThisReference(location);
           }
           else {
              if(redirectedIns != null) {
                 if(localType.equals(redirectedType)) {
                    return redirectedIns.createRValue(opCtxt);
                 } else if (redirectedType.toString().startsWith(localType.toString())) {
                    // Reached when the redirected type's name begins with this reference's own
                    // type name, as for a nested type of it. The outer instance is then read from
                    // the field named by RefactorContext.getOuterVarName() on the redirected
                    // instance. Otherwise the code falls through to a qualified this.
                    return new FieldRef(redirectedIns, RefactorContext.getOuterVarName()).createRValue(opCtxt);
                 }
              }
              return new Java.QualifiedThisReference(location,
                     JaninoUtil.convertType(localType, opCtxt));
           }
        }

        @Override
        public Type getType() {
            // Without an explicit type, the inherited type is used.
            return (localType != null) ? localType : super.getType();
        }
    }

    public static final class Throw extends Stmt {

        final public Expr expr;

        public Throw(final Class clazz, final String msg) {
            this(clazz, CG.literal(msg));
        }

        /**
         * The generated code formats the message at run time with MessageFormat.format, passing
         * the expressions as an Object array.
         */
        public Throw(final Class clazz, final String format, final Expr... exprs) {
            this(clazz,
                 new StaticMethodCall(MessageFormat.class,
                                      "format",
                                      CG.literal(format),
                                      new NewArray(Object[].class, exprs)));
        }

        public Throw(final Class clazz, final Expr... exprs) {
            this(new New(clazz, exprs));
        }

        public Throw(final Expr expr) {
            this.expr = expr;
        }

        public void refactorStatement(final RefactorContext context,
                                      final Type type,
                                      final CG.Expr ins,
                                      final boolean isStatic) {
            refactored();
            if (!expr.isRefactored()) {
                expr.refactorStatement(context, type, ins, isStatic);
            }
        }

        @Override
        public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt)
                                                      throws CompileException {
            return new Java.ThrowStatement(location, expr.createRValue(opCtxt));
        }
    }

    /**
     * Top class declaration of the main class; it is its own main class.
     */
    public static final class MainClassDecl extends TopClassDecl implements CompilationUnit.Compilable {
        /**
         * Creates the main ClassDecl with the given superclass.
         */
        public MainClassDecl(final Type type, final int modifiers, final Class<?> superClass) {
            this(type, modifiers, Type.forClass(superClass));
        }

        /**
         * Creates the main ClassDecl with the given supertype.
         */
        public MainClassDecl(final Type type, final int modifiers, final Type superType) {
            super(type, modifiers, superType, null);
            // The superclass constructor receives null for the main class, because this does not
            // exist yet; it is assigned here instead.
            mainClass = this;
        }
        /**
         * Creates the main ClassDecl without a supertype.
         */
        public MainClassDecl(final Type type, final int modifiers) {
            this(type, modifiers, (Type)null);
        }

   }
    /**
     * Top-level class declaration, which can carry other compilables into its
     * compilation unit.
     */
    public static class TopClassDecl extends ClassDecl implements CompilationUnit.Compilable {
        public static final TopClassDecl PRE_GENNED = new TopClassDecl(null, 0, (MainClassDecl)null);

        private final List<CompilationUnit.Compilable> associatedCompilables = new ArrayList<CompilationUnit.Compilable>();
        protected MainClassDecl mainClass;

        public TopClassDecl(final Type type, final int modifiers, final MainClassDecl mainClass) {
           this(type, modifiers, null, mainClass);
        }

        public TopClassDecl(final Type type,
                            final int modifiers,
                            final Type superclass,
                            final MainClassDecl mainClass) {
            super(type, modifiers, superclass, 0);
            this.mainClass = mainClass;
        }

        /**
         * Adds another compilable object to the compilation unit to which this ClassDecl
         * instance belongs.
         */
        public void addAssociatedCompilable(final CompilationUnit.Compilable compilable) {
            assert (compilable != null);
            // Duplicates are rejected only when assertions are enabled. Otherwise the same
            // compilable is added again.
            assert !associatedCompilables.contains(compilable) : Msg.format("CompilationUnit already has: {0}",
                                                                            compilable.getName());
            associatedCompilables.add(compilable);
        }

        public void addToCompilationUnit(final CompilationUnit compUnit) {
            // This declaration is added to the unit before its associated compilables.
            compUnit.addTopClassDecl(this);
            compUnit.addAll(associatedCompilables);
        }

        @Override
        public TopClassDecl getTopClassDecl() {
            return this;
        }

        public MainClassDecl getMainClassDecl() {
            return mainClass;
        }

        @Override
        public String toString() {
            return type.toString();
        }

        /** Converts this top class decl to its compilation unit */
        public Java.CompilationUnit createCompilationUnit(
                final OptimizationContext opCtxt)
                throws CompileException {
            final String file = CGUtil.classNameToPath(type.getName(), ".java");
            final Java.CompilationUnit compUnit = new Java.CompilationUnit(file);

            // A type without a package gets no package declaration.
            if (type.getPackage() != null) {
                compUnit.setPackageDeclaration(new Java.PackageDeclaration(location, type.getPackage()));
            }

            final Java.AbstractTypeDeclaration typeDecl = createTypeDeclaration(opCtxt);
            // The cast holds because createTypeDeclarationImpl creates only package-member class
            // or interface declarations.
            compUnit.addPackageMemberTypeDeclaration((Java.PackageMemberTypeDeclaration) typeDecl);

            // Imports are read only after the type declaration is built, so any that the context
            // gathered while building it are included.
            for(final Java.CompilationUnit.ImportDeclaration importDecl : opCtxt.getImports()) {
               compUnit.addImportDeclaration(importDecl);
            }

            return compUnit;
        }

        @Override
        protected Java.AbstractTypeDeclaration createTypeDeclarationImpl(
                final OptimizationContext opCtxt)
                throws CompileException {
            Java.AbstractTypeDeclaration decl = null;
            // An interface declaration takes no superclass, so superclass is not used on this
            // path.
            if (isInterface()) {
                decl = new Java.PackageMemberInterfaceDeclaration(
                        location,
                        CGUtil.buildComment(location),
                        JaninoUtil.convertModifiersAndAnotations(modifiers, getAnnotations(), opCtxt, location),
                        type.getLastComponent(),
                        null,
                        JaninoUtil.convertTypes(interfaces, opCtxt));
            } else {
                decl = new Java.PackageMemberClassDeclaration(
                        location,
                        CGUtil.buildComment(location),
                        JaninoUtil.convertModifiersAndAnotations(modifiers, getAnnotations(), opCtxt, location),
                        type.getLastComponent(),
                        null,
                        JaninoUtil.convertType(superclass, opCtxt),
                        JaninoUtil.convertTypes(interfaces, opCtxt));
            }

            return decl;
        }
    }
        /**
     * Represents a TRY-CATCH block.
     * 
     * Statements of the try block go to {@link #block}; {@link #add(Stmt)} is not
     * supported. To add a statement to a catch block, a specific catch block must
     * be first requested, e.g.:
     * 
     * <pre>
     * Try tryIt=...
     * 
     * VarDecl e=new VarDecl(MyException.class);
     * tryIt.addCatch(e).add(new Throw(RuntimeException.class,"wrapping",e.ref()));
     * 
     * if(condition) tryIt.getFinallyBlock().add(stmt);
     * </pre>
     */
    public static class Try extends Stmt implements StmtContainer, Refactorable {

        /** Try block */
        public final Block block;
        /** Contains potential finally block */
        private Block finallyBlock;
        /** List of catch blocks */
        private final LinkedHashMap<Type, CatchBlock> exceptions = new LinkedHashMap<Type, CatchBlock>(2);

        public Try() {
            block = new Block();
            finallyBlock = null;
            //The finally block is created on demand by getFinallyBlock().
        }

        public void refactorStatement(final RefactorContext context,
                                      final Type type,
                                      final CG.Expr ins,
                                      final boolean isStatic) {
            refactored();
            if (!block.isRefactored()) {
                block.refactorStatement(context, type, ins, isStatic);
            }
            for (final CatchBlock catchBlock : exceptions.values()) {
                if (!catchBlock.isRefactored()) {
                    catchBlock.refactorStatement(context, type, ins, isStatic);
                }
            }
            if (finallyBlock!=null && !finallyBlock.isRefactored()) {
            	finallyBlock.refactorStatement(context, type, ins, isStatic);
            }
        }

        public void refactor(final RefactorContext ctxt) {
            // pushParent and popParent bracket the nested refactoring, so this Try is the parent
            // while its blocks are refactored.
            ctxt.pushParent(this);
            // The try block is refactored with the caught exception types. Each catch block gets
            // its own exception variable, no exceptions, and a name numbered in insertion order:
            // catch_block0, catch_block1, and so on.
            block.refactor(ctxt.push(null, exceptions.keySet(), "try_block"));
            int i = 0;
            for (final CatchBlock cb : exceptions.values()) {
                cb.refactor(ctxt.push(new VarDecl[] { cb.getException() },
                                      RefactorContext.EMPT_EXCEPTION,
                                      "catch_block" + i++));
            }
            if (finallyBlock != null) {
               // The finally block reuses the enclosing context instead of pushing a new one.
               finallyBlock.refactor(ctxt);
            }
            ctxt.popParent(this);
        }

        public Block getFinallyBlock() {
            // The finally block is created on first request, so a Try whose finally block is never
            // requested has none.
            if(finallyBlock==null) {
                finallyBlock = new Block();
            }
            return finallyBlock;
        }


        /**
         * A finally block that exists but is empty counts the same as no finally block, so it is
         * never emitted.
         */
        private boolean emptyFinallyBlock() {
            return (finallyBlock == null) || finallyBlock.isEmpty();
        }

        public static class CatchBlock extends Block {

            private final VarDecl exception;

            CatchBlock(final VarDecl exception) {
                this.exception = exception;
            }

            public VarDecl getException() {
                return exception;
            }
        }

        public CatchBlock addCatch(final Class<? extends Throwable> clazz, final String name) {
            return addCatch(new VarDecl(clazz, name));
        }

        public CatchBlock addCatch(final VarDecl decl) {
            final CatchBlock catchBlock = new CatchBlock(decl);
            // Each exception type may have only one catch block; a second one for the same type
            // raises IllegalStateException.
            if (exceptions.put(decl.type, catchBlock) == null)
                return catchBlock;
            throw new IllegalStateException(Msg.format("Multiple catch blocks for exception type {0}",
                                                       decl.type));
        }

        /** Catch the exception and rethrow it wrapped in a RuntimeException */
        public void promoteToRuntime(final Class<? extends Throwable> exception) {
            promoteException(exception, RuntimeException.class);
        }

        /** Catch the exception and rethrow it wrapped in the given exception type */
        public void promoteException(final Class<? extends Throwable> from, final Class<? extends Throwable> to, final Expr... exprs) {
            final VarDecl v = new VarDecl(from);
            // The caught exception is appended as the last constructor argument. For example,
            // promoteToRuntime(IOException.class) produces a catch of IOException whose body
            // throws new RuntimeException(e).
            addCatch(v).add(new Throw(to, (Expr[]) Util.concat(exprs, new Expr[] { v.ref() })));
        }

        /** Catch the exception and log it as an error */
        public void logException(final Class<? extends Throwable> exception) {
            final VarDecl var=new VarDecl(exception);
            addCatch(var).add(new StaticMethodCall(
            		Msg.class, "error", var));
        }

        @Override
        public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt)
                                                      throws CompileException {
            // With no catch clauses and no finally statements, the try block is emitted on its
            // own, because a try statement without catch or finally is not valid Java.
            if (exceptions.isEmpty() && emptyFinallyBlock())
                return block.createBlockStatement(opCtxt);

            final List<Java.CatchClause> catches = new ArrayList<Java.CatchClause>();
            for (final CatchBlock cbs : exceptions.values()) {
                catches.add(new Java.CatchClause(location,
                                                 cbs.exception.getParameterDeclarator(opCtxt),
                                                 cbs.createBlockStatement(opCtxt)));
            }
            return new Java.TryStatement(location,
                                         block.createBlockStatement(opCtxt),
                                         catches,
                                         emptyFinallyBlock() ? null: finallyBlock.createBlockStatement(opCtxt));
        }

        @Override
        public void add(final Stmt stmt) {
            // Try-block statements go through block; catch and finally statements go through
            // addCatch and getFinallyBlock.
            throw new UnsupportedOperationException("not supported for Try()");
        }

        @Override
        public void insertFirst(final Stmt stmt) {
            block.insertFirst(stmt);
        }

        @Override
        public void accept(final StatementContainerVisitor v) {
            // Only the try block's statements are visited. Catch and finally blocks are not passed
            // to the visitor.
            for (final Stmt st : block.getUnExpandedStatements()) {
                v.visit(st);
            }
        }

        @Override
        public Collection<Stmt> getStatements() {
           // Only statements of the try block are returned. Catch and finally blocks are not
           // included.
           return block.getStatements();
        }

        @Override
        public boolean isEmpty() {
           // Only the try block is checked, so a Try with catch clauses but an empty try block
           // reports empty.
           return block.isEmpty();
        }
    }


}
