/*
 * Builds a snapshot of settings, most read from JVM system properties with a default, with one
 * final object per setting group held by a single outer instance. getInstance returns either one
 * instance built at class load or, when Util.REFRESH_PROPS is set, a cached instance rebuilt under
 * a lock on Util's environment object whenever Util reports a change. A static block indexes each
 * annotated public field of the directly nested public classes by its PropertyName value, so
 * getPropertyValue can turn a property name into the current value's text by reflection. The
 * System group also resolves parallel-region queue settings on every call. It layers per-queue
 * properties, caller-supplied values, global properties, a configuration file section and built-in
 * defaults.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.containers.HAContainerManagerImpl;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Only this class builds instances, through getPropsWithJVMArgsOnly and getInstance. The group
 * fields below are initialized top to bottom during that construction. A group constructor that
 * throws therefore aborts the whole build, and during class loading that failure surfaces as an
 * ExceptionInInitializerError.
 */
public class CompilerProperties {

    /**
     * Sentinel returned by snapShotProperty for an absent property. A property whose real text is
     * UNSET reads the same, so callers cannot tell the two cases apart.
     */
    public static final String UNSET = "UNSET";

    /**
     * Reads the property at call time rather than from any snapshot and maps null to UNSET, so the
     * result can be stored or compared without a null check. For example, an absent key gives
     * UNSET and a key set to 5 gives 5.
     */
    public static String snapShotProperty(String name) {
        String ret = Util.getSystemProperty(name);
        return ret == null ? UNSET : ret;
    }

    /**
     * Resolves a property name to its current value by reflection. The group field is looked up by
     * the key in mappings, which is the name of the instance field whose type is the nested class,
     * e.g. HTTPServer to HTTP_SERVER. An unmapped name
     * returns a fixed text, not null. Any reflection failure returns the exception's message, and
     * a null field value returns "null".
     */
    public static String getPropertyValue(String property) {
        try {
            // Fields without the annotation never get a key. Examples are COMMENT_STATEMENTS,
            // KILL_CONNECTION_WAIT and the private DEFAULT_FAIR_LOCKING, which is skipped because
            // the static block only walks public fields.
            Prop prop = mappings.get(property);
            if (prop == null) {
                return "UNKWOWN property";
            }

            // Going through getInstance means the answer reflects a refreshed snapshot when
            // refreshing is on, not only DEFAULT_INSTANCE.
            CompilerProperties ins = CompilerProperties.getInstance();
            Class<?> clz = ins.getClass();
            // The stored group name is looked up on the outer class. A name with no matching field
            // throws NoSuchFieldException, and the catch below turns that into the returned text.
            Field groupField = clz.getDeclaredField(prop.group);
            Object group = groupField.get(ins);
            // The second lookup uses the runtime class of the group object, so prop.field must
            // name a field declared directly in that nested class.
            Field field = group.getClass().getDeclaredField(prop.field);
            // Primitive values arrive boxed. With nothing set, a boolean flag reads true or false
            // and STATEMENTS_LIMIT reads 300.
            return Objects.toString(field.get(group));
        } catch (Exception e) {
            // Every reflective failure ends here, including IllegalAccessException for a
            // non-public field and NoSuchFieldException. Nothing is rethrown.
            return e.getMessage();
        }
    }

    public static CompilerProperties getInstance() {
        // With REFRESH_PROPS off the snapshot never changes after class load, and every caller
        // shares DEFAULT_INSTANCE.
        if (Util.REFRESH_PROPS) {
            // Holding the environment object's monitor makes the change check, the rebuild and the
            // flag reset one step with respect to any other code that synchronizes on the same
            // object.
            synchronized (Util.getEnvironemnt()) {
                if (Util.envHasChanged()) {
                    // The new snapshot replaces the old one wholesale. Instances already handed
                    // out keep their old values, because every group field and every setting field
                    // is final.
                    cached = new CompilerProperties();
                    // The flag is cleared only after construction succeeds. If the constructor
                    // throws, the flag stays set and the next call tries the rebuild again.
                    Util.clearChangedFlag();
                }
                // When nothing changed, the previous snapshot is returned; that starts out as
                // DEFAULT_INSTANCE.
                return cached;
            }
        } else {
            return DEFAULT_INSTANCE;
        }
    }

    /**
     * The public static PROP constants give keys as names for use elsewhere. The static block
     * counts them as unannotated fields, so only the annotated instance fields are reachable
     * through getPropertyValue.
     */
    public static class Appgen {

        @PropertyName("streambase.querytable.auto-incr-columns")
        public final String AUTO_INCR = Util.getSystemProperty("streambase.querytable.auto-incr-columns");

        public static final String APPDEBUG_PROP = "streambase.appgen.debug";
        @PropertyName(APPDEBUG_PROP)
        public final boolean APPDEBUG = Util.getBooleanSystemProperty(APPDEBUG_PROP);

        public static final String DEBUG_PROP = "streambase.codegen.debug";
        @PropertyName(DEBUG_PROP)
        public final boolean DEBUG = Util.getBooleanSystemProperty(DEBUG_PROP);

        @PropertyName("streambase.querytable.default-memory-tables")
        public final StorageMethod DEFAULT_MEMORY_TABLES = Util.getEnumSystemProperty("streambase.querytable.default-memory-tables", StorageMethod.HEAP);

        public static final String MANGLE_LEGIBLY_PROP = "streambase.codegen.mangle-legibly";
        @PropertyName(MANGLE_LEGIBLY_PROP)
        public final boolean MANGLE_LEGIBLY = InternalProperties.System.IS_WINDOWS ? false : Util.getBooleanSystemProperty(MANGLE_LEGIBLY_PROP);

        @PropertyName("streambase.appgen.show-function-registration")
        public final boolean SHOW_FUNCTION_REGISTRATION = Util.getBooleanSystemProperty("streambase.appgen.show-function-registration");

        @PropertyName("streambase.codegen.check-locks")
        public final boolean CHECK_LOCKS = Util.getBooleanSystemProperty("streambase.codegen.check-locks");

        public static final String TRACE_TUPLES_PROP = "streambase.codegen.trace-tuples";
        @PropertyName(TRACE_TUPLES_PROP)
        public final String TRACE_TUPLES = Util.getSystemProperty(TRACE_TUPLES_PROP,"FALSE").toUpperCase();


        @PropertyName("streambase.trace-containers")
        public final String TRACE_CONTAINERS = Util.getSystemProperty("streambase.trace-containers",null);

        @PropertyName("streambase.codegen.stats-enabled")
        public final boolean STATS_ENABLED=Util.getBooleanSystemProperty("streambase.codegen.stats-enabled",true);

        @PropertyName("streambase.codegen.print-method-names")
        public final boolean PRINT_METHOD_NAMES=Util.getBooleanSystemProperty("streambase.codegen.print-method-names",false);

        public static final String FORCE_TABLE_DELTA_STREAM_PROP = "streambase.codegen.force-table-delta-stream";
        @PropertyName(FORCE_TABLE_DELTA_STREAM_PROP)
        public final boolean FORCE_TABLE_DELTA_STREAM =Util.getBooleanSystemProperty(FORCE_TABLE_DELTA_STREAM_PROP,false);

        @PropertyName("streambase.appgen.no-row-modify-count")
        public final boolean NO_ROW_MODIFY_COUNT = Util.getBooleanSystemProperty("streambase.appgen.no-row-modify-count",false);

        @PropertyName("streambase.appgen.no-table-modify-count")
        public final boolean NO_TABLE_MODIFY_COUNT = Util.getBooleanSystemProperty("streambase.appgen.no-table-modify-count",false);


        @PropertyName("streambase.appgen.share-generated-dataclasses")
        public final boolean SHARE_GENERATED_DATACLASSES =Util.getBooleanSystemProperty("streambase.appgen.share-generated-dataclasses", true);

        public static final String TABLE_SMALL_ITEM_THRESHOLD_PROP = "streambase.appgen.table-small-item-threshold";
        @PropertyName(TABLE_SMALL_ITEM_THRESHOLD_PROP)
        public final int TABLE_SMALL_ITEM_THRESHOLD = Util.getIntSystemProperty(TABLE_SMALL_ITEM_THRESHOLD_PROP, 8);


        @PropertyName("streambase.appgen.dataclass-tostring")
        public final boolean DATACLASS_TOSTRING = Util.getBooleanSystemProperty("streambase.appgen.dataclass-tostring");


        @PropertyName("streambase.appgen.unions-protect-all-loops")
        public final boolean UNION_PROTECT_ALL_LOOPS =Util.getBooleanSystemProperty("streambase.appgen.unions-protect-all-loops", true);

        @PropertyName("streambase.appgen.allow-all-function-input")
        public final boolean ALLOW_ALL_FUNCTION_INPUT =Util.getBooleanSystemProperty("streambase.appgen.allow-all-function-input", false);

        @PropertyName("streambase.appgen.async-timeout")
        public final boolean ASYNC_TIMEOUT = Util.getBooleanSystemProperty("streambase.appgen.async-timeout", true);

        @PropertyName("streambase.appgen.allow-recursion-as-pure")
        public final boolean ALLOW_RECURSION_AS_PURE = Util.getBooleanSystemProperty("streambase.appgen.allow-recursion-as-pure", false);

        /**
         * An instance field, not static, and unannotated, so the static block counts it as not
         * annotated. Because it is a constant string, it already holds its value when the
         * ERROR_SCHEMA_VERSION initializer below reads it.
         */
        public final String ERROR_SCHEMA_VERSION_PROPERTY = "streambase.appgen.error-schema-version";
        @PropertyName("streambase.appgen.error-schema-version")
        public final int ERROR_SCHEMA_VERSION=Util.getIntSystemProperty(ERROR_SCHEMA_VERSION_PROPERTY,2);

        @PropertyName("streambase.appgen.stats-schema-version")
        public final int STATS_SCHEMA_VERSION=Util.getIntSystemProperty("streambase.appgen.stats-schema-version",2);

        @PropertyName("streambase.appgen.report-evaluator-cache-hit")
        public final boolean REPORT_EVALUATOR_CACHE_HIT = Util.getBooleanSystemProperty("streambase.appgen.report-evaluator-cache-hit",false);


        /**
         * Runs after every field initializer above, so ERROR_SCHEMA_VERSION is already set. A
         * value of 1 or 2 passes. Anything else, for example 3, throws and aborts construction of
         * the whole outer instance.
         */
        private Appgen(){
            switch (ERROR_SCHEMA_VERSION) {
            case 1:
            case 2:
                break;
                default: throw new RuntimeException(MessageFormat.format("Unsupported error schema version: {0} supported versions are: 1, 2", ERROR_SCHEMA_VERSION));
            }
        }
    }

    /**
     * Settings read through the one-argument readers, so the fallback is whatever Util applies for
     * an absent property. LOGDIR is plain text.
     */
    public static class Benchmark {
        @PropertyName("streambase.benchmark.inprocess")
        public final boolean IN_PROCESS=Util.getBooleanSystemProperty("streambase.benchmark.inprocess");
        @PropertyName("streambase.benchmark.launch-with-debugger")
        public final boolean LAUNCH_WITH_DEBUGGER=Util.getBooleanSystemProperty("streambase.benchmark.launch-with-debugger");
        @PropertyName("streambase.benchmark.enable-assertions")
        public final boolean ENABLE_ASSERTIONS=Util.getBooleanSystemProperty("streambase.benchmark.enable-assertions");
        @PropertyName("streambase.benchmark.profile")
        public final boolean PROFILE=Util.getBooleanSystemProperty("streambase.benchmark.profile");
        @PropertyName("streambase.benchmark.smoke-test")
        public final boolean SMOKE_TEST = Util.getBooleanSystemProperty("streambase.benchmark.smoke-test");
        @PropertyName("streambase.benchmark.logdir")
        public final String LOGDIR = Util.getSystemProperty("streambase.benchmark.logdir");

        private Benchmark() {}
    }

    /**
     * Field order matters here. Java runs instance initializers top to bottom before the
     * constructor body, so JAR_IN_PROCESS can default to COMPILE_IN_PROCESS, and the constructor
     * can read GENERATION_METHOD and SRC_DIR, because each is declared above its user.
     */
    public static class Codegen {

        public static final String REPORT_CODEGENERATION_TIME_PROP = "streambase.codegen.report-time";
        @PropertyName(REPORT_CODEGENERATION_TIME_PROP)
        public final boolean REPORT_CODEGENERATION_TIME=Util.getBooleanSystemProperty(REPORT_CODEGENERATION_TIME_PROP,false);

        @PropertyName("com.melnodor.codegen.default-storage-method")
        public final StorageMethod DEFAULT_STORAGE_METHOD = Util.getEnumSystemProperty("com.melnodor.codegen.default-storage-method", StorageMethod.HEAP);

        /**
         * Set once when Codegen is initialized, from the heap limit at that moment. For example, a
         * maxMemory of 1,000,000 bytes gives 0.1 × 1,000,000 / 25 = 4,000, so the value is 4000. A
         * 1 GiB heap gives 4,294,967, which is capped at 30000.
         */
        private static final int DEFAULT_STATE_SIZE = Math.min(30000, (int)(0.1 * Runtime.getRuntime().maxMemory()  / 25));
        @PropertyName("streambase.codegen.max_list_size")
        public final int MAX_STATE_SIZE=Util.getStrictIntSystemProperty("streambase.codegen.max_list_size",DEFAULT_STATE_SIZE,0,DEFAULT_STATE_SIZE);

        public static final String IGNORE_UNBOUND_CAPTURE_NAME="streambase.typecheck.ignore-unbound-captures";
        @PropertyName(IGNORE_UNBOUND_CAPTURE_NAME)
        public final boolean IGNORE_UNBOUND_CAPTURE_IN_RUNTIME=Util.getBooleanSystemProperty(IGNORE_UNBOUND_CAPTURE_NAME,true);

        @PropertyName("streambase.codegen.combine-utils")
        public final boolean COMBINE_UTILS=Util.getBooleanSystemProperty("streambase.codegen.combine-utils",true);

        @PropertyName("streambase.codegen.gen-noop-transformer")
        public final boolean GEN_NOOP_TRANSFORMER=Util.getBooleanSystemProperty("streambase.codegen.gen-noop-transformer",false);

        @PropertyName("streambase.codegen.validate-expr")
        public final boolean VALIDATE_EXPR=Util.getBooleanSystemProperty("streambase.codegen.validate-expr",true);

        @PropertyName("streambase.codegen.print-genned-code")
        public final boolean PRINT_GENNED_CODE=Util.getBooleanSystemProperty("streambase.codegen.print-genned-code",false);

        public static final String ALLOW_REFACTORING_PROP = "streambase.codegen.allow-refactoring";
        @PropertyName(ALLOW_REFACTORING_PROP)
        public final boolean ALLOW_REFACTORING=Util.getBooleanSystemProperty(ALLOW_REFACTORING_PROP,false);

        @PropertyName("streambase.codegen.allow-debug-with-refactoring")
        public final boolean ALLOW_DEBUG_WITH_REFACTORING=Util.getBooleanSystemProperty("streambase.codegen.allow-debug-with-refactoring",false);

        @PropertyName("streambase.codegen.max_nested_level")
        public final int MAX_NESTED_LEVEL=5;

        public static final String STATEMENTS_LIMIT_PROP = "streambase.codegen.n-stmts-limit";
        public static final int DEFAULT_REFACTOR_STATEMENT_LIMIT = 300;
        @PropertyName(STATEMENTS_LIMIT_PROP)
        public final int
        STATEMENTS_LIMIT=Util.getIntSystemProperty(STATEMENTS_LIMIT_PROP, DEFAULT_REFACTOR_STATEMENT_LIMIT  );

        public static final String BROKEN_METHOD_NAMES_PROP = "streambase.codegen.broken-method-names";
        @PropertyName(BROKEN_METHOD_NAMES_PROP)
        public final Map<String, Integer> BROKEN_METHOD_NAMES = Util.getMapOfStringIntProperty(BROKEN_METHOD_NAMES_PROP);


        public static final String UNIQUE_ID_FIELD_NAME_PROP = "streambase.codegen.unique-id-name";
        @PropertyName(UNIQUE_ID_FIELD_NAME_PROP)
        public final String UNIQUE_ID_FIELD_NAME=Util.getSystemProperty(UNIQUE_ID_FIELD_NAME_PROP, "CQSSequenceNumber");

        public static final String DEBUG_ACCUMLATOR_PROP = "streambase.codegen.debug-accumulator";
        @PropertyName(DEBUG_ACCUMLATOR_PROP)
        public final boolean DEBUG_ACCUMULATOR=Util.getBooleanSystemProperty(DEBUG_ACCUMLATOR_PROP,false);

        public static final String STATE_POOL_SIZE_PROP = "streambase.codegen.state-pool-size";
        @PropertyName(STATE_POOL_SIZE_PROP)
        public final int STATE_POOL_SIZE=Util.getIntSystemProperty(STATE_POOL_SIZE_PROP, 5);

        @PropertyName("streambase.codegen.error-for-null-as-primitive")
        public final boolean ERROR_FOR_NULL_AS_PRIMITIVE=Util.getBooleanSystemProperty("streambase.codegen.error-for-null-as-primitive",false);

        public static final String BIN_DIR_PROP = "streambase.codegen.bindir";
        @PropertyName(BIN_DIR_PROP)
        public final String BIN_DIR=Util.getSystemProperty(BIN_DIR_PROP);

        /**
         * Only a key constant; no field in this class reads it.
         */
        public static final String KEY_CODEGEN_CACHE_DIR = "streambase.codegen.cachedir";


        @PropertyName("streambase.codegen.comment-statements-ignore-pattern")
        public final String COMMENT_STATEMENTS_IGNORE_PATTERN=Util.getSystemProperty("streambase.codegen.comment-statements-ignore-pattern", "(.*\\.codegen\\.JaninoUtil.*|.*\\.codegen.CG(\\.|\\$)?.*|.*\\.concurrent\\..*|.*java\\.lang\\.Thread.*)");


        public static final String COMPILE_IN_PROCESS_PROP="streambase.codegen.compileinprocess";
        @PropertyName(COMPILE_IN_PROCESS_PROP)
        public final boolean COMPILE_IN_PROCESS=Util.getBooleanSystemProperty(COMPILE_IN_PROCESS_PROP);

        @PropertyName("streambase.codegen.debug_janino_source")
        public final boolean DEBUG_JANINO_SOURCE = Util.getBooleanSystemProperty("streambase.codegen.debug_janino_source", false);


        public static final String JAR_IN_PROCESS_PROP = "streambase.codegen.jarinprocess";
        @PropertyName(JAR_IN_PROCESS_PROP)
        public final boolean JAR_IN_PROCESS = Util.getBooleanSystemProperty(JAR_IN_PROCESS_PROP, COMPILE_IN_PROCESS);

        public static final String REFRESH_SRC_DIR_PROP="streambase.codegen.freshsrcdir";
        @PropertyName(REFRESH_SRC_DIR_PROP)
        public final boolean FRESH_SRC_DIR=Util.getBooleanSystemProperty(REFRESH_SRC_DIR_PROP);

        public static final String KEEP_CLASSES_PROP="streambase.codegen.keepclasses";
        @PropertyName(KEEP_CLASSES_PROP)
        public final boolean KEEP_CLASSES=Util.getBooleanSystemProperty(KEEP_CLASSES_PROP);

        public static final String SRC_DIR_PROP="streambase.codegen.srcdir";
        @PropertyName(SRC_DIR_PROP)
        public final String SRC_DIR=Util.getSystemProperty(SRC_DIR_PROP);

        public static final String UNIQUE_DIR_PROP="streambase.codegen.unique-dir";
        @PropertyName(UNIQUE_DIR_PROP)
        public final boolean UNIQUE_DIR=Util.getBooleanSystemProperty(UNIQUE_DIR_PROP,true);

        @PropertyName("streambase.codegen.javac-args")
        public final String JAVAC_ARGS=Util.getSystemProperty("streambase.codegen.javac-args");

        @PropertyName("streambase.codegen.javac-Xmx")
        public final String MAXIMUM_JAVAC_MX=Util.getSystemProperty("streambase.codegen.javac-Xmx");

        public static final String SIMPLIFY_PROP = "streambase.codegen.simplify-expressions";
        @PropertyName(SIMPLIFY_PROP)
        public final boolean SIMPLIFY_EXPRESSIONS=Util.getBooleanSystemProperty(SIMPLIFY_PROP, true);

        @PropertyName("streambase.codegen.common-subexpression-optimization")
        public final boolean COMMON_SUBEXPRESSION_ELIMINATION=Util.getBooleanSystemProperty("streambase.codegen.common-subexpression-optimization", true);


        public static final String GENERATION_METHOD_PROP="streambase.codegen.generate-bytecodes";
        /**
         * Each constant states whether generation goes through source text. bytecode does not,
         * while javac and ecj do. The constructor's auto modes branch on isSourceBased.
         */
        public static enum GenerationMethod {
            bytecode(false), javac(true), ecj(true);

            private GenerationMethod(boolean sourceBased) {
                this.compileFromSource = sourceBased;
            }
            private final boolean compileFromSource;
            public boolean isSourceBased() {return compileFromSource;}
        }
        @PropertyName(GENERATION_METHOD_PROP)
        public final GenerationMethod GENERATION_METHOD=Util.getEnumSystemProperty(GENERATION_METHOD_PROP, GenerationMethod.bytecode);

        /**
         * An unannotated instance constant used only by the constructor to read the depth.
         */
        public final String COMMENT_STATEMENTS_DEPTH_PROP="streambase.codegen.comment-statements-depth";

        public static final String COMPILE_DEBUG_FLAG_PROP="streambase.codegen.compile-debug";
        @PropertyName(COMPILE_DEBUG_FLAG_PROP)
        public final String COMPILE_DEBUG_FLAG=Util.getSystemProperty(COMPILE_DEBUG_FLAG_PROP, "-g");

        public static final String INTERMEDIATE_STREAM_DEQUEUE_PROP="streambase.codegen.intermediate-stream-dequeue";
        @PropertyName(INTERMEDIATE_STREAM_DEQUEUE_PROP)
        public final boolean INTERMEDIATE_STREAM_DEQUEUE=Util.getBooleanSystemProperty(INTERMEDIATE_STREAM_DEQUEUE_PROP,false);

        public static final String INTERMEDIATE_STREAM_DEQUEUE_REGEX_PROP="streambase.codegen.intermediate-stream-dequeue-regex";
        @PropertyName(INTERMEDIATE_STREAM_DEQUEUE_REGEX_PROP)
        public final Pattern INTERMEDIATE_STREAM_DEQUEUE_REGEX=Pattern.compile(Util.getSystemProperty(INTERMEDIATE_STREAM_DEQUEUE_REGEX_PROP, ".*"));

        @PropertyName("streambase.codegen.memqt-pool-deleteallrows")
        public final boolean POOL_TRUNCATE = Util.getBooleanSystemProperty("streambase.codegen.memqt-pool-deleteallrows", true);

        public static final String DIGEST_TYPE_NAMES_PROP = "streambase.codegen.digest-type-names";
        @PropertyName(DIGEST_TYPE_NAMES_PROP)
        public final boolean DIGEST_TYPE_NAMES = Util.getBooleanSystemProperty(DIGEST_TYPE_NAMES_PROP, true);

        @PropertyName("streambase.codegen.max-class-nesting")
        public final int MAX_CLASS_NESTING = Util.getIntSystemProperty("streambase.codegen.max-class-nesting", 4);

        @PropertyName("streambase.codegen.dataclass-method-allow-passthrough")
        public final boolean DATA_CLASS_METHOD_ALLOW_PASSTHROUGH=Util.getBooleanSystemProperty("streambase.codegen.dataclass-method-allow-passthrough", true);

        @PropertyName("streambase.codegen.dataclass-method-share-assignall")
        public final boolean DATA_CLASS_METHOD_SHARE_ASSIGNALL=Util.getBooleanSystemProperty("streambase.codegen.dataclass-method-share-assignall", true);

        @PropertyName("streambase.codegen.constants-cache")
        public final boolean CREATE_CONSTANTS_CACHE=Util.getBooleanSystemProperty("streambase.codegen.constants-cache", true);

        private Codegen() {
            // Depth defaults to 1 when the property is absent.
            final int depth = Util.getIntSystemProperty(COMMENT_STATEMENTS_DEPTH_PROP,1);
            // Zero or a negative depth throws here, which aborts the outer instance build like the
            // Appgen check does.
            if (depth < 1) {
                throw new RuntimeException(Msg.format("Property: {0} must be greater than 0, found: {1}",COMMENT_STATEMENTS_DEPTH_PROP,depth));
            }
            final String prop = Util.getSystemProperty(COMMENT_STATEMENTS_PROP);
            // In auto mode the result is true when generation is source-based or Msg.debug2
            // reports true. The depth test always passes here, because depth is at least 1 past
            // the check above. For example, auto with javac gives true.
            if ("auto".equals(prop)) {
                COMMENT_STATEMENTS = (GENERATION_METHOD.isSourceBased() || Msg.debug2()) && depth > 0;
            } else {
                // Any other text, including an absent property, is judged by Util.isTrue.
                COMMENT_STATEMENTS=Util.isTrue(prop);
            }
            COMMENT_STATEMENTS_DEPTH = depth;
            final String keepSourcesProp = Util.getSystemProperty(KEEP_SOURCES_PROP);
            // auto ties keeping sources to a source-based generation method, for example true for
            // ecj and false for bytecode.
            if ("auto".equals(keepSourcesProp)) {
                KEEP_SOURCES = GENERATION_METHOD.isSourceBased();
            } else {
                // An empty or absent property keeps sources exactly when SRC_DIR is set. Explicit
                // text is judged by Util.isTrue, so it overrides the SRC_DIR rule.
                KEEP_SOURCES = Util.isEmpty(keepSourcesProp) ? CompilerProperties.Codegen.this.SRC_DIR != null : Util.isTrue(keepSourcesProp);
            }
        }
        /**
         * These blank finals are assigned on every constructor path, which the compiler enforces.
         * They carry no PropertyName, so getPropertyValue cannot report them.
         */
        public final boolean COMMENT_STATEMENTS;
        public final int COMMENT_STATEMENTS_DEPTH;
        public final boolean KEEP_SOURCES;
        public static final String KEEP_SOURCES_PROP="streambase.codegen.keepsources";
        public static final String COMMENT_STATEMENTS_PROP="streambase.codegen.comment-statements";
    }

    public static class Misc {
        @PropertyName("streambase.querytable.load-initial-data")
        public final boolean LOAD_INITIAL_DATA = Util.getBooleanSystemProperty("streambase.querytable.load-initial-data", true);

        /**
         * Two named string values kept next to TUPLEID; nothing here compares TUPLEID against
         * them.
         */
        public static final String HASH_AS_ID = "hash";
        public static final String SEQUENTIAL_ID = "sequential";
        @PropertyName("streambase.appgen.tupleid")
        public final String TUPLEID = Util.getSystemProperty("streambase.appgen.tupleid");

        @PropertyName("streambase.use-unhygienic-schema-matching")
        public final boolean USE_UNHYGIENIC_SCHEMA_MATCHING = Util.getBooleanSystemProperty("streambase.use-unhygienic-schema-matching", false);

        @PropertyName("streambase.graphical-results")
        public final boolean GRAPHICAL_RESULTS = Util.getBooleanSystemProperty("streambase.graphical-results");

        private Misc() {}
    }

    /**
     * Besides snapshot fields, holds lookups for parallel-region queues. Those read properties and
     * the configuration file on every call, so their results are not frozen with the snapshot.
     */
    public static class System {
        @PropertyName("streambase.max-stat-tuples-cache")
        public final int MAX_STAT_TUPLES_CACHE = Util.getIntSystemProperty("streambase.max-stat-tuples-cache", -1);

        @PropertyName("streambase.runtime.suppress-runtime-error-printouts")
        public final boolean SUPPRESS_RUNTIME_ERROR_PRINTOUTS=Util.getBooleanSystemProperty("streambase.runtime.suppress-runtime-error-printouts");

        @PropertyName("streambase.runtime.syncthread-join-timeout")
        public final long SYNCTHREAD_JOIN_TIMEOUT=Util.getLongSystemProperty("streambase.runtime.syncthread-join-timeout", 1000);
        @PropertyName("streambase.runtime.syncthread-debug")
        public final boolean SYNCTHREAD_DEBUG = Util.getBooleanSystemProperty("streambase.runtime.syncthread-debug", false);

        @PropertyName("streambase.runtime.syncthread-module-lock-per-task")
        public final boolean SYNCTHREAD_MODULE_LOCK_PER_TASK =Util.getBooleanSystemProperty("streambase.runtime.syncthread-module-lock-per-task", InternalProperties.StreamBase.LOW_LATENCY_MODE);


        private final String STREAMBASE_RUNTIME_FAIR_LOCKING = "streambase.runtime.fair-locking";
        @PropertyName(STREAMBASE_RUNTIME_FAIR_LOCKING)
        private final boolean DEFAULT_FAIR_LOCKING = Util.getBooleanSystemProperty(STREAMBASE_RUNTIME_FAIR_LOCKING);

        /**
         * Builds a per-path key from the fair-locking key, a dot and the path's string form. For
         * example, path a.b looks up the fair-locking key followed by .a.b. When that key is
         * absent, the global fair-locking flag read at construction decides.
         */
        public boolean useFairLockingForPath(Path path) {
            String property = new StringBuilder().append(STREAMBASE_RUNTIME_FAIR_LOCKING).append(".").append(path).toString();
            return Util.getBooleanSystemProperty(property, DEFAULT_FAIR_LOCKING);
        }


        static final String PARALLEL_REGION_QUEUE_EXPANSION_DELAY_MS_PROP = "streambase.runtime.stream-queue-timeout";
        static final int DEFAULT_PARALLEL_REGION_QUEUE_EXPANSION_DELAY_MS = 1000;

        /**
         * No per-queue or package-specific layer applies, so the global property, then the
         * configuration file, then 1000 decide.
         */
        public int getParallelRegionQueueExpansionDelayMilliseconds(ConfFile sbConf) {
            return getParallelRegionQueueValue(sbConf, "expansion-delay-ms", PARALLEL_REGION_QUEUE_EXPANSION_DELAY_MS_PROP, null, null, DEFAULT_PARALLEL_REGION_QUEUE_EXPANSION_DELAY_MS, Integer.class);
        }
        static final String PARALLEL_REGION_QUEUE_EXPANSION_DELAY_REPORT_THRESHOLD_MS_PROP = "streambase.runtime.stream-queue-timeout-report-threshold";
        static final int DEFAULT_PARALLEL_REGION_QUEUE_EXPANSION_DELAY_REPORT_THRESHOLD_MS = 0;

        /**
         * Same layering as the expansion delay, with a fallback of 0.
         */
        public int getParallelRegionQueueExpansionDelayReportThresholdMilliseconds(ConfFile sbConf) {
            return getParallelRegionQueueValue(sbConf, "expansion-delay-report-threshold-ms", PARALLEL_REGION_QUEUE_EXPANSION_DELAY_REPORT_THRESHOLD_MS_PROP, null, null, DEFAULT_PARALLEL_REGION_QUEUE_EXPANSION_DELAY_REPORT_THRESHOLD_MS, Integer.class);
        }

        static final String PARALLEL_REGION_QUEUE_PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT_PROP = "streambase.runtime.stream-queue-memory-percent";
        static final int DEFAULT_PARALLEL_REGION_QUEUE_PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT = 1;

        /**
         * Uses its own order instead of getParallelRegionQueueValue. A global double property
         * comes first, then the configuration file entry, then 1. There is no per-queue or
         * package-specific layer.
         */
        public int getParallelRegionQueuePerQueueHeapMemoryThresholdPercent(ConfFile sbConf) {
            // -1.0 marks the property as absent, so an explicit value of -1 behaves the same as no
            // value.
            double sysPropVal = Util.getDoubleSystemProperty(PARALLEL_REGION_QUEUE_PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT_PROP, -1.0);
            if (sysPropVal != -1.0) {
                // Multiplies by 100, keeps the remainder modulo 100 and truncates. For example,
                // 0.25 gives 25, and 1.5 gives 150 % 100, which is 50.
                return (int)(sysPropVal * 100 % 100);
            }
            if (sbConf != null) {
                // A value that is not an integer becomes null through toType, so the method falls
                // through to the default of 1.
                Integer val = toType(sbConf.getParameterNoThrow((String)null, "parallel-region-queues", "per-queue-heap-memory-threshold-percent"), Integer.class);
                if (val != null) {
                    return val;
                }
            }
            return DEFAULT_PARALLEL_REGION_QUEUE_PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT;
        }

        static final String PARALLEL_REGION_QUEUE_DRAIN_BEFORE_SHUTDOWN_PROP = "streambase.runtime.stream-queue-drain-before-shutdown";
        static final boolean DEFAULT_PARALLEL_REGION_QUEUE_DRAIN_BEFORE_SHUTDOWN = true;

        /**
         * The boolean comes from Boolean.valueOf, so any configured text other than true, in any
         * case, gives false rather than the default.
         */
        public boolean getParallelRegionQueueDrainBeforeShutdown(ConfFile sbConf) {
            return getParallelRegionQueueValue(sbConf, "drain-before-shutdown", PARALLEL_REGION_QUEUE_DRAIN_BEFORE_SHUTDOWN_PROP, null, null, DEFAULT_PARALLEL_REGION_QUEUE_DRAIN_BEFORE_SHUTDOWN, Boolean.class);
        }


        static final String PARALLEL_REGION_QUEUE_DATA_DISTRIBUTION_POLICY_PROP = "streambase.runtime.stream-queue-distribution-policy";

        /**
         * Passes a null default, so the result is null when no layer supplies a policy.
         */
        public String getParallelRegionQueueDataDistributionPolicy(ConfFile sbConf, Path queuePath, String packageSpecificDataDistributionPolicy) {
            return getParallelRegionQueueValue(sbConf, "default-data-distribution-policy", PARALLEL_REGION_QUEUE_DATA_DISTRIBUTION_POLICY_PROP, queuePath, packageSpecificDataDistributionPolicy, null, String.class);
        }


        static final String PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE_PROP = "streambase.runtime.stream-queue-initial-buffer";
        static final int DEFAULT_PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE = 16;

        public int getParallelRegionQueueInitialBufferSize(ConfFile sbConf, Path queuePath, int packageSpecificIinitialBufferSize) {
            // -1 from the caller means no package-specific value; it becomes null so the lookup
            // moves on to the property layers. The same pattern is used by the methods below.
            return getParallelRegionQueueValue(sbConf, "default-initial-buffer-size", PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE_PROP, queuePath, packageSpecificIinitialBufferSize == -1 ? null : packageSpecificIinitialBufferSize, DEFAULT_PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE, Integer.class);
        }


        static final String PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE_PROP = "streambase.runtime.stream-queue-max-buffer";
        /**
         * 1,073,741,824 (2^30), which still fits in an int.
         */
        static final int DEFAULT_PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE = 1024 * 1024 * 1024;

        public int getParallelRegionQueueMaxBufferSize(ConfFile sbConf, Path queuePath, int packageSpecificMaxBufferSize) {
            return getParallelRegionQueueValue(sbConf, "default-max-buffer-size", PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE_PROP, queuePath, packageSpecificMaxBufferSize == -1 ? null : packageSpecificMaxBufferSize, DEFAULT_PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE, Integer.class);
        }


        static final String PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES_PROP = "streambase.runtime.stream-queue-max-tuples";
        /**
         * Defaults to 0 when no layer gives a value.
         */
        static final int DEFAULT_PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES = 0;

        public int getParallelRegionQueueMaxOutstandingTuples(ConfFile sbConf, Path queuePath, int packageSpecificMaxOutstandingTuples) {
            return getParallelRegionQueueValue(sbConf, "default-max-outstanding-tuples", PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES_PROP, queuePath, packageSpecificMaxOutstandingTuples == -1 ? null : packageSpecificMaxOutstandingTuples, DEFAULT_PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES, Integer.class);
        }


        static final String PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE_PROP = "streambase.runtime.stream-queue-max-batch";
        static final int DEFAULT_PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE = 0;

        public int getParallelRegionQueueMaxProcessingBatchSize(ConfFile sbConf, Path queuePath, int packageSpecificMaxProcessingBatchSize) {
            return getParallelRegionQueueValue(sbConf, "default-max-processing-batch-size", PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE_PROP, queuePath, packageSpecificMaxProcessingBatchSize == -1 ? null : packageSpecificMaxProcessingBatchSize, DEFAULT_PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE, Integer.class);
        }


        static final StorageMethod DEFAULT_PARALLEL_REGION_QUEUE_STORAGE_METHOD = StorageMethod.HEAP;

        /**
         * Storage method has no system-property layer and no per-queue layer. Only the package
         * value, the configuration file and HEAP can decide it.
         */
        public StorageMethod getParallelRegionQueueStorageMethod(ConfFile sbConf, StorageMethod packageSpecificStorageMethod) {
            if (packageSpecificStorageMethod != null) {
                // NONE from the caller counts as not specified, so the configuration file or the
                // default is used instead.
                if (packageSpecificStorageMethod.equals(StorageMethod.NONE)) {
                    packageSpecificStorageMethod = null;
                }
            }

            // Passing null for both the property name and the queue path skips the per-queue and
            // global property steps of the layered lookup.
            String sm = getParallelRegionQueueValue(sbConf, "default-storage-method", null, null, packageSpecificStorageMethod == null ? null : packageSpecificStorageMethod.toString(),
                    DEFAULT_PARALLEL_REGION_QUEUE_STORAGE_METHOD.toString(), String.class);

            // The text is turned back into the enum, with HEAP as the fallback given to
            // Util.extractEnum.
            return Util.extractEnum(StorageMethod.class, sm, DEFAULT_PARALLEL_REGION_QUEUE_STORAGE_METHOD);
        }

        public static enum QueueWaitStrategy {
            BLOCKING, BUSY_SPIN, SLEEPING, YIELDING
        }

        static final String PARALLEL_REGION_QUEUE_WAIT_STRATEGY_PROP = "streambase.runtime.stream-queue-wait-strategy";
        static final QueueWaitStrategy DEFAULT_PARALLEL_REGION_QUEUE_WAIT_STRATEGY = QueueWaitStrategy.BLOCKING;

        public QueueWaitStrategy getParallelRegionQueueWaitStrategy(ConfFile sbConf, Path queuePath, String packageSpecificWaitStrategy) {
            String ws = getParallelRegionQueueValue(sbConf, "default-wait-strategy", PARALLEL_REGION_QUEUE_WAIT_STRATEGY_PROP, queuePath, packageSpecificWaitStrategy, DEFAULT_PARALLEL_REGION_QUEUE_WAIT_STRATEGY.toString(), String.class);
            // The winning text is converted with BLOCKING as the fallback given to
            // Util.extractEnum.
            return Util.extractEnum(QueueWaitStrategy.class, ws, DEFAULT_PARALLEL_REGION_QUEUE_WAIT_STRATEGY);
        }

        /**
         * Takes the first non-null value in this order: the per-queue property, the
         * package-specific value, the global property, the configuration file entry under
         * parallel-region-queues, and then defaultValue. Unparsable text becomes null through
         * toType and falls through to the next layer. For example, the expansion delay with no
         * queue path, no properties and no file ends at 1000.
         */
        private static <T> T getParallelRegionQueueValue(ConfFile sbConf, String sbConfParamName, String sysPropName, Path queuePath, T packageSpecificValue, T defaultValue, Class<T> valueType) {
            T val = null;

            // The per-queue layer needs both a queue path and a property name; callers without one
            // of them start at the package-specific value.
            if (queuePath != null && sysPropName != null) {
                String customvalue = getCustomForParallelRegion(queuePath, sysPropName);
                val = toType(customvalue, valueType);
            }

            if (val == null) {
                if (packageSpecificValue != null) {
                    val = packageSpecificValue;
                }
            }

            // The global property is read again on each call, so a change after the snapshot was
            // built still takes effect here.
            if (val == null) {
                if (sysPropName != null) {
                    String globalValue = Util.getSystemProperty(sysPropName);
                    val = toType(globalValue, valueType);
                }
            }

            if (val == null) {
                // A null configuration file skips this layer. getParameterNoThrow returns text, or
                // null that toType passes through.
                if (sbConf != null) {
                    final String sbConfVal = sbConf.getParameterNoThrow((String)null, "parallel-region-queues", sbConfParamName);
                    val = toType(sbConfVal, valueType);
                }
            }

            if (val == null) {
                // defaultValue may itself be null, as for the data distribution policy.
                val = defaultValue;
            }

            return val;
        }


        /**
         * Tries a property whose name matches as a regex first. Otherwise it forms the base name,
         * a dash and the URL-encoded queue path.
         */
        private static String getCustomForParallelRegion(Path queuePath, final String basePropName) {
            String propName = findParallelRegionRegex(queuePath, basePropName);
            if (propName == null) {
                propName = basePropName + "-" + Util.encodeURL(queuePath.toString());
            }
            // Logs the key actually looked up, which shows which naming form was chosen.
            Msg.debug("parallel region: looking up property {0}", propName);
            return Util.getSystemProperty(propName);
        }



        @SuppressWarnings("boxing")
        private static String findParallelRegionRegex(Path queuePath, String basePropName) {
            // Matching uses the raw path text, while the fallback key in
            // getCustomForParallelRegion uses the encoded path.
            String propName = basePropName + "-" + queuePath.toString();
            // Takes every system property name each call, so the cost grows with the number of
            // properties.
            final Set<String> props = java.lang.System.getProperties().stringPropertyNames();
            for (String s : props) {
                // Each property name is used as the regex, and the whole candidate key must match.
                // A plain name with a dot therefore also matches any character at that spot. When
                // several names match, the first in the set's unspecified iteration order wins.
                if (Pattern.matches(s, propName)) return s;
            }
            return null;
        }

        @SuppressWarnings("boxing")
        private static <T> T toType(String strVal, Class<T> valueType) {
            try {
                if (strVal == null) {
                    return null;
                }
                // isAssignableFrom also accepts Object here, so an Object request gets the raw
                // string.
                if (valueType.isAssignableFrom(String.class)) {
                    return (T)strVal;
                }
                if (valueType.isAssignableFrom(Integer.class)) {
                    // Integer.valueOf throws NumberFormatException for text like 1k; the catch
                    // turns that into null.
                    return (T)Integer.valueOf(strVal);
                }
                if (valueType.isAssignableFrom(Boolean.class)) {
                    // Boolean.valueOf never throws: only true, in any case, gives true and any
                    // other text gives false. A bad boolean therefore never falls through to a
                    // later layer.
                    return (T)Boolean.valueOf(strVal);
                }

                // Any other type fails an assertion when assertions are enabled and returns null
                // otherwise.
                assert false : "unsupported value type " + valueType.getName();
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @PropertyName("streambase.profile.intervalMS")
        public final int PROFILE_INTERVAL_MSECS=Util.getIntSystemProperty("streambase.profile.intervalMS", 10);
        @PropertyName("streambase.profile.enable-gc")
        public final boolean ENABLE_GC_TIME_MONITORING=Util.getBooleanSystemProperty("streambase.profile.enable-gc",true);
        /**
         * A fixed value with no annotation, so no property changes it and getPropertyValue cannot
         * report it.
         */
        public final long KILL_CONNECTION_WAIT = 1000;
        @PropertyName("streambase.runtime.memory-thread-interval")
        public final long MEMORY_THREAD_INTERVAL=Util.getLongSystemProperty("streambase.runtime.memory-thread-interval",500);
        @PropertyName("streambase.runtime.send-zero-stats")
        public final boolean SEND_ZERO_STATS=Util.getBooleanSystemProperty("streambase.runtime.send-zero-stats",false);
        @PropertyName("streambase.jmx.enabled")
        public final boolean JMX_ENABLED=Util.getBooleanSystemProperty("streambase.jmx.enabled",true);
        /**
         * Declared after JMX_ENABLED, so with only the master flag set to false, management and
         * profiling default to false as well.
         */
        @PropertyName("streambase.jmx.management-enabled")
        public final boolean JMX_MANAGEMENT_ENABLED=Util.getBooleanSystemProperty("streambase.jmx.management-enabled",JMX_ENABLED);
        @PropertyName("streambase.jmx.profile-enabled")
        public final boolean JMX_PROFILE_ENABLED=Util.getBooleanSystemProperty("streambase.jmx.profile-enabled",JMX_ENABLED);
        @PropertyName("streambase.runtime.static-schema-cache")
        public final boolean STATIC_SCHEMA_CACHE=Util.getBooleanSystemProperty("streambase.runtime.static-schema-cache",true);
        @PropertyName("streambase.runtime.parallel-container-startup")
        public final boolean PARALLEL_CONTAINER_STARTUP=Util.getBooleanSystemProperty("streambase.runtime.parallel-container-startup",false);

        private System() {}
    }

    /**
     * OUTPUT_QUEUE_FLUSH_INTERVAL_MAP is the only field set in the constructor, after all the
     * field initializers have run.
     */
    public static class Sbd {
        @PropertyName("streambase.sbd.allow-overwrite-constants")
        public final boolean ALLOW_OVERWRITE_CONSTANTS=Util.getBooleanSystemProperty("streambase.sbd.allow-overwrite-constants",true);

        @PropertyName("streambase.sbd.ha-test-archive")
        public final boolean HA_TEST_ARCHIVE = Util.getBooleanSystemProperty("streambase.sbd.ha-test-archive");

        @PropertyName("streambase.sbd.delete-temp-dir")
        public final boolean DELETE_TEMP_DIR = Util.getBooleanSystemProperty("streambase.sbd.delete-temp-dir", true);

        @PropertyName("streambase.sbd.delete-working-bundle-dir")
        public final boolean DELETE_BUNDLE_WORKING_DIR = Util.getBooleanSystemProperty("streambase.sbd.delete-working-bundle-dir", true);

        @PropertyName("streambase.sbd.max-tuples-in-dequeue-packet")
        public final int MAX_TUPLES_IN_DEQUEUE_PACKET=Util.getIntSystemProperty("streambase.sbd.max-tuples-in-dequeue-packet", 10000);

        public final String MAX_INPUT_PACKET_SIZE_PROPERTY = "streambase.sbd.max-input-packet-size";
        @PropertyName(MAX_INPUT_PACKET_SIZE_PROPERTY)
        public final long MAX_INPUT_PACKET_SIZE=Util.getLongSystemProperty(MAX_INPUT_PACKET_SIZE_PROPERTY, 64 * 1024 * 1024);

        public final String STREAMBASE_DATADIR_TEMP_INDICATOR ="+TEMP+";
        @PropertyName("streambase.data")
        public final String STREAMBASE_DATADIR = Util.getSystemProperty("streambase.data", null);

        @PropertyName("streambase.client-heartbeat-interval")
        public final int CLIENT_HEARTBEAT_INTERVAL = Util.getIntSystemProperty("streambase.client-heartbeat-interval",10000);

        public final String STREAMBASE_QUEUE_FLUSH_INTERVAL_PROP = "streambase.queue-flush-interval";
        public final long STREAMBASE_QUEUE_FLUSH_INTERVAL_DEFAULT=20;
        @PropertyName(STREAMBASE_QUEUE_FLUSH_INTERVAL_PROP)
        public final long OUTPUT_QUEUE_FLUSH_INTERVAL = Util.getLongSystemProperty(STREAMBASE_QUEUE_FLUSH_INTERVAL_PROP, InternalProperties.StreamBase.LOW_LATENCY_MODE ? 0 : STREAMBASE_QUEUE_FLUSH_INTERVAL_DEFAULT);

        public final String OUTPUT_QUEUE_FLUSH_INTERVAL_MAP_PROP = "streambase.queue-flush-interval-map";
        @PropertyName(OUTPUT_QUEUE_FLUSH_INTERVAL_MAP_PROP)
        public final String OUTPUT_QUEUE_FLUSH_INTERVAL_MAP;


        /**
         * Scans comma-separated name:interval entries and returns the first valid interval whose
         * name equals queuePath. For example, the default map system.statv2:20,system.control:20
         * gives 20 for system.control. Any queue not listed gets OUTPUT_QUEUE_FLUSH_INTERVAL.
         */
        public long calcQueueFlushInterval(final String queuePath) {
            for (final String propQueueName : Util.split(",", OUTPUT_QUEUE_FLUSH_INTERVAL_MAP)) {
                // The last colon splits each entry, so a queue name may itself contain colons.
                int colon = propQueueName.lastIndexOf(":");
                if (colon != -1) {
                    final String queueName = propQueueName.substring(0, colon);
                    // A case-sensitive exact match on the whole name. When names repeat, the first
                    // valid entry wins.
                    if (queuePath.equals(queueName)) {
                        try {
                            final String interval = propQueueName.substring(colon + 1);
                            return Long.parseLong(interval);
                        } catch (NumberFormatException e) {
                            Msg.debug(e);
                            Msg.error("{0}: property has an invalid format {1}, cannot parse queue-flush-interval: {2}", OUTPUT_QUEUE_FLUSH_INTERVAL_MAP_PROP, OUTPUT_QUEUE_FLUSH_INTERVAL_MAP, e);
                        }

                    }
                } else {
                    // An entry without a colon logs and stops the scan, so valid entries after it
                    // are never checked.
                    Msg.error("{0}: property has an invalid format {1}, no colon found", OUTPUT_QUEUE_FLUSH_INTERVAL_MAP_PROP, OUTPUT_QUEUE_FLUSH_INTERVAL_MAP);
                    break;
                }
            }
            return OUTPUT_QUEUE_FLUSH_INTERVAL;
        }

        @PropertyName("streambase.tuple-queue-event-debug")
        public final boolean DEBUG_TUPLE_QUEUE_EVENT=Util.getBooleanSystemProperty("streambase.tuple-queue-event-debug", false);

        @PropertyName("streambase.sbd.max-output-queue-size")
        public final int MAX_OUTPUT_QUEUE_SIZE = Util.getIntSystemProperty("streambase.sbd.max-output-queue-size", 50 * 1024 * 1024);

        @PropertyName("streambase.validate-config")
        public final String VALIDATE_CONFIG_FILES = Util.getSystemProperty("streambase.validate-config", ConfFileValidation.warning.toString());

        @PropertyName("streambase.use-prebuilt-system-app-file")
        public final boolean USE_PREBUILT_SYSTEM_APP_FILE = Util.getBooleanSystemProperty("streambase.use-prebuilt-system-app-file", true);

        @PropertyName("streambase.check-app-environment-variables-changed")
        public final boolean CHECK_ENVIRONMENT_VARIABLES_CHANGED = Util.getBooleanSystemProperty("streambase.check-app-environment-variables-changed", true);

        @PropertyName("streambase.sbd.shutdown-signals")
        public final String SHUTDOWN_SIGNALS = Util.getSystemProperty("streambase.sbd.shutdown-signals", "TERM,INT");

        @PropertyName("streambase.querytable.force-log-remove")
        public final boolean FORCE_FLUSH_LOGS = Util.getBooleanSystemProperty("streambase.querytable.force-log-remove", true);

        @PropertyName("streambase.sbd.enqueue-deadman-timeoutms")
        public final int ENQUEUE_DEADMAN_TIMEOUTMS = Util.getIntSystemProperty("streambase.sbd.enqueue-deadman-timeoutms", 1000);

        @PropertyName("streambase.sbd.enqueue-deadman-pollms")
        public final int ENQUEUE_DEADMAN_POLLMS = Util.getIntSystemProperty("streambase.sbd.enqueue-deadman-pollms", 100);

        @PropertyName("streambase.sbd.enqueue-deadman")
        public final boolean ENABLE_ENQUEUE_DEADMAN = Util.getBooleanSystemProperty("streambase.sbd.enqueue-deadman", false);

        @PropertyName("streambase.sbd.enqueue-packet-log")
        public final boolean ENABLE_ENQUEUE_PACKET_LOG = Util.getBooleanSystemProperty("streambase.sbd.enqueue-packet-log", false);

        @PropertyName("streambase.sbd.disable-remote-table-access")
        public final boolean DISABLE_REMOTE_TABLE_ACCESS = Util.getBooleanSystemProperty("streambase.sbd.disable-remote-table-access");

        @PropertyName("streambase.queryplans.verbose")
        public final boolean INFO_QUERY_PLANS = Util.getBooleanSystemProperty("streambase.queryplans.verbose" , false);

        @PropertyName("streambase.query.max.plans")
        public final int PLAN_LIMIT = Util.getIntSystemProperty("streambase.query.max.plans", Integer.MAX_VALUE);

        /**
         * Names the accepted levels; VALIDATE_CONFIG_FILES uses warning's name as its default
         * text.
         */
        public enum ConfFileValidation {
            off,
            warning,
            error,
        }

        private Sbd() {
            // Reads the stats schema key directly rather than through Appgen, which this group
            // cannot see. A value of 3 makes statv3 the default entry; any other value, including
            // the default 2, makes it statv2.
            if (Util.getIntSystemProperty("streambase.appgen.stats-schema-version",2) == 3) {
                // The default joins two entries, each using the 20 ms default. An explicit
                // property replaces the whole map, including the control entry.
                OUTPUT_QUEUE_FLUSH_INTERVAL_MAP = Util.getSystemProperty(OUTPUT_QUEUE_FLUSH_INTERVAL_MAP_PROP,
                       Util.join(",", "system.statv3:" + STREAMBASE_QUEUE_FLUSH_INTERVAL_DEFAULT, "system.control:" +STREAMBASE_QUEUE_FLUSH_INTERVAL_DEFAULT));
            } else {
                OUTPUT_QUEUE_FLUSH_INTERVAL_MAP = Util.getSystemProperty(OUTPUT_QUEUE_FLUSH_INTERVAL_MAP_PROP,
                        Util.join(",", "system.statv2:" + STREAMBASE_QUEUE_FLUSH_INTERVAL_DEFAULT, "system.control:" +STREAMBASE_QUEUE_FLUSH_INTERVAL_DEFAULT));
            }
        }
    }

    public static class Ssql {
        @PropertyName("streambase.ssql.multi-line-ast")
        public final boolean MULTI_LINE_AST = Util.getBooleanSystemProperty("streambase.ssql.multi-line-ast");

        private Ssql() {}
    }

    public static class SSQLConversion {
        @PropertyName("streambase.ssql-conversion.convert-expanded-app")
        public final boolean CONVERT_EXPANDED_APP = Util.getBooleanSystemProperty("streambase.ssql-conversion.convert-expanded-app");

        private SSQLConversion() {}
    }

    public static class Jdbc {
        @PropertyName("streambase.jdbc.sql-crlf-preparsing")
        public final boolean DO_SQL_CRLF_PREPARSING = Util.getBooleanSystemProperty("streambase.jdbc.sql-crlf-preparsing",true);

        /**
         * Number of repeated exceptions to suppress; the default is {@code 1}.
         */
        @PropertyName("streambase.jdbc.max-repeat-exceptions")
        public final int MAX_REPEATED_EXCEPTIONS = Util.getIntSystemProperty("streambase.jdbc.max-repeat-exceptions", 1);

        /**
         * Timeout value applied to {@link java.sql.Connection#isClosed()}, default is {@code 5000}.
         */
        @PropertyName("streambase.jdbc.conn-isclosed-ms")
        public final int TIMEOUT_CONN_IS_CLOSED_MS = Util.getIntSystemProperty("streambase.jdbc.conn-isclosed-ms", 5000);

        private Jdbc() {}
    }

    /**
     * Most flags use the one-argument reader. The two timeouts use explicit defaults of 60 seconds
     * and 10000 ms.
     */
    public static class Studio {
        @PropertyName("streambase.ide.is-running")
        public final boolean IS_RUNNING = Util.getBooleanSystemProperty("streambase.ide.is-running");

        @PropertyName("streambase.ide.show-help-ids")
        public final boolean SHOW_HELP_IDS = Util.getBooleanSystemProperty("streambase.ide.show-help-ids");

        @PropertyName("streambase.ide.debug-sbproject-javasearch")
        public final boolean DEBUG_SBPROJECT_JAVA_SEARCH = Util.getBooleanSystemProperty("streambase.ide.debug-sbproject-javasearch");

        @PropertyName("streambase.ide.debug-topology")
        public final boolean DEBUG_TOPOLOGY_GETORDEREDBOXES = Util.getBooleanSystemProperty("streambase.ide.debug-topology");

        @PropertyName("streambase.ide.debug-hover-manager")
        public final boolean DEBUG_DIAGRAM_HOVER_MANAGER = Util.getBooleanSystemProperty("streambase.ide.debug-hover-manager");

        @PropertyName("streambase.ide.sbtest-debug-jvm")
        public final boolean SBTEST_DEBUG_JVM = Util.getBooleanSystemProperty("streambase.ide.sbtest-debug-jvm");

        /**
         * How long to wait for dequeue, in seconds.
         */
        @PropertyName("streambase.ide.dequeue-wait-timeout")
        public final long DEQUEUE_LATCH_TIMOUT_SECS = Util.getLongSystemProperty("streambase.ide.dequeue-wait-timeout", 60);

        @PropertyName("streambase.ide.leave-launch-tempdir")
        public final boolean LEAVE_TEMPDIR_AFTER_LAUNCH = Util.getBooleanSystemProperty("streambase.ide.leave-launch-tempdir");

        @PropertyName("streambase.ide.unittest-launches-dont-set-library-path")
        public final boolean DONT_SET_LIBRARY_PATH_ON_SBUNIT_LAUNCHES = Util.getBooleanSystemProperty("streambase.ide.unittest-launches-dont-set-library-path");

        @PropertyName("streambase.ide.component-exchange-force-auth")
        public final boolean FORCE_CREDENTIALS_PROMPT_FOR_COMPONENT_EXCHANGE_WIZARD = Util.getBooleanSystemProperty("streambase.ide.component-exchange-force-auth");

        @PropertyName("com.melnodor.sb.studio.debugDeveloperInternal")
        public final boolean DEBUGGER_JDWP_LOGGING = Util.getBooleanSystemProperty("com.melnodor.sb.studio.debugDeveloperInternal");

        @PropertyName("streambase.ide.debugger.remote-call-timeout-ms")
        public final int DEBUGGER_REMOTE_CALL_TIMEOUT_MS = Util.getIntSystemProperty("streambase.ide.debugger.remote-call-timeout-ms", 10000);

        @PropertyName("streambase.ide.compare-two-components-in-editor")
        public final boolean COMPARE_EVENTFLOW_COMPONENTS_IN_EDITOR = Util.getBooleanSystemProperty("streambase.ide.compare-two-components-in-editor");

        @PropertyName("streambase.ide.streamsbrowser-large-schema-checks")
        public final boolean STREAMSBROWSER_LARGE_SCHEMA_CHECKS = Util.getBooleanSystemProperty("streambase.ide.streamsbrowser-large-schema-checks");

        private Studio() {}
    }

    public static class HTTPServer {
        @PropertyName("streambase.sbd.selector-cache-size")
        public final int SELECTOR_CACHE_SIZE = Util.getIntSystemProperty("streambase.sbd.selector-cache-size", 20);

        @PropertyName("streambase.sbd.threaded-selector-read-timeout")
        public final long THREADED_SELECTOR_READ_TIMEOUT = Util.getLongSystemProperty("streambase.sbd.threaded-selector-read-timeout", 10000);

        @PropertyName("streambase.sbd.dequeue-mailbox-timeout")
        public final long DEQUEUE_MAILBOX_TIMEOUT = Util.getLongSystemProperty("streambase.sbd.dequeue-mailbox-timeout", 10000);

        @PropertyName("streambase.sbd.main-selector-timeout")
        public final long MAIN_SELECTOR_TIMEOUT = Util.getLongSystemProperty("streambase.sbd.main-selector-timeout", 100);

        @PropertyName("streambase.sbd.shrink-on-reregister")
        public final boolean SHRINK_ON_REREGISTER = Util.getBooleanSystemProperty("streambase.sbd.shrink-on-reregister", true);

        @PropertyName("streambase.sbd.shrink-after-process")
        public final boolean SHRINK_AFTER_PROCESS = Util.getBooleanSystemProperty("streambase.sbd.shrink-after-process", false);

        @PropertyName("streambase.sbd.server-socket-backlog")
        public final int SERVER_SOCKET_BACKLOG = Util.getIntSystemProperty("streambase.sbd.server-socket-backlog", 32);

        // msec to wait for pending writes.
        @PropertyName("streambase.sbd.write-select-timeout")
        public final long WRITE_SELECT_TIMEOUT = Util.getLongSystemProperty("streambase.sbd.write-select-timeout", 1000);

        private HTTPServer() {}
    }

    public static class ChannelBuffer {
        @PropertyName("streambase.channel-buffer.initial-read-buffer-size")
        public final int INITIAL_READ_BUFFER_SIZE = Util.getIntSystemProperty("streambase.channel-buffer.initial-read-buffer-size", 768);

        @PropertyName("streambase.channel-buffer.large-size")
        public final int LARGE_BUFFER = Util.getIntSystemProperty("streambase.channel-buffer.large-size", 1024 * 100);

        @PropertyName("streambase.channel-buffer.large-growth-factor")
        public final double LARGE_BUFFER_GROWTH_FACTOR = Util.getDoubleSystemProperty("streambase.channel-buffer.large-growth-factor", 1.4);

        @PropertyName("streambase.channel-buffer.reclaimed-percentage-minimum")
        public final double RECLAIMED_PERCENTAGE_MINIMUM = Util.getIntSystemProperty("streambase.channel-buffer.reclaimed-percentage-minimum", 50);

        private ChannelBuffer() {}
    }

    public static class TableReplication {
        /**
         * Constant parameter names, each equal to its own field name. This class is nested one
         * level deeper, so the static block never indexes it.
         */
        public static class Params {
            public final String REPL_CHECK_INTERVAL = "REPL_CHECK_INTERVAL";
            public final String REPL_BATCH_SIZE     = "REPL_BATCH_SIZE";
            public final String REPL_IMPORT_FILE    = "REPL_IMPORT_FILE";
            public final String REPL_PRIMARY_KEY_NEW_EXPRESSION = "REPL_PRIMARY_KEY_NEW_EXPRESSION";
            public final String REPL_PRIMARY_KEY_OLD_EXPRESSION = "REPL_PRIMARY_KEY_OLD_EXPRESSION";
            private Params() {}
        }
        /**
         * One shared Params object per snapshot, used for its names only.
         */
        public final Params PARAMS = new Params();

        @PropertyName("streambase.table-repl.table-name")
        public final String TABLE_NAME = Util.getSystemProperty("streambase.table-repl.table-name", "ReplTable");

        @PropertyName("streambase.table-repl.table-schema")
        public final String TABLE_SCHEMA = Util.getSystemProperty("streambase.table-repl.table-schema", "ReplTableSchema");

        @PropertyName("streambase.table-repl.table-interface")
        public final String TABLE_INTERFACE = Util.getSystemProperty("streambase.table-repl.table-interface", "ReplTableInterface");

        @PropertyName("streambase.table-repl.delta-stream")
        public final String DELTA_STREAM = Util.getSystemProperty("streambase.table-repl.delta-stream", "ReplTableDeltaIn");

        @PropertyName("streambase.table-repl.app-dir")
        public final String APP_DIR = Util.getSystemProperty("streambase.table-repl.app-dir");

        @PropertyName("streambase.table-repl.app")
        public final String APP = Util.getSystemProperty("streambase.table-repl.app", "_SB_repl.sbapp");

        @PropertyName("streambase.table-repl.app-jar-dir")
        public final String APP_JAR_DIR = Util.getSystemProperty("streambase.table-repl.app-jar-dir","apps/table-repl");

        @PropertyName("streambase.table-repl.check-interval")
        public final int CHECK_INTERVAL = Util.getIntSystemProperty("streambase.table-repl.check-interval", 1);

        @PropertyName("streambase.table-repl.batch-size")
        public final int BATCH_SIZE = Util.getIntSystemProperty("streambase.table-repl.batch-size", 100);

        private TableReplication() {}
    }
    public static class Ha {
        @PropertyName("streambase.ha.container-manager-class")
        public final String HA_CONTAINER_MANAGER_CLASS = Util.getSystemProperty("streambase.ha.container-manager-class", HAContainerManagerImpl.class.getName());
        @PropertyName("streambase.ha.container")
        public final String HA_CONTAINER = Util.getSystemProperty("streambase.ha.container", "_SB_ha");
        @PropertyName("streambase.ha.app")
        public final String HA_APP = Util.getSystemProperty("streambase.ha.app", "haleadershipcontrol.sbapp");
        @PropertyName("streambase.ha.app-jar-location")
        public final String HA_APP_JAR_LOCATION = Util.getSystemProperty("streambase.ha.app-jar-location", "apps/ha");

        @PropertyName("streambase.ha.app-file-location")
        public final String HA_APP_FILE_LOCATION = Util.getSystemProperty("streambase.ha.app-file-location", null);

        private Ha() {}
    }

    /**
     * GLOBAL_ON is declared first because the percentage and most pool flags below use it as their
     * default.
     */
    public static class Cache {
        @PropertyName("streambase.global-pooling-on")
        public final boolean GLOBAL_ON = Util.getBooleanSystemProperty("streambase.global-pooling-on", true);

        @PropertyName("streambase.collection-cache-nodes-percent")
        public final int CACHE_NODES_PERCENT = Util.getIntSystemProperty("streambase.collection-cache-nodes-percent", GLOBAL_ON ? 50 : 0);

        @PropertyName("streambase.codegen.memqt-pool-rows")
        public final boolean MEM_QT_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.memqt-pool-rows", GLOBAL_ON);
        @PropertyName("streambase.codegen.union-pool-rows")
        public final boolean UNION_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.union-pool-rows", GLOBAL_ON);
        @PropertyName("streambase.codegen.aggregate-pool-rows")
        public final boolean AGGREGATE_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.aggregate-pool-rows", GLOBAL_ON);
        @PropertyName("streambase.codegen.gather-pool-rows")
        public final boolean GATHER_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.gather-pool-rows", GLOBAL_ON);
        @PropertyName("streambase.codegen.join-pool-rows")
        public final boolean JOIN_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.join-pool-rows", GLOBAL_ON);
        @PropertyName("streambase.codegen.bsort-pool-rows")
        public final boolean BSORT_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.bsort-pool-rows", GLOBAL_ON);
        @PropertyName("streambase.codegen.stream-queue-pool-tuples")
        public final boolean STREAM_QUEUE_POOL_TUPLES = Util.getBooleanSystemProperty("streambase.codegen.stream-queue-pool-tuples", false);
        @PropertyName("streambase.codegen.eval-cache-size")
        public final int EVAL_CACHE_SIZE = Util.getIntSystemProperty("streambase.codegen.eval-cache-size", 100);
        @PropertyName("streambase.codegen.allow-container-wide-eval-cache")
        public final boolean ALLOW_CONTAINER_WIDE_CACHE = Util.getBooleanSystemProperty("streambase.codegen.allow-container-wide-eval-cache", false);

        @PropertyName("streambase.codegen.dump-eval-cache-stats-on-miss")
        public final boolean DUMP_EVAL_CACHE_STATS_ON_MISS = Util.getBooleanSystemProperty("streambase.codegen.dump-eval-cache-stats-on-miss",false);

        private Cache() {}
    }

    public static class Operator {
        @PropertyName("streambase.use-generated-tuple")
        public final boolean USE_GENERATED_TUPLES = Util.getBooleanSystemProperty("streambase.use-generated-tuple", true);

        @PropertyName("streambase.operator.iterate-op-targetlist-upgrade-strict")
        public final boolean ITERATE_OP_TARGETLIST_UPGRADE_STRICT=Util.getBooleanSystemProperty("streambase.operator.iterate-op-targetlist-upgrade-strict",false);


        @PropertyName("streambase.note.inefficient.ouput.tuples")
        public final boolean NOTE_INEFFICIENT_TUPLES=Util.getBooleanSystemProperty("streambase.note.inefficient.ouput.tuples",true);

        private Operator() {}
    }

    /**
     * The file location defaults to null, while the jar location and app name have fixed defaults.
     */
    public static class DecisionTable {
        @PropertyName("streambase.decision-table.app-file-location")
        public final String DECISION_TABLE_APP_FILE_LOCATION = Util.getSystemProperty("streambase.decision-table.app-file-location", null);
        @PropertyName("streambase.decision-table.app-jar-location")
        public final String DECISION_TABLE_APP_JAR_LOCATION = Util.getSystemProperty("streambase.decision-table.app-jar-location", "apps/decision-table");
        @PropertyName("streambase.decision-table.app")
        public final String DECISION_TABLE_APP = Util.getSystemProperty("streambase.decision-table.app", "DTImplementation.sbapp");

        private DecisionTable() {}
    }

    /**
     * Same three-location shape as the decision-table group: a null file location by default, a
     * relative jar directory and an app file name.
     */
    public static class TibcoAMS {
        @PropertyName("streambase.tibco-ams.app-file-location")
        public final String TIBCO_AMS_APP_FILE_LOCATION = Util.getSystemProperty("streambase.tibco-ams.app-file-location", null);
        @PropertyName("streambase.tibco-ams.app-jar-location")
        public final String TIBCO_AMS_APP_JAR_LOCATION = Util.getSystemProperty("streambase.tibco-ams.app-jar-location", "apps/tibco-ams");
        @PropertyName("streambase.tibco-ams.app")
        public final String TIBCO_AMS_APP = Util.getSystemProperty("streambase.tibco-ams.app", "TibcoAMSImplementation.sbapp");

        private TibcoAMS() {}
    }

    /**
     * Private so that only the static factories here create snapshots. All state comes from the
     * field initializers.
     */
    private CompilerProperties() {
    }

    /**
     * Built during class initialization, before mappings exists, so nothing in this construction
     * may use getPropertyValue.
     */
    private static final CompilerProperties DEFAULT_INSTANCE = getPropsWithJVMArgsOnly();

    /**
     * volatile so a snapshot published by getInstance becomes visible to every thread; it starts
     * as the load-time instance.
     */
    private static volatile CompilerProperties cached = DEFAULT_INSTANCE;

    /**
     * With refreshing on, the load-time instance is built while the artificial environment entries
     * are removed, so it sees only JVM arguments. The removed entries are then written back.
     */
    private static CompilerProperties getPropsWithJVMArgsOnly(){
        if(Util.REFRESH_PROPS){
            synchronized (Util.getEnvironemnt()) {
                // The copy is taken before clearing, so the saved entries survive the clear
                // whether or not getArtificialEnvs returns a live view.
                Set<Map.Entry<String, String>> artificialProps = new HashSet<Map.Entry<String, String>>(Util.getArtificialEnvs());
                Util.clearArtificialEnvironment();
                // Reads every property while only JVM arguments are in place.
                CompilerProperties ret = new CompilerProperties();
                for (Map.Entry<String, String> prop : artificialProps) {
                    // Each saved entry is written back through Util.setProperty after the snapshot
                    // is built, so later reads see them again.
                    Util.setProperty(prop.getKey(), prop.getValue());
                }
                return ret;
            }
        }
        // Without refreshing, a plain build reads properties as they are.
        return new CompilerProperties();
    }
    /**
     * Groups are built in this order. Each group reads its own properties independently, except
     * that Sbd reads the stats schema key on its own.
     */
    public final Appgen APPGEN = new Appgen();
    public final Benchmark BENCHMARK = new Benchmark();
    public final Codegen CODEGEN = new Codegen();
    public final Misc MISC = new Misc();
    public final System SYSTEM=new System();
    public final Sbd SBD = new Sbd();
    public final Ssql SSQL = new Ssql();
    public final SSQLConversion SSQLCONVERSION = new SSQLConversion();
    public final Jdbc JDBC = new Jdbc();
    public final Studio STUDIO = new Studio();
    public final HTTPServer HTTP_SERVER = new HTTPServer();
    public final ChannelBuffer CHANNELBUFFER = new ChannelBuffer();
    public final TableReplication TABLEREPLICATION = new TableReplication();
    public final Ha HA = new Ha();
    public final Cache CACHE = new Cache();
    public final Operator OPERATOR = new Operator();

    /**
     * One mappings entry: group is the name of the instance field holding the nested class and
     * field is the annotated field's name.
     */
    private static class Prop {
        final String group;
        final String field;
        Prop(String g, String f) {
            group = g;
            field = f;
        }
    }

    /**
     * Finds the public outer field whose declared type is clz and returns its name. If none
     * exists, it falls back to the upper-cased simple name, for example Codegen to CODEGEN.
     */
    private static String groupFieldName(Class<?> clz) {
        for (Field g : CompilerProperties.class.getFields()) {
            if (g.getType() == clz) {
                return g.getName();
            }
        }
        return clz.getSimpleName().toUpperCase();
    }

    /**
     * Public and mutable even though final. It stays null until this initializer runs, which is
     * after DEFAULT_INSTANCE has been built.
     */
    public static final Map<String, Prop> mappings  = new HashMap<String,Prop>();
    static {
        // Counts across all classes rather than per class.
        int numNotAnnotated = 0;
        // getClasses returns only public member classes, so Prop and the enums nested inside
        // groups are not walked.
        for ( Class<?> clz: CompilerProperties.class.getClasses()) {
            // getFields includes public static constants such as the PROP names, which have no
            // annotation and are counted here.
            for (Field f : clz.getFields()) {
                PropertyName prop = f.getAnnotation(PropertyName.class);
                if ( prop == null ) {
                    Msg.debug2("Field {0} is not annotated",f.getName());
                    numNotAnnotated++;
                    continue;
                }
                // The group is the name of the instance field of this class's type, and
                // getPropertyValue depends on that. If a property name is annotated on more than one field, the
                // last put wins. The order of getFields is not specified.
                mappings.put(prop.value(), new Prop(groupFieldName(clz), f.getName()));
            }
            // Sits inside the outer loop, so it can log once per class with the running total so
            // far.
            if ( numNotAnnotated > 0 ) {
                Msg.debug2("Found {0} fields not annotated; see trace log for field names.",numNotAnnotated);
            }
        }
    }

    /**
     * Declared below the static block, but instance initializers still run in textual order at
     * construction, so these two groups are built after OPERATOR. groupFieldName finds them
     * regardless of their position.
     */
    public final DecisionTable DECISION_TABLE = new DecisionTable();
    public final TibcoAMS TIBCO_AMS = new TibcoAMS();
}
