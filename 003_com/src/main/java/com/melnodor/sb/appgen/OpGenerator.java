package com.melnodor.sb.appgen;

import static com.melnodor.sb.codegen.CG.BOOL_TRUE;
import static com.melnodor.sb.codegen.CG.enumRef;
import static com.melnodor.sb.codegen.CG.literal;

import com.kabira.ktvm.transaction.DeadlockError;
import com.kabira.platform.annotation.ByReference;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.AnonymousClassInstance;
import com.melnodor.sb.codegen.CG.Block;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.Comment;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.FieldRef;
import com.melnodor.sb.codegen.CG.Label;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.NewArray;
import com.melnodor.sb.codegen.CG.Op;
import com.melnodor.sb.codegen.CG.Stmt;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.Throw;
import com.melnodor.sb.codegen.CG.Try;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Box;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OutputPort;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract helper class for {@link Operator} code generators.
 * <p>
 * Derived classes must implement {@link #generateForwards()} to generate all of the input method/output calling behavior for data. The first call to {@link #doGenerate()} runs
 * {@link #generateForwards()}; a second call runs {@link #generateBackwards()}.
 */
public abstract class OpGenerator implements LocatedItem {

   private CMethodDecl[] inputMethods;
   private Operator operator;
   private ClassDecl stateClassDecl;
   private Expr stateClassRef;

   /**
    * Generation state. Generation has 2 phases, forward and (maybe) backward.
    */
   private enum State {
      NONE,
      GENERATING_FORWARDS,
      GENERATED_FORWARDS,
      GENERATING_BACKWARDS,
      GENERATED_BACKWARDS,
      FAILED;
   }

   private State state = State.NONE;
   private FieldDecl inCounts;
   private FieldDecl outCounts;
   private CG.StmtContainer catchBlock;
   private ItemGenerationContext itemGenCtxt;
   private FieldDecl[] timeIDs;
   private TypecheckEnv typecheckEnv;
   private String explanation;
   private static final String OPERATOR_LABEL = "operator";

   public void setTypecheckEnv(TypecheckEnv typecheckEnv) {
      this.typecheckEnv = typecheckEnv;
   }

   @Override
   public String toString() {
      return "OpGenerator [inputMethods=" + Arrays.toString(inputMethods) + ", operator=" + operator
            + ", state=" + state + ", inCounts=" + inCounts + ", outCounts=" + outCounts
            + ", catchBlock=" + catchBlock + ", itemGenCtxt=" + itemGenCtxt + ", timeIDs="
            + Arrays.toString(timeIDs) + ", typecheckEnv=" + typecheckEnv + ", explanation="
            + explanation + "]";
   }

   // Cast-like methods to make it clear where in-counter vs. out-counter index values are
   protected static final int INPUT(int input) {
      return input;
   }

   protected static final int OUTPUT(int output) {
      return output;
   }

   protected void incrementOutputStats(StmtContainer block, Expr port) {
      block.add(new CG.Op.PreIncr(outCounts.ref(new This(getClassDecl().type)).arrayElement(port)));
   }

   /**
    * Simple variant of CallOutputs that enqueues the input arguments of the input method onto the
    * output stream's queue. If the output schema's fields differ from the stream's schema, the
    * values are reordered to match the stream before being enqueued.
    * 
    * This is intended to be used on a single output operation associated with a particular input
    * method. It should not be used to fan out to multiple outputs.
    */
   protected void callOutputsAsync(ClassDecl containingClass, GenerationContext genCtxt, int port,
         CMethodArguments inputArguments) {
      if (state != State.GENERATING_FORWARDS) {
         throw new IllegalStateException(
               "Can only invoke callOutputsAsync when generating forwards");
      }
      // Ports are checked against the operator's output count before any code is emitted.
      if (port >= getOutputCount()) {
         throw new IllegalArgumentException(
               Msg.format("callOutputsAsync with port index {0}, operator only has {1} ports", port,
                     getOutputCount()));
      }
      // Unlike callOutputs, the out-count increment goes straight into genCtxt ahead of the
      // enqueue, not into a block placed after the call.
      incrementOutputStats(genCtxt, literal(port));
      // The queue is generated per call, with the storage method taken from the operator's
      // parallel region descriptor.
      StreamGen gen = StreamGen.getGen(operator.getOutput(port).getStream());
      StreamGen.QueueGen queueGen = gen.generateQueue(containingClass,
            new This(itemGenCtxt.getContainingModule().type), BOOL_TRUE, new This(),
            literal(gen.getStream().getName()),
            operator.getParallelDescriptor().getParallelRegionQueueStorageMethod());
      // When the stream's fields match the port's output schema, the input arguments are enqueued
      // as they are; otherwise they are first reordered into the stream's field order.
      if (gen.getSchema().sameFieldsAs(getTypecheckInfo().getOutputSchema(port))) {
         queueGen.enqueuePassThrough(genCtxt, inputArguments);
      } else {
         CValue[] correctedValues =
               gen.correctValuesOrder(inputArguments.getCValues(), genCtxt,
                     getTypecheckInfo().getOutputSchema(port));
         queueGen.enqueueCopyArgs(genCtxt, correctedValues);
      }
   }

   /**
    * Push a new tuple into the given output port. The given list of values and schema are used to
    * emit the tuple. After the call is queued to send the tuple, an increment will be queued to
    * increment the output counts for the given port.
    * 
    * @param genCtxt
    * @param port
    * @param values
    */
   protected final void callOutputs(GenerationContext genCtxt, int port,
         CValue[] values, Schema valueSchema) {
      Block postGenerationBlock = callOutputsBase(port);
      StreamGen gen = StreamGen.getGen(operator.getOutput(port).getStream());
      gen.callCopyArgs(genCtxt, values, valueSchema, BOOL_TRUE, postGenerationBlock);
   }

   public final void callOutputs(GenerationContext genCtxt, int port,
         CValue[] values) {
      callOutputs(genCtxt, port, values, getTypecheckInfo().getOutputSchema(port));
   }

   /**
    * Call the outputs of the given port with the given list of expressions, the output tuple will
    * use the schema of the port. After the call is queued to send the tuple, an increment will be
    * queued to increment the output counts for the given port.
    * 
    * @param genCtxt
    *           the output will be parsed in this context
    * @param port
    *           the port to send the tuple to
    * @param exprs
    *           the expressions to use to make up the tuple
    */
   protected void callOutputs(GenerationContext genCtxt, int port, CExprList exprs) {
      Block postGenerationBlock = callOutputsBase(port);
      CValue[] values = exprs.calculateValues(genCtxt, true);
      StreamGen gen = StreamGen.getGen(operator.getOutput(port).getStream());
      gen.callCopyArgs(genCtxt, values, getTypecheckInfo().getOutputSchema(port), BOOL_TRUE,
            postGenerationBlock);
   }

   /**
    * @param genCtxt
    *           the output will be parsed in this context
    * @param port
    *           the port to send the tuple to
    * @param inputArgs
    *           the input arguments to base the output tuple on
    */
   public void callOutputs(GenerationContext genCtxt, int port, CMethodArguments inputArgs) {
      Block postGenerationBlock = callOutputsBase(port);
      StreamGen gen = StreamGen.getGen(operator.getOutput(port).getStream());
      gen.callPassThrough(genCtxt, inputArgs, getTypecheckInfo().getOutputSchema(port), BOOL_TRUE,
            postGenerationBlock);
   }

   private Block callOutputsBase(int port) {
      // Output calls are allowed only inside generateForwards; the backward pass and setup cannot
      // emit tuples.
      if (state != State.GENERATING_FORWARDS) {
         throw new IllegalStateException("Can only invoke callOutputs when generating forwards");
      }
      if (port >= getOutputCount()) {
         throw new IllegalArgumentException(
               Msg.format("callOutputs with port index {0}, operator only has {1} ports", port,
                     getOutputCount()));
      }
      // The increment goes into a separate block that is handed to StreamGen, which places it
      // after the generated output call, so the count is applied after the call is queued.
      Block postGenerationBlock = new Block();
      incrementOutputStats(postGenerationBlock, literal(port));
      return postGenerationBlock;
   }

   // Adds ByReference to the field when data is stored in transactional memory; can be overridden.
   protected void checkAndAddAnnotation(FieldDecl field) {
      checkAndAddAnnotation(field, ByReference.class);
   }

   protected void checkAndAddAnnotation(FieldDecl field, Class<? extends Annotation> anno) {
      // This checks the typecheck info's data storage method, not operator.getStorageMethod(),
      // which preGenerateSetup uses to pick the state class.
      if (getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()) {
         field.addAnnotation(anno);
      }
   }

   /**
    * Create a locally unique name to use as an application generated variable. This generated
    * variable name will identify the owner.
    * 
    * @param suffix
    *           a suffix to add a human-readable sense of what is stored in this variable
    * @return a new name
    */
   @Deprecated
   public final String createName(String suffix) {
      // The result includes the operator type as well as its name and is passed through mangle;
      // the pool helpers below build their field names with it.
      return "oplocal_" + AppGenUtil.mangle(operator.getType() + "_" + operator.getName() + '_' + suffix);
   }

   protected final String getOperatorScopedName(String suffix) {
      // The name is mangled (StreamSQL operator names hold ':'); no separator is added, so the
      // suffix should carry its own; for example, operator "f" with suffix "State" gives "op_fState".
      return "op_" + AppGenUtil.mangle(operator.getName()) + suffix;
   }

   /**
    * Generate the reverse/undo path for this method. The default implementation of
    * {@link #generateBackwards()} is a no-op.
    */
   protected void generateBackwards() {}

   /**
    * Generate the forward path for this method. Subclasses must implement this method.
    */
   protected abstract void generateForwards();

   protected final String getOperatorName() {
      return operator.getName();
   }

   /**
    * Create a fully-qualified operator name as a Java class name.
    * <p>
    * Each part of the owning app's fully qualified type name and the operator name are
    * capitalized, joined together, and the result is fixed by {@link Util#makeJavaSafe(String)}.
    */
   protected final String getFullyQualifiedOperatorName() {
      List<String> values = new ArrayList<String>();
      // For example, an app type "pkg.main" and operator "filter1" give "PkgMainFilter1" before
      // makeJavaSafe. An empty type name yields just the capitalized operator name.
      String name = operator.getOwnerApp().getFullyQualifiedTypeName();
      if (!name.isEmpty()) {
         // split fully qualified type name into its constituent parts
         String[] items = name.split("\\.");
         assert (items.length > 0 != false) : name;
         for (String s : items) {
            values.add(Util.capitalize(s));
         }
      }
      values.add(Util.capitalize(getOperatorName()));
      return Util.makeJavaSafe(Util.join("", values));
   }

   protected final ClassDecl getClassDecl() {
      return itemGenCtxt.getContainingModule();
   }

   public StorageMethod getModuleStorageMethod() {
      return itemGenCtxt.getAppgen().getApp().getModuleStorageMethod();
   }

   /**
    * Create a generation context for input method.
    * <p>
    * The new {@link GenerationContext} will contain:
    * <ul>
    * <li>input fields of the given input port</li>
    * <li>constants, operator and module dynamic variables</li>
    * <li>the parent's constants and module dynamic variables, if the parent app has public state</li>
    * </ul>
    *
    * @param inputMethodIndex
    *           input port number
    * @return a new {@link GenerationContext}
    */
   protected GenerationContext newGenerationContext(int inputMethodIndex) {
      CMethodDecl inputMethod = getInputMethod(inputMethodIndex);
      TupleItem defineFields = operator.getInput(inputMethodIndex);

      // Unlike newGenerationContextForMethod, this also pulls in the parent app's definitions and
      // pushes a second capture manager onto the returned context.
      GenerationContext ret =
            newGenerationContextForMethod(inputMethod, defineFields).pushCaptureManager(new This().call("getCaptureManager"));

      // assign the "current module" for this context
      final Expr modRef = new This(itemGenCtxt.getContainingModule().type);
      ret.setModule(modRef);

      AppGenerator appgen = itemGenCtxt.getAppgen();
      if (appgen != null) {
         AppGenerator parent = appgen.getParentGenerator();
         // Parent constants and module variables are visible only when the parent app is annotated
         // with PUBLIC_STATE, and they are referenced through this module's ref.
         if (parent != null && parent.getApp().hasAnnotation(App.AppAnnotation.PUBLIC_STATE)) {
            parent.defineConstantsAsParent(ret, modRef);
            parent.defineModuleDynamicVariablesAsParent(ret, modRef);
         }
      }
      return ret;
   }

   /**
    * Create a generation context for forward input method parsing.
    * <p>
    * The new {@link GenerationContext} will contain:
    * <ul>
    * <li>the given input fields</li>
    * <li>constants, operator and module dynamic variables</li>
    * </ul>
    *
    * @param methodDecl
    *           the method to generate the input field parsing for
    * @param defineFields
    *           specifies which fields will be defined
    * @return a new {@link GenerationContext}
    */
   public GenerationContext newGenerationContextForMethod(CMethodDecl methodDecl,
         TupleItem defineFields) {

      GenerationContext genCtxt =
            methodDecl.getBody().push(methodDecl.getBody())
            .pushCaptureManager(new This().call("getCaptureManager"));
      // Fields are defined before constants and dynamic variables are added to the context.
      methodDecl.defineFields(genCtxt, defineFields);
      itemGenCtxt.getAppgen().defineConstants(genCtxt);
      itemGenCtxt.getAppgen().defineOperatorDynamicVariables(genCtxt, operator);
      itemGenCtxt.getAppgen().defineModuleDynamicVariables(genCtxt);

      // assign the "current module" for this context
      genCtxt.setModule(new This(itemGenCtxt.getContainingModule().type));
      return genCtxt;
   }

   /**
    * Create a generation context for the given block.
    * <p>
    * The new {@link GenerationContext} will contain the operator dynamic variables and have the
    * containing module as its current module.
    *
    * @param block
    *           block to parse expressions within
    * @return a new {@link GenerationContext}
    */
   protected GenerationContext newGenerationContext(StmtContainer block) {
      GenerationContext ret = itemGenCtxt.getAppgen().newGenerationContext(block);
      itemGenCtxt.getAppgen().defineOperatorDynamicVariables(ret, operator);

      // assign the "current module" for this context
      ret.setModule(new This(itemGenCtxt.getContainingModule().type));
      return ret;
   }

   /**
    * Create a relocatable generation context for an arbitrary code block.
    * <p>
    * The new {@link GenerationContext} will contain the operator dynamic variables.
    *
    * @param block
    * @param classDecl
    * @return a new {@link GenerationContext}
    */
   protected GenerationContext newGenerationContext(StmtContainer block, ClassDecl classDecl) {
      // No current module is set here, which keeps the context usable outside the containing
      // module.
      GenerationContext ret = itemGenCtxt.getAppgen().newGenerationContext(block, classDecl);
      itemGenCtxt.getAppgen().defineOperatorDynamicVariables(ret, operator);

      return ret;
   }

   /**
    * @return The number of inputs this operator accepts.
    */
   protected final int getInputCount() {
      return operator.getInputCount();
   }

   /**
    * @param index
    * @return the method for the input.
    */
   protected final CMethodDecl getInputMethod(int index) {
      return inputMethods[index];
   }

   /**
    * @param index
    * @return the input arguments object for the method.
    */
   public final CMethodArguments getInputArgs(int index) {
      return inputMethods[index].getInputArgs();
   }

   /**
    * @param port
    * @return the schema for the given port
    */
   protected final Schema getInputSchema(int port) {
      return operator.getInput(port).getStream().getSchema();
   }

   /**
    * Return the array of schemas in input port order.
    * 
    * @return the array of schemas in input port order.
    */
   protected Schema[] getInputSchemas() {
      int count = getInputCount();
      Schema[] inputSchemas = new Schema[count];
      for (int i = 0; i < count; i++) {
         inputSchemas[i] = getInputSchema(INPUT(i));
      }
      return inputSchemas;
   }

   protected final TupleItem getInputTupleItem(int port) {
      return operator.getInput(port);
   }

   /**
    * @return the operator this generator will create method bodies for.
    */
   public final Operator getOperator() {
      return operator;
   }

   /**
    * A Break out of the operator's labeled block.
    */
   protected static final Stmt BREAK = new CG.Break(OPERATOR_LABEL);

   /**
    * @param port
    *           the output port
    * @return the requested output port's schema.
    */
   protected Schema getOutputSchema(int port) {
      return operator.getOutput(port).getStream().getSchema();
   }

   protected int getOutputCount() {
      return operator.getOutputCount();
   }

   protected static final void comment(StmtContainer block, String comment) {
      block.add(new Comment(comment));
   }

   protected static GenerationContext pushBlock(GenerationContext block, String name) {
      // The begin and end comments are both added to the outer block around the new nested block.
      // The returned context writes into the nested block, so the generated code falls between
      // them.
      comment(block, Msg.format("{0} begin", name));
      Block newBlock = new Block();
      block.add(newBlock);
      comment(block, Msg.format("{0} end", name));
      return block.push(newBlock);
   }

   public boolean generateDebug() {
      return AppGenUtil.generateDebug();
   }

   /**
    * Add a log message to the message queue. A helper to forward the message to
    * {@link AppGenUtil#debugMessage(StmtContainer, String, Object...)} if and only if
    * {@link #generateDebug()} is true.
    * 
    * @param block
    * @param format
    * @param args
    */
   protected final void debug(StmtContainer block, String format, Object... args) {
      if (generateDebug()) {
         // The operator name is prefixed so that messages from different operators can be told
         // apart; nothing is generated when debug generation is off.
         AppGenUtil.debugMessage(block, operator.getName() + ": " + format, args);
      }
   }

   /**
    * Invoke {@link #generateForwards()} on the first call and {@link #generateBackwards()} on the
    * second call.
    */
   void doGenerate() {
      // The first call from NONE runs the forward pass and the second, from GENERATED_FORWARDS,
      // runs the backward pass. Any later call, or any call after a failure, throws
      // IllegalStateException, so each generator runs each pass at most once.
      if (state == State.NONE) {
         try {
            // The state is set before generateForwards runs because callOutputs and
            // callOutputsAsync refuse to run unless the state is GENERATING_FORWARDS.
            state = State.GENERATING_FORWARDS;
            generateForwards();
            state = State.GENERATED_FORWARDS;
         } catch (RuntimeException e) {
            // make sure we always put the operator name on any exceptions
            throw new RuntimeException(Msg.format("Internal error generating operator {0}",
                  getOperatorName()), e);
         } finally {
            // Any exception leaves the state short of GENERATED_FORWARDS, so it becomes FAILED and
            // a later doGenerate call throws instead of retrying the pass.
            if (state != State.GENERATED_FORWARDS) {
               state = State.FAILED;
            }
         }
      } else if (state != State.GENERATED_FORWARDS) {
         throw new IllegalStateException("doGenerate: " + state);
      } else {
         try {
            state = State.GENERATING_BACKWARDS;
            generateBackwards();
            state = State.GENERATED_BACKWARDS;
         } catch (RuntimeException e) {
            // make sure we always put the operator name on any exceptions
            throw new RuntimeException(Msg.format("Internal error generating operator {0}",
                  getOperatorName()), e);
         } finally {
            // This mirrors the forward pass: an interrupted backward pass leaves the generator
            // FAILED.
            if (state != State.GENERATED_BACKWARDS) {
               state = State.FAILED;
            }
         }
      }
   }

   /**
    * Generate the parts of the input method that always stay the same. This includes incrementing
    * the tuple stats for the in port, a try block with error and deadlock handling, profiling of
    * the current method, and the operator's labeled block. After this method has been called, the
    * method is ready to receive operator-specific code.
    * 
    * @param itemGenCtxt
    *           the owning container
    * @param operator
    *           the operator
    * @param methods
    *           the input methods that should have this code added
    */
   protected void preGenerateSetup(ItemGenerationContext itemGenCtxt, Operator operator,
         CMethodDecl[] methods) {
      // This must run exactly once and before doGenerate, because every other helper reads the
      // operator, itemGenCtxt and inputMethods fields set here.
      if (state != State.NONE) {
         throw new IllegalStateException("preGenerateSetup: " + state);
      }
      this.operator = operator;
      this.itemGenCtxt = itemGenCtxt;
      this.inputMethods = methods;
      // The state class depends on the operator's storage method: in transactional memory the app
      // generator's shared class and field ref are used, otherwise the containing module itself
      // through "this".
      if (operator.getStorageMethod().isTransactionalMemory()) {
         stateClassDecl = itemGenCtxt.getAppgen().getTransactionalMemoryClass();
         stateClassRef = itemGenCtxt.getAppgen().getTransactionalMemoryFieldRef();
      } else {
         stateClassDecl = itemGenCtxt.getContainingModule();
         stateClassRef = new This(stateClassDecl.type);
      }

      // There is one counter slot per port, so in and out indexes must stay below the operator's
      // input and output counts.
      inCounts = makeTupleCounts(operator, itemGenCtxt.getContainingModule(), operator.getInputCount(), "in");
      outCounts =
            makeTupleCounts(operator, itemGenCtxt.getContainingModule(), operator.getOutputCount(), "out");

      timeIDs = new FieldDecl[methods.length];
      for (int i = 0; i < methods.length; i++) {
         // increment tuples in
         methods[i].getBody().add(
               new CG.Op.PreIncr(inCounts.ref(new This(itemGenCtxt.getContainingModule().type))
                     .arrayElement(literal(i))));

         // wrap the whole method in a try/catch block
         Try tryBlock = new Try();
         VarDecl e = new VarDecl(EvalException.class, "e");
         CMethodDecl currentMethod = methods[i];
         // catchBlock is overwritten on every loop pass, so after setup it holds the EvalException
         // catch of the last input method only.
         catchBlock = tryBlock.addCatch(e);
         // The try body is marked as throwing EvalException, so the catch clause added above is
         // valid whatever code later fills the body.
         CGUtil.pretendToThrow(EvalException.class, tryBlock.block);
         GenerationContext catchContext = currentMethod.getBody().push(catchBlock);
         Box box = operator;
         prepareAndSendError(itemGenCtxt, box, i, catchContext, e, getInputSchema(i),
               currentMethod.getInputArgs());

         // DeadlockError gets its own catch that only calls stashDeadlock, so it never goes
         // through the error-stream path used for EvalException.
         VarDecl de = new VarDecl(DeadlockError.class, "de");
         Block catchDeadlockBlock = tryBlock.addCatch(de);
         currentMethod.getBody().push(catchDeadlockBlock);
         catchDeadlockBlock.add(new MethodCall("stashDeadlock", de));
         // add the try object to the actual method
         currentMethod.getBody().add(tryBlock);

         // push on the enclosed block of the try object
         currentMethod.pushBlock(tryBlock.block);

         // set the current method
         FieldRef currentMethodField =
               new This().field("profileState").field("currentMethod");

         // timeIDs is indexed by input method, and each entry registers a profile method named
         // after the operator and port, for example "filter1 (input 0)".
         timeIDs[i] =
               AppGenUtil.registerProfileMethod(
                     itemGenCtxt.getProfileStateHolderClazz(),
                     operator.getName() + " (input " + i + ")");
         tryBlock.block.add(
               currentMethodField.assign(timeIDs[i].ref(itemGenCtxt.getProfileStateHolderFieldRef())));

         // clear the current method
         tryBlock.getFinallyBlock().add(currentMethodField.assign(literal(0)));

         Block newBlock = new Block();
         // The labeled block is pushed last, so operator code lands inside it, and BREAK leaves
         // only this block and not the surrounding try.
         methods[i].getBody().add(new Label(OPERATOR_LABEL, newBlock));
         methods[i].pushBlock(newBlock);
      }
   }

   /**
    * Generate the body of a catch block for an {@link EvalException}: build the string form of the
    * causing tuple, set it on the exception, and generate the error call.
    * 
    * @param itemGenCtxt
    *           the item's generation context
    * @param operator
    *           the causing operator
    * @param portNumber
    *           the input port the exception was caught on
    * @param catchContext
    *           the context of the catch block
    * @param exceptionDecl
    *           the local variable declared for the caught exception
    * @param causeTupleSchema
    *           the schema of the throwing tuple to put in the error
    * @param callingMethodArguments
    */
   public static void prepareAndSendError(ItemGenerationContext itemGenCtxt, Box operator,
         int portNumber, GenerationContext catchContext, VarDecl exceptionDecl,
         Schema causeTupleSchema, CMethodArguments callingMethodArguments) {
      // Version 1 of the error schema formats the causing tuple in the legacy error form; any
      // other value uses JSON.
      Expr stringType =
            enumRef(CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION == 1 ? TupleStringGen.Format.LEGACY_ERROR
                  : TupleStringGen.Format.JSON);
      CMethodDecl tupleStringMethod =
            TupleStringGen.getTupleStringMethod(itemGenCtxt.getAppgen(), causeTupleSchema);
      VarDecl tupleString =
            new VarDecl(String.class, "tupleString",
                  tupleStringMethod.callPassThrough(catchContext,
                        new This(itemGenCtxt.getAppgen().getClassDecl().type),
                        callingMethodArguments, literal(causeTupleSchema), stringType));
      // The tuple string is declared and set on the exception before the error call, so the error
      // stream or reportError receives the string form of the failing tuple.
      catchContext.add(tupleString);
      catchContext.add(exceptionDecl.call("setTupleString", tupleString));
      generateErrorCall(catchContext, operator, portNumber, exceptionDecl);
   }

   /**
    * Generate code that sets the input port and operator path on the exception and then sends it
    * either to the operator's error stream, if it has an error port, or to reportError on the
    * supplied object.
    * 
    * @param block
    *           The context to put the generated CG
    * @param operator
    *           the operator the error belongs to
    * @param portNumber
    *           The port number causing the exception
    * @param e
    *           the exception variable
    * @param obj
    *           the object on which getPath and reportError are called
    */
   public static void generateErrorCall(StmtContainer block, Box operator, int portNumber,
         VarDecl e, Expr obj) {
      // Port and operator path are set on the exception before it is sent, so both are present
      // whichever route the error takes.
      block.add(e.call("setInputPort", literal(portNumber)));
      block.add(e.call("setOperatorPath", new MethodCall(obj, "getPath").call("child", literal(operator.getName()))));
      // Operators with an error port send to that stream's error method; all others fall back to
      // reportError on obj.
      if (operator.hasErrorPort()) {
         StreamGen gen =
               (StreamGen) AppGenUtil.getGen(operator.getErrorStream());
         block.add(gen.getErrorStreamMethod().call(null, e));
      } else {
         block.add(new MethodCall(obj, "reportError", e));
      }
   }

   public static void generateErrorCall(StmtContainer block, Box operator, int portNumber, VarDecl e) {
      generateErrorCall(block, operator, portNumber, e, null);
   }

   /**
    * Generate the snapshot method body, adding this operator's stats to the snapshot. If
    * {@link #setupSizeExpr()} returns an expression and data is kept in transactional memory, the
    * size is computed in its own transaction into the "sizeArr" array.
    * 
    * @param snapshotMethod
    *           the method declaration to add statements to
    */
   void generateSnapshotMethod(MethodDecl snapshotMethod) {
      final FieldDecl opSnapshotName =
            new FieldDecl(String.class, AppGenUtil.mangleUnique("opSnapshotName"), 17,
                  new This().call("getSBMonitorPath", literal(getOperatorName())));
      itemGenCtxt.getContainingModule().add(opSnapshotName);
      Expr sizeExpr = setupSizeExpr();
      // The size is computed in its own transaction only when setupSizeExpr gives an expression
      // and data is in transactional memory; otherwise sizeExpr is used as it is or replaced by
      // -1.
      if (sizeExpr != null && getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()) {
         /*
          * Create an array and populate it with the value of sizeExpr in an inner transaction of
          * our own.
          */
         VarDecl intArr =
               new VarDecl(Type.forClass(int.class).array(), "sizeArr_"
                     + AppGenUtil.mangle(getOperatorName()), new NewArray(int.class, literal(1)));
         intArr.setFinal();
         snapshotMethod.add(intArr);
         Try tryBlock = new Try();
         snapshotMethod.add(tryBlock);
         AnonymousClassInstance clz =
               new AnonymousClassInstance(AbstractTransaction.class, Op.ADD(opSnapshotName,
                     literal("_snapShotSize")), new MethodCall("getTransactionIsolationLevel"));
         MethodDecl excImpl = MethodDecl.override(AbstractTransaction.class, "executeTaskImpl");
         clz.add(excImpl);
         excImpl.add(intArr.arrayElement(literal(0)).assign(sizeExpr));
         tryBlock.block.add(clz.call("executeTask"));

         VarDecl t = new VarDecl(Throwable.class, "t");
         tryBlock.addCatch(t).add(
               new Throw(TupleException.class, new Expr[] { literal("error retrieving size"), t }));
         // From here on the snapshot reports the value stored by the inner transaction, not the
         // raw size expression.
         sizeExpr = intArr.arrayElement(literal(0));
      }

      /*
       * Copy the profile method ids registered for this operator into a per-operator array.
       */
      FieldDecl timeIDDecl =
            new FieldDecl(int[].class, AppGenUtil.mangle("profileState_" + getOperatorName()),
                  1, new NewArray(int.class, literal(timeIDs.length)));
      itemGenCtxt.getContainingModule().add(timeIDDecl);
      // The registered profile ids are copied into the per-operator array on every snapshot, one
      // entry per input method.
      for (int i = 0; i < timeIDs.length; i++) {
         snapshotMethod.add(timeIDDecl.ref(new This(itemGenCtxt.getContainingModule().type))
               .arrayElement(literal(i))
               .assign(timeIDs[i].ref(itemGenCtxt.getProfileStateHolderFieldRef())));
      }

      // The snapshot method's first argument is the snapshot object that receives the stats.
      VarDecl snapshot = snapshotMethod.args[0];
      snapshotMethod.add(snapshot.call("addOperatorStat",
            opSnapshotName.ref(new This(itemGenCtxt.getContainingModule().type)),
            inCounts.ref(new This(itemGenCtxt.getContainingModule().type)),
            outCounts.ref(new This(itemGenCtxt.getContainingModule().type)),
            new This().field("profileState"),
            timeIDDecl.ref(new This(itemGenCtxt.getContainingModule().type)),
            sizeExpr != null ? sizeExpr : literal(-1)));
   }

   /**
    * Generate the body of the method {@code initMetaData}. The default implementation of the method
    * adds the runtime name of the operator and its type name, as well as the item's explanation if
    * provided by the subclass (an empty string otherwise).
    * <p>
    * Subclasses should explicitly call
    * {@link #generateInitMetaDataMethod(CG.FieldRef, CG.MethodDecl)} in their own
    * {@code generateInitMetaData} methods to keep the common metadata.
    *
    * @param metaDataRef
    *           reference to the metadata field.
    * @param initMetaDataMethod
    *           method to generate code to add the metadata to.
    */
   protected void generateInitMetaDataMethod(FieldRef metaDataRef, MethodDecl initMetaDataMethod) {
      // A null explanation is written as an empty string, so the metadata always has three
      // entries.
      initMetaDataMethod.add(metaDataRef.call("addOperator", literal(getOperator().getName()),
            literal(getOperator().getType()), explanation == null ? literal("") : literal(explanation)));
   }

   protected final ClassDecl getStateClassDecl() {
      return stateClassDecl;
   }

   protected final Expr getStateClassRef() {
      return stateClassRef;
   }

   protected final ItemGenerationContext getItemGenerationContext() {
      return itemGenCtxt;
   }

   /**
    * Generate the field that stores statistics on tuples.
    * 
    * @param operator
    *           the operator owning the stats
    * @param clazz
    *           the class to add the stats to
    * @param count
    *           the size of the stats array to create
    * @param kind
    *           e.g., "in" or "out"
    * @return the stats var decl
    */
   private static FieldDecl makeTupleCounts(Operator operator, ClassDecl clazz, int count,
         String kind) {
      // The field is named "op_stats_" plus the mangled operator name and the kind, for example
      // "op_stats_<name>_in", and holds one int per port.
      FieldDecl tupleCountsDecl =
            new FieldDecl(int[].class, "op_stats_" + AppGenUtil.mangle(operator.getName()) + "_" + kind,
                  1, new NewArray(int.class, literal(count)));
      clazz.add(tupleCountsDecl);
      return tupleCountsDecl;
   }

   /**
    * Add a new field for an object pool.
    *
    * @param name
    *           the name used to build the pool's field name
    * @param cacheOn
    *           whether caching is on or off in this pool
    * @param concurrent
    *           determines what kind of synchronization occurs in this pool
    * @return a new object pool object
    */
   protected final ObjectPoolGenerator addPool(DataClassWrapperGen dataClass, String name,
         boolean cacheOn, Pool.Concurrent concurrent) {
      return addPool(dataClass.getType(), dataClass.isManaged(), name, cacheOn, concurrent);
   }

   /**
    * Add a new field for an object pool.
    *
    * @param name
    *           the name used to build the pool's field name
    * @param cacheOn
    *           whether caching is on or off in this pool
    * @param concurrent
    *           determines what kind of synchronization occurs in this pool
    * @return a new object pool object
    */
   protected final ObjectPoolGenerator addPool(DataClassGen dataClass, String name,
         boolean cacheOn, Pool.Concurrent concurrent) {
      return addPool(dataClass.getType(), dataClass.isManaged(), name, cacheOn, concurrent);
   }

   /**
    * Add a new field for an object pool.
    *
    * @param pooledType
    * @param isManaged
    * @param name
    *           the name used to build the pool's field name
    * @param cacheOn
    *           whether caching is on or off in this pool
    * @param concurrent
    *           determines what kind of synchronization occurs in this pool
    */
   protected final ObjectPoolGenerator addPool(final CG.Type pooledType, final boolean isManaged,
         String name, boolean cacheOn, final Pool.Concurrent concurrent) {
      // A null state ref places the pool state in the containing module.
      return new ObjectPoolGenerator(itemGenCtxt,
            itemGenCtxt.getContainingModule(), null, pooledType, isManaged, createName(name),
            cacheOn, concurrent);
   }

   /**
    * Add a new field for an object pool whose state is referenced through the operator state class.
    *
    * @param pooledType
    * @param isManaged
    * @param name
    *           the name used to build the pool's field name
    * @param cacheOn
    *           whether caching is on or off in this pool
    * @param concurrent
    *           determines what kind of synchronization occurs in this pool
    */
   protected final ObjectPoolGenerator addPoolWithExternalState(final CG.Type pooledType,
         final boolean isManaged, String name, boolean cacheOn, Pool.Concurrent concurrent) {
      // This differs from addPool only in passing stateClassRef, so the pool's state lives in the
      // operator state class rather than in the module.
      return new ObjectPoolGenerator(itemGenCtxt, itemGenCtxt
            .getContainingModule(), stateClassRef, pooledType, isManaged, createName(name), cacheOn,
            concurrent);
   }

   /**
    * @return the expression to determine this operator's stateful size. Defaults to null, in which
    *         case a size of -1 is reported in the snapshot.
    */
   protected Expr setupSizeExpr() {
      return null;
   }

   protected TypecheckInfo getTypecheckInfo() {
      return operator.getTypecheckInfo();
   }

   protected ExprContext newExprContext() {
      return new ExprContext(typecheckEnv);
   }

   /**
    * Sets an optional explanation to be included in the metadata. A null explanation is passed
    * as an empty string during metadata generation.
    *
    * @param explanation
    */
   protected void setExplanation(String explanation) {
      this.explanation = explanation;
   }

   @Override
   public Location getLocation() {
      return Location.NOWHERE;
   }

   /**
    * Traverse the boxes reachable through this operator's output streams to see if any come back
    * into this operator. This can indicate that this operator is part of a loop within the
    * application.
    */
   protected boolean isPartOfLoop() {
      // This is a graph search that starts at this operator. visited guards against cycles that do
      // not pass through this operator, so the walk always ends.
      Set<Box> unvisited = new HashSet<Box>();
      Set<Box> visited = new HashSet<Box>();
      unvisited.add(getOperator());
      while (!unvisited.isEmpty()) {
         Box box = unvisited.iterator().next();
         unvisited.remove(box);
         visited.add(box);
         for (OutputPort out : box.getOutputs()) {
            Stream stream = out.getStream();
            for (InputPort in : stream.getTargets()) {
               Box nextBox = in.getBox();
               // Only an edge back to this operator counts; a loop elsewhere downstream leaves the
               // result false.
               if (nextBox == getOperator()) {
                  // Loop found
                  return true;
               } else if (!visited.contains(nextBox)) {
                  unvisited.add(nextBox);
               }
            }
         }
      }
      // Loop not found
      return false;
   }

   /**
    * Generates code that throws an {@link EvalException} with the given message if bigValue is
    * less than smallValue.
    *
    * @param genCtxt
    *           The current generation context, into which the code will go
    * @param bigValue
    *           The big expression value. Must work with < on smallValue.
    * @param smallValue
    *           The small expression value. Must work with < on bigValue.
    * @param msg
    *           the exception message
    */
   public void generateIsGTECheck(GenerationContext genCtxt, CValue bigValue, CValue smallValue,
         String msg) {
      ExprContext ctxt = new ExprContext(new TypecheckEnv());
      ctxt.addVariable("bigValue", bigValue);
      ctxt.addVariable("smallValue", smallValue);
      // The check throws only when bigValue is strictly less than smallValue; equal values pass.
      Expr isLT =
            CValue.eval(genCtxt, "bigValue < smallValue", ctxt).asPrimitiveBool();
      genCtxt = genCtxt.startIf(isLT);
      genCtxt.add(new Throw(EvalException.class, literal(msg)));
      genCtxt = genCtxt.endIf();
   }
   /**
    * Generates code that throws an {@link EvalException} with the given message if the value is
    * not > 0 (for timestamps, not > seconds(0)).
    *
    * @param genCtxt
    *           The current generation context, into which the code will go
    * @param value
    *           The value to be checked. Must work with <= on a literal, 0
    * @param msg
    *           the exception message
    */
   public void generateIsPositiveCheck(GenerationContext genCtxt, CValue value, String msg) {
      ExprContext ctxt = new ExprContext(new TypecheckEnv());
      ctxt.addVariable("intervalValue", value);
      Expr isNotPositive=null;
      // A timestamp is compared against seconds(0) because a plain 0 would not match its type;
      // zero counts as not positive in both branches.
      if(value.getType()==CType.TIMESTAMP) {
         isNotPositive =
	               CValue.eval(genCtxt, "intervalValue <= seconds(0)", ctxt).asPrimitiveBool();
      } else {
    	  isNotPositive =
    	               CValue.eval(genCtxt, "intervalValue <= 0", ctxt).asPrimitiveBool();
      }
      genCtxt = genCtxt.startIf(isNotPositive);
      genCtxt.add(new Throw(EvalException.class, literal(msg)));
      genCtxt = genCtxt.endIf();
   }

   public void generateNotNullCheck(GenerationContext genCtxt, CValue value, String msg) {
      // The check throws when the value's null expression is true at run time.
      genCtxt = genCtxt.startIf(value.nullExpr());
      genCtxt.add(new Throw(EvalException.class, literal(msg)));
      genCtxt = genCtxt.endIf();
   }
}
