package com.melnodor.sb.appgen;

import com.ibm.icu.text.MessageFormat;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.StatSnapshot;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * Utility routines for generating the "skeleton" of an application.
 * </p>
 * 
 *
 */
@SkipForCodeGenComments
public class AppGenUtil {
    /**
     * Each prefix is joined to mangle output, which begins with '_'. For example "s_" + "__Map1_"
     * gives "s___Map1_".
     */
    private static final String INPUT_METHOD_PREFIX = "s_";
    private static final String OPERATOR_METHOD_PREFIX = "op_";
    private static final String STREAM_SCHEMA_FIELD_PREFIX = "s_sch_";
    static final String MARSHALER_FIELD_NAME = "marshaler";
    static final String DEBUG_FIELD_NAME = "debug";
    static final String ADD_TARGET_PREFIX = "add_Target_";
    static final String REMOVE_TARGET_PREFIX = "removeTarget_";

    public static final String CREATE_SNAPSHOTIMPL_METHOD_NAME = "createStatSnapshotImpl";

    /**
     * <p>
     * create a field to store a profile method ID.
     * </p>
     * 
     * @param clazz
     *            The class to which to add the ID field
     * @param methodName
     *            The name of the method.
     * @return A FieldDecl representing the field ID, so it can be referenced
     *         later.
     * 
     */
    public static final CG.FieldDecl registerProfileMethod(CG.ClassDecl clazz, String methodName) {
        // The initializer calls registerMethod on the profileState field with the method name. The
        // ID is fixed when the generated field is initialized.
        CG.FieldDecl methodID = new CG.FieldDecl(CG.Type.INT, null, 18, // final and
                                                                        // static
                new CG.FieldRef((CG.Expr) null, "profileState").call("registerMethod", CG.literal(methodName)));
        clazz.add(methodID);

        return methodID;
    }

    /**
     * Return the add target method name for the stream name.
     *
     * @param name
     *            the name of the stream to get an add target method name for.
     *
     * @return The method name.
     */
    public static String getAddTargetMethodName(CharSequence name) {
        return ADD_TARGET_PREFIX + mangle(name);
    }

    /**
     * Return the remove target method name for the stream name.
     *
     * @param name
     *            the name of the stream to get a remove target method name for.
     *
     * @return The method name.
     */
    public static String getRemoveTargetMethodName(CharSequence name) {
        return REMOVE_TARGET_PREFIX + mangle(name);
    }

    /**
     * <p>
     * Get the method name for a dynamic variable setter
     * </p>
     * 
     * @param originalName
     *            the stream name
     * 
     * @return the method name
     */
    static String getDynamicVariableSetterMethodName(CharSequence originalName) {
        return "s_dynset_" + mangle(originalName);
    }

    /**
     * <p>
     * Get the method name for a dynamic variable setter.
     * </p>
     * 
     * @param stream
     *            the stream which will cause the value of the dynamic variable
     *            to be set
     * 
     * @return the method name
     */
    static String getDynamicVariableSetterMethodName(Stream stream) {
        // Produces the same name as the CharSequence overload given stream.getName().
        return "s_dynset_" + mangle(stream.getName());
    }

    /**
     * <p>
     * Get the field name of the nested app module reference or this app item to
     * use inside the parent app
     * </p>
     * 
     * @param ref
     *            the module reference
     * 
     * @return the field name
     */
    static String getModuleRefFieldName(ModuleReference ref) {
        return "ref_" + mangle(ref.getName());
    }

    /**
     * <p>
     * Get a valid method name for the port for an operator.
     * </p>
     * 
     * @param operator
     *            The operator in question.
     * 
     * @param port
     *            the input port on the operator
     * 
     * @return the method name
     */
    public static String getInputMethodName(Operator operator, int port) {
        // The port follows a '_'. Operator "Map1" on port 0 gives "op___Map1__0" under either
        // mangling scheme.
        return OPERATOR_METHOD_PREFIX + mangle(operator.getName()) + '_' + port;
    }

    /**
     * <p>
     * Get the method name for a stream.
     * </p>
     * 
     * @param originalName
     *            the name of the stream.
     * 
     * @return the method name
     */
    public static String getStreamMethodName(CharSequence originalName) {
        return INPUT_METHOD_PREFIX + mangle(originalName);
    }

    /**
     * <p>
     * Get the method name for a stream.
     * </p>
     * 
     * @param stream
     *            the stream
     * 
     * @return the method name
     */
    public static String getStreamMethodName(Stream stream) {
        return getStreamMethodName(stream.getName());
    }

    /**
     * <p>
     * Method name for an object.
     * </p>
     * 
     * @param targetName
     *            name of the target object
     * 
     * @return a method name suitable for use in Java
     */
    public static String getObjectMethodName(CharSequence prefix, CharSequence targetName) {
        return prefix + mangle(targetName);
    }

    /**
     * <p>
     * Get the name of the schema field corresponding to the schema of the given
     * stream
     * </p>
     * 
     * @param name
     *            name of the stream
     * 
     * @return string representing the field name
     */
    public static String getStreamSchemaName(CharSequence name) {
        // Unlike the other name builders, this one passes the mangled name through CG.unique.
        return STREAM_SCHEMA_FIELD_PREFIX + mangleUnique(name);
    }

    public static final CG.VarDecl SNAPSHOT_ARG_DECL = new CG.VarDecl(StatSnapshot.class, "snapshot");
    public static final String CREATE_SNAPSHOT_METHOD_NAME = "createStatSnapshot";
    public static final String PROCESS_BREAKPOINT_METHOD_NAME = "process";

    /**
     * <p>
     * format a message, then mangle it so that it doesn't contain illegal
     * characters.
     * </p>
     * 
     * <p>
     * See {@link MessageFormat#format(String, Object...)}
     * </p>
     * 
     * @param format
     *            the format
     * @param args
     *            arguments
     * 
     * @return the formatted and mangled string
     * 
     */
    public static String mangle(String format, Object... args) {

        // Formats with ICU MessageFormat first, so the substituted arguments are mangled as well.
        return mangle(MessageFormat.format(format, args));
    }

    /**
     * <p>
     * mangle the object so that it doesn't contain illegal characters.
     * </p>
     * 
     * <p>
     * If MANGLE_LEGIBLY is set, this will preserve internal characters and add
     * a separator character where case-transitions occur. This is to make the
     * names more legible for debugging purposes.
     * </p>
     * 
     * @param name
     *            the name to mangle
     * 
     * @return the formatted and mangled string
     * 
     */
    public static String mangle(CharSequence name) {
        // The scheme is read on every call. Changing MANGLE_LEGIBLY partway through generation
        // would produce names in two schemes that do not match each other.
        return CompilerProperties.getInstance().APPGEN.MANGLE_LEGIBLY ? mangleLegibly(name) : mangleIllegibly(name);
    }

    /**
     * Keeps lowercase letters and digits. Puts '_' before each uppercase letter and escapes every
     * other character as '_' plus a code; '_' itself is escaped as "_1". For example "a:B" becomes
     * "_a_0_B_".
     */
    private static String mangleIllegibly(CharSequence name) {
        final int nameLen = name.length();

        // Twice the name length is only a starting capacity; the builder still grows when escapes
        // need more room.
        final StringBuilder out = new StringBuilder(nameLen << 1).append('_');

        for (int i = 0; i < nameLen; i++) {
            final char ch = name.charAt(i);

            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) {
                out.append(ch);
            } else if (ch >= 'A' && ch <= 'Z') {
                out.append('_').append(ch);
            } else {
                switch (ch) {
                    case ' ':
                        out.append("_2");
                        break;
                    case '_':
                        out.append("_1");
                        break;
                    case ':':
                        out.append("_0");
                        break;
                    case '(':
                        out.append("_3");
                        break;
                    case ')':
                        out.append("_4");
                        break;
                    case '-':
                        out.append("_5");
                        break;
                    case ',':
                        out.append("_6");
                        break;
                    default:
                        // Any other character, including '$' and non-ASCII, becomes "_7" followed
                        // by AppUtil.toHexString(ch, 4).
                        out.append("_7").append(AppUtil.toHexString(ch, 4));
                }
            }
        }

        // The result is always wrapped in '_'; an empty name gives "__".
        return out.append('_').toString();
    }

    /**
     * Take a LocatedString, mangle it legibly, and return a mangled
     * LocatedString referring back to the unmangled LocatedString.
     */
    public static LocatedString mangleLegiblyLoc(LocatedString name) {
        return LocatedString.wrap(mangleLegibly(name), name);
    }

    /**
     * Accept a potentially illegal identifier and covert it to an identifier
     * that is much more legible and only contains java identifier characters
     * other than '$'
     * 
     * @param name
     * @return mangled java-compatible identifier
     */
    public static String mangleLegibly(CharSequence name) {
        // Every disallowed character becomes a plain '_', so different names can map to the same
        // result. For example "a b" and "a-b" both give "_a_b_".
        boolean containsCharacter = false;
        final int nameLen = name.length();
        final StringBuilder out = new StringBuilder(nameLen + 2).append('_');

        for (int i = 0; i < nameLen; i++) {
            final char ch = name.charAt(i);
            // Java Identifier set is _ $ and isJavaIdentifierPart(ch)
            if (Character.isJavaIdentifierPart(ch) && ch != '$') {
                if (Character.isUpperCase(ch)) {
                    out.append('_');
                }
                out.append(ch);
                containsCharacter = true;
            } else {
                out.append('_');
            }
        }

        // With no kept character (an empty name or one made only of punctuation), a counter value
        // replaces the trailing '_'. The first such call with "--" gives "___1". The counter is
        // global, so the result depends on call order.
        if (!containsCharacter) {
            return out.append(uniqueCounter.incrementAndGet()).toString();
        }
        return out.append('_').toString();
    }

    /** Needed as a backup for mangleLegibly */
    private static AtomicLong uniqueCounter = new AtomicLong(0);

    /**
     * This application is the main module if this flag is set
     */
    public static final int MAIN_MODULE = 2;

    /**
     * Flag for a parallel module.
     */
    public static final int PARALLEL_MODULE = 4;

    /**
     * Combination of MAIN_MODULE and PARALLEL_MODULE.
     */
    public static final int TOP_LEVEL_FLAGSET = 6;

    /**
     * if profiling is enabled, use this flag.
     */
    public static final int PROFILING = 8;

    /**
     * turn on execution lock checking.
     */
    public static final int CHECK_LOCKS = 16;

    /**
     * if debugging is enabled, use this flag.
     */
    public static final int DEBUGGING = 64;

    /**
     * Is the generated application an event flow capture application?
     */
    public static final int EVENT_FLOW_DEBUGGING = 128;

    /**
     * If the runtime for current build supports the dequeue of intermediate
     * streams.
     */
    public static final int INTERMEDIATE_STREAM_DEQUEUE_ENABLED = 256;

    /**
     * This application is a hidden system module.
     */
    public static final int SYSTEM_MODULE = 512;

    /**
     * Mangles the input and makes the result unique.
     */
    public static String mangleUnique(CharSequence input) {
        return CG.unique(mangle(input));
    }

    /**
     * Mangle a name to a method name with a prefix.
     * 
     * @param prefix
     *            a non-null prefix string
     * @param name
     *            the name to mangle
     * @return the method name
     */
    public static String mangleWithPrefix(CharSequence prefix, CharSequence name) {
        // The assert is checked only when assertions are enabled. Otherwise a null prefix is
        // concatenated as the text "null".
        assert prefix != null : "mangleWithPrefix requires a non-null prefix";
        return prefix + mangle(name);
    }

    /**
     * Mangle a name a string with a suffix. This can be used to make a method
     * or variable name by constructing nested methods or a collection of
     * variables.
     * 
     * @param suffix
     *            a non-null suffix string
     * @param name
     *            the name to mangle
     * @return the string with the suffix
     */
    public static String mangleWithSuffix(CharSequence suffix, CharSequence name) {
        // Without assertions enabled, a null suffix is appended as the text "null".
        assert suffix != null : "mangleWithPrefix requires a non-null suffix";
        return mangle(name) + suffix;
    }

    public static CG.Expr[] refsFor(CG.VarDecl[] decls) {
        final int length;
        // Zero-length input returns the shared EMPTY_EXPR_ARRAY instead of a new array.
        if ((length = decls.length) > 0) {
            final CG.Expr[] exprs = new CG.Expr[length];
            for (int i = 0; i < length; i++) {
                exprs[i] = decls[i].ref();
            }
            return exprs;
        }
        return CG.Expr.EMPTY_EXPR_ARRAY;
    }

    /**
     * Writes a debug message if debug generation is enabled.
     * 
     * @param block
     * @param message
     */
    public static void debugMessage(CG.StmtContainer block, CG.Expr message) {
        // Decided at generation time: with DEBUG off, no statement is emitted at all.
        if (generateDebug()) {
            block.add(new CG.MsgDebug(message));
        }
    }

    /**
     * Writes a debug message if debug generation is enabled.
     * 
     * @param block
     * @param message
     */
    public static void debugMessage(CG.StmtContainer block, String message) {
        debugMessage(block, CG.literal(message));
    }

    /**
     * Format and writes a debug message if debug generation is enabled.
     * 
     * @param block
     * @param format
     *            a java.text.MessageFormat formatting string
     * @param args
     *            arguments to be substituted into the format string after being
     *            converted to strings.
     */
    public static void debugMessage(CG.StmtContainer block, String format, Object... args) {
        debugMessage(block, ExprUtil.msgFormat(block, format, args));
    }

    /**
     * Writes a notice message.
     * 
     * @param block
     * @param message
     */
    public static void noticeMessage(CG.StmtContainer block, CG.Expr message) {
        block.add(new CG.MsgNotice(message));
    }

    /**
     * Writes a notice message.
     * 
     * @param block
     * @param message
     */
    public static void noticeMessage(CG.StmtContainer block, String message) {
        noticeMessage(block, CG.literal(message));
    }

    /**
     * Format and writes a notice message.
     * 
     * @param block
     * @param format
     *            a java.text.MessageFormat formatting string
     * @param args
     *            arguments to be substituted into the format string after being
     *            converted to strings.
     */
    public static void noticeMessage(CG.StmtContainer block, String format, Object... args) {
        noticeMessage(block, ExprUtil.msgFormat(block, format, args));
    }

    /**
     * Static methods only; instances cannot be created.
     */
    private AppGenUtil() {
        // forbid null constructor
    }

    // call this method for code that should appear only when the application is
    // built for debugging.
    public static boolean generateDebug() {
        return CompilerProperties.getInstance().APPGEN.DEBUG;
    }

    /**
     * Creates the generator on first use and caches it on the item under GEN_KEY. Later calls
     * return the cached object without calling the creator.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getGen(Item item) {
        Object gen = item.getProperty(AppGenerator.GEN_KEY);
        if (gen != null)
            return (T) gen;

        final IGenCreator genCreator = (IGenCreator) item.getProperty(AppGenerator.GEN_CREATOR_KEY);
        if (genCreator == null) {
            // Thrown when the item has neither a cached generator nor a creator.
            throw new RuntimeException(Msg.format("Could not find key: {0} on item: {1}", AppGenerator.GEN_CREATOR_KEY,
                    item.getName()));
        }
        gen = genCreator.create();
        assert gen != null;
        item.setProperty(AppGenerator.GEN_KEY, gen);
        return (T) gen;
    }

    public static void createIncrementTupleIdCall(CG.Expr object, CG.StmtContainer block) {
        // Emits object.getParallelRoot().incrementTupleId() into the block.
        block.add(new CG.MethodCall(object, "getParallelRoot").call("incrementTupleId"));
    }

    /**
     * Recursive. Schemas are listed in item order, with sub-app schemas at the position of their
     * module reference. Duplicates are kept. Hygienic sub-apps are skipped entirely, including
     * their nested modules.
     */
    public static List<Schema> getStreamAndTableSchemas(App app) {
        List<Schema> ret = new ArrayList<>();
        for (Item it : app.items()) {
            if (it instanceof TupleItem) {
                TupleItem ti = (TupleItem) it;
                if (ti.getSchema() != null) {
                    ret.add(ti.getSchema());
                }
            }
            if (it instanceof ModuleReference) {
                ModuleReference mr = (ModuleReference) it;
                for (App subApp : mr.getAllSubApps()) {
                    // If this is not a hygienic system module, traverse.
                    if (!subApp.getAnnotations().contains(App.AppAnnotation.HYGIENIC)) {
                        ret.addAll(getStreamAndTableSchemas(subApp));
                    }
                }
            }
        }
        return ret;
    }

}
