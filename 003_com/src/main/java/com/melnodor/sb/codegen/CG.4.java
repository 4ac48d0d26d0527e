package com.melnodor.sb.codegen;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

/**
 * Holder for the code-generation node types; each node turns itself into Janino syntax-tree
 * objects through createRValue, createBlockStatement or addToDeclaration.
 */
public final class CG {

    public static final Expr Null;

    private static final Expr INT_0;


    /**
     * Calls the superclass implementation of a method; once a target object
     * has been set, the call goes to that object instead.
     */
    public static class SuperMethodCall extends MethodCall {
        public SuperMethodCall(String methodName, Expr... args) {
            super((Expr) null, methodName, args);
        }

                public Java.Rvalue createRValue(OptimizationContext opCtxt)
                throws CompileException {
            Java.Rvalue rValue;
            // The target object starts out null and can be filled in by
            // MethodCall.refactorStatement with the context instance; the call then becomes an
            // ordinary call on that object instead of a super call.
            if (object != null) {
                rValue = new Java.MethodInvocation(location, object
                        .createRValue(opCtxt),
                        methodName,
                        JaninoUtil.convertToRvalues(args, opCtxt));
            } else {
                rValue = new Java.SuperclassMethodInvocation(location,
                        methodName,
                        JaninoUtil.convertToRvalues(args, opCtxt));
            }

            return rValue;
        }
    }


    public interface StmtContainer {
        public void add(Stmt stmt);

        public void insertFirst(Stmt stmt);

        public Collection<Stmt> getStatements();

        public boolean isEmpty();

        public void addComment(String comment);

        public void accept(StatementContainerVisitor visitor);
        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable);
    }


    public interface StatementContainerVisitor {
        public void visit(Stmt stmt);

        public void reset();
    }


    public interface ClassPart {
        public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext optimizationContext) throws CompileException;
    }

    public static class MethodCall extends Expr {
        protected final String methodName;
        protected Expr object;
        protected final Expr[] args;

        public MethodCall(Expr object, String methodName, Expr... args) {
            this(object, methodName, (Type) null, args);
        }

        public MethodCall(Expr object,
                          String methodName,
                          Type returnType,
                          Expr... args) {
            super(returnType);
            this.object = object;
            this.methodName = methodName;
            this.args = args;
            // Constructor calls of the form this(...) and super(...) are rejected here because
            // they have to be the first statement of a constructor body, which addToDeclaration
            // handles on its own.
            if (methodName.equals("this"))
                throw new Error("please use CG.CallThis");
            if (methodName.equals("super"))
                throw new Error("please use CG.CallSuper");

            assert (args != null);
            for (int i = 0; i < args.length; i++)
                assert (args[i] != null) : Msg.format("On method: {0}, argument {1} is null",
                                                      methodName,
                                                      i);
        }


        public MethodCall(String methodName, Expr... args) {
            this(null, methodName, args);
        }

        public MethodCall(String method) {
            this(null, method, Expr.EMPTY_EXPR_ARRAY);
        }

        public MethodCall(Expr object, String method) {
            this(object, method, Expr.EMPTY_EXPR_ARRAY);
        }

        public String getName() {
            return methodName;
        }

        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable) {
            // The node is marked before its children are visited, and each child is skipped once
            // marked, so a subexpression shared by several nodes is refactored only once.
            this.refactored();

            if (object != null) {
                if (!object.isRefactored()) {
                    object.refactorStatement(ctxt, variableType, contextInstance, repeatable);
                }
            } else if (contextInstance != null) {
                object = contextInstance;
            }

            if (args != null) {
                for (Expr arg : args) {
                    if (!arg.isRefactored())
                        arg.refactorStatement(ctxt, variableType, contextInstance, repeatable);
                }
            }

        }

        public Expr cast(Type type) {
            return new Cast(type, this);
        }

        public Expr cast(Class clazz) {
            return new Cast(clazz, this);
        }

        public String toString() {
            return methodName + "(...)";
        }

        public Java.Rvalue createRValue(OptimizationContext opCtxt)
                throws CompileException {
            return new Java.MethodInvocation(location,
                    this.object == null ? null : this.object.createRValue(opCtxt),
                    methodName, JaninoUtil.convertToRvalues(args, opCtxt));
        }
    }


    public static class ClassInitializerBlock implements ClassPart, StmtContainer  {
        private final Block block = new Block();
        private final boolean isStaticBlock;
        private static final Location location = JaninoUtil.getLocation();

        public ClassInitializerBlock(boolean isStatic) {
            this.isStaticBlock = isStatic;
        }

        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable) {
        }

        public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException {
            // Only class declarations take initializer blocks; interfaces and any other kind of
            // type declaration fail with a CompileException.
            if (decl instanceof Java.ClassDeclaration) {
                Java.AbstractClassDeclaration classDecl = (Java.AbstractClassDeclaration)decl;

                Java.Initializer init = new Java.Initializer(location,
                                                             isStaticBlock,
                                                             block.createBlockStatement(opCtxt));

                classDecl.addInitializer(init);
            } else {
                throw new CompileException("Class initializers can only be added to classes", location);
            }
        }

        //
        // StmtContainer
        //
        public void add(Stmt stmt) {
            block.add(stmt);
        }

        public void accept(StatementContainerVisitor v) {
            // Visitors see the statements as they were added, before expansion, whereas
            // getStatements returns the expanded form.
            for (Stmt st : block.getUnExpandedStatements()) {
                v.visit(st);
            }
        }

        public Collection<Stmt> getStatements() {
            return block.getStatements();
        }


        public void insertFirst(Stmt stmt) {
            block.insertFirst(stmt);
        }

        public boolean isStatic() {
            return isStaticBlock;
        }

        public boolean isEmpty() {
            return block.isEmpty();
        }

        public void addComment(String c) {
            block.addComment(c);
        }
    }

    public static class CtorMethodDecl extends MethodDecl {

        public CtorMethodDecl(ClassDecl classDecl, int modifier, VarDecl... arguments) {
            // The constructor is named after the last component of the class type, and its null
            // return type is what addToDeclaration later reads as "build a constructor".
            super(classDecl.type.getLastComponent(), modifier, (Type)null, false, arguments);
        }

    }

    public static class MethodDecl implements ClassPart, StmtContainer  {
        private final Block block;
        public final VarDecl[] args;
        public final int modifiers;
        public final String name;
        public final Type retType;
        private final Set<Type> exceptions = new HashSet<Type>(1);
        private final boolean allowRefactoring;

        private Location location = JaninoUtil.getLocation();

        private static List<Method> getAllMethodsIncludingProtected(Class<?> clazz) {
            List<Method> ret = new ArrayList<Method>();
            while (clazz != null) {
                ret.addAll(Arrays.asList(clazz.getDeclaredMethods()));
                clazz = clazz.getSuperclass();
            }
            return ret;
        }

        public static MethodDecl override(Class<?> clazz, String method) {
            return MethodDecl.override(clazz, method, true, 0);
        }

        public static MethodDecl override(Class<?> clazz, String method, boolean allowRefactoring) {
            return MethodDecl.override(clazz, method, allowRefactoring, 0);
        }

        public static MethodDecl override(Class<?> clazz, String method, boolean allowRefactoring, int mods) {
            Method over = null;
            // Declared methods of the class and of every superclass are searched, including
            // private ones, but interfaces are not. Overloads and a method redeclared further up
            // the chain both count as candidates, so the name must occur exactly once in that
            // chain.
            for (Method m : getAllMethodsIncludingProtected(clazz)) {
                if (m.getName().equals(method)) {
                    if (over != null) {
                        throw new RuntimeException(MessageFormat.format("Attempting to override {0}.{1} but there are multiple candidates", clazz.getName(), method));
                    }
                    over = m;
                }
            }
            if (over == null) {
                throw new RuntimeException(MessageFormat.format("Attempting to override {0}.{1} but there are no candidates", clazz.getName(), method));
            }
            return MethodDecl.override(over, allowRefactoring, mods);
        }

        public static MethodDecl override(Class<?> clazz, String method, Class<?>... args) {
            try {
                // getDeclaredMethod looks only in clazz itself and not in its superclasses; a
                // missing method surfaces as an unchecked RuntimeException.
                Method over = clazz.getDeclaredMethod(method, args);
                return MethodDecl.override(over);
            } catch (SecurityException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        public static MethodDecl override(Method m) {
            return override(m, true, 0);
        }

        public static MethodDecl override(Method m, boolean allowRefactoring, int mod) {
            Class<?>[] args = m.getParameterTypes();
            VarDecl[] decls = new VarDecl[args.length];
            for (int i = 0; i < args.length; i++) {
                // Parameters get positional names p_0, p_1, ..., so generated bodies refer to them
                // by index.
                String name = "p_" + i;
                decls[i] = new VarDecl(args[i], name);
            }
            // PUBLIC is always OR-ed in, so an overridden protected method comes out public; Java
            // allows an override to widen access.
            MethodDecl decl = new MethodDecl(m.getName(),
                                             Modifier.PUBLIC | mod,
                                             m.getReturnType(),
                                             allowRefactoring,
                                             decls);
            // The declared checked exceptions are copied so that the generated body may throw what
            // the overridden method may throw.
            for (Class<?> ex : m.getExceptionTypes()) {
                decl.addThrows(ex);
            }
            return decl;
        }

        public VarDecl getArg(int i) {
            return args[i];
        }

        public MethodDecl(String name, int modifiers, Class<?> ret) {
            this(name, modifiers, ret, true, new VarDecl[0]);
        }

        public MethodDecl(String name, int modifiers, Class<?> ret, boolean allowRefactoring) {
              this(name, modifiers, ret, allowRefactoring, new VarDecl[0]);
        }

        public MethodDecl(String name, int modifiers, Class<?> ret, VarDecl ... args) {
            this(name, modifiers, ret, true, args);
        }

        public MethodDecl(String name, int modifiers, Class<?> ret, boolean allowRefactoring, VarDecl ... args) {
            this(name, modifiers, ret == null? null : Type.forClass(ret), allowRefactoring, args);
        }

        public MethodDecl(String name, int modifiers, Type ret, VarDecl ... args) {
            this(name, modifiers, ret, true, args);
        }

        public MethodDecl(String name, int modifiers, Type ret, boolean allowRefactoring, VarDecl ... args) {
            this.name = name;
            this.modifiers = modifiers;
            this.retType = ret;

            // A null argument array is treated as no parameters.
            this.args = args == null? new VarDecl[0] : args;
            this.block = new Block(name, retType);
            this.allowRefactoring = allowRefactoring;

            for (int i = 0; i < this.args.length; i++) {
                assert args[i] != null : "got null value for method params at index " + i;
            }
        }


        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable) {
            if (!block.isRefactored())
                block.refactorStatement(ctxt, variableType, contextInstance, repeatable);
        }

        // Refactors the body with a context that has already been fully prepared.
        private void refactorWithPreparedContext(RefactorContext ctxt) {
            block.refactor(ctxt.setTop(null, block));
        }

        public void refactor(RefactorContext ctxt) {
            assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : this;

            if (!canRefactor()) {
                Msg.debug("Refactoring not supported for method " + getMethodDetails());
                return;
            }

            try {
                Msg.debug("Refactoring method " + getMethodDetails());

                // The arguments, exceptions and name are pushed before the signature and body are
                // set as the top of the context. A RefactorException is rethrown with the method
                // details attached.
                block.refactor(ctxt.push(this.args,
                                         this.exceptions,
                                         name).setTop(prepMethSig(),
                                                      block));
            } catch (RefactorException e) {
                throw new RefactorException("Error refactoring method " + getMethodDetails(), e);
            }
        }

        private String prepMethSig() {
            // In case of empty args, just use the method name
            if (args == null || args.length == 0) {
                return name;
            } else {
                // For overloads, the parameter type names are each followed by '_'. For example,
                // types named int and long give the seed "int_long_", and the result is name + "_"
                // + MD5 of that seed.
                final StringBuilder seed = new StringBuilder();

                for (VarDecl arg : args) {
                    seed.append(arg.type.name).append('_');
                }
                return name + "_" + CGUtil.getMD5(seed.toString());
            }
        }

        private boolean canRefactor() {
            if (!allowRefactoring) {
                return false;
            } else {
                // Constructors (null or NULL return type) are never refactored.
                return retType != null && retType != Type.NULL;
            }
        }

        public MethodDecl addThrows(Class<?> clazz) {
            return addThrows(Type.forClass(clazz));
        }

        public MethodDecl addThrows(Collection<? extends Type> throwables) {
            exceptions.addAll(throwables);
            return this;
        }

        public Set<Type> getThrows() {
            return exceptions;
        }

        public String toString() {
            return this.name;
        }

        /**
         * Used only to build debug and error text.
         */
        private String getMethodDetails() {
            StringBuilder builder = new StringBuilder();
            if (BitOps.isSet(modifiers, Modifier.PUBLIC)) {
                builder.append("public ");
            }

            if (BitOps.isSet(modifiers, Modifier.PRIVATE)) {
                builder.append("private ");
            }

            if (BitOps.isSet(modifiers, Modifier.PROTECTED)) {
                builder.append("protected ");
            }

            if (BitOps.isSet(modifiers, Modifier.STATIC)) {
                builder.append("static ");
            }

            if (BitOps.isSet(modifiers, Modifier.FINAL)) {
                builder.append("final ");
            }

            // Constructors have no return type, so nothing is printed in its place.
            builder.append(retType == null ? "" : retType).append(" ");
            builder.append(name).append(" ");
            builder.append(Arrays.toString(args));

            return builder.toString();
        }

        private MethodDecl addThrows(Type type) {
            exceptions.add(type);
            return this;
        }

        public MethodCall call(Expr obj) {
            return new MethodCall(obj, name);
        }

        public MethodCall call(Expr obj, Expr... exprs) {
            return new MethodCall(obj, name, exprs);
        }

        /**
         * Use for overrides.
         *
         * @param exprs CG arguments to pass to super call.
         */
        public void callSuper(Expr... exprs) {
            this.block.add(new SuperMethodCall(name, exprs));
        }

        @Override
        public void addComment(String comment) {
            // Comments are kept only when the location can hold them; with any other Location they
            // are dropped.
            if (this.location instanceof JaninoUtil.StackFrameLocations) {
                ((JaninoUtil.StackFrameLocations)this.location).addComment(comment);
            }
        }
        //
        // ClassPart
        //
        public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt)
                throws CompileException {
            int adjustedModifiers = modifiers;
            // Methods placed in an interface are implicitly abstract, so they must have an empty
            // block and get a null body below.
            if (Modifier.isInterface(decl.getModifierFlags())) {
                adjustedModifiers |= Modifier.ABSTRACT;
            }


            if (Modifier.isAbstract(adjustedModifiers)) {
                assert block.isEmpty() :
                    MessageFormat.format("abstract method {0}.{1} has a non-empty block",
                                         decl,
                                         name);
            }

            List<Java.BlockStatement> body = new ArrayList<Java.BlockStatement>();
            Java.ConstructorInvocation ci = null;
            // A constructor invocation is pulled out of the statement list because Janino takes it
            // as a separate argument of the constructor declarator. It must come first and occur
            // at most once.
            for (Stmt s : block.getStatements()) {
                if (s instanceof CallConstructor) {
                    assert ci == null && body.isEmpty();
                    ci = ((CallConstructor) s).createBlockStatement(opCtxt);
                } else {
                    Java.BlockStatement bs = s.createBlockStatement(opCtxt);
                    // Statements that produce no Janino statement are left out of the body.
                    if (bs != null)
                        body.add(bs);
                }
            }

            boolean isVarargs = JaninoUtil.isVarargs(adjustedModifiers);
            // A null or NULL return type means a constructor; the enclosing declaration must be a
            // named class whose name matches this method's name.
            if (retType == null || retType == Type.NULL) {
                assert decl instanceof Java.NamedClassDeclaration;
                Java.NamedClassDeclaration classDecl = (Java.NamedClassDeclaration) decl;
                assert classDecl.getName().equals(name);

                Java.ConstructorDeclarator cons = new Java.ConstructorDeclarator(
                        location,
                        CGUtil.buildComment(location),
                        JaninoUtil.convertModifiersAndAnotations(adjustedModifiers),
                        JaninoUtil.convertToFormalParameters(location, args, opCtxt, isVarargs),
                        JaninoUtil.convertTypes(exceptions, opCtxt),
                        ci,
                        body);

                classDecl.addConstructor(cons);
            } else {
                // A this(...) or super(...) call is only valid inside a constructor.
                assert ci == null;
                Java.MethodDeclarator method = new Java.MethodDeclarator(
                        location,
                        CGUtil.buildComment(location),
                        JaninoUtil.convertModifiersAndAnotations(adjustedModifiers),
                        null,
                        JaninoUtil.convertType(retType, opCtxt),
                        name,
                        JaninoUtil.convertToFormalParameters(location, args, opCtxt, isVarargs),
                        JaninoUtil.convertTypes(exceptions, opCtxt),
                        Modifier.isAbstract(adjustedModifiers) ? null : body);

                decl.addDeclaredMethod(method);
            }
        }

        public void add(Stmt stmt) {
            this.block.add(stmt);
        }

        public void accept(StatementContainerVisitor v) {
            for (Stmt st : block.getUnExpandedStatements()) {
                v.visit(st);
            }
        }

        public Collection<Stmt> getStatements() {
            return block.getStatements();
        }

        public void insertFirst(Stmt stmt) {
            this.block.insertFirst(stmt);
        }

        public boolean isEmpty() {
            return this.block.isEmpty();
        }

        public void setLocation(Location location) {
            this.location = location;
        }
    }


    /**
     * A {@code CG} expression for constructing a new object.
     */
    public static class New extends Expr {
        /**
         * When set, the instance is created as enclosing.new Inner(...).
         */
        private Expr enclosingClass = null;
        private Expr[] args;

        public New(Type type) {
            this(type, Expr.EMPTY_EXPR_ARRAY);
        }

        public New(Type type, Expr... args) {
            super(type);
            // Unlike the Class-based constructors, the Type-based forms require a non-null
            // argument array.
            Util.assertNotNull(args);
            this.args = args;
        }

        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable) {
            this.refactored();
            for (Expr arg : args) {
                if (!arg.isRefactored())
                    arg.refactorStatement(ctxt, variableType, contextInstance, repeatable);
            }
        }

        /**
         * Creates an inner class instance qualified by the given enclosing instance.
         */
        public New(Expr enclosingClass, Type type, Expr... args) {
            super(type);
            Util.assertNotNull(args);
            this.args = args;
            this.enclosingClass = enclosingClass;
        }

        public New(Class clazz) {
            this(clazz, Expr.EMPTY_EXPR_ARRAY);
        }

        public New(Class clazz, boolean isVararg, Expr... args) {
            super(clazz);
            this.args = args;
            // Only public constructors are checked, and only by argument count, not by argument
            // types. A varargs constructor accepts any count when isVararg is true.
            Constructor[] constructors = clazz.getConstructors();
            for (Constructor<?> c : constructors) {
                if (c.getParameterTypes().length == args.length
                    || (c.isVarArgs() && isVararg)) {
                    return;
                }
            }

            throw new RuntimeException(MessageFormat.format("No constructor for {0} has {1} arguments",
                                                            clazz.getSimpleName(), args.length));
        }

        public New(Class clazz, Expr... args) {
            this(clazz, false, args);
        }

        /**
         * Creates an inner class instance qualified by the given enclosing instance.
         */
        public New(Expr enclosingClass, Class clazz, Expr... args) {
            super(clazz);
            // This form skips the constructor check done by New(Class, boolean, Expr...).
            this.args = args;
            this.enclosingClass = enclosingClass;
        }

        public Java.Rvalue createRValue(OptimizationContext opCtxt)
                throws CompileException {
            // With an enclosing instance, the unqualified class name is used
            // unless generating bytecode
            return new Java.NewClassInstance(
                    location,
                    enclosingClass == null ? null
                        : enclosingClass.createRValue(opCtxt),
                    (enclosingClass != null
                         && CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD != CompilerProperties.Codegen.GenerationMethod.bytecode)
                        ? JaninoUtil.getLastComponent(getType(), opCtxt)
                        : JaninoUtil.convertType(getType(), opCtxt),
                    JaninoUtil.convertToRvalues(args, opCtxt));
        }
    }

    /**
     * A CG expression for creating a new array.
     */
    public static class NewArray extends Expr {
        private Expr[] exprs;
        private Expr length;

        public NewArray(Type type, Expr[] exprs) {
            super(type);
            this.exprs = exprs;
            this.length = null;
        }

        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable) {

        }

        public NewArray(Class componentType, Expr lengthExpr) {
            this(Type.forClass(componentType), lengthExpr);
        }

        public NewArray(Class arrayType, Expr[] exprs) {
            this(Type.forClass(arrayType), exprs);
            assert arrayType.isArray();
        }

        public NewArray(Class arrayType, Collection<Expr> exprs) {
            this(Type.forClass(arrayType),
                 exprs.toArray(new Expr[exprs.size()]));
        }

        public NewArray(Type componentType, Expr lengthExpr) {
            // The component type is wrapped once, so a component type of int[] gives an expression
            // type of int[][].
            super(componentType.array());
            this.exprs = null;
            this.length = lengthExpr;
        }

        public Java.Rvalue createRValue(OptimizationContext opCtxt)
            throws CompileException {

            Type base = getType();
            // The number of array dimensions is counted down to the element type. For example,
            // int[][] gives base int and bracketsCount 2.
            int bracketsCount = 0;
            while (base.isArray()) {
                base = base.arrayBaseType();
                bracketsCount++;
            }

            // For a length-only array of int[][], this yields new int[len][]: one sized dimension
            // plus bracketsCount - 1 empty bracket pairs.
            if (exprs == null) {
                // Only the outermost dimension gets a length; the remaining
                // dimensions are left unsized.
                return new Java.NewArray(
                    location,
                    JaninoUtil.convertType(base, opCtxt),
                    new Java.Rvalue[] { length.createRValue(opCtxt) },
                    /*bracketCount*/ bracketsCount - 1);
            }
            // Initializer lists are only built for one-dimensional arrays.
            assert bracketsCount == 1 : bracketsCount;

            return JaninoUtil.convertToInitializedArray(
                location, opCtxt, (base.array()), JaninoUtil
                    .convertToRvalues(exprs, opCtxt));
        }
    }

    public static final class Null extends Expr {
        public Null() {
            super(Type.NULL);
        }

        protected Expr toType(Type type) {
            // Converting null to any type leaves the expression, and its NULL type, unchanged.
            return this;    //Null to an Object, the Type stays the same
        }

        public String toString() {
            return "null";
        }

        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable) {

        }

        public Java.Rvalue createRValue(OptimizationContext opCtxt) {
            return new Java.NullLiteral(location, "null");
        }
    }


    public static abstract class Op extends Expr {

        // GT(arg, INT_0)
        public final static Expr GT_0(Expr arg) {
            return GT(arg, INT_0);
        }

        // LT(arg, INT_0)
        public final static Expr LT_0(Expr arg) {
            return LT(arg, INT_0);
        }

        public final static Expr EQ_0(Expr arg) {
            return EQ(INT_0, arg);
        }

        public final static Expr GT(Expr arg1, Expr arg2) {
            return arg1.greaterThan(arg2);
        }

        public final static Expr GTE(Expr arg1, Expr arg2) {
            return arg1.greaterThanOrEqual(arg2);
        }

        public final static Expr LT(Expr arg1, Expr arg2) {
            return arg1.lessThan(arg2);
        }

        public final static class GTE extends RelOp {
            public GTE(Expr left, Expr right) {
                super(">=", left, right);
            }

            /**
             * The negation of >= is <; together with GT to LTE and LT to GTE, this lets a
             * condition be inverted without wrapping it in a NOT.
             */
            protected Expr negate() {
                return new Op.LT(left, right);
            }

            /**
             * Comparisons are evaluated on double values whatever the operand types.
             */
            boolean calculate(double lft, double rgt) {
                return lft >= rgt;
            }
        }

        public final static class GT extends RelOp {
            public GT(Expr left, Expr right) {
                super(">", left, right);
            }

            protected Expr negate() {
                return new Op.LTE(left, right);
            }

            boolean calculate(double lft, double rgt) {
                return lft > rgt;
            }
        }

        public final static class LT extends RelOp {
            public LT(Expr left, Expr right) {
                super("<", left, right);
            }

            protected Expr negate() {
                return new Op.GTE(left, right);
            }

            boolean calculate(double lft, double rgt) {
                return lft < rgt;
            }
        }

    }


    /**
     * Base for a this(...) or super(...) call inside a constructor; MethodDecl.addToDeclaration
     * hands it to Janino as the explicit constructor invocation rather than as a body statement.
     */
    private static abstract class CallConstructor extends Stmt {
        protected Expr[] args;

        protected CallConstructor(Expr[] args) {
            this.args = args;
        }

        /**
         * Only the statement itself is marked; its arguments are not visited here.
         */
        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable) {
            this.refactored();
        }


        public abstract Java.ConstructorInvocation createBlockStatement(OptimizationContext opCtxt) throws CompileException;
    }

    static final Map<Type, CG.Expr> m;

}
