package com.melnodor.sb.codegen;

import com.melnodor.org.apache.commons.codec.digest.DigestUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.ClassLoadUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

/** Class for generating Java code as Janino syntax trees. */
public final class CG {
    /**
     * Maps particular boxed numbers to the name of a constant field. DOUBLE and FLOAT literals
     * found here are emitted as a field access on Double or Float instead of a literal. Lookups
     * use the boxed equals, so a Double never matches a Float key, NaN matches a NaN key, and 0.0
     * and -0.0 are different keys.
     */
    private static final Map<Number, String> objectToRep;

    // ////////////////////////////////////////////////////////////
    // Other public inner classes
    // ////////////////////////////////////////////////////////////

    public interface StmtContainer {
        public void add(Stmt expr);

        public void insertFirst(Stmt stmt);

        public Collection<Stmt> getStatements();

        public boolean isEmpty();

        public void refactorStatement(RefactorContext context, Type type,
                                      Expr ins, boolean isStatic);

        public void addComment(String comment);

        public void accept(StatementContainerVisitor visitor);

    }

    public static interface Assignable {
        public Stmt assign(Expr e);
    }

    /**
     * A type identified only by its dotted name. Equality and hashing use the name alone, so the
     * creator, the cached class and the type promise never affect equality.
     */
    public static final class Type {
        static interface RvalueCretor {
            Java.Rvalue createRvalue(OptimizationContext opCtxt, final Location location,
                                     final Object literalValue);
        }

        private static final String ARRAY_SUFFIX = "[]";

        public static final Type[] NO_TYPES = new Type[0];

        /**
         * Per-thread cache of Type instances, keyed by type name and by class name.
         */
        private static ThreadLocal<Map<String, Type>> typeCache = new ThreadLocal<Map<String, Type>>() {
            @Override
            protected synchronized Map<String, Type> initialValue() {
                return new HashMap<String, Type>();
            }
        };

        public static final Type BOOLEAN = forClass(Boolean.TYPE,
                new RvalueCretor() {
                    @Override
                    public Java.Rvalue createRvalue(OptimizationContext ctxt, final Location location,
                                                    final Object literalValue) {
                        return new Java.BooleanLiteral(location, (((Boolean) literalValue)).booleanValue() ? "true"
                                : "false");
                    }
                });
        public static final Type BYTE = forClass(Byte.TYPE,
                new RvalueCretor() {
                    @Override
                    public Java.Rvalue createRvalue(OptimizationContext ctxt, final Location location,
                                                    final Object literalValue) {
                        return new Java.Cast(location,
                                JaninoUtil.convertType(BYTE, ctxt),
                                new Java.IntegerLiteral(location, objectToString(literalValue)));
                    }
                });
        public static final Type CHAR = forClass(Character.TYPE,
                new RvalueCretor() {
                    @Override
                    public Java.Rvalue createRvalue(OptimizationContext ctxt, final Location location,
                                                    final Object literalValue) {
                        return new Java.CharacterLiteral(location,
                                literalValue == null ? "" : processString("'",
                                        literalValue.toString()));
                    }
                });
        private static final String[] DOUBLE_NAME = new String[] { "Double" };
        public static final Type DOUBLE = forClass(Double.TYPE,
                new RvalueCretor() {
                    @Override
                    public Java.Rvalue createRvalue(OptimizationContext ctxt, final Location location,
                                                    final Object literalValue) {
                        final String constName = objectToRep.get(literalValue);
                        if (constName != null) {
                            return new Java.FieldAccessExpression(location, new Java.ReferenceType(location,
                                    DOUBLE_NAME, null), constName);
                        }
                        if (literalValue != null && literalValue instanceof Double) {
                            return new Java.FloatingPointLiteral(location, objectToString(literalValue));
                        }
                        throw new StreamBaseRuntimeException("Rvalue for type DOUBLE cannot be created from object \""
                                + literalValue + "\" of type " + (literalValue == null ? "null" : literalValue.getClass()));
                    }
                });
        private static final String[] FLOAT_NAME = new String[] { "Float" };
        public static final Type FLOAT = forClass(Float.TYPE,
                new RvalueCretor() {
                    @Override
                    public Java.Rvalue createRvalue(OptimizationContext ctxt, final Location location,
                                                    final Object literalValue) {
                        final String constName = objectToRep.get(literalValue);
                        if (constName != null) {
                            return new Java.FieldAccessExpression(location, new Java.ReferenceType(location,
                                    FLOAT_NAME, null), constName);
                        }
                        if (literalValue != null && literalValue instanceof Float) {
                            return new Java.FloatingPointLiteral(location, objectToString(literalValue) + "F");
                        }
                        throw new StreamBaseRuntimeException("Rvalue for type FLOAT cannot be created from object \""
                                + literalValue + "\" of type " + (literalValue == null ? "null" : literalValue.getClass()));
                    }
                });
        public static final Type INT = forClass(Integer.TYPE,
                new RvalueCretor() {
                    @Override
                    public Java.Rvalue createRvalue(OptimizationContext ctxt, final Location location,
                                                    final Object literalValue) {
                        return new Java.IntegerLiteral(location, objectToString(literalValue));
                    }
                });
        public static final Type LONG = forClass(Long.TYPE,
                new RvalueCretor() {
                    @Override
                    public Java.Rvalue createRvalue(OptimizationContext ctxt, final Location location,
                                                    final Object literalValue) {
                        return new Java.IntegerLiteral(location, objectToString(literalValue) + "L");
                    }
                });
        public static final Type SHORT = forClass(Short.TYPE,
                new RvalueCretor() {
                    @Override
                    public Java.Rvalue createRvalue(OptimizationContext ctxt, final Location loc,
                                                    final Object literalValue) {
                        return new Java.IntegerLiteral(loc, objectToString(literalValue));
                    }
                });

        // Some special "primitive" types that like primitives are "constant"
        // and
        // are never modified.
        public static final Type BYTEARRAY = forClass(byte[].class);
        public static final Type VOID = forClass(Void.TYPE);
        public static final Type TIMESTAMP = forClass(Timestamp.class);

        public static final Type NULL = new Type();

        // some common types
        public static final Type STRING = forClass(String.class);
        public static final Type OBJECT = forClass(Object.class);
        public static final Type CLASS = forClass(Class.class);
        public static final Type BLOB = forClass(ByteArrayView.class);
        public static final Type TUPLE = forClass(Tuple.class);
        public static final Type LIST = forClass(List.class);

        public static final Type STRING_ARRAY = forClass(String[].class);
        public static final Type OBJECT_ARRAY = forClass(Object[].class);

        static final Map<Type, Class> PRIMITIVE_CLASSES = new HashMap<Type, Class>();
        static {
            PRIMITIVE_CLASSES.put(BOOLEAN, boolean.class);
            PRIMITIVE_CLASSES.put(BYTE, byte.class);
            PRIMITIVE_CLASSES.put(BYTEARRAY, byte[].class);
            PRIMITIVE_CLASSES.put(CHAR, char.class);
            PRIMITIVE_CLASSES.put(DOUBLE, double.class);
            PRIMITIVE_CLASSES.put(FLOAT, float.class);
            PRIMITIVE_CLASSES.put(INT, int.class);
            PRIMITIVE_CLASSES.put(LONG, long.class);
            PRIMITIVE_CLASSES.put(SHORT, short.class);
            PRIMITIVE_CLASSES.put(VOID, void.class);
        }

        /**
         * The name of the Type (for example "streambase.ByteArrayView".
         */
        private final String name;
        /**
         * The components of the type (package names and type name, array brackets if necessary) for
         * example: { "streambase", "ByteArrayView" } .
         */
        private final List<String> components;;
        /**
         * The optional type creator, if this is a <i>literal</i> type that can be represented by a
         * Java.Rvalue.
         */
        private final RvalueCretor creator;
        /**
         * The runtime class representation for this Type. May be <tt>null</tt>. Set by forClass(),
         * otherwise lazily initialized by toClass().
         */
        private Class<?> clazz;

        /*
         * Type instances are cached per thread by name.
         */
        public static Type forName(String name) {
            // The cache is per thread, so each thread gets its own instance for a name. Those
            // instances are still equal because equality compares names.
            Type t = typeCache.get().get(name);
            if (t == null) {
                t = new Type(name);
                typeCache.get().put(name, t);
            }
            return t;
        }

        /**
         * Returns a fresh instance that is never cached, so it shares no cached class or type
         * promise with the cached instance of the same name.
         */
        public static Type forNameNonCached(String name) {
            return new Type(name);
        }

        public static Type forSuffix(Type ty, String qualifier) {
            // The qualifier is appended directly, with no dot added.
            String tyName = ty.getName() + qualifier;
            return forName(tyName);
        }

        /**
         * Returns the cached Type for a class, creating it with the given literal creator if it is
         * not cached yet.
         */
        public static Type forClass(Class c, RvalueCretor creator) {
            Type t;
            assert c != null;
            // The lookup is by the runtime class name only. If forName was called earlier with the
            // language name, a new instance is still built, and it replaces that cache entry.
            t = typeCache.get().get(c.getName());
            if (t == null) {
                String tn = CGUtil.toJavaLanguageType(c);
                t = new Type(tn, creator);
                t.clazz = c;
                // Stored under both names so forName with the language name and later forClass
                // calls return this instance.
                typeCache.get().put(tn, t);
                typeCache.get().put(c.getName(), t);
            }
            return t;
        }

        public static Type forClass(Class c) {
            return forClass(c, null);
        }

        // /////////////////////
        // Type methods
        // ////////////////////
        public static Type binaryNumericPromotion(Type a, Type b) {
            // Checked widest first: DOUBLE, then FLOAT, then LONG. Every other pair, including
            // non-numeric types, yields INT. For example, BYTE with SHORT gives INT.
            if (a.equals(Type.DOUBLE) || b.equals(Type.DOUBLE)) {
                return Type.DOUBLE;
            }
            if (a.equals(Type.FLOAT) || b.equals(Type.FLOAT)) {
                return Type.FLOAT;
            }
            if (a.equals(Type.LONG) || b.equals(Type.LONG)) {
                return Type.LONG;
            }
            return Type.INT;
        }

        /**
         * Returns int if the argument type is byte, short, char. Returns the argument type otherwise
         * (byte, short, char are subtypes of int)
         */
        public static Type unaryNumericPromotion(Type a) {
            if (a.equals(Type.BYTE) || a.equals(Type.SHORT) || a.equals(Type.CHAR)) {
                return Type.INT;
            }
            return a;
        }

        public static boolean isNumeric(Type a) {
            // BOOLEAN is not numeric.
            return (a.equals(Type.INT) || a.equals(Type.DOUBLE) || a.equals(Type.LONG)
                    || a.equals(Type.BYTE) || a.equals(Type.SHORT) || a.equals(Type.CHAR) || a
                    .equals(Type.FLOAT));
        }

        /** Creates a literal rvalue of this type for the given value. */
        Java.Rvalue createLiteralRValue(OptimizationContext opCtxt, final Location loc,
                                        final Object literalValue) {
            // Only the constants built with a creator (BOOLEAN through SHORT) can produce
            // literals.
            if (creator == null) {
                throw new RuntimeException("Cannot create RValue for type: " + name);
            }

            return creator.createRvalue(opCtxt, loc, literalValue);
        }

        public Type getObjectType() {
            if (this.equals(Type.BOOLEAN)) {
                return forClass(Boolean.class);
            }
            if (this.equals(Type.BYTE)) {
                return forClass(Byte.class);
            }
            // BYTEARRAY maps to the String type.
            if (this.equals(Type.BYTEARRAY)) {
                return forClass(String.class);
            }

            if (this.equals(Type.CHAR)) {
                return forClass(Character.class);
            }
            if (this.equals(Type.DOUBLE)) {
                return forClass(Double.class);
            }
            if (this.equals(Type.FLOAT)) {
                return forClass(Float.class);
            }
            if (this.equals(Type.INT)) {
                return forClass(Integer.class);
            }
            if (this.equals(Type.LONG)) {
                return forClass(Long.class);
            }
            if (this.equals(Type.SHORT)) {
                return forClass(Short.class);
            }

            // If it wasn't a primitive, return this Type.
            if (!isPrimitive()) {
                return this;
            }

            // Reached for VOID, which is listed as primitive but has no object type here.
            throw new IllegalArgumentException(Msg.format(
                    "Don''t know how to turn {0} into an object type.", this));
        }

        private Future<?> typePromise = null;

        public static Type unique(String packageName, String baseName) {
            return unique(packageName + '.' + baseName);
        }

        public Type array() {
            return Type.forName(name + ARRAY_SUFFIX);
        }

        public boolean isArray() {
            return this.name.endsWith(ARRAY_SUFFIX);
        }

        public String getName() {
            return name;
        }

        public Type arrayBaseType() {
            // Works on the name only. For example, "int[][]" gives "int[]".
            if (isArray()) {
                return Type.forName(name.substring(0, name.length() - ARRAY_SUFFIX.length()));
            }

            throw new IllegalArgumentException(Msg.format("The type {0} is not an array.", this));
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof Type && name.equals(((Type) o).name);
        }

        public String getLastComponent() {
            return components.get(components.size() - 1);
        }

        public String[] getComponents(final OptimizationContext opCtxt) {
            // Each call returns a new array. It also registers any pending type promise with the
            // context, so the generated code depends on that type.
            final String[] parts = components.toArray(new String[components.size()]);
            if (typePromise != null) {
                opCtxt.registerTypePromise(typePromise, parts);
            }
            return parts;
        }

        public String getPackage() {
            // For example, "sb.foo.Bar" gives "sb.foo". A single component gives null.
            return components.size() == 1 ? null : CGUtil.join(".", components, 0, components.size() - 1);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        public boolean isPrimitive() {
            return Type.PRIMITIVE_CLASSES.containsKey(this);
        }

        @Override
        public String toString() {
            return name;
        }

        public Java.Type toJaninoType(final Location loc) {
            return new Java.ReferenceType(loc,
                    components.toArray(new String[components.size()]),
                    null);
        }

        /**
         * Static initializers run in textual order, so any Type constructed before the block below
         * finishes, including the constants above, reads 0 here.
         */
        static private final int MAX_PREFIX_LENGTH;
        private static final String DIGEST_SUFFIX = "DIG_";
        private static final int CLASS_FILE_EXT_LENGTH = ".class".length();
        /**
         * SHA-1 rendered as hex is 40 characters.
         */
        private static final int DIGEST_LENGTH = 40;

        static {
            // Splits one file name segment between the nested class names. Each level needs room
            // for a digest, its suffix and a '$' separator, and the whole name needs room for
            // ".class". For example, with a segment limit of 255 and a nesting of 2: 255 - 2*40 -
            // 2*4 - 1 - 6 = 160, halved to 80, minus 5 gives 75. The division truncates.
            int maxPrefixLength = Util.MAX_FILE_PATH_NAME_SEGMENT_LENGTH;

            // the number of characters that each digest takes up
            maxPrefixLength -= CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING
                    * Type.DIGEST_LENGTH;

            // the number of characters that each digest suffix takes up
            maxPrefixLength -= CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING
                    * Type.DIGEST_SUFFIX.length();

            // the number of characters taken up by '$' separating the class
            // components
            maxPrefixLength -= CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING - 1;

            // '.class'
            maxPrefixLength -= Type.CLASS_FILE_EXT_LENGTH;

            // what's left should be split evenly between the nested classes
            maxPrefixLength /= CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING;

            maxPrefixLength -= 5;

            // This check runs only when assertions are enabled.
            assert maxPrefixLength > 0 :
                     "Digesting max prefix length is too short; probably the max class nesting must be reduced (or the digesting scheme needs to be changed)";

            MAX_PREFIX_LENGTH = maxPrefixLength;
        }

        private Type(String name) {
            this(name, null);
        }

        private Type(String name, RvalueCretor creator) {

            components = Util.splitAtDots(name);
            this.creator = creator;

            // Util.splitAtDots supplies the components. Only the last component is ever rewritten.
            final int lastIndex = components.size() - 1;
            final String last = components.get(lastIndex);
            final boolean isArray = last.endsWith(ARRAY_SUFFIX);
            final int baseLastLength = last.length()
                    - (isArray ? ARRAY_SUFFIX.length() : 0);
            String newName;
            // The name is left as is when it has one component, is an array, digesting is turned
            // off, or its last component already ends with the digest suffix. That last case stops
            // an already mangled name from being mangled again. It is also left as is when the
            // last component is no longer than prefix + 40 + 4, because mangling would not shorten
            // it.
            if (lastIndex == 0 || isArray || !CompilerProperties.getInstance().CODEGEN.DIGEST_TYPE_NAMES
                    || baseLastLength <= Type.MAX_PREFIX_LENGTH + Type.DIGEST_LENGTH + Type.DIGEST_SUFFIX.length()
                    || last.endsWith(Type.DIGEST_SUFFIX)) {
                newName = name;
            } else if (!(components.get(0).equals("sb") || components.get(0).equals("test"))) {
                // Only mangle sb frontend classes or test classes
                newName = name;
            } else {
                // The digest covers the whole last component, so two long names that share a
                // prefix still differ. With a prefix budget of 75, a 200-character last component
                // becomes its first 75 characters + 40 hex characters + "DIG_", 119 in all.
                final String digest = DigestUtils.shaHex(last);
                assert digest.length() <= Type.DIGEST_LENGTH;
                components.set(lastIndex,
                               last.substring(0, Math.min(last.length(), Type.MAX_PREFIX_LENGTH))
                                       + digest + Type.DIGEST_SUFFIX);
                newName = Util.join(".", components);
                Msg.debug2("Mangling type name from {0} to {1}", name, newName);
            }

            // The $ must be turned into . because a Class is represented as
            // [chain of enclosures].[className]
            this.name = newName.replace('$', '.');
        }

        /**
         * Used only for NULL. Its name is empty and it has no components, so it equals only types
         * whose name is empty.
         */
        private Type() {
            this.name = "";
            this.components = null;
            this.creator = null;
        }

        public static Type unique(String base) {
            return Type.forName(CG.unique(base));
        }

        // ///////////////////////////
        // Class related methods
        // ///////////////////////////
        public Java.Atom getFullyQualifiedTypeName(final OptimizationContext opCtxt) {
            return new Java.AmbiguousName(JaninoUtil.getLocation(), getComponents(opCtxt));
        }

        public static Type[] typesFromClasses(Class[] classes) {
            int len = classes.length;
            if (len == 0) {
                return NO_TYPES;
            }
            Type[] types = new Type[len];
            for (int i = 0; i < len; i++) {
                types[i] = Type.forClass(classes[i]);
            }
            return types;
        }

        public Expr New() {
            return new New(this);
        }

        public Expr New(final Expr... params) {
            return new New(this, params);
        }

        public VarDecl VarDecl(final String name, final Expr initialVal) {
            return new VarDecl(this, name, initialVal);
        }

        public VarDecl VarDecl(final String name) {
            return new VarDecl(this, name);
        }

        public Expr toClassExpr() {
            return new Expr(Class.class) {
                @Override
                public String toString() {
                    return Type.this + ".class";
                }

                @Override
                public void refactorStatement(RefactorContext context, Type type,
                                              Expr ins, boolean isStatic) {
                }

                @Override
                public Java.Rvalue createRValue(OptimizationContext opCtxt) {
                    return new Java.ClassLiteral(this.location,
                            JaninoUtil.convertType(Type.this, opCtxt));
                }
            };
        }

        public Class<?> getRuntimeClass(ClassLoader loader) throws ClassNotFoundException {
            if (loader == null) {
                // A null loader falls back to the bin directory manager's class loader.
                loader = BinDirManager.getManager().getClassLoader();
            }
            if (typePromise != null) {
                // Forces the pending type promise first, so the class can be loaded after it.
                Util.force(typePromise);
            }
            return loader.loadClass(getName());
        }

        /** Returns this <tt>Type</tt> instance as a <tt>Class</tt> instance. */
        public Class toClass() throws ClassNotFoundException {
            if (clazz == null) {
                // Loads through the loader of the Type class itself and keeps the result for later
                // calls.
                clazz = ClassLoadUtil.forName(this.getClass().getClassLoader(), name);
            }
            return clazz;
        }

        public void setTypePromise(final Future<?> mapperTypePromise) {
            typePromise = mapperTypePromise;
        }
    }

    // ////////////////////////////////////////////////////////////
    // Unary operators
    // ////////////////////////////////////////////////////////////

    public abstract static class UnaryOp extends Op {
        protected Expr expr;
        protected final String op;

        protected UnaryOp(final String op, final Expr expr) {
            // "!" always yields BOOLEAN. Other operators take the operand type unpromoted, so "-"
            // on a BYTE expression has type BYTE.
            super(op.equals("!") ? Type.BOOLEAN : expr.getType());
            this.op = op;
            this.expr = expr;
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins,
                                      boolean isStatic) {
            // The node is marked before recursing. Already refactored operands are skipped, so a
            // shared subexpression is processed once.
            refactored();
            if (!this.expr.isRefactored()) {
                this.expr.refactorStatement(context, type, ins, isStatic);
            }
        }

        /** Creates the unary operator expression for the given operator symbol. */
        public static Expr getInstance(final String op, final Expr expr) {
            if (op.equals("-")) {
                return new Op.UMinus(expr);
            }
            if (op.equals("+")) {
                return new Op.UPlus(expr);
            }
            if (op.equals("!")) {
                // "!" goes through NOT rather than a dedicated unary class.
                return NOT(expr);
            }
            if (op.equals("~")) {
                return new Op.BitNot(expr);
            }
            if (op.equals("++")) {
                return new Op.PreIncr(expr);
            }
            if (op.equals("--")) {
                return new Op.PreDecr(expr);
            }
            // Any other operator string is treated as a programming error.
            throw new Error("UnaryOp.getInstance for " + op);
        }

        protected Expr calculate(final String op, final Expr value) {
            return getInstance(op, value);
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
            return new Java.UnaryOperation(location, this.op, this.expr.createRValue(opCtxt));
        }
    }

    // ////////////////////////////////////////////////////////////
    // Variable References
    // ////////////////////////////////////////////////////////////

    public static class VarDecl extends Expr implements CG.Assignable {
        public static final VarDecl[] NO_ARGS = new VarDecl[0];

        private final Expr expr;
        private final Expr initialVal;
        public final Type type;
        private final String name;
        private boolean isFinal;
        private String toStringRep;

        /**
         * Used for code refactoring, redirectedInstance is copy of the declaration in the
         * transformed code.
         */
        private Expr redirectedInstance = null;

        /**
         * Variable that this declaration is redirected to, if any.
         */
        private VarDecl replacementVar = null;

        /**
         * When set, every method below delegates to this variable instead of using this
         * declaration.
         */
        private void setDirectedVar(VarDecl var) {
            this.replacementVar = var;
        }

        /**
         * Returns redirectedInstance, a copy of the declaration in the transformed code.
         * 
         * @return redirectedInstance
         */
        protected final Expr getRedirectedInstance() {
            return redirectedInstance;
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr instance,
                                      boolean isStatic) {
            refactored();
            // expr and initialVal start as the same object. The isRefactored check keeps that
            // object from being refactored twice.
            if (this.initialVal != null && !this.initialVal.isRefactored()) {
                this.initialVal.refactorStatement(context, type, instance, isStatic);
            }
            if (this.expr != null && !this.expr.isRefactored()) {
                this.expr.refactorStatement(context, type, instance, isStatic);
            }
            // Records the refactored instance for this declaration after its initializer has been
            // processed.
            this.redirectedInstance = context.getRefactoredInstance(instance, this);
        }

        public VarDecl(Class clazz) {
            this(clazz, null);
        }

        public Java.VariableDeclarator getVariableDeclarator(final OptimizationContext opCtxt) throws CompileException {
            if (this.replacementVar != null) {
                return this.replacementVar.getVariableDeclarator(opCtxt);
            }
            return new Java.VariableDeclarator(location, name, 0,
                    this.expr != null ? this.expr.createArrayInitializerOrRvalue(opCtxt) : null);
        }

        public Java.FunctionDeclarator.FormalParameter getParameterDeclarator(final OptimizationContext opCtxt) {
            if (this.replacementVar != null) {
                return this.replacementVar.getParameterDeclarator(opCtxt);
            }
            return new Java.FunctionDeclarator.FormalParameter(location, isFinal(), JaninoUtil.convertType(this.type, opCtxt), name);
        }

        public VarDecl(Class clazz, String name) {
            this(clazz, name, null);
        }

        public VarDecl(Class clazz, String name, Expr init) {
            this(Type.forClass(clazz), name, init);
        }

        public VarDecl(Type type) {
            this(type, null);
        }

        public VarDecl(Type type, String name) {
            this(type, name, null);
        }

        public VarDecl(Type type, String name, final Expr initialization) {
            super(type);
            this.type = type;
            // A null name is replaced by a generated unique one, so equals and hashCode always see
            // a non-null name.
            this.name = name == null ? JaninoUtil.makeUniqueVariable("") : name;
            this.expr = initialization;
            this.initialVal = initialization;
        }

        public VarDecl copyDeclaration() {
            // The copy has the same type and name but no initializer, and it is marked final. It
            // equals the original, because equality ignores the initializer and the final flag.
            return new VarDecl(this.getType(), this.name).setFinal();
        }

        public VarDecl setFinal() {
            this.isFinal = true;
            // Marks this declaration final. When a replacement is set it returns the replacement,
            // whose own final flag is left unchanged.
            return this.replacementVar == null ? this : this.replacementVar; 
        }

        public boolean isFinal() {
            return this.isFinal;
        }

        private Stmt doAssign(final Expr expr) {

            return new Stmt() {
                @Override
                public String toString() {
                    return CG.VarDecl.this.name + " <-- " + expr.toString();
                }

                @Override
                public void refactorStatement(RefactorContext context, Type type, Expr ins,
                                              boolean isStatic) {
                    refactored();
                    // Every assignment statement overwrites the declaration's redirectedInstance
                    // when it is refactored.
                    CG.VarDecl.this.redirectedInstance = context.getRefactoredInstance(ins, CG.VarDecl.this);
                    if (!expr.isRefactored()) {
                        expr.refactorStatement(context, type, ins, isStatic);
                    }
                }

                @Override
                public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt)
                                                                                               throws CompileException {

                    final Java.Lvalue lValue = CG.VarDecl.this.createLValue(opCtxt);
                    final Java.Rvalue rValue = expr.createRValue(opCtxt);
                    final Java.BlockStatement es = new Java.ExpressionStatement(
                            new Java.Assignment(location, lValue, "=", rValue));

                    return es;
                }
            };
        }

        @Override
        public Stmt assign(final Expr expr) {
            // A null value is rejected only when assertions are enabled.
            assert expr != null : this;
            if (this.replacementVar == null) {
                return doAssign(expr);
            }
            return this.replacementVar.assign(expr);
        }

        public Expr assignment(final Expr valueExpr) {
            if (this.replacementVar != null) {
                return this.replacementVar.assignment(valueExpr);
            }
            return new CG.Op.Assign(this, valueExpr);
        }

        public String getNameIfDefined() {
            return this.name;
        }

        public Expr ref() {
            return this.replacementVar == null ? this : this.replacementVar.ref();
        }

        public VarDecl addTo(StmtContainer block) {
            if (this.replacementVar != null) {
                return this.replacementVar.addTo(block);
            }
            block.add(this);
            return this;
        }

        @Override
        public Op.ArrayRef arrayElement(final Expr index) {
            if (this.replacementVar != null) {
                return this.replacementVar.arrayElement(index);
            }
            return new Op.ArrayRef(this, index);
        }

        @Override
        public String toString() {
            if (toStringRep == null) {
                toStringRep = (type != null ? type.toString() : "?") + ' ' + (name != null ? name : "?");
            }
            return toStringRep;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof VarDecl) {
                VarDecl vd = (VarDecl) obj;
                // Only the type and name are compared. The initializer, final flag and replacement
                // are ignored.
                return type.equals(vd.type) && name.equals(vd.name);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return (type.hashCode() << 1) + name.hashCode();
        }

        @Override
        public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt) throws CompileException {
            if (this.replacementVar != null) {
                return this.replacementVar.createBlockStatement(opCtxt);
            }
            return new Java.LocalVariableDeclarationStatement(location,
                    // 16 is the "final" modifier bit
                    JaninoUtil.convertModifiersAndAnotations(this.isFinal() ? 16 : 0),
                    JaninoUtil.convertType(this.type, opCtxt),
                    new Java.VariableDeclarator[] { new Java.VariableDeclarator(location,
                            this.name,
                            0,
                            this.expr == null ? null : this.expr.createRValue(opCtxt)) });
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
            // A simple name serves as both lvalue and rvalue, so reading the variable reuses
            // createLValue.
            return this.replacementVar == null ? createLValue(opCtxt) : this.replacementVar.createRValue(opCtxt);
        }

        @Override
        public Java.Lvalue createLValue(final OptimizationContext opCtxt) throws CompileException {
            return this.replacementVar == null
                    ? new Java.AmbiguousName(location, new String[] { this.name })
                    : this.replacementVar.createLValue(opCtxt);
        }
    }

}
