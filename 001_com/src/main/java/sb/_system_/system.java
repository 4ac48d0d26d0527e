/*
 * Routes tuples for five public streams (error, control, connections, subscriptions and statv2)
 * from their entry points to output stream processors. The constructor first registers stream and
 * schema metadata, then builds one output processor array per stream, each with a predicate
 * manager made from that stream's FSPredicate factory. Next it sets the time service and
 * constants, and it calls setupSystemModule last. At run time a tuple enters through a stream's
 * Enqueuer (optionally transformed) or its Handler (gated by callOutputStreams). It is cast to the
 * stream's data class and handed to the s__<stream>_ method, which passes it to element 0 of that
 * stream's processor array. The processor arrays stay null until registerOutputStreamProcessors
 * runs, so routing can only work after construction.
 */
package sb._system_;

import com.melnodor.cache.ConstantsD41D8CD98F00B204E9800998ECF8427E;
import com.melnodor.cache.GenTuple_F42DCFDCDD251B64DD9CCE63C7F97E34;
import com.melnodor.cache.SharedDataClass_3FFD74288E76037A5624637D45F7A30B;
import com.melnodor.cache.SharedDataClass_59ADB24EF3CDBE0297F05B395827453F;
import com.melnodor.cache.SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C;
import com.melnodor.cache.SharedDataClass_9F854160EC998496C0F019ACA3E737EE;
import com.melnodor.cache.SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B;
import com.melnodor.cache.SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Module.Scope;
import com.melnodor.sb.runtime.OutputStreamProcessor;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.StatSnapshot;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicateImpl;
import com.melnodor.sb.runtime.filtersub.FSPredicateManager;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

/**
 * Each stream follows the same pattern: one data class, one schema constant, one processor array,
 * one Enqueuer, one Handler, one FSPredicate class and two routing methods, all tied together by
 * the stream name. Adding or renaming a stream means changing all of these together with the
 * matching class-name strings in initMetaData.
 */
public final class system extends SystemModule {

    /**
     * Holds one instance of the empty __Profile_State_ class, created with the module; nothing
     * shown reads or writes it.
     */
    public __Profile_State_ profileStateHolder = new __Profile_State_();

    /**
     * The instance created here is replaced in the constructor by the object that
     * ConstantsD41D8CD98F00B204E9800998ECF8427E.populate returns, so this initial value only
     * exists during construction.
     */
    public SharedDataClass_59ADB24EF3CDBE0297F05B395827453F m_constants = new SharedDataClass_59ADB24EF3CDBE0297F05B395827453F();
    /**
     * getConstants returns this field as it stands; this class sets it only to null.
     */
    public Tuple constantsTuple_5873DD45EDD01F09C1EF2E7819369E8E = null;





    /**
     * Assigned by registerOutputStreamProcessors from the array returned for "error". Both error
     * routing methods read only element 0 and skip the send when it is null. Until registration
     * the field itself is null, and indexing it throws NullPointerException.
     */
    public OutputStreamProcessor[] s__error_Output_Stream_Processor_;

    /**
     * Filled for "control" in the same way as the error array; only element 0 is used by the
     * control routing methods.
     */
    public OutputStreamProcessor[] s__control_Output_Stream_Processor_;

    /**
     * Filled for "connections" by registerOutputStreamProcessors; element 0 feeds both connections
     * routing methods.
     */
    public OutputStreamProcessor[] s__connections_Output_Stream_Processor_;

    /**
     * Filled for "subscriptions" by registerOutputStreamProcessors; element 0 feeds both
     * subscriptions routing methods.
     */
    public OutputStreamProcessor[] s__subscriptions_Output_Stream_Processor_;

    /**
     * Filled for "statv2" by registerOutputStreamProcessors; element 0 feeds both statv2 routing
     * methods.
     */
    public OutputStreamProcessor[] s__statv2_Output_Stream_Processor_;









    /**
     * Static caches for the classes passed to metaData.addStream. Each is filled on first use by
     * the idiom cache != null ? cache : (cache = loadClass(name)), so every instance of this
     * module after the first reuses the loaded Class. The fields are not synchronized, so two
     * threads starting at once may each call Class.forName. With the same name and class loader,
     * both calls yield the same Class.
     */
    static Class errorEnqueuerClass;
    static Class errorHandlerClass;
    static Class controlEnqueuerClass;
    static Class controlHandlerClass;
    static Class connectionsEnqueuerClass;
    static Class connectionsHandlerClass;
    static Class subscriptionsEnqueuerClass;
    static Class subscriptionsHandlerClass;
    static Class statv2EnqueuerClass;
    static Class statv2HandlerClass;
    /**
     * A single cache shared by all five registerOutputStreamProcessor calls. The first call loads
     * the class, and the other four reuse it.
     */
    static Class outputStreamProcessorClass;
































































    /**
     * Static because it is evaluated inside the super(...) call in the constructor, where Java
     * forbids calling instance methods. Each call builds a new CaptureManager from a fresh, empty
     * CapturedSchemas and the result of CaptureManager.findCaptureManager(null).
     */
    public static CaptureManager topLevelCaptureManagerHelper() {
        return new CaptureManager(new CapturedSchemas(), CaptureManager.findCaptureManager(null));
    }

    /**
     * Returns a fixed string literal; nothing computes it from the environment.
     */
    public String getVersion() {
        return "10.5.0";
    }

    /**
     * Builds a new stats tuple on every call, bound to this module's current environment and
     * capture manager; no tuple is cached between calls.
     */
    public Tuple createStatsTuple() {
        return new GenTuple_F42DCFDCDD251B64DD9CCE63C7F97E34(getEnv(), getCaptureManager());
    }

    /**
     * Each addStream call passes the stream name, the key "<name>:schema", the stream's schema
     * constant, five fixed booleans, public scope, the Enqueuer class and the Handler class. The
     * class strings use the binary nested-class form "sb._system_.system$Name", which
     * Class.forName requires for nested classes. Renaming or moving a nested class therefore
     * breaks loading here with NoClassDefFoundError rather than at compile time.
     */
    public void initMetaData() throws Exception {
        metaData.addStream("error", "error:schema", Schemas_1572996319829_32.Schemas0._47_F_C33_C8_B58_B573_F1_F6_B3_F_E2_C624_E_A70_, true, true, true, true, false, Scope.PUBLIC, errorEnqueuerClass != null ? errorEnqueuerClass : (errorEnqueuerClass = loadClass("sb._system_.system$_error_Enqueuer_")),"", "", errorHandlerClass != null ? errorHandlerClass : (errorHandlerClass = loadClass("sb._system_.system$Handler__error_Handler_")));
        metaData.addStream("control", "control:schema", Schemas_1572996319829_32.Schemas0._3_B_E234224_A_E_A5438_D41_D_C_A1_A_E5_C8_A935_, true, true, true, true, false, Scope.PUBLIC, controlEnqueuerClass != null ? controlEnqueuerClass : (controlEnqueuerClass = loadClass("sb._system_.system$_control_Enqueuer_")),"", "", controlHandlerClass != null ? controlHandlerClass : (controlHandlerClass = loadClass("sb._system_.system$Handler__control_Handler_")));
        metaData.addStream("connections", "connections:schema", Schemas_1572996319829_32.Schemas0.__A6_A_E_A2_F0_B59357_E3_C04_C33831_B17_D04_D_, true, true, true, true, false, Scope.PUBLIC, connectionsEnqueuerClass != null ? connectionsEnqueuerClass : (connectionsEnqueuerClass = loadClass("sb._system_.system$_connections_Enqueuer_")),"", "", connectionsHandlerClass != null ? connectionsHandlerClass : (connectionsHandlerClass = loadClass("sb._system_.system$Handler__connections_Handler_")));
        metaData.addStream("subscriptions", "subscriptions:schema", Schemas_1572996319829_32.Schemas0._078_D99_F663_C_D16_B5_F31565_A6_B_C8131_F8_, true, true, true, true, false, Scope.PUBLIC, subscriptionsEnqueuerClass != null ? subscriptionsEnqueuerClass : (subscriptionsEnqueuerClass = loadClass("sb._system_.system$_subscriptions_Enqueuer_")),"", "", subscriptionsHandlerClass != null ? subscriptionsHandlerClass : (subscriptionsHandlerClass = loadClass("sb._system_.system$Handler__subscriptions_Handler_")));
        metaData.addStream("statv2", "statv2:schema", Schemas_1572996319829_32.Schemas0._207_E43_E04_D_B5733_E895_C3_A_B2_D5837_E9_A_, true, true, true, true, false, Scope.PUBLIC, statv2EnqueuerClass != null ? statv2EnqueuerClass : (statv2EnqueuerClass = loadClass("sb._system_.system$_statv2_Enqueuer_")),"", "", statv2HandlerClass != null ? statv2HandlerClass : (statv2HandlerClass = loadClass("sb._system_.system$Handler__statv2_Handler_")));
        // Sets the application name recorded in this module's metadata.
        metaData.setAppName("system.sbapp");

        // Registers the same five schema constants under the same "<name>:schema" keys that the
        // addStream calls above used, so each stream's key and schema agree. When a stream's
        // schema changes, both calls must change together.
        metaData.addSchema("error:schema", Schemas_1572996319829_32.Schemas0._47_F_C33_C8_B58_B573_F1_F6_B3_F_E2_C624_E_A70_);
        metaData.addSchema("control:schema", Schemas_1572996319829_32.Schemas0._3_B_E234224_A_E_A5438_D41_D_C_A1_A_E5_C8_A935_);
        metaData.addSchema("connections:schema", Schemas_1572996319829_32.Schemas0.__A6_A_E_A2_F0_B59357_E3_C04_C33831_B17_D04_D_);
        metaData.addSchema("subscriptions:schema", Schemas_1572996319829_32.Schemas0._078_D99_F663_C_D16_B5_F31565_A6_B_C8131_F8_);
        metaData.addSchema("statv2:schema", Schemas_1572996319829_32.Schemas0._207_E43_E04_D_B5733_E895_C3_A_B2_D5837_E9_A_);

    }

    /**
     * For each stream, registers an OutputStreamProcessor under the stream name and stores the
     * returned array in that stream's field. Each registration gets its own FSPredicateManager,
     * built from the stream's FSPredicate factory and this module, so the filter predicates for
     * one stream are compiled against that stream's schema only.
     */
    public void registerOutputStreamProcessors() throws StreamBaseException {

        s__error_Output_Stream_Processor_ = registerOutputStreamProcessor("error", outputStreamProcessorClass != null ? outputStreamProcessorClass : (outputStreamProcessorClass = loadClass("com.melnodor.sb.runtime.OutputStreamProcessor")), new FSPredicateManager(FSPredicate__error_.getFactory(), this));

        s__control_Output_Stream_Processor_ = registerOutputStreamProcessor("control", outputStreamProcessorClass != null ? outputStreamProcessorClass : (outputStreamProcessorClass = loadClass("com.melnodor.sb.runtime.OutputStreamProcessor")), new FSPredicateManager(FSPredicate__control_.getFactory(), this));

        s__connections_Output_Stream_Processor_ = registerOutputStreamProcessor("connections", outputStreamProcessorClass != null ? outputStreamProcessorClass : (outputStreamProcessorClass = loadClass("com.melnodor.sb.runtime.OutputStreamProcessor")), new FSPredicateManager(FSPredicate__connections_.getFactory(), this));

        s__subscriptions_Output_Stream_Processor_ = registerOutputStreamProcessor("subscriptions", outputStreamProcessorClass != null ? outputStreamProcessorClass : (outputStreamProcessorClass = loadClass("com.melnodor.sb.runtime.OutputStreamProcessor")), new FSPredicateManager(FSPredicate__subscriptions_.getFactory(), this));

        s__statv2_Output_Stream_Processor_ = registerOutputStreamProcessor("statv2", outputStreamProcessorClass != null ? outputStreamProcessorClass : (outputStreamProcessorClass = loadClass("com.melnodor.sb.runtime.OutputStreamProcessor")), new FSPredicateManager(FSPredicate__statv2_.getFactory(), this));

    }

    /**
     * Adds nothing to the first initialization phase; it only delegates to the base class.
     */
    public void initImpl0() throws Exception {
        super.initImpl0();

    }

    /**
     * The base class's phase-one work runs before registerTables, so any table registration added
     * there can rely on it.
     */
    public void initImpl1() throws Exception {
        super.initImpl1();
        registerTables();

    }

    /**
     * Delegates the third initialization phase unchanged.
     */
    public void initImpl2() throws Exception 

    {
        super.initImpl2();
    }

    /**
     * Delegates the fourth initialization phase unchanged.
     */
    public void initImpl3() throws Exception 

    {
        super.initImpl3();
    }

    /**
     * Has an empty body, so initImpl1 registers no tables for this module.
     */
    public void registerTables() {

        
    }


    /**
     * Resumes through the base class only; no stream state here needs restoring.
     */
    public void resume() {

        super.resume();
    }

    /**
     * Logs the module path at debug level before the base class shuts down, so the log line
     * appears even if the base shutdown throws.
     */
    public void shutdownImpl() {

        Msg.debug(getPath()+": shutdownImpl");
        super.shutdownImpl();
    }

    /**
     * Starts through the base class with no extra steps.
     */
    public void start() {

        super.start();
    }

    /**
     * Suspends through the base class with no extra steps.
     */
    public void suspend() {

        super.suspend();
    }

    /**
     * Adds nothing to the snapshot, so this module contributes no statistics of its own beyond
     * what the caller collects.
     */
    public void createStatSnapshotImpl(StatSnapshot s) throws TupleException {



    }


    /**
     * Casts to the error stream's data class; a tuple of any other data class throws
     * ClassCastException here. sendInput is used, unlike the sibling method below, which calls
     * sendAllOutputs. Enqueuers and Handlers reach the processor through this method. When element
     * 0 is null the tuple is dropped silently.
     */
    public void s__error_(DataClassBase i) throws EvalException{
        SharedDataClass_9F854160EC998496C0F019ACA3E737EE inputTuple_9F854160EC998496C0F019ACA3E737EE = (SharedDataClass_9F854160EC998496C0F019ACA3E737EE)i;
        if(s__error_Output_Stream_Processor_[0] != null){
            
            
            
            
            
            s__error_Output_Stream_Processor_[0].sendInput(inputTuple_9F854160EC998496C0F019ACA3E737EE);
        }

    }

    /**
     * Same cast and null check as s__error_, but calls sendAllOutputs on processor 0 instead of
     * sendInput. Nothing in this class calls this method.
     */
    public void s__error_1output_Method_(DataClassBase i) throws EvalException{
        SharedDataClass_9F854160EC998496C0F019ACA3E737EE inputTuple_9F854160EC998496C0F019ACA3E737EE = (SharedDataClass_9F854160EC998496C0F019ACA3E737EE)i;
        if(s__error_Output_Stream_Processor_[0] != null){
            
            
            
            
            
            s__error_Output_Stream_Processor_[0].sendAllOutputs(inputTuple_9F854160EC998496C0F019ACA3E737EE);

        }

    }

    /**
     * The control-stream counterpart of s__error_: it casts to the control data class and passes
     * the tuple to processor 0 through sendInput. It is the target of both _control_Enqueuer_ and
     * Handler__control_Handler_.
     */
    public void s__control_(DataClassBase i) throws EvalException{
        SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 inputTuple_DADD973C1AC094ED8EE8BA4EF9AC8591 = (SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591)i;
        if(s__control_Output_Stream_Processor_[0] != null){
            
            
            
            
            
            s__control_Output_Stream_Processor_[0].sendInput(inputTuple_DADD973C1AC094ED8EE8BA4EF9AC8591);
        }

    }

    /**
     * Control counterpart of s__error_1output_Method_: it uses sendAllOutputs on processor 0 and
     * drops the tuple when that element is null.
     */
    public void s__control_1output_Method_(DataClassBase i) throws EvalException{
        SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 inputTuple_DADD973C1AC094ED8EE8BA4EF9AC8591 = (SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591)i;
        if(s__control_Output_Stream_Processor_[0] != null){
            
            
            
            
            
            s__control_Output_Stream_Processor_[0].sendAllOutputs(inputTuple_DADD973C1AC094ED8EE8BA4EF9AC8591);

        }

    }

    /**
     * The connections counterpart of s__error_: it casts to the connections data class and calls
     * sendInput on processor 0 when that element exists.
     */
    public void s__connections_(DataClassBase i) throws EvalException{
        SharedDataClass_3FFD74288E76037A5624637D45F7A30B inputTuple_3FFD74288E76037A5624637D45F7A30B = (SharedDataClass_3FFD74288E76037A5624637D45F7A30B)i;
        if(s__connections_Output_Stream_Processor_[0] != null){
            
            
            
            
            
            s__connections_Output_Stream_Processor_[0].sendInput(inputTuple_3FFD74288E76037A5624637D45F7A30B);
        }

    }

    /**
     * Connections counterpart of s__error_1output_Method_, calling sendAllOutputs on processor 0.
     */
    public void s__connections_1output_Method_(DataClassBase i) throws EvalException{
        SharedDataClass_3FFD74288E76037A5624637D45F7A30B inputTuple_3FFD74288E76037A5624637D45F7A30B = (SharedDataClass_3FFD74288E76037A5624637D45F7A30B)i;
        if(s__connections_Output_Stream_Processor_[0] != null){
            
            
            
            
            
            s__connections_Output_Stream_Processor_[0].sendAllOutputs(inputTuple_3FFD74288E76037A5624637D45F7A30B);

        }

    }

    /**
     * The subscriptions counterpart of s__error_: it casts to the subscriptions data class, which
     * throws ClassCastException on any other class, and calls sendInput on processor 0.
     */
    public void s__subscriptions_(DataClassBase i) throws EvalException{
        SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C inputTuple_6A81677A5B10D1DD3933BB4B276A3C1C = (SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C)i;
        if(s__subscriptions_Output_Stream_Processor_[0] != null){
            
            
            
            
            
            s__subscriptions_Output_Stream_Processor_[0].sendInput(inputTuple_6A81677A5B10D1DD3933BB4B276A3C1C);
        }

    }

    /**
     * Subscriptions counterpart of s__error_1output_Method_, calling sendAllOutputs on processor
     * 0.
     */
    public void s__subscriptions_1output_Method_(DataClassBase i) throws EvalException{
        SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C inputTuple_6A81677A5B10D1DD3933BB4B276A3C1C = (SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C)i;
        if(s__subscriptions_Output_Stream_Processor_[0] != null){
            
            
            
            
            
            s__subscriptions_Output_Stream_Processor_[0].sendAllOutputs(inputTuple_6A81677A5B10D1DD3933BB4B276A3C1C);

        }

    }

    /**
     * The statv2 counterpart of s__error_: it casts to the statv2 data class and calls sendInput
     * on processor 0 when that element exists.
     */
    public void s__statv2_(DataClassBase i) throws EvalException{
        SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B inputTuple_BFD183B8EDD3107D678547ED4AC4990B = (SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B)i;
        if(s__statv2_Output_Stream_Processor_[0] != null){
            
            
            
            
            
            s__statv2_Output_Stream_Processor_[0].sendInput(inputTuple_BFD183B8EDD3107D678547ED4AC4990B);
        }

    }

    /**
     * Statv2 counterpart of s__error_1output_Method_, calling sendAllOutputs on processor 0.
     */
    public void s__statv2_1output_Method_(DataClassBase i) throws EvalException{
        SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B inputTuple_BFD183B8EDD3107D678547ED4AC4990B = (SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B)i;
        if(s__statv2_Output_Stream_Processor_[0] != null){
            
            
            
            
            
            s__statv2_Output_Stream_Processor_[0].sendAllOutputs(inputTuple_BFD183B8EDD3107D678547ED4AC4990B);

        }

    }


    /**
     * Returns null, and getDynvarsSchema also returns null, so this module exposes no dynamic
     * variables through either method.
     */
    public Tuple getDynamicVariables() throws TupleException{
        return null;

    }

    public Schema getDynvarsSchema() {

        return null;
    }

    /**
     * Reports heap storage as a constant, whatever the environment.
     */
    public StorageMethod getStorageMethod() {
        
        return StorageMethod.HEAP;

    }

    /**
     * The static and instance methods return the same constant. If one is changed, the other must
     * be changed to match, or class-level and instance-level callers will see different isolation
     * levels.
     */
    public static TransactionIsolationLevel getClassTransactionIsolationLevel() {
        
        return TransactionIsolationLevel.READ_COMMITTED_SNAPSHOT;

    }

    public TransactionIsolationLevel getTransactionIsolationLevel() {
        
        return TransactionIsolationLevel.READ_COMMITTED_SNAPSHOT;

    }


    /**
     * Returns the constants tuple field, which this class leaves null; the populated constants
     * live in m_constants instead.
     */
    public Tuple getConstants() { 
        return constantsTuple_5873DD45EDD01F09C1EF2E7819369E8E ;
    }

    /**
     * Returns null, so this module reports no constants schema.
     */
    public Schema getConstantsSchema() { 
        return null;
    }

    /**
     * Returns null instead of m_constants, so callers get no constants data class object from this
     * module.
     */
    @Override
    public DataClassBase getConstantsAsDCB() { 
        return null;
    }


    /**
     * Returns a constant false, so the event flow debugger is off for this module whatever the
     * settings.
     */
    public boolean isEventFlowDebuggerEnabled() {


        return false;
    }

    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError. This lets
     * the lazy-cache ternaries and static field initializers call it without a throws clause. Only
     * the message is carried over; the original exception is not attached as the cause.
     */
    static Class loadClass(String classname)  {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException ce) {
            throw new NoClassDefFoundError(ce.getMessage());
        }
    }

    /**
     * A static nested class, so it holds no outer instance. It reaches the module through
     * getModule() and casts it to system, so it only works when bound to a system instance.
     */
    public static class _error_Enqueuer_ extends Enqueuer{

        public _error_Enqueuer_(Module module, String targetStream, CaptureTransformStrategy ctStempl){
            super(module,targetStream, ctStempl);
        }

        /**
         * When currentTransformer is null the input passes through as it is; otherwise the result
         * of transform(input, temp) is used. Either way the value is cast to the error data class
         * before s__error_ routes it, so a transformer must produce that class.
         */
        @Override
        public void enqueueImpl(DataClassBase input, FieldTransformer currentTransformer, DataClassBase temp) throws StreamBaseException {
            ((system)getModule()).s__error_((SharedDataClass_9F854160EC998496C0F019ACA3E737EE)(currentTransformer == null ? input : currentTransformer.transform(input, temp)));
        }

    }

    /**
     * Control-stream enqueuer; it behaves like _error_Enqueuer_ but targets s__control_ and the
     * control data class.
     */
    public static class _control_Enqueuer_ extends Enqueuer{

        public _control_Enqueuer_(Module module, String targetStream, CaptureTransformStrategy ctStempl){
            super(module,targetStream, ctStempl);
        }

        /**
         * Applies the optional transformer exactly as the error enqueuer does, then routes the
         * result through s__control_.
         */
        @Override
        public void enqueueImpl(DataClassBase input, FieldTransformer currentTransformer, DataClassBase temp) throws StreamBaseException {
            ((system)getModule()).s__control_((SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591)(currentTransformer == null ? input : currentTransformer.transform(input, temp)));
        }

    }

    /**
     * Connections-stream enqueuer; it follows the same pattern and forwards to s__connections_.
     */
    public static class _connections_Enqueuer_ extends Enqueuer{

        public _connections_Enqueuer_(Module module, String targetStream, CaptureTransformStrategy ctStempl){
            super(module,targetStream, ctStempl);
        }

        /**
         * A null transformer passes input through unchanged; otherwise the transformed value must
         * be a connections data class, or the cast throws.
         */
        @Override
        public void enqueueImpl(DataClassBase input, FieldTransformer currentTransformer, DataClassBase temp) throws StreamBaseException {
            ((system)getModule()).s__connections_((SharedDataClass_3FFD74288E76037A5624637D45F7A30B)(currentTransformer == null ? input : currentTransformer.transform(input, temp)));
        }

    }

    /**
     * Subscriptions-stream enqueuer; it follows the same pattern and forwards to
     * s__subscriptions_.
     */
    public static class _subscriptions_Enqueuer_ extends Enqueuer{

        public _subscriptions_Enqueuer_(Module module, String targetStream, CaptureTransformStrategy ctStempl){
            super(module,targetStream, ctStempl);
        }

        /**
         * The optional transform is applied first, then the result is cast and passed to
         * s__subscriptions_.
         */
        @Override
        public void enqueueImpl(DataClassBase input, FieldTransformer currentTransformer, DataClassBase temp) throws StreamBaseException {
            ((system)getModule()).s__subscriptions_((SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C)(currentTransformer == null ? input : currentTransformer.transform(input, temp)));
        }

    }

    /**
     * Statv2-stream enqueuer; it follows the same pattern and forwards to s__statv2_.
     */
    public static class _statv2_Enqueuer_ extends Enqueuer{

        public _statv2_Enqueuer_(Module module, String targetStream, CaptureTransformStrategy ctStempl){
            super(module,targetStream, ctStempl);
        }

        /**
         * The optional transform is applied first, then the result is cast and passed to
         * s__statv2_.
         */
        @Override
        public void enqueueImpl(DataClassBase input, FieldTransformer currentTransformer, DataClassBase temp) throws StreamBaseException {
            ((system)getModule()).s__statv2_((SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B)(currentTransformer == null ? input : currentTransformer.transform(input, temp)));
        }

    }

    /**
     * An inner, non-static class, so enqueue can call the enclosing module's s__error_ directly.
     * callOutputStreams is fixed when the handler is built; when it is false, every tuple is cast
     * and then dropped.
     */
    public class Handler__error_Handler_ extends StreamTargetImpl{
        public final boolean callOutputStreams;

        public Handler__error_Handler_(Path targetInputStreamPath , boolean callOutputStreams1) {
            super(targetInputStreamPath);
            this.callOutputStreams = callOutputStreams1;
        }

        /**
         * Returns a new, empty error data class instance on each call, in the type that enqueue
         * expects.
         */
        public DataClassBase newDataClass() {

            return new SharedDataClass_9F854160EC998496C0F019ACA3E737EE();
        }

        /**
         * The cast runs before the flag check, so a tuple of the wrong class throws even when
         * callOutputStreams is false.
         */
        @Override
        public void enqueue(DataClassBase i) throws EvalException{
            SharedDataClass_9F854160EC998496C0F019ACA3E737EE tup=(SharedDataClass_9F854160EC998496C0F019ACA3E737EE)i;
            if (this.callOutputStreams) {
                s__error_(tup);
            }
        }
    }

    /**
     * Control handler; it behaves like the error handler but forwards to s__control_ when
     * callOutputStreams is true.
     */
    public class Handler__control_Handler_ extends StreamTargetImpl{
        public final boolean callOutputStreams;

        public Handler__control_Handler_(Path targetInputStreamPath , boolean callOutputStreams1) {
            super(targetInputStreamPath);
            this.callOutputStreams = callOutputStreams1;
        }

        /**
         * Returns a new, empty control data class instance on each call.
         */
        public DataClassBase newDataClass() {

            return new SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591();
        }

        /**
         * Casts first, then forwards to s__control_ only when callOutputStreams is set.
         */
        @Override
        public void enqueue(DataClassBase i) throws EvalException{
            SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 tup=(SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591)i;
            if (this.callOutputStreams) {
                s__control_(tup);
            }
        }
    }

    /**
     * Connections handler; it forwards to s__connections_ when callOutputStreams is true and
     * otherwise drops tuples.
     */
    public class Handler__connections_Handler_ extends StreamTargetImpl{
        public final boolean callOutputStreams;

        public Handler__connections_Handler_(Path targetInputStreamPath , boolean callOutputStreams1) {
            super(targetInputStreamPath);
            this.callOutputStreams = callOutputStreams1;
        }

        /**
         * Returns a new, empty connections data class instance on each call.
         */
        public DataClassBase newDataClass() {

            return new SharedDataClass_3FFD74288E76037A5624637D45F7A30B();
        }

        /**
         * Casts first, then forwards to s__connections_ only when callOutputStreams is set.
         */
        @Override
        public void enqueue(DataClassBase i) throws EvalException{
            SharedDataClass_3FFD74288E76037A5624637D45F7A30B tup=(SharedDataClass_3FFD74288E76037A5624637D45F7A30B)i;
            if (this.callOutputStreams) {
                s__connections_(tup);
            }
        }
    }

    /**
     * Subscriptions handler; it forwards to s__subscriptions_ when callOutputStreams is true.
     */
    public class Handler__subscriptions_Handler_ extends StreamTargetImpl{
        public final boolean callOutputStreams;

        public Handler__subscriptions_Handler_(Path targetInputStreamPath , boolean callOutputStreams1) {
            super(targetInputStreamPath);
            this.callOutputStreams = callOutputStreams1;
        }

        /**
         * Returns a new, empty subscriptions data class instance on each call.
         */
        public DataClassBase newDataClass() {

            return new SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C();
        }

        /**
         * Casts first, then forwards to s__subscriptions_ only when callOutputStreams is set.
         */
        @Override
        public void enqueue(DataClassBase i) throws EvalException{
            SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C tup=(SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C)i;
            if (this.callOutputStreams) {
                s__subscriptions_(tup);
            }
        }
    }

    /**
     * Statv2 handler; it forwards to s__statv2_ when callOutputStreams is true.
     */
    public class Handler__statv2_Handler_ extends StreamTargetImpl{
        public final boolean callOutputStreams;

        public Handler__statv2_Handler_(Path targetInputStreamPath , boolean callOutputStreams1) {
            super(targetInputStreamPath);
            this.callOutputStreams = callOutputStreams1;
        }

        /**
         * Returns a new, empty statv2 data class instance on each call.
         */
        public DataClassBase newDataClass() {

            return new SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B();
        }

        /**
         * Casts first, then forwards to s__statv2_ only when callOutputStreams is set.
         */
        @Override
        public void enqueue(DataClassBase i) throws EvalException{
            SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B tup=(SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B)i;
            if (this.callOutputStreams) {
                s__statv2_(tup);
            }
        }
    }

    /**
     * Abstract base for error-stream filter predicates; registerOutputStreamProcessors hands its
     * factory to the error stream's FSPredicateManager.
     */
    public static abstract class FSPredicate__error_ extends FSPredicateImpl {

        /**
         * Built at class initialization with this class, a boolean result type, the error schema,
         * the method name "process" and a parameter-type array. That array lists the same two
         * types as the constructor below, in the same order. It reads fsPredicateManagerClass and
         * stringClass before their declarations further down. Those declarations have no
         * initializers, so the values loaded here are kept.
         */
        public static final RuntimeExpr.EvaluatorFactory factory = new RuntimeExpr.EvaluatorFactoryImpl(
            FSPredicate__error_.class,
            boolean.class,
            null,
            Schemas_1572996319829_32.Schemas0._47_F_C33_C8_B58_B573_F1_F6_B3_F_E2_C624_E_A70_,
            new Class[] {
                FSPredicate__error_.fsPredicateManagerClass != null ? FSPredicate__error_.fsPredicateManagerClass : (FSPredicate__error_.fsPredicateManagerClass = FSPredicate__error_.loadClass("com.melnodor.sb.runtime.filtersub.FSPredicateManager")),
                FSPredicate__error_.stringClass != null ? FSPredicate__error_.stringClass : (FSPredicate__error_. stringClass = FSPredicate__error_.loadClass("java.lang.String")) },
            "process");

        /**
         * Takes the manager and a string and passes both unchanged to the base class.
         */
        public FSPredicate__error_(FSPredicateManager mgr, String pu) { super(mgr, pu); }
        public abstract boolean process(DataClassBase input) throws EvalException;
        /**
         * Casts the input to the error data class before calling process, and autoboxes the
         * boolean result to Boolean.
         */
        public Object apply(DataClassBase input) throws EvalException {
            return process((SharedDataClass_9F854160EC998496C0F019ACA3E737EE)input);
        }
   
        /**
         * Returns a new, empty error data class instance on each call.
         */
        @Override
        public DataClassBase getInputDCB() { 
            return new SharedDataClass_9F854160EC998496C0F019ACA3E737EE();
        }

       /**
        * Returns the one factory built when the class was initialized; every call returns the same
        * object.
        */
       public static RuntimeExpr.EvaluatorFactory getFactory() { return factory; }
       static Class fsPredicateManagerClass;
       static Class stringClass;
       /**
        * Has the same behavior as the outer loadClass: a missing class becomes
        * NoClassDefFoundError, which fails class initialization of this predicate type.
        */
       static Class loadClass(String classname)  {
           try {
               return Class.forName(classname);
           } catch (ClassNotFoundException ce) {
               throw new NoClassDefFoundError(ce.getMessage());
           }
       }

    }

    /**
     * Abstract base for control-stream filter predicates; it mirrors FSPredicate__error_ but uses
     * the control schema and data class.
     */
    public static abstract class FSPredicate__control_ extends FSPredicateImpl {

        /**
         * Built the same way as the error factory but with the control schema; the two lazily
         * loaded Class fields below keep the values assigned here.
         */
        public static final RuntimeExpr.EvaluatorFactory factory = new RuntimeExpr.EvaluatorFactoryImpl(
            FSPredicate__control_.class,
            boolean.class,
            null,
            Schemas_1572996319829_32.Schemas0._3_B_E234224_A_E_A5438_D41_D_C_A1_A_E5_C8_A935_,
            new Class[] {
                FSPredicate__control_.fsPredicateManagerClass != null ? FSPredicate__control_.fsPredicateManagerClass : (FSPredicate__control_.fsPredicateManagerClass = FSPredicate__control_.loadClass("com.melnodor.sb.runtime.filtersub.FSPredicateManager")),
                FSPredicate__control_.stringClass != null ? FSPredicate__control_.stringClass : (FSPredicate__control_. stringClass = FSPredicate__control_.loadClass("java.lang.String")) },
            "process");

        public FSPredicate__control_(FSPredicateManager mgr, String pu) { super(mgr, pu); }
        public abstract boolean process(DataClassBase input) throws EvalException;
        /**
         * Casts to the control data class and boxes the boolean from process.
         */
        public Object apply(DataClassBase input) throws EvalException {
            return process((SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591)input);
        }
   
        @Override
        public DataClassBase getInputDCB() { 
            return new SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591();
        }

       public static RuntimeExpr.EvaluatorFactory getFactory() { return factory; }
       static Class fsPredicateManagerClass;
       static Class stringClass;
       static Class loadClass(String classname)  {
           try {
               return Class.forName(classname);
           } catch (ClassNotFoundException ce) {
               throw new NoClassDefFoundError(ce.getMessage());
           }
       }

    }

    /**
     * Abstract base for connections-stream filter predicates; it mirrors FSPredicate__error_ with
     * the connections schema and data class.
     */
    public static abstract class FSPredicate__connections_ extends FSPredicateImpl {

        /**
         * Built the same way as the error factory but with the connections schema.
         */
        public static final RuntimeExpr.EvaluatorFactory factory = new RuntimeExpr.EvaluatorFactoryImpl(
            FSPredicate__connections_.class,
            boolean.class,
            null,
            Schemas_1572996319829_32.Schemas0.__A6_A_E_A2_F0_B59357_E3_C04_C33831_B17_D04_D_,
            new Class[] {
                FSPredicate__connections_.fsPredicateManagerClass != null ? FSPredicate__connections_.fsPredicateManagerClass : (FSPredicate__connections_.fsPredicateManagerClass = FSPredicate__connections_.loadClass("com.melnodor.sb.runtime.filtersub.FSPredicateManager")),
                FSPredicate__connections_.stringClass != null ? FSPredicate__connections_.stringClass : (FSPredicate__connections_. stringClass = FSPredicate__connections_.loadClass("java.lang.String")) },
            "process");

        public FSPredicate__connections_(FSPredicateManager mgr, String pu) { super(mgr, pu); }
        public abstract boolean process(DataClassBase input) throws EvalException;
        /**
         * Casts to the connections data class and boxes the boolean from process.
         */
        public Object apply(DataClassBase input) throws EvalException {
            return process((SharedDataClass_3FFD74288E76037A5624637D45F7A30B)input);
        }
   
        @Override
        public DataClassBase getInputDCB() { 
            return new SharedDataClass_3FFD74288E76037A5624637D45F7A30B();
        }

       public static RuntimeExpr.EvaluatorFactory getFactory() { return factory; }
       static Class fsPredicateManagerClass;
       static Class stringClass;
       static Class loadClass(String classname)  {
           try {
               return Class.forName(classname);
           } catch (ClassNotFoundException ce) {
               throw new NoClassDefFoundError(ce.getMessage());
           }
       }

    }

    /**
     * Abstract base for subscriptions-stream filter predicates; it mirrors FSPredicate__error_
     * with the subscriptions schema and data class.
     */
    public static abstract class FSPredicate__subscriptions_ extends FSPredicateImpl {

        /**
         * Built the same way as the error factory but with the subscriptions schema.
         */
        public static final RuntimeExpr.EvaluatorFactory factory = new RuntimeExpr.EvaluatorFactoryImpl(
            FSPredicate__subscriptions_.class,
            boolean.class,
            null,
            Schemas_1572996319829_32.Schemas0._078_D99_F663_C_D16_B5_F31565_A6_B_C8131_F8_,
            new Class[] {
                FSPredicate__subscriptions_.fsPredicateManagerClass != null ? FSPredicate__subscriptions_.fsPredicateManagerClass : (FSPredicate__subscriptions_.fsPredicateManagerClass = FSPredicate__subscriptions_.loadClass("com.melnodor.sb.runtime.filtersub.FSPredicateManager")),
                FSPredicate__subscriptions_.stringClass != null ? FSPredicate__subscriptions_.stringClass : (FSPredicate__subscriptions_. stringClass = FSPredicate__subscriptions_.loadClass("java.lang.String")) },
            "process");

        public FSPredicate__subscriptions_(FSPredicateManager mgr, String pu) { super(mgr, pu); }
        public abstract boolean process(DataClassBase input) throws EvalException;
        /**
         * Casts to the subscriptions data class and boxes the boolean from process.
         */
        public Object apply(DataClassBase input) throws EvalException {
            return process((SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C)input);
        }
   
        @Override
        public DataClassBase getInputDCB() { 
            return new SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C();
        }

       public static RuntimeExpr.EvaluatorFactory getFactory() { return factory; }
       static Class fsPredicateManagerClass;
       static Class stringClass;
       static Class loadClass(String classname)  {
           try {
               return Class.forName(classname);
           } catch (ClassNotFoundException ce) {
               throw new NoClassDefFoundError(ce.getMessage());
           }
       }

    }

    /**
     * Abstract base for statv2-stream filter predicates; it mirrors FSPredicate__error_ with the
     * statv2 schema and data class.
     */
    public static abstract class FSPredicate__statv2_ extends FSPredicateImpl {

        /**
         * Built the same way as the error factory but with the statv2 schema.
         */
        public static final RuntimeExpr.EvaluatorFactory factory = new RuntimeExpr.EvaluatorFactoryImpl(
            FSPredicate__statv2_.class,
            boolean.class,
            null,
            Schemas_1572996319829_32.Schemas0._207_E43_E04_D_B5733_E895_C3_A_B2_D5837_E9_A_,
            new Class[] {
                FSPredicate__statv2_.fsPredicateManagerClass != null ? FSPredicate__statv2_.fsPredicateManagerClass : (FSPredicate__statv2_.fsPredicateManagerClass = FSPredicate__statv2_.loadClass("com.melnodor.sb.runtime.filtersub.FSPredicateManager")),
                FSPredicate__statv2_.stringClass != null ? FSPredicate__statv2_.stringClass : (FSPredicate__statv2_. stringClass = FSPredicate__statv2_.loadClass("java.lang.String")) },
            "process");

        public FSPredicate__statv2_(FSPredicateManager mgr, String pu) { super(mgr, pu); }
        public abstract boolean process(DataClassBase input) throws EvalException;
        /**
         * Casts to the statv2 data class and boxes the boolean from process.
         */
        public Object apply(DataClassBase input) throws EvalException {
            return process((SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B)input);
        }
   
        @Override
        public DataClassBase getInputDCB() { 
            return new SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B();
        }

       public static RuntimeExpr.EvaluatorFactory getFactory() { return factory; }
       static Class fsPredicateManagerClass;
       static Class stringClass;
       static Class loadClass(String classname)  {
           try {
               return Class.forName(classname);
           } catch (ClassNotFoundException ce) {
               throw new NoClassDefFoundError(ce.getMessage());
           }
       }

    }

    /**
     * The order of steps matters. The metadata must exist before processors are registered, and
     * the processor arrays must be assigned before any tuple can be routed. setupSystemModule runs
     * only after constants are populated.
     */
    public system(
        RuntimeEnv env, String name, Container container, 
        Container.StreamStatus explicitInputQueueState, 
        Container.StreamStatus explicitOutputQueueState
    ) throws Exception {
        super(
            env, name, "system", container, 
            explicitInputQueueState, explicitOutputQueueState,
            topLevelCaptureManagerHelper()
        );

        initMetaData();
        registerOutputStreamProcessors();
        // A time service is set only when the environment names a type. Without a target time it
        // uses getTimeService(); with one it uses getTimeService(targetTime.longValue()). If there
        // is no type, no time service is set here.
        if(env.getTimeServiceType() != null){
            setTimeService(
                env.getTargetTime() == null ? 
                    env.getTimeServiceType().getTimeService() :
                    env.getTimeServiceType().getTimeService(env.getTargetTime().longValue())
            );
        }
        // Replaces the data class created at field initialization with the populated one built
        // from the environment and this module.
        m_constants = ConstantsD41D8CD98F00B204E9800998ECF8427E.populate(env,this);
        setupSystemModule();
    }

    /**
     * An inner class with no fields or methods beyond its empty constructor; its only instance
     * here is profileStateHolder.
     */
    public class __Profile_State_ {

        public __Profile_State_() { }
    }

}
