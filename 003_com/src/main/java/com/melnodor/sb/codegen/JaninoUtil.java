package com.melnodor.sb.codegen;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.codehaus.janino.Mod;

/**
 * Utility class to assist in creating codegen data structures that Janino consumes.
 */
@SuppressWarnings("deprecation")
public final class JaninoUtil {

    private static final int VARARGS = 0x80;

    private JaninoUtil() {
    }

    private static AtomicLong id = new AtomicLong(0);

    /**
     * Returns a name guaranteed not to conflict with anything compiled so far.
     */
    @Deprecated
    public static String makeUniqueVariable(String prefix) {
        // Example: prefix "tmp" gives "tmp_v1" on the first call. The atomic counter keeps names
        // distinct across threads.
        return prefix + "_v" + id.incrementAndGet();
    }

    public static Java.Modifiers convertModifiersAndAnotations(int mod) {
        return new Java.Modifiers(convertModifiers(mod));
    }

    public static Java.Modifiers convertModifiersAndAnotations(int mod, List<CG.Type> annos,
            OptimizationContext opCtxt, Location loc) {
        return new Java.Modifiers(convertModifiers(mod), makeJaninoAnnotations(annos, opCtxt, loc));
    }

    private static Java.Annotation[] makeJaninoAnnotations(List<CG.Type> annos, OptimizationContext opCtxt,
            Location loc) {
        if (annos == null) {
            // With no annotation list, null is passed on to Java.Modifiers.
            return null;
        }

        Java.Annotation[] ret = new Java.Annotation[annos.size()];
        int i = 0;
        for (CG.Type type : annos) {
            Java.ReferenceType annoType = (Java.ReferenceType) JaninoUtil.convertType(type, opCtxt);
            opCtxt.addImport(new Java.CompilationUnit.SingleTypeImportDeclaration(loc, annoType.identifiers));
            // Only the simple name is used, for example "Foo" from {"com", "x", "Foo"}. It
            // resolves through the import added just above.
            ret[i] = new Java.MarkerAnnotation(new Java.ReferenceType(annoType.getLocation(), new String[] { annoType.identifiers[annoType.identifiers.length - 1] }, null));
            i++;
        }
        return ret;
    }

    /**
     * Is this method annotated as a var args method. Note that, like other modifiers, this is a java modifier
     * and not a codegen class modifier.
     */
    public static boolean isVarargs(int mod) {
        // 0x80 is the class-file varargs bit only for methods. On a field the same bit means
        // transient.
        return (mod & VARARGS) != 0;
    }

    private static final int JAVA_BRIDGE = 0x40;
    private static final int JAVA_VARARGS = 0x80;
    private static final int JAVA_ANNOTATION = 0x2000;
    private static final int JAVA_ENUM = 0x4000;

    /**
     * Converts java reflection modifiers into Janino modifiers. Any access modifier is converted to public.
     */
    public static short convertModifiers(int mod) {
        short res = 0;
        // only transfer those supported by Janino
        if (Modifier.isAbstract(mod))
            res |= Mod.ABSTRACT;

        if (Modifier.isFinal(mod))
            res |= Mod.FINAL;

        if (Modifier.isInterface(mod))
            res |= Mod.INTERFACE;

        if (Modifier.isNative(mod))
            res |= Mod.NATIVE;

        if (Modifier.isStatic(mod))
            res |= Mod.STATIC;

        if (Modifier.isStrict(mod))
            res |= Mod.STRICTFP;

        if (Modifier.isSynchronized(mod))
            res |= Mod.SYNCHRONIZED;

        if (Modifier.isTransient(mod))
            res |= Mod.TRANSIENT;

        if (Modifier.isVolatile(mod))
            res |= Mod.VOLATILE;

        // Private, protected and public all become public. Package access has no access bit and so
        // gets none here.
        if (Modifier.isPrivate(mod))
            res = Mod.changeAccess(res, Mod.PUBLIC);
        if (Modifier.isProtected(mod))
            res = Mod.changeAccess(res, Mod.PUBLIC);
        if (Modifier.isPublic(mod))
            res = Mod.changeAccess(res, Mod.PUBLIC);

        // Bridge and varargs have no Janino flag of their own. They share the class-file bits of
        // volatile (0x40) and transient (0x80), so they are carried as those.
        if ((mod & JAVA_BRIDGE) != 0)
            res |= Mod.VOLATILE;
        if ((mod & JAVA_VARARGS) != 0)
            res |= Mod.TRANSIENT;
        if ((mod & JAVA_ANNOTATION) != 0)
            res |= Mod.ANNOTATION;
        if ((mod & JAVA_ENUM) != 0)
            res |= Mod.ENUM;

        return res;
    }

    private static final Map<CG.Type, Java.Primitive> cgToJaninoTypes = createCGTypeToJaninoTypeMap();

    private static Map<CG.Type, Java.Primitive> createCGTypeToJaninoTypeMap() {
        Map<CG.Type, Java.Primitive> ret = new HashMap<CG.Type, Java.Primitive>();
        ret.put(CG.Type.BOOLEAN, Java.Primitive.BOOLEAN);
        ret.put(CG.Type.BYTE, Java.Primitive.BYTE);
        ret.put(CG.Type.CHAR, Java.Primitive.CHAR);
        ret.put(CG.Type.SHORT, Java.Primitive.SHORT);
        ret.put(CG.Type.INT, Java.Primitive.INT);
        ret.put(CG.Type.LONG, Java.Primitive.LONG);
        ret.put(CG.Type.FLOAT, Java.Primitive.FLOAT);
        ret.put(CG.Type.DOUBLE, Java.Primitive.DOUBLE);
        ret.put(CG.Type.VOID, Java.Primitive.VOID);

        return ret;
    }

    public static Java.Type convertType(CG.Type t, OptimizationContext opCtxt) {
        // Shortcut for primitives
        if (t.isPrimitive()) {
            // A primitive missing from the map falls through to the array and reference cases.
            Java.Primitive p = cgToJaninoTypes.get(t);
            if (p != null) {
                return new Java.PrimitiveType(getLocation(), p);
            }
        }
        if (t.isArray()) {
            // Recursive, so int[][] becomes ArrayType(ArrayType(int)).
            return new Java.ArrayType(convertType(t.arrayBaseType(), opCtxt));
        }

        return new Java.ReferenceType(getLocation(), t.getComponents(opCtxt), null);
    }

    /**
     * Returns a leaf janino component from a codegen type.
     */
    public static Java.Type getLastComponent(CG.Type t, OptimizationContext opCtxt) {
        String[] comps = t.getComponents(opCtxt);
        return new Java.ReferenceType(getLocation(), new String[] { comps[comps.length - 1] }, null);
    }

    public static Java.Type[] convertTypes(Collection<CG.Type> types, OptimizationContext opCtxt) {
        Java.Type[] res = new Java.Type[types.size()];

        int i = 0;
        for (CG.Type t : types) {
            res[i++] = convertType(t, opCtxt);
        }

        return res;
    }

    /**
     * Construct formal parameters from codegen var declarations.
     */
    public static Java.FunctionDeclarator.FormalParameters convertToFormalParameters(Location location,
            CG.VarDecl[] decls, OptimizationContext opCtxt, boolean isVarargs) {
        Java.FunctionDeclarator.FormalParameter[] params = new Java.FunctionDeclarator.FormalParameter[decls.length];
        for (int i = 0; i < decls.length; i++) {
            params[i] = decls[i].getParameterDeclarator(opCtxt);
        }
        return new Java.FunctionDeclarator.FormalParameters(location, params, isVarargs);
    }

    /**
     * Converts an array of codegen exprs to an array of janino rvalues.
     */
    public static Java.Rvalue[] convertToRvalues(CG.Expr[] exprs, OptimizationContext opCtxt)
            throws CompileException {
        // A single null element stands for "no arguments" and yields an empty array. A null
        // anywhere else is caught only by the assert, and only when assertions are enabled.
        if (exprs.length == 1 && exprs[0] == null) {
            return new Java.Rvalue[0];
        }
        Java.Rvalue[] res = new Java.Rvalue[exprs.length];

        for (int i = 0; i < res.length; i++) {
            assert exprs[i] != null : Msg.format("expr[{0}] of {1} exprs is null", i, exprs.length);
            res[i] = exprs[i].createRValue(opCtxt);
        }

        return res;
    }

    /**
     * Creates an initialized array expression of the given array type from the given values.
     */
    public static Java.NewInitializedArray convertToInitializedArray(Location location, OptimizationContext ctxt,
            CG.Type type, Java.Rvalue[] values) {
        // With assertions off, a non-array type fails at the cast below with ClassCastException.
        assert type.isArray();
        return new Java.NewInitializedArray(location, (Java.ArrayType) convertType(type, ctxt),
                new Java.ArrayInitializer(location, values));
    }

    private static CG.Type PRIMITIVE_WRAPPER = CG.Type.forClass(EvalUtil.class);

    /**
     * Wraps each value in a call to {@link com.melnodor.sb.runtime.EvalUtil}'s {@code wrap} method. Null
     * literals are passed through unchanged.
     */
    public static Java.Rvalue[] wrapPrimitives(Java.Rvalue[] values, OptimizationContext opCtxt) {
        Java.Rvalue[] res = new Java.Rvalue[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only a literal null is passed through. Any other expression, even one that evaluates
            // to null, is still wrapped.
            if (values[i] instanceof Java.NullLiteral) {
                res[i] = values[i];
            } else {
                // Builds the static call EvalUtil.wrap(value), with EvalUtil named by its
                // components from the context.
                res[i] = new Java.MethodInvocation(values[i].getLocation(), new Java.AmbiguousName(values[i]
                        .getLocation(), PRIMITIVE_WRAPPER.getComponents(opCtxt)), "wrap",
                        new Java.Rvalue[] { values[i] });
            }
        }
        return res;
    }

    // ---------------------------------------------------------------------------
    // Conditional Support for generating comments.
    //----------------------------------------------------------------------------

    /**
     * Pattern used to ignore boiler plate classes such as util libraries from codegen comments. Anything that
     * matches should be ignored.
     */
    private static final Pattern IGNORE_FILE = Pattern.compile(CompilerProperties.getInstance().CODEGEN
            .COMMENT_STATEMENTS_IGNORE_PATTERN);

    /**
     * Build a stack trace, starting from the first element that is not skipped. Frames whose class matches
     * {@link #IGNORE_FILE} or whose class or method is annotated with {@link SkipForCodeGenComments} are
     * skipped.
     */
    public static StackTraceElement[] getSourceElements() {
        StackTraceElement[] frames = (new Throwable()).getStackTrace();

        // assume its not found first
        int startLocation = frames.length - 1;
        find_location: for (int pos = 0; pos < frames.length; pos++) {
            String clazzName = frames[pos].getClassName();
            String methodName = frames[pos].getMethodName();

            // skip ignored files
            if (IGNORE_FILE.matcher(clazzName).matches())
                continue;

            try {
                // A class that cannot be found is not skipped, and its frame becomes the start
                // location.
                Class<?> clazz = Class.forName(clazzName);

                // Skip frames whose class or an enclosing class is annotated with SkipForCodeGenComments.
                boolean skipFrame = false;
                // Walking the enclosing classes lets nested and anonymous classes inherit the
                // annotation of their outer class.
                for (Class<?> c = clazz; c != null; c = c.getEnclosingClass()) {
                    if (c.isAnnotationPresent(SkipForCodeGenComments.class)) {
                        skipFrame = true;
                        break;
                    }
                }
                if (skipFrame)
                    continue;

                // getMethods sees only public methods, including inherited ones. It matches by
                // name alone, so one annotated overload skips every frame with that name.
                Method[] methods = clazz.getMethods();
                for (Method m : methods) {
                    if (m.getName().equals(methodName) && m.isAnnotationPresent(SkipForCodeGenComments.class))
                        continue find_location;
                }
            } catch (ClassNotFoundException e) {
            }
            startLocation = pos;
            break;
        }

        // the min is a sanity thing
        int top = Math.min(startLocation + CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS_DEPTH,
                frames.length);
        return Arrays.copyOfRange(frames, startLocation, top);
    }

    /**
     * Extension of {@link Location} that encapsulates read only comment attributes of a particular location.
     * This class is used in Janino instead of just adding a bunch of related but distinct location classes
     * that overlap in behavior and meaning.
     */
    public static class StackFrameLocations extends Location {

        private static final long serialVersionUID = -2143109421180990586L;
        private final StackTraceElement[] stackFrames;
        private final List<String> comments;

        public StackFrameLocations(StackTraceElement[] ste) {
            // The line number is narrowed to short, so numbers above 32767 wrap negative.
            super(ste[0].getFileName(), (short) ste[0].getLineNumber(), 0);
            stackFrames = ste;
            comments = new LinkedList<String>();
        }

        /**
         * @return Absolute calling stack trace when this location was created.
         */
        public StackTraceElement[] getStackFrames() {
            // Returns the stored array itself, not a copy.
            return stackFrames;
        }

        public List<String> getComments() {
            return comments;
        }

        public void addComment(String c) {
            comments.add(c);
        }

    }

    private static final Location UNKNOWN_LOCATION = new Location("Unknown", (short) -1, -1);

    public static Location getLocation() {
        if (!CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS)
            return UNKNOWN_LOCATION;
        // Each call captures a full stack trace, which applies only while COMMENT_STATEMENTS is
        // on.
        return new StackFrameLocations(JaninoUtil.getSourceElements());
    }

}
