/*
 * Models Java statements, expressions and class declarations as a mutable tree that generators
 * build through the static factories (literal, Op.ADD, Op.AND, staticCall and the like) and the
 * container methods add and insertFirst. Before output, ClassDecl.refactor may split method bodies
 * longer than the context's statement limit. Block.doRefactor and refactorMethod cut the statement
 * list into chunks and move each chunk into a public static sub method. Local variables become
 * fields of a generated stack class, and unqualified names and this are rebound through
 * refactorStatement. The tree is then converted into Janino syntax objects from
 * TopClassDecl.createCompilationUnit downward. The shared literal singletons BOOL_TRUE, BOOL_FALSE
 * and Null are recognised by reference when folding constants, and Type instances are cached per
 * thread by name.
 */
package com.melnodor.sb.codegen;
import com.melnodor.org.apache.commons.codec.digest.DigestUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.ClassLoadUtil;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

/**
 * Tool to assist in performing code generation through JANINO's AST classes.
 * Statements and expressions are kept separate so that they can be refactored
 * before being converted into the corresponding JANINO AST.
 * This class holds the code-generation nodes for statements and expressions that are converted
 * into Janino syntax trees; each node turns itself into Janino syntax-tree objects through
 * createRValue, createBlockStatement or addToDeclaration.
 */
public final class CG {
  /**
   * A single shared empty Comment. refactorMethod uses it as a placeholder and skips it by
   * identity, and registerLocalVar returns it for a moved local variable that has no initializer.
   * Wherever it survives, it converts to an empty statement.
   */
  public static final Stmt EMPTY_STATEMENT;

  /**
   * Null literal
   * <p>
   * This field shares its name with the nested class Null; in expressions such as "left2 ==
   * Null" Java resolves the name to this field, because a variable obscures a type of the same
   * name.
   */
  public static final Expr Null;

  /**
   * Boolean literal
   * <p>
   * BOOL_TRUE, BOOL_FALSE and Null are compared by reference throughout this file, so folding
   * only happens when these exact instances are used; an equal literal built some other way is
   * not recognised.
   */
  public static final Expr BOOL_TRUE;

  /**
   * Shared false literal. If.addCondition drops a branch whose condition is exactly this instance,
   * Op.TERNARY picks the false branch for it, and And.getInstance short-circuits on it.
   */
  public static final Expr BOOL_FALSE;

  /**
   * Milliseconds at class initialisation. unique() puts it between the base and the counter, so
   * names differ between runs even though the counter restarts at zero each time.
   */
  private static final long loadTime;

  /**
   * Counter appended by unique(); getAndIncrement keeps suffixes distinct when several threads
   * generate names at once.
   */
  private static final AtomicLong uniqueTypeCounter;

  /**
   * Shared int literals that literal(int) hands out for -1, 0, 1, 2, 3, 4 and 32; any other value
   * gets a fresh Literal on each call. INT_0 is also the right side of Op.GT_0 and Op.LT_0 and the
   * result of Op.SUM on an empty list.
   */
  private static final Expr INT_M1;

  private static final Expr INT_0;

  private static final Expr INT_1;

  private static final Expr INT_2;

  private static final Expr INT_3;

  private static final Expr INT_4;

  private static final Expr INT_32;

  /**
   * Shared long literals that literal(long) returns for -1L and 0L.
   */
  private static final Expr LONG_M1;
  private static final Expr LONG_0;

  /**
   * Returned by literal(long) for 0xffffffffL, that is 4294967295, the low 32 bits all set.
   */
  private static final Expr LONG_FFFFFFFF;

  /**
   * Returned by literal(double) only when Double.compare(value, 0.0) is 0. That holds for 0.0 but
   * not for -0.0, so negative zero keeps its own Literal and its sign.
   */
  private static final Expr DOUBLE_0_0;

  /**
   * Reference to the static field Schema.EMPTY_SCHEMA, which literal(Schema) returns for a schema
   * with no fields. The StaticVarRef(Class, String) constructor checks the field by reflection
   * while CG initialises, so a missing or non-static field fails class initialisation.
   */
  private static final Expr EMPTY_SCHEMA;

  /** Default value expressions of primitive types. */
  static final Map<Type, Expr> m;

  /**
   * Maps the boxed NaN and infinity values of both Double and Float to the names of their
   * constants in those classes. The DOUBLE and FLOAT literal creators in Type look values up here
   * and emit a field access such as Double.NaN, since these values have no literal form. Double
   * and Float keys stay distinct because boxed equality also compares the class.
   */
  private static final Map<Number, String> objectToRep;

  static {
    // Filled before any literal below is created; the map is only read later, when a DOUBLE or
    // FLOAT literal is converted.
    objectToRep = getFloatingPointValueReps();
    loadTime = System.currentTimeMillis();
    uniqueTypeCounter = new AtomicLong();
    Null = new Null();
    EMPTY_STATEMENT = new Comment();
    // literal(...) hands out these shared instances, so they are built directly here
    BOOL_TRUE = new Literal(Type.BOOLEAN, Boolean.TRUE);
    BOOL_FALSE = new Literal(Type.BOOLEAN, Boolean.FALSE);
    INT_M1 = new Literal(Type.INT, -1);
    INT_0 = new Literal(Type.INT, 0);
    INT_1 = new Literal(Type.INT, 1);
    INT_2 = new Literal(Type.INT, 2);
    INT_3 = new Literal(Type.INT, 3);
    INT_4 = new Literal(Type.INT, 4);
    INT_32 = new Literal(Type.INT, 32);
    LONG_M1 = new Literal(Type.LONG, -1L);
    LONG_0 = new Literal(Type.LONG, 0L);
    LONG_FFFFFFFF = new Literal(Type.LONG, 0xffffffffL);
    DOUBLE_0_0 = new Literal(Type.DOUBLE, 0.0);
    EMPTY_SCHEMA = new StaticVarRef(Schema.class, "EMPTY_SCHEMA");
    // Zero values per primitive type, used by getDefaultVallue to build the artificial returns
    // that refactoring adds; void and byte[] have no entry here.
    Map<Type, Expr> defaults = new HashMap<Type, Expr>();
    defaults.put(Type.BOOLEAN, BOOL_FALSE);
    defaults.put(Type.BYTE, new Literal(Type.BYTE, (byte) 0));
    defaults.put(Type.CHAR, new Literal(Type.CHAR, (char) 0));
    defaults.put(Type.SHORT, new Literal(Type.SHORT, (short) 0));
    defaults.put(Type.INT, INT_0);
    defaults.put(Type.LONG, LONG_0);
    defaults.put(Type.FLOAT, new Literal(Type.FLOAT, 0.0f));
    defaults.put(Type.DOUBLE, DOUBLE_0_0);
    m = Collections.unmodifiableMap(defaults);
  }

    /**
     * Super method call, e.g. <code>super.method(args)</code>. Used for refactoring: a call to
     * the base of the method (could be object.super()).
     * Calls the superclass implementation of a method; once a target object
     * has been set, the call goes to that object instead.
     */
    public static class SuperMethodCall extends MethodCall {
        /**
         * The target object always starts null, so createRValue emits super.name(args).
         * MethodCall.refactorStatement later binds the object to the context instance when the
         * call is rebound for a sub method.
         */
        public SuperMethodCall(String methodName, Expr... args) {
            super((Expr) null, methodName, args);
        }

                public Java.Rvalue createRValue(OptimizationContext opCtxt)
                throws CompileException {
            Java.Rvalue rValue;
            // Set only after refactorStatement bound the call to an instance; the call is then
            // emitted as an ordinary invocation on that object.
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

	/**
	 * The <code>null</code> literal.
	 */
	public static final class Null extends Expr {
		/**
		 * The type is Type.NULL, which has an empty name and no components.
		 */
		public Null() {
			super(Type.NULL);
		}

		/**
		 * Casting null needs no Cast node, so the literal itself is returned for any target type.
		 */
		@Override
		protected Expr toType(Type type) {
			return this;
		}

		@Override
		public String toString() {
			return "null";
		}

		@Override
		public Java.Rvalue createRValue(OptimizationContext opCtxt) {
			return new Java.NullLiteral(location, "null");
		}

		/**
		 * Null has no children and no instance to rebind. It does not mark itself refactored, so
		 * later passes call this again, to no effect.
		 */
		@Override
		public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
		}
	}

    /**
     * Java <code>break</code> statement.
     * <br/><br/>
     * The break statement may have an optional label.
     * The break statement can appear in a switch block or a loop.
     */
    public static class Break extends Stmt {
        /**
         * Null for an unlabeled break. Label.terminateThis compares it with its own label, and the
         * loop statements treat a break as theirs only when this is null.
         */
        public final String label;

        public Break() {
            this(null);
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            // No statements
        }

        /** Creates a break statement with the given label, or without a label if it is null. */
        public Break(String label) {
            this.label = label;
        }

        @Override
        public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
            // A null label makes Janino emit a bare break.
            return new Java.BreakStatement(location, label);
        }

    }

    /**
     * Java continue statement with an optional label. For, While and DoWhile report any Continue
     * as ending their own iteration through terminateThis, whatever its label.
     */
    public static class Continue extends Stmt {

        private final String label;

        public Continue() {
            this(null);
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            // No statements
        }

        /** Creates a continue statement with the given label, or without a label if it is null. */
        public Continue(String label) {
            this.label = label;
        }

        @Override
        public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
            // A null label emits a bare continue.
            return new Java.ContinueStatement(location, label);
        }
    }

    /**
     * Java labeled statement, <code>label: stmt</code>. A <code>break label</code> inside the
     * statement leaves it.
     */
    public static class Label extends Stmt implements StmtContainer, Refactorable, Breakable {

        private final String label;
        private final Stmt stmt;
        /**
         * Set by markAtomic. refactorMethod then moves the whole labeled statement into its own
         * void sub method instead of cutting a chunk boundary through it.
         */
        private boolean isAtomic = false;

        public Label(String label, Stmt stmt) {
            this.label = label;
            this.stmt = stmt;
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            // Marked before recursing, so the node is not rebound twice if it is reached again
            // through a shared reference.
            refactored();
            if (!stmt.isRefactored()) {
                stmt.refactorStatement(context, type, ins, isStatic);
            }
        }

        @Override
        public void markAtomic() {
            isAtomic = true;
        }

        @Override
        public boolean isAtomic() {
            return isAtomic;
        }

        /**
         * Only a break naming this label ends the labeled statement.
         */
        @Override
        public boolean terminateThis(Stmt st) {
            return (st instanceof Break) && label.equals(((Break) st).label);
        }

        @Override
        public void refactor(RefactorContext ctxt) {
            // pushParent and popParent bracket the recursion so the context knows the enclosing
            // statement while the inner statement is refactored; an inner statement that is not
            // Refactorable is left alone.
            ctxt.pushParent(this);
            if (stmt instanceof Refactorable) {
                ((Refactorable) stmt).refactor(ctxt);
            }
            ctxt.popParent(this);
        }

        @Override
        public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
            // LabeledStatement needs a Java.Statement, so the inner conversion is cast; an inner
            // node that converts to a local variable declaration would fail the cast.
            return new Java.LabeledStatement(location, label, (Java.Statement) stmt.createBlockStatement(opCtxt));
        }

        /**
         * The container methods below delegate to the labeled statement by casting it to
         * StmtContainer, so they throw ClassCastException when the label wraps a plain statement.
         */
        @Override
        public void accept(CG.StatementContainerVisitor v) {
            ((StmtContainer) stmt).accept(v);
        }

        @Override
        public void add(Stmt st) {
            ((StmtContainer) stmt).add(st);
        }

        @Override
        public void insertFirst(Stmt st) {
            ((StmtContainer) stmt).insertFirst(st);
        }

        @Override
        public Collection<Stmt> getStatements() {
            return ((StmtContainer) stmt).getStatements();
        }

        @Override
        public boolean isEmpty() {
            return ((StmtContainer) stmt).isEmpty();
        }
    }

  /**
   * Implemented by Block and StmtSequence. refactorLocalVars turns the local variable declarations
   * directly in the list into fields of the fake stack class, so that statements moved to sub
   * methods can still reach them.
   */
  public interface VarsContainer {

    public void refactorLocalVars(RefactorContext ctxt);
  }

  /**
   * Implemented by statements whose bodies may need splitting; refactor(ctxt) lets
   * Block.doRefactor work on each nested statement list.
   */
  public interface Refactorable {

    public void refactor(RefactorContext ctxt);
  }

    /**
     * Implemented by loops and Label. terminateThis says whether a given break or continue leaves
     * this statement. Once markAtomic was called, isAtomic tells refactorMethod to keep the
     * statement whole in its own sub method.
     */
    public static interface Breakable {
        public boolean terminateThis(Stmt st);

        public void markAtomic();

        public boolean isAtomic();
    }

    /**
     * Common interface of everything that holds a statement list: blocks, loops, If, Try, method
     * bodies and initializer blocks.
     */
    public static interface StmtContainer {

        /**
         * Adds this java statement to the end of this container's Statements list.
         *
         * @param stmt The statement to add.
         */
        public void add(Stmt stmt);

        /**
         * Adds this java statement to beginning of this container's Statement list.
         *
         * @param stmt The statement to add.
         */
        public void insertFirst(Stmt stmt);

        /**
         * Gets a list of all the statements directly contained in this container. Note however that this
         * list may not exactly match the actual statements in the container; the implementing code
         * chooses what statements to return.
         * If the code wants to see actual statements in the container, please use {@link #accept}
         *
         * @return This container's statements.
         */
        public Collection<Stmt> getStatements();

        /**
         * Checks if this container is empty.
         */
        public boolean isEmpty();

        /**
         * Attaches a comment to the container's location; the implementations here record it only
         * when that location is a JaninoUtil.StackFrameLocations.
         */
        public void addComment(String s);

        /**
         * Does the statement visitor walk in side of the statements in the container.
         * The default implementation should be to visit the entire contents of the container.
         *
         * @param v
         */
        public void accept(StatementContainerVisitor v);

        /**
         * Rebinds instance references inside the container for code that moves into a sub method;
         * see Stmt.refactorStatement for the meaning of the arguments.
         */
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic);
    }

    /**
     * Callback used by accept; PreAnalyseVisitor is the implementation in this file.
     */
    public static interface StatementContainerVisitor {

        /**
         * Visit a statement inside
         *
         * @param st
         */
        public void visit(Stmt st);

        /**
         * If multiple passes they will call reset between them.
         */
        public void reset();
    }

  /**
   * Ordered statement list converted to a Janino block, and the unit that refactoring splits.
   * refactor asks doRefactor whether the list exceeds the context limit. For the top block of a
   * method, it also inserts the stack variable and any final default return.
   */
  public static class Block extends Stmt implements StmtContainer, Refactorable, VarsContainer {

    /**
     * The statements of this block.
     */
    private List<Stmt> statementList;
    /**
     * Return type of the method whose body this is. Only the private constructor used by
     * MethodDecl sets it, and it gives the value of the default return appended after splitting.
     */
    private final Type retType;

    public Block() {
      // Most blocks hold few statements, hence the small initial capacity.
      this(new ArrayList<Stmt>(2));
    }

    /**
     * The given list becomes the block's storage without a copy.
     */
    protected Block(List<Stmt> lst) {
      this.statementList = lst;
      this.retType = null;
    }

    public Block(String cm) {
      this();
      addComment(cm);
    }

    /**
     * Body constructor for MethodDecl: cm is the method name, attached as a comment, and ret is
     * the method's return type.
     */
    private Block(String cm, Type ret) {
      // for sub methods
      this.statementList = new ArrayList<Stmt>(2);
      this.addComment(cm);
      this.retType = ret;
    }

    @Override
    public void refactorStatement(RefactorContext context, Type parentType, Expr parentInstance, boolean staticMethod) {
      // Rebinds each statement not yet rebound; statements already reached through another path
      // are skipped because of their isRefactored flag.
      refactored();
      for (Stmt st : statementList) {
	if (!st.isRefactored()) {
	  st.refactorStatement(context, parentType, parentInstance, staticMethod);
	}
      }
    }

    @Override
    public void refactor(RefactorContext ctxt) {
      // Only the method body registered as the context's top block gets the stack variable and the
      // default return.
      boolean isTop = this == ctxt.getTop();

      List<Stmt> newStmts = doRefactor(ctxt, this.statementList, this, isTop);
      if (isTop) {
	// we have a top level block, so we need to add the Fake Stack in the
	// main method
	if (ctxt.hasRefactored()) {
	  // Once any split happened in this method, the packed stack variable must exist, since the
	  // moved statements refer to it.
	  if (ctxt.getPackedVars() == null) {
	    throw new RuntimeException("should not be null");
	  }

	  //insert the fake stack creation at the beginning of the method
	  if (newStmts != this.statementList) {
	    // a new list was created
	    if (ctxt.fakeStackAdded()) {
	      // add this declaration at the beginning of the new list
	      // the ctxt.getPackedVars() is essencialy a VarDecl with New(FakeStackClass)
	      newStmts.set(0, ctxt.getPackedVars());
	    }
	    // A value return was moved into a sub method, so the parent body ends with a return of the
	    // default value of retType, for example return 0 for an int method and return null for an
	    // object method. Just above, the placeholder at index 0 of the new list was replaced by
	    // the stack declaration.
	    if (ctxt.hasReturn()) {
	      newStmts.add(new Return(getDefaultVallue(this.retType)));
	    }

	  } else {

	    // The list was not rebuilt, so there is no placeholder; the stack declaration is inserted
	    // at the front and the other statements shift.
	    if (ctxt.fakeStackAdded()) {
	      // no new list was created, so we can just
	      // add it in the current list
	      newStmts.add(0, ctxt.getPackedVars());
	    }
	  }
	}
      }
      // Either the original list or the rebuilt one from refactorMethod.
      this.statementList = newStmts;
    }
    /**
     * Guards refactorLocalVars so that the declarations of this block become stack fields only
     * once, even when the block is reached both directly and from the waiting list.
     */
    private boolean refactoredVars = false;

    // used to simply refactor the local vars
    @Override
    public void refactorLocalVars(RefactorContext ctxt) {
      if (!refactoredVars) {
	// only do this if this block hasn't yet been registered to the local vars creating the global
	// "packed" vars class.
	doRefactorLocalVars(ctxt, this.statementList);
	refactoredVars = true;
      }
    }

    /**
     * Only declarations directly in the list are rewritten; nested blocks rewrite their own
     * through refactorLocalVars. Each VarDecl becomes an assignment to a new field of the fake
     * stack, or EMPTY_STATEMENT when it had no initializer. For example [int x = 5; f(); String
     * s;] in method m becomes [vars_m.x_T_N = 5; f(); empty], where T and N come from unique().
     * The context must already hold the stack class and packed variable, which doRefactor creates.
     */
    private static void doRefactorLocalVars(RefactorContext ctxt, List<Stmt> statementList) {
      TopClassDecl fakeStackClass = ctxt.getFakeStackClass();
      VarDecl packedVars = ctxt.getPackedVars();
      int i = 0;
      // Replacements are collected by index and written back after the scan, so the list keeps its
      // length and order.
      Map<Integer, Stmt> rewritten = new HashMap<Integer, Stmt>();
      for (Stmt st : statementList) {
	if (st instanceof VarDecl) {
	  rewritten.put(i, registerLocalVar((VarDecl) st, fakeStackClass, packedVars));
	}
	i++;
      }
      if (!rewritten.isEmpty()) {
	// The fake stack flag is raised only when at least one declaration was moved.
	if (!ctxt.fakeStackAdded()) {
	  ctxt.addFakeStack();
	}
	for (Map.Entry<Integer, Stmt> entry : rewritten.entrySet()) {
	  statementList.set(entry.getKey(), entry.getValue());
	}
      }

    }

    /**
     * Decides how one statement list is refactored. A list longer than the limit is split by
     * refactorMethod, after its locals and those of any waiting blocks are moved into the stack
     * class. A shorter list stays in place. Its locals are moved at once if a split already
     * happened in this method; otherwise the container waits in case a later split needs them. Its
     * nested refactorable statements are then visited.
     */
    private static List<Stmt> doRefactor(RefactorContext ctxt, List<Stmt> statementList, VarsContainer varsContainer, boolean isTop) {
      int maximumNumberOfStatements = ctxt.getMaximumNumberOfStatements();
      if (statementList.size() > maximumNumberOfStatements) {
	VarDecl packedVars = ctxt.getPackedVars();
	TopClassDecl fakeStackClass = ctxt.getFakeStackClass();
	// The first oversized list of a method creates the stack class and its variable; later lists
	// reuse them.
	boolean needNewPackedVar = packedVars == null;
	if (needNewPackedVar) {
	  if (fakeStackClass != null)
	    throw new StreamBaseRuntimeException("inconsistent state. fake stack exists while packedVar is null");
	  String name = ctxt.getNameWithSignature() != null ? ctxt.getNameWithSignature() : ctxt.getName();
	  // The stack class lives in the package of the top class, named for example
	  // p.Stack_for_Gen_foo for a method named foo in class p.Gen; the signature name is preferred
	  // when the context has one.
	  fakeStackClass = new TopClassDecl(Type.forName(ctxt.getContainingClass().getTopClassDecl().type.getPackage() + ".Stack_for_" + ctxt.getContainingClass().type.getLastComponent() + "_" + name), Modifier.PUBLIC, null);
	  // Local variable vars_<name> initialised with a new instance of the stack class; it becomes
	  // the first statement of the method body.
	  packedVars = new VarDecl(fakeStackClass.type, "vars_" + name, new New(fakeStackClass.type));
	  ctxt.setFakeStackClass(fakeStackClass);
	  ctxt.setPackedVars(packedVars);

	}

	// register the vars of the blocks that were waiting for a refactoring
	ctxt.refactorVarsOnWaiters();
	// register the local vars:
	// because we will need to move these statements in new methods, the local vars
	// need to be replaced with fields of the fake stack class
	varsContainer.refactorLocalVars(ctxt);
	// since the vars are refactored
	statementList = refactorMethod(maximumNumberOfStatements, ctxt, statementList, isTop);
      } else {
	// this is a small block !!
	// first, refactor this block vars

	if (ctxt.hasRefactored()) {
	  // there have been some refactoring done in a block before this one.
	  varsContainer.refactorLocalVars(ctxt);
	} else {
	  // keep the block until a refactoring happens
	  ctxt.addToWaitingList(varsContainer);
	}
	// we still want to refactor all the block in the 
	// statement list in case they are blocks

	for (Stmt st : statementList)
	  if (st instanceof Refactorable)
	    ((Refactorable) st).refactor(ctxt);
      }
      return statementList;
    }

    /** Here we refactor one method, creating sub methods that keep only a portion of the statement. */
    private static List<Stmt> refactorMethod(int maximumNumberStatements,
					     RefactorContext ctxt,
					     List<Stmt> statementList,
					     boolean isTop) {
      // Count of statements left to place; it shrinks when the leading super call is moved out of
      // the list.
      int stmtCount = statementList.size();

      // Expected number of chunks, used only to mark the last sub method; for example 250
      // statements with a limit of 100 give 3.
      int numberMethods = (stmtCount / maximumNumberStatements) + 1;

      String topName = ctxt.getName();
      // Methods named initImpl1, and any method whose name contains fromTuple, are returned
      // unsplit.
      if (topName.equals("initImpl1")) {
	Msg.debug("Skipping initImpl1.  FIX THIS - QRT: SB-43034");
	return statementList;
      }
      if (topName.contains("fromTuple")) {
	Msg.debug("Skipping fromTuple.  FIX THIS - QRT: SB-43042");
	return statementList;
      }
      Msg.debug("Refactoring " + topName + " into " + numberMethods + " methods");

      // contains the refactored statements that will stay in the
      // parent method
      List<Stmt> parentStatements = new ArrayList<Stmt>(statementList.size());

      // For the method body, two EMPTY_STATEMENT slots come first, so Block.refactor can later put
      // the stack declaration at index 0 without shifting.
      if (isTop) {
	// placeholders; the first one may be replaced by ctxt.getPackedVars()
	parentStatements.add(CG.EMPTY_STATEMENT);
	parentStatements.add(CG.EMPTY_STATEMENT);
	// we (potentially) have the super statement, that stays in the parent method
	if (statementList.get(0) instanceof SuperMethodCall) {
	  // The leading super call must target the method being split.
	  assert(((SuperMethodCall) statementList.get(0)).getName().equals(topName)) : topName;
	  // The super call is moved from the list into the parent statements, and stmtCount shrinks
	  // with it so the loop bounds stay in step.
	  parentStatements.add(statementList.remove(0));
	  --stmtCount;
	}
      }

      // methodIdx counts emitted sub methods, hasReturn records whether any chunk kept a value
      // return, and i is the index of the next statement to place.
      int methodIdx = 0;
      boolean hasReturn = false;
      int i = 0;
      // Set when a statement was already pre-analysed and then deferred to the next chunk, so it
      // is not visited again; visiting a Return twice would trip the assertion in
      // Return.setFinally.
      boolean checked = false;
      // Pre-analysis marks returns with the early-return flag and reports breaks and continues; it
      // runs only if the context has not done it yet.
      StatementContainerVisitor visitor = ctxt.donePreAnalysis() ? null : new PreAnalyseVisitor(ctxt);
      // Each outer pass builds one chunk and emits its call, followed by any atomic or
      // stay-in-parent statement that ended it.
      while (i < stmtCount) {
	List<Stmt> subStmts = new LinkedList<Stmt>();
	Stmt atomic = null;
	Stmt stayInparent = null;
	Type retType = null; // type of sub method (null means no return met yet)
	// this counts how many statements go in the current sub method
	int cnt = 0;
	// Fills the chunk until the limit is reached or the list runs out.
	while (cnt < maximumNumberStatements && i < stmtCount) {
	  Stmt stmt = statementList.get(i);
	  if (stmt == CG.EMPTY_STATEMENT) {
	    ++i;
	    continue; // ignore blank statements
	  }

	  if (!ctxt.donePreAnalysis() && !checked) {
	    visitor.reset();
	    visitor.visit(stmt);
	  }
	  checked = false;
	  // A stay-in-parent statement closes the chunk and is kept in the parent method after the
	  // chunk's call.
	  if (stmt.stayInParent()) {
	    stayInparent = stmt;
	    ++i;
	    break;
	  }
	  // An atomic loop or label closes the chunk and gets its own void sub method.
	  if ((stmt instanceof Breakable) && (((Breakable) stmt).isAtomic())) {
	    atomic = stmt;
	    ++i;
	    break;
	  }
	  // A sequence is flattened into the sub method, so its declarations must become stack fields
	  // now.
	  if (stmt instanceof StmtSequence)
	    ((StmtSequence) stmt).refactorLocalVars(ctxt);
	  // True for a Return, and for a container in which pre-analysis found a return.
	  if (stmt.hasReturn()) {
	    // tells whether a return was already met in the current sub method
	    boolean seenBefore = retType != null;

	    Expr value = stmt.getRetVal();
	    // Value-less returns can share a VOID chunk; the caller then checks the early-return flag
	    // and returns.
	    if (value == null) {
	      // if there are several return (without value) in
	      // the same block, we can merge them to the same
	      // sub method
	      assert((retType == null) || (retType == Type.VOID)) : "expected VOID, see " + retType;
	      retType = Type.VOID;
	      cnt++;
	      subStmts.add(stmt);
	      ++i;
	      continue;
	    }
	    // A value return makes the chunk return the top method's type.
	    retType = ctxt.getTop().retType;
	    hasReturn = true;
	    assert(retType != null) : ctxt.getTop();
	    // The last slot of a chunk is kept free, since createRefactoredMethod may append an
	    // artificial return. With a limit of 100, a value return is taken while 0 to 98 statements
	    // are in the chunk and is deferred when 99 are.
	    if (cnt != maximumNumberStatements - 1) {
	      // we'll be able to continue using this method
	      cnt++;
	      subStmts.add(stmt);
	      ++i;
	      continue;
	    }
	    checked = true; // this tells the new iteration not to check the return statement 
	    // If this was the chunk's first return, the chunk is emitted as a plain void call and the
	    // return starts the next chunk.
	    if (!seenBefore) {
	      // first return met, reinitialize
	      hasReturn = false;
	      retType = null;
	    }
	    // the statement goes to the next sub method
	    break;
	  }
	  // Once the chunk returns a value, ordinary statements also stop at the last slot, for the
	  // same reason.
	  if ((retType != null) && (cnt == maximumNumberStatements - 1)) {
	    // we got enough statements
	    checked = true;// this tells the new iteration that there is NO return statement
	    break;
	  }
	  cnt++;
	  subStmts.add(stmt);
	  ++i;
	}

	// i represents the index of the next Statement
	// we can refactor up to that point
	if (!subStmts.isEmpty()) {
	  // The pre-increment numbers sub methods from 1, so the chunk whose number reaches
	  // numberMethods is flagged as last; with 3 expected methods, the third call passes true.
	  createRefactoredMethod(ctxt, ++methodIdx >= numberMethods, retType, subStmts, parentStatements);
	}
	// The atomic statement's call follows the chunk that preceded it, keeping the original order.
	if (atomic != null) {
	  createAtomicMethod(ctxt, atomic, parentStatements);
	  ++methodIdx;
	}
	// The kept statement follows the chunk's call, in original order. A refactorable one is then
	// split in its own pushed context, named stay plus the current index.
	if (stayInparent != null) {
	  parentStatements.add(stayInparent);

	  if (stayInparent instanceof Refactorable) {
	    // the statement kept in the parent is refactored in its own context
	    ((Refactorable) stayInparent).refactor(ctxt.push("stay" + i, true));
	  }
	}
      }
      // Tells Block.refactor to append a default return to the parent body.
      if (hasReturn) {
	ctxt.setHasReturn();
      }
      return parentStatements;
    }

    /**
     * Wraps one atomic statement in its own void sub method. For an instance method, this and
     * unqualified members in the statement are rebound to the sub method's first parameter. For a
     * static method, the containing class type is used and there is no instance.
     */
    private static void createAtomicMethod(RefactorContext context, Stmt atomicStatement, List<Stmt> parentStatements) {
      MethodDecl meth = createSubMethod(context, Type.VOID); // atomic is only for void
      boolean staticMethod = Modifier.isStatic(context.getModifiers());
      Type parentType = context.getContainingClass().type;
      Expr parentInstance = null;
      if (!staticMethod) {
	parentType = meth.getArg(0).type;
	parentInstance = meth.getArg(0);
      }
      if (!atomicStatement.isRefactored())
	atomicStatement.refactorStatement(context, parentType, parentInstance, staticMethod);
      meth.add(atomicStatement);

      // The call is made on the class that actually received the method, which addToClass returns.
      Type contained = context.addToClass(context.getContainingClass(), meth).type;
      parentStatements.add(new StaticMethodCall(contained, meth.name, context.computeSubMethodArgs(staticMethod)));

    }

    /**
     * Builds one sub method from a chunk and adds the code that calls it to parentStatements. With
     * no return in the chunk the call stands alone. For VOID it is followed by if (flag) return;
     * and for a value type the result goes to a temporary, followed by if (flag) return temp. The
     * new method is then refactored again in a child context, so that oversized nested blocks are
     * split too.
     */
    private static void createRefactoredMethod(RefactorContext context,
					       boolean lastMethod,
					       Type retType,
					       List<Stmt> statements,
					       List<Stmt> parentStatements) {
      assert(!statements.isEmpty()) : context;

      // The early-return flag is only needed when the chunk contains a return.
      VarDecl earlyReturn = (retType == null) ? null : context.getEarlyReturnFlag();

      MethodDecl subMethod = createSubMethod(context, retType);
      // Whether an artificial return already exists in this context; passed on to the child
      // context at the end.
      boolean addedReturn = context.hasArtificialReturn();


      TopClassDecl contained = context.addToClass(context.getContainingClass(), subMethod);
      boolean staticMethod = Modifier.isStatic(context.getModifiers());
      Type parentType;
      Expr parentInstance;
      // In both cases statements are rebound against the sub method's first parameter; the parent
      // type is the top-level class for static methods and that parameter's type otherwise.
      if (staticMethod) {
	parentType = context.getTopLevelClass().type;
	parentInstance = subMethod.getArg(0);
      } else {
	parentType = subMethod.getArg(0).type;
	parentInstance = subMethod.getArg(0);
      }

      // Statements already rebound elsewhere are moved without rebinding again.
      for (Stmt s : statements) {
	if (!s.isRefactored()) {
	  s.refactorStatement(context, parentType, parentInstance, staticMethod);
	}
	subMethod.add(s);
      }

      if (retType == null) {
	parentStatements.add(new StaticMethodCall(contained.type, subMethod.name, context.computeSubMethodArgs(staticMethod)));
      } else {
	// we have a return something
	Expr mcall = new StaticMethodCall(contained.type, subMethod.name, context.computeSubMethodArgs(staticMethod));
	if (retType == Type.VOID) {
	  parentStatements.add(mcall);
	  If ifEarlyReturn = new If();
	  parentStatements.add(ifEarlyReturn);
	  ifEarlyReturn.addCondition(earlyReturn).add(new Return());
	} else {
	  // Type.NULL and other types without components cannot declare the temporary that holds the
	  // returned value.
	  if ((retType == Type.NULL) || (retType.components == null)) {
	    throw new RefactorException("trying to create null field as return value for " + context.getName(), (Stmt) null);
	  }

	  VarDecl retVal = context.getTempVar(retType);

	  parentStatements.add(retVal.assign(mcall));
	  If ifEarlyReturn = new If();
	  parentStatements.add(ifEarlyReturn);
	  ifEarlyReturn.addCondition(earlyReturn).add(new Return(retVal));
	  // The artificial default return is skipped only when the context already has one, this is
	  // the last sub method, and its last statement is already a Return; in every other case the
	  // value-returning sub method gets a default return as its last statement.
	  if (!addedReturn || !lastMethod || !(subMethod.block.statementList.get(subMethod.block.statementList.size() - 1) instanceof Return)) {
	    Return returnStm = new Return(getDefaultVallue(retType));
	    returnStm.addComment("artificial return");
	    subMethod.add(returnStm);
	    addedReturn = true;
	  }
	}
      }
      // The sub method is refactored with a child context for its own class and name, which
      // carries whether an artificial return was added.
      subMethod.refactorWithPreparedContext(context.createSubMethodContext(contained, subMethod.name).setHasArtificialReturn(addedReturn));
    }

    /**
     * Walks one statement before chunking. Break and Continue are handed to the context. Every
     * Return gets an assignment of true to the early-return flag that runs just before it. Each
     * container records through setRetVal whether a return was found inside, so refactorMethod
     * sees hasReturn on the container itself.
     */
    private static class PreAnalyseVisitor implements StatementContainerVisitor {

      private boolean hasReturn = false;
      private Expr retVal = null;
      private final RefactorContext ctxt;

      public PreAnalyseVisitor(RefactorContext ctxt) {
	this.ctxt = ctxt;
      }

      @Override
      public void reset() {
	// Cleared before each top-level statement, so results do not leak from one statement to the
	// next.
	this.hasReturn = false;
	this.retVal = null;
      }

      @Override
      public void visit(Stmt stm) {
	// if we detect a return or a container of return we consider
	// that we can be "done".
	if ((stm instanceof Break) || (stm instanceof Continue)) {
	  // The context decides which enclosing statement the break or continue terminates.
	  ctxt.handleTermination(stm);
	} else if (stm instanceof Return) {
	  VarDecl earlyReturnFlag = ctxt.getEarlyReturnFlag();
	  Return retStmt = (Return) stm;
	  // Return.setFinally accepts this only once, so each Return must be visited only once.
	  retStmt.setFinally(earlyReturnFlag.assign(BOOL_TRUE));
	  hasReturn = true;
	  retVal = retStmt.getRetVal();
	} else if (stm instanceof StmtContainer) {
	  // The outer state is saved so that each container reports only the returns it contains; it
	  // is merged back afterwards.
	  boolean currentHasReturn = hasReturn;
	  Expr currentRetVal = retVal;
	  hasReturn = false;
	  retVal = null;

	  // The container is pushed as parent while its contents are visited.
	  ctxt.pushParent(stm);
	  ((StmtContainer) stm).accept(this);

	  if (hasReturn) {
	    // we have found at least one return statement
	    // if this container can return value, make sure it does return this value
	    stm.setRetVal(retVal);
	  } else if (currentHasReturn) {
	    // if we didn't find any return value in this code, but there was one earlier
	    // then we return the value previously found, it might be ( null )
	    hasReturn = true;
	    retVal = currentRetVal;
	  }
	  ctxt.popParent(stm);
	}
      }
    }

    /**
     * Sub methods are named s_<unique id>_<signature name or plain name> and are public static
     * final. They return VOID when retType is null, take the parameters the context computes, and
     * declare the same exceptions as the method being split.
     */
    private static MethodDecl createSubMethod(RefactorContext parentCtxt, Type retType) {
      return new MethodDecl("s_" + parentCtxt.getUniqueID() + "_" + (parentCtxt.getNameWithSignature() != null ? parentCtxt.getNameWithSignature() : parentCtxt.getName()),
			    Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, retType == null ? Type.VOID : retType, true, parentCtxt
	      .computeSubMethodParams(Modifier.isStatic(parentCtxt.getModifiers()))).addThrows(parentCtxt.getThrows());
    }

    /**
     * Adds a public field to the stack class with a unique name derived from the variable, for
     * example x becomes x_T_N. The local variable is redirected to instance.field, so later
     * references, assignments and its declaration go through the field. Returns the assignment of
     * the former initializer, or EMPTY_STATEMENT when there was none.
     */
    private static Stmt registerLocalVar(VarDecl localVar, TopClassDecl fakeStack, VarDecl instance) {
      boolean needAssignment = true;
      FieldDecl field = new FieldDecl(localVar.getType(), CG.unique(localVar.getNameIfDefined()), Modifier.PUBLIC, null);
      // The field and the assignment keep the declaration's location, so its comments stay
      // attached.
      field.location = localVar.location;
      fakeStack.add(field);
      VarDecl directedExpr = field.ref(instance);
      localVar.setDirectedVar(directedExpr);
      needAssignment = localVar.initialVal != null;
      if (needAssignment) {
	Stmt ret = directedExpr.assign(localVar.initialVal);
	ret.location = field.location;
	return ret;
      }
      return CG.EMPTY_STATEMENT;
    }

    @Override
    public void add(Stmt stmt) {
      // Null statements are rejected here rather than failing later during conversion.
      if (stmt != null) {
	statementList.add(stmt);
      } else {
	throw new IllegalArgumentException("Statement cannot be null");
      }
    }

    @Override
    public void insertFirst(Stmt stmt) {
      if (stmt != null) {
	statementList.add(0, stmt);
      } else {
	throw new IllegalArgumentException("Statement cannot be null");
      }

    }

    @Override
    public boolean isEmpty() {
      return this.statementList.isEmpty();
    }

    /**
     * Visits the list as stored, so a StmtSequence reaches the visitor as one statement.
     */
    @Override
    public void accept(StatementContainerVisitor v) {
      for (Stmt st : getUnExpandedStatements())
	v.visit(st);

    }

    /**
     * Flattens StmtSequence elements recursively into the result, since a sequence cannot convert
     * itself.
     */
    @Override
    public Collection<Stmt> getStatements() {
      List<Stmt> res = new ArrayList<Stmt>();
      for (Stmt s : this.statementList) {
	if (s instanceof CG.StmtSequence) {
	  CG.StmtSequence ss = (CG.StmtSequence) s;
	  res.addAll(ss.getStatements());
	} else {
	  res.add(s);
	}
      }
      return res;
    }

    public Collection<Stmt> getUnExpandedStatements() {
      return this.statementList;
    }

    /**
     * Built from the flattened list; statements that convert to null, such as an If with no
     * branches, are left out.
     */
    @Override
    public Java.Block createBlockStatement(OptimizationContext opCtxt) throws CompileException {
      Java.Block res = new Java.Block(this.location);
      for (Stmt s : getStatements()) {
	Java.BlockStatement bs = s.createBlockStatement(opCtxt);
	if (bs != null) {
	  res.addStatement(bs);
	}
      }
      return res;
    }
  }

  /**
   * Cast expression (type) expr; its type is the target type.
   */
  public final static class Cast extends Expr {

    private Expr expr;

    public Cast(Type type, Expr expr) {
      super(type);
      // A null target type is rejected, since the conversion has to write a type.
      if (type == null) {
	throw new IllegalArgumentException("Casting to null type is not supported.");
      }
      this.expr = expr;
    }

    public Cast(Class<?> clazz, Expr expr) {
      this(Type.forClass(clazz), expr);
    }

    @Override
    public void refactorStatement(RefactorContext context, Type parentType, Expr parentInstance, boolean staticMethod) {
      refactored();
      if (!this.expr.isRefactored()) {
	this.expr.refactorStatement(context, parentType, parentInstance, staticMethod);
      }
    }

    @Override
    public String toString() {
      return '(' + getType().toString() + ' ' + this.expr + ')';
    }

    /**
     * Null literals and expressions whose type is the same instance as type are returned
     * unchanged; anything else is cast. Types are compared by reference, so an equal Type from
     * another cache still yields a cast.
     */
    public static Expr coerce(Expr expr, Type type) {
      return ((expr instanceof Null) || (expr.getType() == type)) ? expr : expr.cast(type);
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
      return new Java.Cast(this.location, JaninoUtil.convertType(getType(), opCtxt), this.expr.createRValue(opCtxt));
    }
  }

  /**
   * An expression in parentheses, <code>(expr)</code>.
   */
  public static class ParenthesisedExpr extends Expr {

    private final Expr expr;

    public ParenthesisedExpr(Expr expr) {
      this.expr = expr;
    }

    @Override
    public Type getType() {
      return this.expr.getType();
    }

    @Override
    public Expr removeParenthesis() {
      // Strips every nesting level, so ((false)) yields BOOL_FALSE itself and If.addCondition and
      // Op.TERNARY can recognise it by reference.
      return this.expr.removeParenthesis();
    }

    @Override
    public void refactorStatement(RefactorContext context, Type parentType, Expr parentInstance, boolean staticMethod) {
      refactored();
      if (!this.expr.isRefactored()) {
	this.expr.refactorStatement(context, parentType, parentInstance, staticMethod);
      }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
      return new Java.ParenthesizedExpression(this.location, this.expr.createRValue(opCtxt));
    }
  }

  /**
   * Shorter name for ParenthesisedExpr with the same behaviour.
   */
  public final static class Parens extends ParenthesisedExpr {

    public Parens(Expr expr) {
      super(expr);
    }
  }

    /**
     * Constructor declaration. The name is the class's last type component and the return type is
     * null, which MethodDecl.addToDeclaration turns into a Janino constructor. Refactoring is
     * disabled, and ClassDecl.refactor skips it as well; ClassDecl.add remembers it as the class's
     * constructor.
     */
    public static class CtorMethodDecl extends MethodDecl {

        public CtorMethodDecl(ClassDecl classDecl, int modifier, VarDecl... arguments) {
            super(classDecl.type.getLastComponent(), modifier, (Type)null, false, arguments);
        }

    }

	/**
	 * Implemented by expressions that can be the target of an assignment.
	 */
	public interface Assignable {
		/**
		 * Builds the statement that stores value into this target.
		 */
		Stmt assign(Expr value);
	}

    /**
     * An element that can be added to a class declaration.
     */
    public static interface ClassPart {

        /**
         * Add this component to the given class declaration.
         *
         * @param decl
         * @param opCtxt
         * @throws CompileException
         */
        public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException;
    }

	/**
	 * Our abstraction of a class declaration; its parts are kept in the order
	 * they were added.
	 */
	public static abstract class ClassDecl implements Annotateable {
		/**
		 * No-op part that holds element slots 0 and 1 until refactor fills them with the instance
		 * and outer fields.
		 */
		private static ClassPart PLACEHOLDER = new ClassPart() {
			public void addToDeclaration(Java.AbstractTypeDeclaration decl,
					OptimizationContext optCtxt) throws CompileException {
			}
		};
		/**
		 * Captured when the declaration is created; comments added through addComment go here.
		 */
		protected final Location location = JaninoUtil.getLocation();
		protected final int modifiers;
		public final Type superclass;
		public final Type type;
		/**
		 * Kept as a set, so implementing an interface twice has no effect; the implements clause
		 * follows the set's iteration order.
		 */
		protected final Set<Type> interfaces = new HashSet<>(2);
		/**
		 * Parts in insertion order after the two reserved slots; createTypeDeclaration emits them
		 * in this order.
		 */
		private final List<ClassPart> elements = new ArrayList<>(6);
		/**
		 * Free-form values per class; addAndRegisterMethod also stores methods here under the
		 * _method key prefix.
		 */
		private final Map<String, Object> properties = new HashMap<>(2);
		private final boolean isStatic;
		public ClassDecl(Type type, int modifiers) {
			this(type, modifiers, null, 0);
		}
		public ClassDecl(Type type, int modifiers, Type superclass, int nestingDepth) {
			this.type = type;
			this.modifiers = modifiers;
			this.isStatic = Modifier.isStatic(modifiers);
			// Without a given superclass the class extends Object.
			this.superclass = (superclass != null) ? superclass : Type.OBJECT;
			// 0 for top classes; InnerClassDecl passes its outer class's depth plus one.
			this.nestingDepth = nestingDepth;
			// slots for the instance and outer reference fields, filled in by
			// refactor() when needed
			elements.add(PLACEHOLDER);
			elements.add(PLACEHOLDER);
		}
		/**
		 * Splits the oversized methods of this class and of its nested classes. The loop runs over
		 * a snapshot of the parts, so parts added while methods are refactored are not visited
		 * themselves. If any method was split, the reserved slots become public fields that give
		 * static sub methods access to the instance and its outer instance.
		 */
		void refactor(LinkedList<TopClassDecl> newClassDecls, RefactorContext.CurrentLocation curLoc) {
			assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING: toString();
			Msg.debug("Refactoring class " + getName() + ((getDescription() == null) ? "" : (" | " + getDescription())));
			List<ClassPart> before = new ArrayList<>(elements);
			boolean hasRefactored = false;
			for (ClassPart cp : before) {
				// Constructors are not split; ordinary methods and the methods wrapped by
				// CMethodDecl each get a fresh context.
				if ((cp instanceof MethodDecl) && !(cp instanceof CtorMethodDecl)) {
					MethodDecl m = (MethodDecl) cp;
					RefactorContext ctxt = new RefactorContext(newClassDecls, curLoc, this, m.modifiers, this);
					m.refactor(ctxt);
					hasRefactored |= ctxt.hasRefactored();
				} else if (cp instanceof CMethodDecl) {
					MethodDecl m = ((CMethodDecl) cp).getMethod();
					RefactorContext ctxt = new RefactorContext(newClassDecls, curLoc, this, m.modifiers, this);
					m.refactor(ctxt);
					hasRefactored |= ctxt.hasRefactored();
				} else if (cp instanceof ClassDecl) {
					ClassDecl innerClazz = (ClassDecl)cp;
					Msg.debug("Refactoring inner class " + innerClazz.toString() + ((description == null)? "" : (" | " + description)));
					((ClassDecl) cp).refactor(newClassDecls, curLoc);
				}
			}
			if (hasRefactored) {
				// Slot 0 becomes a field of this class's type that holds this, named by
				// RefactorContext.getInstanceVarName.
				ClassPart old = elements.set(0,
						new FieldDecl(type, RefactorContext.getInstanceVarName(),
								Modifier.PUBLIC, new This()));
				assert old == PLACEHOLDER : "expected PLACEHOLDER but got " + old;
				// A non-static inner class stores its enclosing instance in slot 1, and a top
				// class stores this again under the outer name, so the same outer reference works
				// at both levels. Static inner classes keep slot 1 as a placeholder.
				if (!isStatic && this instanceof InnerClassDecl) {
					old = elements
							.set(1, new FieldDecl(((InnerClassDecl) this).outer.type,
									RefactorContext.getOuterVarName(), Modifier.PUBLIC,
									new This(((InnerClassDecl) this).outer.type)));
					assert old == PLACEHOLDER : "expected PLACEHOLDER but got " + old;
				} else if (this instanceof TopClassDecl) {
					old = elements.set(1,
							new FieldDecl(type, RefactorContext.getOuterVarName(), Modifier.PUBLIC, new This()));
					assert old == PLACEHOLDER : "expected PLACEHOLDER but got " + old;
				}
			}
		}
		public final String getName() {
			return type.getName();
		}
		public String getDescription() {
			return description;
		}
		/**
		 * Linear scan of the parts by field name; a null name matches only null.
		 */
		public boolean hasField(String fieldName) {
			for (ClassPart p : elements) {
				if (p instanceof FieldDecl && Objects.equals(((FieldDecl) p).getNameIfDefined(), fieldName)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Matches by name only, so any overload counts; constructors match under the class's
		 * simple name.
		 */
		public boolean hasMethod(String methodName) {
			for (ClassPart p : elements) {
				if (p instanceof MethodDecl && Objects.equals(((MethodDecl) p).name, methodName)) {
					return true;
				}
			}
			return false;
		}
		/**
		 * Any object is allowed; clients must cast to proper type.
		 * 
		 * @param key key associated with property
		 * @return value associated with key
		 */
		public Object getProperty(final String key) {
			// Returns null for an unknown key.
			return this.properties.get(key);
		}
		/**
		 * Replaces any previous value stored under the key.
		 */
		public void setProperty(final String key, final Object value) {
			this.properties.put(key, value);
		}
		public boolean containsProperty(final String key) {
			return this.properties.containsKey(key);
		}
		/**
		 * Each part goes through add, so the interface and duplicate checks apply to every
		 * element.
		 */
		public void addAll(final List<? extends ClassPart> parts) {
			for (final ClassPart p : parts) {
				add(p);
			}
		}
		/**
		 * Adds a method declaration that must belong to this class.
		 * 
		 * @param part
		 */
		public void add(final CMethodDecl part) {
			// The method must already know this class as its enclosing class.
			assert part.getEnclosingClass() == this;
			add((ClassPart)part);
		}
		/**
		 * Interface fields must be static and final, otherwise a RuntimeException is thrown. A
		 * CtorMethodDecl also becomes the remembered constructor, and the last one added wins.
		 * Adding a part already present trips the assertion; for fields this uses VarDecl.equals,
		 * so two fields with the same type and name count as the same part.
		 */
		public final void add(final ClassPart part) {
			assert part!= null;
			// fields in interfaces must be static and final
			if (isInterface() && part instanceof FieldDecl) {
				final FieldDecl p = (FieldDecl) part;
				if (!p.isStatic() || ((p.modifiers & Modifier.FINAL) == 0)) {
					throw new RuntimeException(MessageFormat.format("Non-constants like {0} are not allowed in interfaces like {1}",p.getNameIfDefined(), type.name));
				}
			}
			if (part instanceof CtorMethodDecl) {
				ctorMethodDecl = (CtorMethodDecl) part;
			}
			assert !elements.contains(part) : "item "  + part + " already added to class " + type;
			elements.add(part);
		}
		public void add(final ClassPart[] parts) {
			for (final ClassPart part : parts) {
				add(part);
			}
		}
		/**
		 * Both overloads return this for chaining.
		 */
		public ClassDecl addImplements(final Class<?> type) {
			interfaces.add(Type.forClass(type));
			return this;
		}
		public ClassDecl addImplements(final Type type) {
			interfaces.add(type);
			return this;
		}
		public boolean isInterface() {
			return Modifier.isInterface(modifiers);
		}

		/**
		 * Returns the top class of the hierarchy that this class belongs to.
		 */
		public abstract TopClassDecl getTopClassDecl();
		/**
		 * The subclass builds the class or interface header first; then every part adds itself in
		 * insertion order, and the placeholders add nothing.
		 */
		protected Java.AbstractTypeDeclaration createTypeDeclaration(
				OptimizationContext opCtxt) throws CompileException {
			final Java.AbstractTypeDeclaration res = createTypeDeclarationImpl(opCtxt);
			for (final ClassPart cp : elements) {
				cp.addToDeclaration(res, opCtxt);
			}
			return res;
		}

		protected abstract Java.AbstractTypeDeclaration createTypeDeclarationImpl(
				OptimizationContext opCtxt) throws CompileException;
		/**
		 * Optional descriptive text about this class.
		 */
		private String description = null;

		/**
		 * Adds a description to this class.
		 *
		 * @param desc
		 *          String describing this class.
		 */
		public void setDescription(String desc) {
			description = desc;
		}

		/**
		 * Adds a comment to the stack frame location of this class, if it has one.
		 * 
		 * @param comment
		 */
		public void addComment(String comment) {
			if (location instanceof JaninoUtil.StackFrameLocations) {
				final JaninoUtil.StackFrameLocations loc = (JaninoUtil.StackFrameLocations) location;
				loc.addComment(comment);
			}
		}
		protected final int nestingDepth;
		/**
		 * Nominal nesting limit; the limit actually checked is the MAX_CLASS_NESTING of
		 * CompilerProperties.
		 */
		public static final int NOMINAL_MAX_CLASS_NESTING = 4;
		/**
		 * Generates a public constructor that passes all its parameters to the superclass's only
		 * public constructor; a superclass with zero or several public constructors is rejected.
		 * For a non-static member superclass, the first reflected parameter is the hidden
		 * enclosing instance and is skipped, so for Outer.Inner(Outer, int) one int parameter is
		 * declared. The constructor declares the same exceptions as the superclass constructor and
		 * is added to this class.
		 */
		public MethodDecl addSuperConstructorCall() {
			Class<?> superClass;
			try {
				superClass = superclass.toClass();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Can't create a superconstructor because superclass doesn't exist");
			}
			Constructor<?>[] constructors = superClass.getConstructors();
			if (constructors.length != 1) {
				throw new IllegalArgumentException("Can't create a superconstructor because there is more than one super class constructor");
			}
			Constructor<?> c = constructors[0];
			Class<?>[] types = c.getParameterTypes();
			int startIndex = (superClass.isMemberClass() && (superClass.getModifiers() & Modifier.STATIC) == 0) ? 1 : 0;
			VarDecl[] args = new VarDecl[types.length -  startIndex];
			for (int i = startIndex; i < types.length; i++) {
				// Each parameter gets a generated unique name, since VarDecl receives none here.
				args[i - startIndex] = new VarDecl(types[i]);
			}
			// A null return type makes this a constructor named after the class.
			MethodDecl constructor = new MethodDecl(this.type.getLastComponent(), Modifier.PUBLIC, (Type)null, false, args);
			for (Class<?> exType : c.getExceptionTypes()) {
				constructor.addThrows(exType);
			}
			add(constructor);
			constructor.add(new CallSuper(args));
			return constructor;
		}
		private CtorMethodDecl ctorMethodDecl;
		/**
		 * Property key prefix; a method registered as process is stored under _methodprocess.
		 */
		private static final String _METHOD_PROPERTY_PREFIX = "_method";
		/**
		 * Adds the method and registers it under its own name for getRegisteredMethod.
		 */
		public void addAndRegisterMethod(MethodDecl method) {
			add(method);
			setProperty(_METHOD_PROPERTY_PREFIX + method.name, method);
		}
		/**
		 * Registers under forceName instead, so a method can be looked up by a name other than its
		 * own.
		 */
		public void addAndRegisterMethod(String forceName, MethodDecl method) {
			add(method);
			setProperty(_METHOD_PROPERTY_PREFIX + forceName, method);
		}
		/**
		 * Null when nothing was registered under that name.
		 */
		public MethodDecl getRegisteredMethod(String methodName) {
			return (MethodDecl) getProperty(_METHOD_PROPERTY_PREFIX + methodName);
		}
		
		public CtorMethodDecl getCtorMethodDecl() {
			return ctorMethodDecl;
		}
		private final List<Type> annos = new LinkedList<Type>();
		@Override
		public void addAnnotation(Class<? extends Annotation> clazz) {
			annos.add(Type.forClass(clazz));
		}
		public List<Type> getAnnotations() {
			return annos;
		}
	}

	/**
	 * Statement that emits an empty statement and carries its text only as a location comment;
	 * toString prints EMPTY_STATEMENT even when the comment has text.
	 */
	public static class Comment extends Stmt {
		@Override
		public String toString() {
			return "EMPTY_STATEMENT";
		}

		/**
		 * Used once, to build CG.EMPTY_STATEMENT.
		 */
		private Comment() {
		}

		public Comment(String c) {
			addComment(c);
		}

		@Override
		public Java.BlockStatement createBlockStatement(
				OptimizationContext opCtxt) {
			return new Java.EmptyStatement(location);
		}

		@Override
		public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
			refactored();
		}
	}

	/**
	 * Base of all expressions. An Expr is also a Stmt, so any expression can be added to a block,
	 * where it becomes an expression statement. Builder methods such as negate and isEqualTo are
	 * protected or overridable so that subclasses can fold constant cases.
	 */
	public abstract static class Expr extends Stmt {
		public static final Expr[] EMPTY_EXPR_ARRAY = new Expr[0];
		/**
		 * An unknown (null) type; BinaryOp.commonType then takes the other operand's type.
		 */
		protected Expr() {
			this((Type) null);
		}

		protected Expr(Class<?> clazz) {
			this(Type.forClass(clazz));
		}

		protected Expr(Type type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return "CG.Expr " + (type == null ? "<unknown-type>" : type);
		}

		/**
		 * Creates a method call to execute on the given object reference.
		 * 
		 * @param methodName
		 *          Name of the method to call.
		 * @param parameters
		 *          List of parameters for the method.
		 */
		public MethodCall call(String methodName, Expr... parameters) {
			return new MethodCall(this, methodName, parameters);
		}
		public Op.ArrayRef arrayElement(Expr index) {
			return new Op.ArrayRef(this, index);
		}
		/**
		 * Creates a new reference to the field.
		 * 
		 * @param fieldName
		 *          Name of field we are accessing.
		 */
		public FieldRef field(String fieldName) {
			return new FieldRef(this, fieldName);
		}
		/**
		 * The relational builders create plain nodes; Op.GT and the other static factories call
		 * them.
		 */
		protected Expr greaterThan(Expr expr) {
			return new Op.GT(this, expr);
		}
		protected Expr greaterThanOrEqual(Expr expr) {
			return new Op.GTE(this, expr);
		}
		protected Expr lessThan(Expr expr) {
			return new Op.LT(this, expr);
		}
		protected Expr lessThanOrEqual(Expr expr) {
			return new Op.LTE(this, expr);
		}
		protected Expr preIncr() {
			return new Op.PreIncr(this);
		}
		protected Expr preDecr() {
			return new Op.PreDecr(this);
		}
		/**
		 * Default negation wraps the expression in Not. Literal, Not, the comparisons, And and Or
		 * override it with folded or complementary forms.
		 */
		protected Expr negate() {
			return new Op.Not(this);
		}
		/**
		 * Default conversion to another type is a Cast; Null overrides it.
		 */
		protected Expr toType(Type type) {
			return new Cast(type, this);
		}
		public Expr removeParenthesis() {
			return this;
		}

		public Expr isNotNull() {
			return new Op.NotEqual(this, CG.Null);
		}
		public Expr isNull() {
			return isEqualTo(CG.Null);
		}
		protected Expr isEqualTo(Expr right) {
			return new Op.Equal(this, right);
		}
		/**
		 * Converts this expression into the equivalent object type expression. If
		 * its type is primitive then the expression is wrapped, otherwise this
		 * expression is returned.
		 */
		public Expr toObject() {
			// Wraps a primitive in its wrapper class through a constructor call, so an int x
			// becomes new Integer(x). byte[] counts as primitive here and maps to new String(x);
			// any other non-primitive is returned as is.
			if (getType()!=null && getType().isPrimitive()) {
				return new New((getType().getObjectType()), this);
			} else {
				return this;
			}
		}

		public Type getType() {
			return type;
		}

		/**
		 * Returns the shared empty array when there are no expressions.
		 */
		public static Type[] getTypes(Expr[] exprs) {
			int exprsLen;
			if ((exprsLen=exprs.length)==0) {
				return Type.NO_TYPES;
			} else {
				final Type[] types = new Type[exprsLen];
				for(int i=0; i<exprsLen; ++i) {
					types[i] = exprs[i].getType();
				}
				return types;
			}
		}
		/**
		 * Casts this expression to the given type, unless it already has that
		 * type.
		 *
		 * @param cgType
		 *          Type we need to cast to.
		 */
		public Expr cast(Type cgType) {
			// Skips the cast only when the type is the same instance; MethodCall overrides this to
			// always cast.
			if (getType() == cgType) {
				return this;
			} else {
				return new Cast(cgType, this);
			}
		}
		/**
		 * Always wraps, even if the type already matches.
		 */
		public Expr cast(Class clazz) {
			return new Cast(clazz, this);
		}
		/**
		 * @param newFirst new argument prepended to args
		 * @param args existing array of arguments to copy into new array
		 * @return new array of length +1 with newFirst first then args
		 */
		static Expr[] prepend(Expr newFirst, Expr[] args) {
			Expr[] result = new Expr[args.length + 1];
			result[0] = newFirst;
			System.arraycopy(args, 0, result, 1, args.length);
			return result;
		}
		/**
		 * May be null for expressions whose type is not known, such as most method calls.
		 */
		private final Type type;
		public abstract Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException;
		/**
		 * Defaults to the rvalue of this expression.
		 */
		public Java.ArrayInitializerOrRvalue createArrayInitializerOrRvalue(
				OptimizationContext opCtxt) throws CompileException {
			return createRValue(opCtxt);
		}
		public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
			// Only assignable expressions override this; others fail when used as a target.
			throw new RuntimeException(Msg.format("Illegal LValue: {0}", getClass()));
		}
		@Override
		public Java.BlockStatement createBlockStatement(
				OptimizationContext opCtxt) throws CompileException {
			// The rvalue is wrapped as a statement; Java accepts that only for calls, assignments,
			// increments and instance creation.
			return new Java.ExpressionStatement(createRValue(opCtxt));
		}
		public abstract void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic);
	}

	/**
	 * A field declaration. As a ClassPart it adds itself to a class; as a VarDecl it can be
	 * referred to and assigned, and through ref it can be accessed on a given object.
	 */
	public static class FieldDecl extends VarDecl implements ClassPart, Assignable, Annotateable {
		public static final FieldDecl[] EMPTY_FIELD_DECL_ARRAY = new FieldDecl[0];
		private int modifiers;
		public FieldDecl(Class<?> clazz, String name, int modifier) {
			this(clazz, name, modifier, null);
		}
		public FieldDecl(Class<?> clazz, String name, int modifier, Expr value) {
			this(Type.forClass(clazz), name, modifier, value);
		}
		public FieldDecl(Type type, String name, int modifier) {
			this(type, name, modifier, null);
		}
		public FieldDecl(Type type, String name, int modifier, Expr value) {
			super(type, name, value);
			// Null names are allowed here, since VarDecl then generates one.
			assert name == null || (Util.isValidIdentifier(name) && !name.contains(":")) : MessageFormat.format("\"{0}\" is not a valid field", name);
			this.modifiers = modifier;
		}
		/**
		 * The copy keeps type, name and modifiers but drops the initial value and annotations.
		 */
		@Override
		public FieldDecl copyDeclaration() {
			return new FieldDecl(getType(), getNameIfDefined(), modifiers);
		}
		/**
		 * Assigns object.field = expr; both sides are rebound when the statement is refactored.
		 */
		public Stmt assign(final Expr object, final Expr expr) {
			assert object != null;
			return new Stmt() {
				@Override
				public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
					refactored();
					if (!object.isRefactored()) {
						object.refactorStatement(context, type, ins, isStatic);
					}
					if (!expr.isRefactored()) {
						expr.refactorStatement(context, type, ins, isStatic);
					}
				}
				@Override
				public Java.BlockStatement createBlockStatement(
						OptimizationContext opCtxt) throws CompileException {
					return new Java.ExpressionStatement(
							new Java.Assignment(location, createLValue(object, opCtxt), "=",
									expr.createRValue(opCtxt)));
				}
			};
		}
		/**
		 * Assigns StaticClass.field = expr for a static field.
		 */
		public Stmt assign(final Type staticClass, final Expr expr) {
			return new Stmt() {
				@Override
				public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
					refactored();
					if (!expr.isRefactored()) {
						expr.refactorStatement(context, type, ins, isStatic);
					}
				}
				@Override
				public Java.BlockStatement createBlockStatement(
						OptimizationContext opCtxt) throws CompileException {
					return new Java.ExpressionStatement(
							new Java.Assignment(location, createLValue(staticClass, opCtxt),
									"=", expr.createRValue(opCtxt)));
				}
			};
		}
		@Override
		public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
			// After refactoring, a field reached through an instance is written as instance.field;
			// otherwise the bare name is used.
			if (getRedirectedInstance() != null) {
				return createLValue(getRedirectedInstance(), opCtxt);
			} else {
				return new Java.AmbiguousName(location, new String[] { getNameIfDefined() });
			}
		}
		public Java.Lvalue createLValue(Expr object, OptimizationContext opCtxt) throws CompileException {
			return new Java.FieldAccessExpression(location, object.createRValue(opCtxt), getNameIfDefined());
		}
		public Java.Lvalue createLValue(Type type, OptimizationContext opCtxt) throws CompileException {
			return new Java.FieldAccessExpression(location, type.getFullyQualifiedTypeName(opCtxt), getNameIfDefined());
		}
		/**
		 * Returns a variable view that reads and writes object.field; registerLocalVar uses it as
		 * the replacement of a moved local variable. The view gets its own generated name, but
		 * conversion always uses this field's name.
		 */
		public VarDecl ref(final Expr object) {
			assert object != null: "ref object is null";
			// Kept for runs with assertions disabled, where the assert above does not run.
			if (object==null) {
				throw new UnsupportedOperationException("obj is null");
			} else {
				return new VarDecl(type) {
					@Override
					public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
						return createLValue(opCtxt);
					}
					@Override
					public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
						refactored();
						if (!object.isRefactored()) {
							object.refactorStatement(context, type, ins, isStatic);
						}
					}
					@Override
					public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
						return new Java.FieldAccessExpression(location, object.createRValue(opCtxt), FieldDecl.this.getNameIfDefined());
					}
				};
			}
		}
		boolean isStatic() {
			return Modifier.isStatic(modifiers);
		}
		@Override
		public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException {
			// Fields can only be added to class declarations, anonymous ones included.
			assert decl instanceof Java.AbstractClassDeclaration;
			final Java.AbstractClassDeclaration cdecl = (Java.AbstractClassDeclaration) decl;
			// The final modifier is added when setFinal was called or when the modifiers already
			// contain FINAL.
			final Java.FieldDeclaration field = new Java.FieldDeclaration(location, null, JaninoUtil.convertModifiersAndAnotations(isFinal() ? (modifiers | Modifier.FINAL) : modifiers, annos, opCtxt, location),
					JaninoUtil.convertType(type, opCtxt),
					new Java.VariableDeclarator[] { super
							.getVariableDeclarator(opCtxt) });
			cdecl.addFieldDeclaration(field);
		}
		public Op.ArrayRef arrayElement(Expr object, Expr index) {
			assert object != null;
			return new Op.ArrayRef(ref(object), index);
		}

		@Override
		public boolean isFinal() {
			return super.isFinal() || Modifier.isFinal(modifiers);
		}
		private final List<Type> annos = new LinkedList<Type>();
		@Override
		public void addAnnotation(Class<? extends Annotation> clazz) {
			annos.add(Type.forClass(clazz));
		}
		public List<Type> getAnnotations() {
			return annos;
		}
	}

	/**
	 * Reference to a field in one of three forms: a bare name, object.name, or Type.name for a
	 * static field.
	 */
	public static class FieldRef extends Expr implements Assignable {
		/**
		 * Bare field name; refactorStatement binds it to the context instance when the field is
		 * used from a sub method.
		 */
		public FieldRef(String fieldName) {
			this((Expr) null, fieldName);
		}
		public FieldRef(Type type, String fieldName) {
			this.staticallyContainingType = type;
			this.fieldName = fieldName;
		}
		/**
		 * Creates a reference to the named field of the given object; a null
		 * object is bound to the reference given during refactoring.
		 */
		public FieldRef(Expr object, String fieldName) {
			this.expr = object;
			this.fieldName = fieldName;
		}
		public Expr getObject() {
			return expr;
		}
		public String getName() {
			return fieldName;
		}
		@Override
		public void refactorStatement(RefactorContext context, Type type, Expr reference, boolean isStatic) {
			refactored();
			// A bare name is bound to the reference once, and only if no object was given; at
			// conversion a static containing type still takes precedence.
			if (expr == null && reference != null) {
				// bind an unqualified field to the given reference
				expr = reference;
			} else if (expr != null) {
				expr.refactorStatement(context, type, reference, isStatic);
			}
		}
		/**
		 * The assignment statement binds the same field reference as refactorStatement does, then
		 * rebinds the assigned value.
		 */
		@Override
		public Stmt assign(final Expr value) {
			return new Stmt(){
				@Override
				public void refactorStatement(RefactorContext context, Type type, Expr reference, boolean isStatic) {
					refactored();
					if (expr == null && reference != null) {
						expr = reference;
					} else if (!expr.isRefactored()) {
						expr.refactorStatement(context, type, reference, isStatic);
					}
					if (!value.isRefactored()) {
						value.refactorStatement(context, type, reference, isStatic);
					}
				}
				@Override
				public Java.BlockStatement createBlockStatement(
						OptimizationContext opCtxt) throws CompileException {
					return new Java.ExpressionStatement(new Java.Assignment(location, createLValue(opCtxt), "=", value.createRValue(opCtxt)));
				}
			};
		}
		@Override
		public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
			return createLValue(opCtxt);
		}
		@Override
		public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
			final Java.Lvalue lValue;
			// Chooses between bare name, object access and static access. The static type is
			// checked first, so it takes precedence over a bound object.
			if (expr == null && this.staticallyContainingType == null) {
				lValue = new Java.AmbiguousName(location, new String[] { fieldName });
			} else if (this.staticallyContainingType == null){
				lValue = new Java.FieldAccessExpression(location, expr.createRValue(opCtxt), fieldName);
			} else {
				lValue = new Java.FieldAccessExpression(location, staticallyContainingType.getFullyQualifiedTypeName(opCtxt), fieldName);
			}
			return lValue;
		}
		@Override
		public Op.ArrayRef arrayElement(Expr index) {
			return new Op.ArrayRef(this, index);
		}
		private Expr expr;
		private Type staticallyContainingType;
		private final String fieldName;
	}

	/**
	 * Explicit super(args) constructor call. MethodDecl.addToDeclaration lifts it out of the body
	 * into the constructor invocation slot, where it must be the first statement.
	 */
	public static final class CallSuper extends CallConstructor {
		public CallSuper(Expr... args) {
			super(args);
		}

		@Override
		public Java.ConstructorInvocation createBlockStatement(
				OptimizationContext opCtxt) throws CompileException {
			// No qualifying outer instance is given.
			return new Java.SuperConstructorInvocation(location, null,
					JaninoUtil.convertToRvalues(args, opCtxt));
		}
	}

	/**
	 * Call of another constructor of the same class, <code>this(args)</code>.
	 */
	public static final class CallThis extends CallConstructor {
		/**
		 * Lifted into the constructor invocation slot like CallSuper.
		 */
		public CallThis(Expr... args) {
			super(args);
		}

		@Override
		public Java.ConstructorInvocation createBlockStatement(
				OptimizationContext opCtxt) throws CompileException {
			return new Java.AlternateConstructorInvocation(location,
					JaninoUtil.convertToRvalues(args, opCtxt));
		}
	}

	/**
	 * Lets classes and fields collect annotation types, which are converted together with the
	 * modifiers.
	 */
	private interface Annotateable {
		public void addAnnotation(Class<? extends Annotation> clazz);
		public List<Type> getAnnotations();
	}

    /**
     * Java <code>for</code> loop.
     * <br/><br/>
     * Java example:
     * <pre class="gray-box">
     * for( int i = 0; i < arraySize; i++ ) {}
     * </pre>
     */
    public static class For extends Stmt implements StmtContainer, Refactorable, CG.Breakable {

        /**
         * Body of the loop; the header parts are fixed at construction.
         */
        private final Block block;
        private final Expr condition;
        private final Expr increment;
        private final Stmt initialize;
        /**
         * Set only by fromArray, as the current element array[index].
         */
        private final Op.ArrayRef arrayRef;
        /**
         * The loop index, set by fromArray and forCounter.
         */
        private final Expr counter;

        /**
         * Only the body is a statement list that can be split; the header stays in place.
         */
        @Override
        public void refactor(RefactorContext ctxt) {
            ctxt.pushParent(this);
            block.refactor(ctxt);
            ctxt.popParent(this);
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
            refactored();
            condition.refactorStatement(context, type, instance, isStatic);
            if (increment != null) {
                increment.refactorStatement(context, type, instance, isStatic);
            }
            if (!block.isRefactored()) {
                block.refactorStatement(context, type, instance, isStatic);
            }
        }

        private boolean isAtomic = false;

        @Override
        public void markAtomic() {
            isAtomic = true;
        }

        @Override
        public boolean isAtomic() {
            return isAtomic;
        }

        /**
         * Any continue, and only unlabeled breaks, end this loop; a labeled break is left to
         * Label.
         */
        @Override
        public boolean terminateThis(Stmt st) {
            if (st instanceof Continue) {
                return true;
            } else if (st instanceof Break) {
                Break bk = (Break) st;
                return bk.label == null;
            } else {
                return false;
            }
        }

        /**
         * Create a for loop.
         *
         * @param initialize the initialization code. This will be executed once before the
         *  loop begins
         * @param condition the ending condition of the loop
         * @param increment the increment expression, or null for none
         * @param block the for loop's block.
         * @param arrayRef if this loop is on an array, a reference to the current element;
         *  otherwise null
         * @param counter the loop's index variable, or null
         */
        private For(Stmt initialize, Expr condition, Expr increment, Block block, Op.ArrayRef arrayRef, Expr counter) {
            this.initialize = initialize;
            this.condition = condition;
            this.increment = increment;
            this.block = block;
            this.arrayRef = arrayRef;
            this.counter = counter;
        }

        private For(Stmt initialize, Expr condition, Expr increment, Block block) {
            this(initialize, condition, increment, block, null, null);
        }

        public For(Stmt initialize, Expr condition) {
            this(initialize, condition, null, new Block());
        }

        public For(Stmt initialize, Expr condition, Expr increment) {
            this(initialize, condition, increment, new Block());
        }

        /**
         * Declares an int index in ctxt and builds for (index = 0; index < array.length; ++index).
         * getElement then gives array[index] for use in the body. The index declaration has no
         * initializer, so the loop's first clause assigns it.
         */
        public static For fromArray(CG.StmtContainer ctxt, CG.Expr array) {
            VarDecl elementIndex = new VarDecl(Type.INT);
            ctxt.add(elementIndex);
            For ret = new For(elementIndex.assign(literal(0)), Op.LT(elementIndex, new CG.FieldRef(array, "length")),
                    new Op.PreIncr(elementIndex), new Block(), new Op.ArrayRef(array, elementIndex), elementIndex);
            return ret;
        }

        /**
         * Counts the index over [startIndex, endIndex). Ascending, it runs up from startIndex;
         * descending, it runs from endIndex - 1 down to startIndex. For start 0 and end 3 that is
         * 0, 1, 2 or 2, 1, 0. The index is declared in ctxt before the loop.
         */
        public static For forCounter(Expr startIndex, Expr endIndex, CG.StmtContainer ctxt, boolean ascending) {
            if (ascending) {
                VarDecl index = new VarDecl(Type.INT).addTo(ctxt);
                return new For(index.assign(startIndex), new Op.LT(index, endIndex), new Op.PreIncr(index), new Block(), null,
                        index);
            } else {
                VarDecl index = new VarDecl(Type.INT).addTo(ctxt);
                // Counts down from endIndex - 1 to startIndex
                return new For(index.assign(new Op.BinArithOp("-", endIndex, literal(1))), new Op.GTE(index, startIndex),
                        new Op.PreDecr(index), new Block(), null, index);
            }
        }

        public Op.ArrayRef getElement() {
            return arrayRef;
        }

        public Expr getCounter() {
            return counter;
        }

        @Override
        public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {

            // The update clause is a one-element array, or null when there is no increment.
            return new Java.ForStatement(location, initialize.createBlockStatement(opCtxt),
                condition.createRValue(opCtxt),
                increment == null ? null : new Java.Rvalue[] { increment.createRValue(opCtxt) },
                block.createBlockStatement(opCtxt));

        }

        @Override
        public void add(Stmt stmt) {
            block.add(stmt);
        }

        /**
         * Does the statement visitor walk in side of the statements in the container. The default
         * implementation should be to visit the entire contents of the container.
         *
         * @param v
         */
        @Override
        public void accept(CG.StatementContainerVisitor v) {
            // Visits the body statements as stored; the header expressions are not visited.
            for (Stmt st : block.getUnExpandedStatements()) {
                v.visit(st);
            }
        }

        @Override
        public Collection<Stmt> getStatements() {
            return block.getStatements();
        }

        @Override
        public void insertFirst(Stmt stmt) {
            block.insertFirst(stmt);
        }

        @Override
        public boolean isEmpty() {
            return block.isEmpty();

        }

    }

    /**
     * Java <code>while</code> statement.
     */
    public static class While extends Stmt implements StmtContainer, Refactorable, Breakable {

        /**
         * Emitted as while (condition) body; the body is split like any block.
         */
        private final Expr condition;
        private final Block block;
        private boolean isAtomic = false;

        public While(Expr condition) {
            this(condition, new Block());
        }

        private While(Expr condition, Block block) {
            this.condition = condition;
            this.block = block;
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            refactored();
            if (!condition.isRefactored()) {
                condition.refactorStatement(context, type, ins, isStatic);
            }
            if (!block.isRefactored()) {
                block.refactorStatement(context, type, ins, isStatic);
            }
        }

        @Override
        public void markAtomic() {
            isAtomic = true;
        }

        @Override
        public boolean isAtomic() {
            return isAtomic;
        }

        /**
         * Same rule as For: any continue, and unlabeled breaks, end the loop.
         */
        @Override
        public boolean terminateThis(Stmt st) {
            if (st instanceof Continue) {
                return true;
            } else if (st instanceof Break) {
                Break bk = (Break) st;
                return bk.label == null;
            } else {
                return false;
            }
        }

        @Override
        public void refactor(RefactorContext ctxt) {
            ctxt.pushParent(this);
            block.refactor(ctxt);
            ctxt.popParent(this);
        }

        @Override
        public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {

            return new Java.WhileStatement(location, condition.createRValue(opCtxt), block.createBlockStatement(opCtxt));

        }

        @Override
        public void add(Stmt stmt) {
            block.add(stmt);
        }

        /**
         * Does the statement visitor walk in side of the statements in the container. The default
         * implementation should be to visit the entire contents of the container.
         *
         * @param v
         */
        @Override
        public void accept(CG.StatementContainerVisitor v) {
            for (Stmt st : block.getUnExpandedStatements()) {
                v.visit(st);
            }
        }

        @Override
        public Collection<Stmt> getStatements() {

            return block.getStatements();
        }

        @Override
        public void insertFirst(Stmt stmt) {
            block.insertFirst(stmt);
        }

        @Override
        public boolean isEmpty() {

            return block.isEmpty();
        }

    }

    /**
     * Java <code>do while</code> statement.
     */
    public static class DoWhile extends Stmt implements StmtContainer, Refactorable, CG.Breakable {

        /**
         * The body runs before the condition is tested, as in do { } while (condition).
         */
        private final Block block;
        private final Expr condition;
        private boolean isAtomic = false;

        @Override
        public void refactor(RefactorContext ctxt) {
            ctxt.pushParent(this);
            block.refactor(ctxt);
            ctxt.popParent(this);
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            refactored();
            if (!block.isRefactored()) {
                block.refactorStatement(context, type, ins, isStatic);
            }
            if (!condition.isRefactored()) {
                condition.refactorStatement(context, type, ins, isStatic);
            }
        }

        @Override
        public void markAtomic() {
            isAtomic = true;
        }

        @Override
        public boolean terminateThis(Stmt st) {
            if (st instanceof Continue) {
                return true;
            } else if (st instanceof Break) {
                Break bk = (Break) st;
                return bk.label == null;
            } else {
                return false;
            }
        }

        @Override
        public boolean isAtomic() {
            return isAtomic;
        }

        public DoWhile(Expr condition) {
            this(condition, new Block());
        }

        private DoWhile(Expr condition, Block block) {
            this.condition = condition;
            this.block = block;
        }

        @Override
        public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {

            return new Java.DoStatement(location, block.createBlockStatement(opCtxt), condition.createRValue(opCtxt));

        }

        @Override
        public void add(Stmt stmt) {
            block.add(stmt);
        }

        @Override
        public Collection<Stmt> getStatements() {
            return block.getStatements();
        }

        /**
         * Does the statement visitor walk in side of the statements in the container. The default
         * implementation should be to visit the entire contents of the container.
         *
         * @param v
         */
        @Override
        public void accept(CG.StatementContainerVisitor v) {
            for (Stmt st : block.getUnExpandedStatements()) {
                v.visit(st);
            }
        }

        @Override
        public void insertFirst(Stmt stmt) {
            block.insertFirst(stmt);
        }

        @Override
        public boolean isEmpty() {
            return block.isEmpty();
        }

    }

    /**
     * Format a string with {@link com.melnodor.sb.util.Msg#format}.
     */
    public static class FormatExpr extends Expr {
        /**
         * Already quoted and escaped by quote() at construction, so it is passed to Janino as
         * literal text.
         */
        private final String template;
        private Expr[] exprs;

        /**
         * Create a formatting expression.
         *
         * @param template the format template
         *
         * @param exprs the expressions passed as the format arguments
         */
        public FormatExpr(String template, Expr... exprs) {
            super(String.class);
            this.template = quote(template);
            this.exprs = exprs;
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            refactored();
            for (Expr expr : exprs) {
                if (!expr.isRefactored()) {
                    expr.refactorStatement(context, type, ins, isStatic);
                }
            }

        }

        /**
         * Emits Msg.format("template", new Object[] { args }); primitive arguments are passed
         * through JaninoUtil.wrapPrimitives before they go into the Object array.
         */
        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            Java.Rvalue[] args = new Java.Rvalue[2];
            args[0] = new Java.StringLiteral(location, template);

            Java.Rvalue[] rvalues = JaninoUtil.convertToRvalues(exprs, opCtxt);
            Java.Rvalue[] rvalues2 = JaninoUtil.wrapPrimitives(rvalues, opCtxt);
            args[1] = JaninoUtil.convertToInitializedArray(location, opCtxt, Type.OBJECT_ARRAY, rvalues2);
            return new Java.MethodInvocation(location, new Java.AmbiguousName(location, Type.forClass(Msg.class).getComponents(opCtxt)),
                "format", args);
        }
    }

    /**
     * if / else if / else chain. conditions and blocks are parallel lists, so index i of one
     * belongs to index i of the other. The else block always exists, even when empty.
     */
    public static class If extends Stmt implements StmtContainer, Refactorable {

        private final List<Expr> conditions;

        private final List<Block> blocks;

        /**
         * Public so callers can fill it directly; an empty else block is left out of the output.
         */
        public final Block elseBlock;

        public If() {
            this(new Block());
        }

        private If(Block elseBlock) {
            this.elseBlock = elseBlock;
            conditions = new ArrayList<Expr>();
            blocks = new ArrayList<Block>();
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            refactored();
            for (Expr expr : conditions) {
                if (!expr.isRefactored()) {
                    expr.refactorStatement(context, type, ins, isStatic);
                }
            }
            for (Block bl : blocks) {
                if (!bl.isRefactored()) {
                    bl.refactorStatement(context, type, ins, isStatic);
                }

            }
            if (!elseBlock.isRefactored()) {
                elseBlock.refactorStatement(context, type, ins, isStatic);
            }

        }

        /**
         * Each branch body and the else block is refactored as its own list inside this parent.
         */
        @Override
        public void refactor(RefactorContext ctxt) {
            ctxt.pushParent(this);
            for (Block bl : blocks) {
                bl.refactor(ctxt);
            }
            elseBlock.refactor(ctxt);
            ctxt.popParent(this);
        }

        /**
         * Adds a condition to the if statement and adds a block to be executed when this condition is true.
         * If the condition is trivially false (removing parentheses yields <tt><b>false</b></tt>)
         * the condition and block will be omitted.
         */
        public Block addCondition(Expr expr) {
            // The block is returned even when the condition is dropped, so statements added to it
            // never reach the output.
            Block block = new Block();
            Expr expr1 = expr.removeParenthesis();
            if (expr1 == BOOL_FALSE) {
                // Ignore the whole if block
            } else {
                conditions.add(expr1);
                blocks.add(block);
            }
            return block;
        }

        /**
         * Keeps the branch even for a false condition.
         */
        public Block addConditionNoOptimize(Expr expr) {
            Block block = new Block();
            Expr expr1 = expr.removeParenthesis();
            conditions.add(expr1);
            blocks.add(block);
            return block;
        }

        public Block getFalseBlock() {
            return elseBlock;
        }

        public If addTo(CG.StmtContainer block) {
            block.add(this);
            return this;
        }

        @Override
        public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {

            // Builds the chain from the last branch backwards, each If taking the previous result
            // as its else part: for c1, c2 and else E it yields if (c1) B1 else if (c2) B2 else E.
            // With no branches and an empty else the result is null, which Block skips.
            Java.BlockStatement elseClause = elseBlock.isEmpty() ? null : elseBlock.createBlockStatement(opCtxt);
            for (int i = conditions.size() - 1; i >= 0; i--) {
                Expr c = conditions.get(i);
                Block b = blocks.get(i);
                elseClause = new Java.IfStatement(location, c.createRValue(opCtxt), b.createBlockStatement(opCtxt),
                    elseClause);
            }

            return elseClause;

        }

        @Override
        public void add(Stmt stmt) {
            // Statements go into the blocks returned by addCondition or getFalseBlock.
            throw new UnsupportedOperationException("not supported for if");
        }

        @Override
        public void insertFirst(Stmt stmt) {
            throw new UnsupportedOperationException("not supported for if");
        }

        /**
         * Does the statement visitor walk in side of the statements in the container. The default
         * implementation should be to visit the entire contents of the container.
         *
         * @param v
         */
        @Override
        public void accept(CG.StatementContainerVisitor v) {
            // Visits the else block first, then each branch body; the conditions are not visited.
            for (Stmt st : elseBlock.getUnExpandedStatements()) {
                v.visit(st);
            }
            for (Block block : blocks) {
                for (Stmt st : block.getUnExpandedStatements()) {
                    v.visit(st);
                }
            }

        }

        @Override
        public Collection<Stmt> getStatements() {

            // Returns the branch and else blocks themselves rather than their statements.
            List<Stmt> ret = new LinkedList<Stmt>();
            ret.addAll(blocks);
            ret.add(elseBlock);
            return ret;
        }

        @Override
        public boolean isEmpty() {
            throw new UnsupportedOperationException("not supported for if");

        }
    }

    /**
     * Java <code>switch</code> statement.
     *  <br/><br/>
     * Java example:
     * <pre class="gray-box">
     * switch(x) {
     *   case 3: ...
     *     ...
     *   case 4:
     *   case 5: ...
     *     ...
     *   default:
     *     break;
     * }
     * </pre>
     *
     */
    public static class Switch extends Stmt {

        /**
         * One switch group: its case labels, its body, and whether it is also the default group.
         */
        class SwitchGroupBlock {

            List<Expr> cases;

            Block block = new Block();

            boolean hasDefault;

            public SwitchGroupBlock(List<Expr> cases, boolean hasDefault) {
                this.cases = cases;
                this.hasDefault = hasDefault;
            }

            /**
             * Converts this switch group to a Janino switch block statement group
             */
            Java.SwitchStatement.SwitchBlockStatementGroup makeJaninoSwitch(OptimizationContext opCtxt) throws CompileException {

                // Each group's whole block becomes a single statement of the Janino group.
                List<Java.Rvalue> rvalues = new ArrayList<Java.Rvalue>();
                for (Expr expr : cases) {
                    rvalues.add(expr.createRValue(opCtxt));
                }

                List<Java.BlockStatement> jblocks = new ArrayList<Java.BlockStatement>();

                jblocks.add(block.createBlockStatement(opCtxt));
                return new Java.SwitchStatement.SwitchBlockStatementGroup(Switch.this.location, rvalues, hasDefault, jblocks);
            }

        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            refactored();
            if (!condition.isRefactored()) {
                condition.refactorStatement(context, type, ins, isStatic);
            }
            for (SwitchGroupBlock g : groups) {
                if (!g.block.isRefactored()) {
                    g.block.refactorStatement(context, type, ins, isStatic);
                }

            }

        }

        /**
         * Groups in the order they were added, which is their order in the output.
         */
        private List<SwitchGroupBlock> groups = new ArrayList<SwitchGroupBlock>();

        private final Expr condition;

        /**
         * Creates a switch statement on the given expression
         */
        public Switch(Expr expr) {
            this.condition = expr;
        }

        /**
         * Adds a case for the switch, and returns the block where your should place all the java statements to
         * be executed when this case is taken.
         *
         * @param oneCase
         * @return the block that will be executed when this case is taken
         */
        public Block addCase(Expr oneCase) {

            // Cases fall through as in Java unless the block ends with a Break.
            return addSwitchGroup(Arrays.asList(oneCase), false);
        }

        /**
         * Adds a "default" case, with an empty block.
         * @return the block for the default case
         */
        public Block addDefault() {
            return addSwitchGroup(Collections.<Expr>emptyList(), true);
        }

        /**
         * Adds a switch group and returns the block you should place the code statements for these case(s). Though this
         * can be used, it would be easier to use add case, or addDefault
         *
         * @param cases List of the cases to have fall through and execute this code statement block.
         * @param hasDefault -- true if this group should be treated as the default case
         */
        public Block addSwitchGroup(List<Expr> cases, boolean hasDefault) {
            SwitchGroupBlock sgb = new SwitchGroupBlock(cases, hasDefault);
            groups.add(sgb);
            return sgb.block;
        }

        /**
         * Converts this switch to a Janino Switch
         */
        @Override
        public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {

            List<Java.SwitchStatement.SwitchBlockStatementGroup> jgroups = new ArrayList<Java.SwitchStatement.SwitchBlockStatementGroup>();
            for (SwitchGroupBlock sgb : groups) {
                jgroups.add(sgb.makeJaninoSwitch(opCtxt));
            }
            return new Java.SwitchStatement(location, condition.createRValue(opCtxt), jgroups);

        }

    }

    /**
     * A switch statement that operates on enums, switching on the ordinal of the condition.
     */
    public static class EnumSwitch<T extends Enum<T>> extends Switch {
        /**
         * Switches on condition.ordinal(), so cases are ordinal literals; enumClass only fixes the
         * type parameter.
         */
        public EnumSwitch(Class<T> enumClass, Expr condition) {
            super(condition.call("ordinal"));
        }

        public Block addCase(T t) {
            // For a constant with ordinal 2 this emits case 2.
            return super.addCase(literal(t.ordinal()));
        }
    }

    /**
     * Java inner or nested class declaration. A null name gets a unique generated name.
     */
    public static final class InnerClassDecl extends ClassDecl implements CG.ClassPart {

        /**
         * Simple name, generated as Inner_T_N when none was given.
         */
        public final String name;

        public final CG.ClassDecl outer;

        public InnerClassDecl(CG.ClassDecl outer, String name, int modifiers) {
            this(outer, name, modifiers, (Type)null);
        }

        public InnerClassDecl(CG.ClassDecl outer, String name, int modifiers, Type superclass) {
            // The nesting depth is one more than the outer class's, checked against the configured
            // MAX_CLASS_NESTING.
            super(makeName(outer, name), modifiers, superclass, outer.nestingDepth + 1);
            this.name = type.getLastComponent();
            this.outer = outer;
            assert nestingDepth <= CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING - 1 : "The maximum class nesting value probably needs to be increased to "
                        + CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING + " currently is " + nestingDepth;
        }

        /**
         * The full name is the outer type name plus a dot and the simple name, for example
         * p.Gen.Inner_T_N.
         */
        private static Type makeName(CG.ClassDecl outer, String name) {
            if (name == null) {
                name = Type.unique("Inner").name;
            }
            return Type.forName(outer.type.name + '.' + name);
        }

        public InnerClassDecl(CG.ClassDecl outer, String name, int modifiers, Class superclass) {
            this(outer, name, modifiers, Type.forClass(superclass));
        }

        /**
         * A static nested class is created with new Type(args); an inner class needs an enclosing
         * object and is emitted as outerObj.new Name(args).
         */
        public Expr newInstance(Expr outerObj, Expr... args) {
            return Modifier.isStatic(modifiers) ? type.New(args) : new New(outerObj, type, args);
        }

        @Override
        public TopClassDecl getTopClassDecl() {
            return outer.getTopClassDecl();
        }

        @Override
        protected Java.AbstractTypeDeclaration createTypeDeclarationImpl(OptimizationContext opCtxt) throws CompileException {

            Java.AbstractTypeDeclaration decl = null;
            if (isInterface()) {
                decl = new Java.MemberInterfaceDeclaration(location, // Location
                    CGUtil.buildComment(location), // comment
                    JaninoUtil.convertModifiersAndAnotations(modifiers, getAnnotations(), opCtxt, location), type.getLastComponent(),
                    null,
                    JaninoUtil.convertTypes(interfaces, opCtxt));
            } else {
                decl = new Java.MemberClassDeclaration(location, // Location
                    CGUtil.buildComment(location), // comment
                    JaninoUtil.convertModifiersAndAnotations(modifiers, getAnnotations(), opCtxt, location), type.getLastComponent(),
                    null, JaninoUtil.convertType(superclass, opCtxt),
                        JaninoUtil.convertTypes(interfaces, opCtxt));
            }
            return decl;

        }

        @Override
        public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt)
            throws CompileException {

            // Inner classes are ClassParts, so converting the outer declaration adds this one as a
            // member type.
            decl.addMemberTypeDeclaration((Java.MemberTypeDeclaration)createTypeDeclaration(opCtxt));

        }

        @Override
        public String toString() {
            return type.toString();
        }
    }

    /**
     * Creation of an instance of an anonymous class.
     * <p>
     * The constructor arguments are passed to the constructor of its
     * {@link AnonymousClassInstance#superclass}.
     */
    public static final class AnonymousClassInstance extends Expr {

        /** The superclass of the anonymous class.*/
        public final Type superclass;

        /**
         * Body members in insertion order.
         */
        private final List<ClassPart> elements = new ArrayList<ClassPart>(4);

        private final Expr[] ctorArguments;

        /**
         * @param superclass the base class of the anonymous class.
         * @param ctorArguments the arguments passed to the superclass constructor.
         */
        public AnonymousClassInstance(Type superclass, Expr... ctorArguments) {
            this.superclass = superclass;
            this.ctorArguments = ctorArguments;
        }

        public AnonymousClassInstance(Class superclass, Expr... ctorArguments) {
            this(Type.forClass(superclass), ctorArguments);
        }

        /**
         * Only the constructor arguments are rebound; the body members are left as they are.
         */
        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            refactored();
            if (ctorArguments != null) {
                for (Expr expr : ctorArguments) {
                    if (!expr.isRefactored()) {
                        expr.refactorStatement(context, type, ins, isStatic);
                    }
                }

            }
        }

        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {

            Java.AnonymousClassDeclaration anonymousClassDeclaration = new Java.AnonymousClassDeclaration(location,
                JaninoUtil.convertType(superclass, opCtxt));

            for (ClassPart cp : elements) {
                cp.addToDeclaration(anonymousClassDeclaration, opCtxt);
            }

            // No qualifying outer instance; the arguments go to the superclass constructor.
            return new Java.NewAnonymousClassInstance(location, (Java.Rvalue) null, anonymousClassDeclaration,
                JaninoUtil.convertToRvalues(ctorArguments, opCtxt));
        }

        /**
         * The same part cannot be added twice.
         */
        public void add(ClassPart part) {
            assert part != null;
            assert !elements.contains(part);
            elements.add(part);
        }
    }

    /**
     * Java array <code>length</code>.
     */
    public static class Length extends Expr {
        /**
         * Emits expr.length; the type is always int.
         */
        private Expr expr;

        public Length(Expr expr) {
            super(Type.INT);
            this.expr = expr;
        }

        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            return new Java.ArrayLength(location, expr.createRValue(opCtxt));
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            refactored();
            if (!expr.isRefactored()) {
                expr.refactorStatement(context, type, ins, isStatic);
            }

        }
    }

    /**
     * Instance method call object.name(args), or an unqualified name(args) while object is null.
     */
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
            // Constructor calls must use CallThis or CallSuper, which convert to constructor
            // invocations; using this or super as a method name is an Error.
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

        /**
         * An unqualified call is bound to the context instance, so name(args) moved into a static
         * sub method becomes instance.name(args); a call with an object rebinds that object
         * instead. Despite its name, the last parameter is the static flag.
         */
        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable) {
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

        /**
         * Always wraps in a Cast, since a method call's type is usually unknown.
         */
        public Expr cast(Type type) {
            return new Cast(type, this);
        }

        public Expr cast(Class clazz) {
            return new Cast(clazz, this);
        }

        /**
         * Only the method name is printed, not the arguments.
         */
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

    /**
     * Instance or static initializer block { ... } of a class.
     */
    public static class ClassInitializerBlock implements ClassPart, StmtContainer  {
        private final Block block = new Block();
        private final boolean isStaticBlock;
        /**
         * Shared by all initializer blocks.
         */
        private static final Location location = JaninoUtil.getLocation();

        public ClassInitializerBlock(boolean isStatic) {
            this.isStaticBlock = isStatic;
        }

        /**
         * Initializer blocks are not refactored, and ClassDecl.refactor does not visit them.
         */
        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable) {
        }

        public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException {
            // Interfaces cannot hold initializers, so they are rejected with a CompileException.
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

    /**
     * Method or constructor declaration whose body is a Block that refactoring may split into sub
     * methods. A null or NULL return type makes it a constructor.
     */
    public static class MethodDecl implements ClassPart, StmtContainer  {
        private final Block block;
        public final VarDecl[] args;
        public final int modifiers;
        public final String name;
        public final Type retType;
        /**
         * Declared exceptions; a set, so each type is declared once.
         */
        private final Set<Type> exceptions = new HashSet<Type>(1);
        /**
         * False for methods that must never be split, constructors included.
         */
        private final boolean allowRefactoring;

        private Location location = JaninoUtil.getLocation();

        /**
         * Collects the declared methods of the class and of its superclasses, whatever their
         * access; interfaces are not searched.
         */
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

        /**
         * Finds the one method with the given name anywhere up the superclass chain and declares
         * an override of it. An overridden method appears once per declaring class, so a method
         * overridden in a subclass counts twice and fails as ambiguous, as does any overload.
         */
        public static MethodDecl override(Class<?> clazz, String method, boolean allowRefactoring, int mods) {
            Method over = null;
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

        /**
         * Looks only at methods declared by clazz itself, matched by exact parameter types.
         */
        public static MethodDecl override(Class<?> clazz, String method, Class<?>... args) {
            try {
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

        /**
         * Copies the parameter types, named p_0, p_1 and so on, the return type and the declared
         * exceptions; the modifiers are public plus mod.
         */
        public static MethodDecl override(Method m, boolean allowRefactoring, int mod) {
            Class<?>[] args = m.getParameterTypes();
            VarDecl[] decls = new VarDecl[args.length];
            for (int i = 0; i < args.length; i++) {
                String name = "p_" + i;
                decls[i] = new VarDecl(args[i], name);
            }
            MethodDecl decl = new MethodDecl(m.getName(),
                                             Modifier.PUBLIC | mod,
                                             m.getReturnType(),
                                             allowRefactoring,
                                             decls);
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
            // A null class gives a null return type, that is a constructor.
            this(name, modifiers, ret == null? null : Type.forClass(ret), allowRefactoring, args);
        }

        public MethodDecl(String name, int modifiers, Type ret, VarDecl ... args) {
            this(name, modifiers, ret, true, args);
        }

        public MethodDecl(String name, int modifiers, Type ret, boolean allowRefactoring, VarDecl ... args) {
            this.name = name;
            this.modifiers = modifiers;
            this.retType = ret;

            // A null argument array is treated as no arguments.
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
            // setTop passes no signature name, so sub methods created from this one are named from
            // the context's plain name.
            block.refactor(ctxt.setTop(null, block));
        }

        /**
         * Splits the body when refactoring is allowed. The parameters, exceptions and name are
         * pushed onto the context, and the body is marked as the top block under a signature-based
         * name. A failure is rethrown with the method's details.
         */
        public void refactor(RefactorContext ctxt) {
            assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : this;

            if (!canRefactor()) {
                Msg.debug("Refactoring not supported for method " + getMethodDetails());
                return;
            }

            try {
                Msg.debug("Refactoring method " + getMethodDetails());

                block.refactor(ctxt.push(this.args,
                                         this.exceptions,
                                         name).setTop(prepMethSig(),
                                                      block));
            } catch (RefactorException e) {
                throw new RefactorException("Error refactoring method " + getMethodDetails(), e);
            }
        }

        /**
         * Builds name_<md5> from the parameter type names, each followed by an underscore, so
         * overloads get distinct names; a method without parameters keeps its plain name.
         */
        private String prepMethSig() {
            // In case of empty args, just use the method name
            if (args == null || args.length == 0) {
                return name;
            } else {
                final StringBuilder seed = new StringBuilder();

                for (VarDecl arg : args) {
                    seed.append(arg.type.name).append('_');
                }
                return name + "_" + CGUtil.getMD5(seed.toString());
            }
        }

        /**
         * Constructors are never split.
         */
        private boolean canRefactor() {
            if (!allowRefactoring) {
                return false;
            } else {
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
         * Describes the method for debug and error messages, for example public static int foo
         * [int p_0].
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
            // The super call is appended, so it must be added first for refactorMethod to keep it
            // in the parent method.
            this.block.add(new SuperMethodCall(name, exprs));
        }

        @Override
        public void addComment(String comment) {
            // Recorded only when the declaration's location is a StackFrameLocations.
            if (this.location instanceof JaninoUtil.StackFrameLocations) {
                ((JaninoUtil.StackFrameLocations)this.location).addComment(comment);
            }
        }
        //
        // ClassPart
        //
        public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt)
                throws CompileException {
            // Methods of an interface are always emitted abstract.
            int adjustedModifiers = modifiers;
            if (Modifier.isInterface(decl.getModifierFlags())) {
                adjustedModifiers |= Modifier.ABSTRACT;
            }


            // An abstract method must have an empty body.
            if (Modifier.isAbstract(adjustedModifiers)) {
                assert block.isEmpty() :
                    MessageFormat.format("abstract method {0}.{1} has a non-empty block",
                                         decl,
                                         name);
            }

            List<Java.BlockStatement> body = new ArrayList<Java.BlockStatement>();
            Java.ConstructorInvocation ci = null;
            // A constructor call is taken out of the body into its own slot, and it may only come
            // first.
            for (Stmt s : block.getStatements()) {
                if (s instanceof CallConstructor) {
                    assert ci == null && body.isEmpty();
                    ci = ((CallConstructor) s).createBlockStatement(opCtxt);
                } else {
                    Java.BlockStatement bs = s.createBlockStatement(opCtxt);
                    if (bs != null)
                        body.add(bs);
                }
            }

            boolean isVarargs = JaninoUtil.isVarargs(adjustedModifiers);
            // A constructor: the declaration must be a named class whose name equals this method's
            // name.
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
                // Ordinary methods cannot hold constructor calls.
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

        /**
         * Comments recorded on the previous location object stay with it.
         */
        public void setLocation(Location location) {
            this.location = location;
        }
    }

    /**
     * A {@code CG} expression for constructing a new object.
     */
    public static class New extends Expr {
        /**
         * Outer instance used to create an inner class, or null.
         */
        private Expr enclosingClass = null;
        private Expr[] args;

        public New(Type type) {
            this(type, Expr.EMPTY_EXPR_ARRAY);
        }

        public New(Type type, Expr... args) {
            super(type);
            Util.assertNotNull(args);
            this.args = args;
        }

        /**
         * Only the arguments are rebound.
         */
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

        /**
         * Checks by reflection that some public constructor takes args.length parameters, or is
         * varargs when isVararg is set; otherwise a RuntimeException is thrown at construction.
         * For example, New(StringBuilder.class, x) passes, since StringBuilder has one-argument
         * constructors.
         */
        public New(Class clazz, boolean isVararg, Expr... args) {
            super(clazz);
            this.args = args;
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
            // No constructor check is made for inner class creation.
            super(clazz);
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
        /**
         * Exactly one of exprs (an initializer) and length (a size) is set.
         */
        private Expr[] exprs;
        private Expr length;

        public NewArray(Type type, Expr[] exprs) {
            super(type);
            this.exprs = exprs;
            this.length = null;
        }

        /**
         * Nothing is rebound inside new arrays.
         */
        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable) {

        }

        /**
         * componentType is the element class; the array type is derived from it.
         */
        public NewArray(Class componentType, Expr lengthExpr) {
            this(Type.forClass(componentType), lengthExpr);
        }

        /**
         * Here the class must be the array type itself, such as String[].class.
         */
        public NewArray(Class arrayType, Expr[] exprs) {
            this(Type.forClass(arrayType), exprs);
            assert arrayType.isArray();
        }

        public NewArray(Class arrayType, Collection<Expr> exprs) {
            this(Type.forClass(arrayType),
                 exprs.toArray(new Expr[exprs.size()]));
        }

        public NewArray(Type componentType, Expr lengthExpr) {
            super(componentType.array());
            this.exprs = null;
            this.length = lengthExpr;
        }

        public Java.Rvalue createRValue(OptimizationContext opCtxt)
            throws CompileException {

            // Counts dimensions: int[][] gives base int and two brackets.
            Type base = getType();
            int bracketsCount = 0;
            while (base.isArray()) {
                base = base.arrayBaseType();
                bracketsCount++;
            }

            // With a length, only the first dimension is sized: for int[][] and length n this
            // emits new int[n][].
            if (exprs == null) {
                // Only the outermost dimension gets a length; the remaining
                // dimensions are left unsized.
                return new Java.NewArray(
                    location,
                    JaninoUtil.convertType(base, opCtxt),
                    new Java.Rvalue[] { length.createRValue(opCtxt) },
                    /*bracketCount*/ bracketsCount - 1);
            }
            // Initializers are only supported for one-dimensional arrays.
            assert bracketsCount == 1 : bracketsCount;

            return JaninoUtil.convertToInitializedArray(
                location, opCtxt, (base.array()), JaninoUtil
                    .convertToRvalues(exprs, opCtxt));
        }
    }

	/**
	 * Base of the operators and home of the static factories that build them, folding constants
	 * where possible.
	 */
	public abstract static class Op extends Expr {

		protected Op() {
			this(null);
		}

		public Op(final Type type) {
			super(type);
		}

        // GT(arg, INT_0)
        public final static Expr GT_0(Expr arg) {
            return GT(arg, INT_0);
        }

        // LT(arg, INT_0)
        public final static Expr LT_0(Expr arg) {
            return LT(arg, INT_0);
        }

        /**
         * Written as 0 == arg.
         */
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

        /**
         * Negation gives the complementary comparison, so NOT(a >= b) is a < b.
         */
        public final static class GTE extends RelOp {
            public GTE(Expr left, Expr right) {
                super(">=", left, right);
            }

            protected Expr negate() {
                return new Op.LT(left, right);
            }

            /**
             * Folding compares both literals as doubles.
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

		/**
		 * == operator; its negation is !=.
		 */
		public static final class Equal extends EqualityOp {
			public Equal(Expr left, Expr right) {
				super("==", left, right);
			}

			protected Expr negate() {
				return new NotEqual(left, right);
			}

			/**
			 * Folds two literals. The same instance is equal to itself, and numbers are compared
			 * as doubles, so int 1 equals long 1L. Booleans are compared by reference, which works
			 * for values boxed by Boolean.valueOf or autoboxing. Other combinations raise an
			 * Error.
			 */
			protected Expr calculate(String op, Literal left, Literal right) {
				if (left == right) {
					return BOOL_TRUE;
				}

				Object lval = left.getValue(), rval = right.getValue();

				if (lval instanceof Number && rval instanceof Number) {
					return ((Number) lval).doubleValue() == ((Number) rval)
							.doubleValue() ? BOOL_TRUE : BOOL_FALSE;
				}

				if (lval instanceof Boolean && rval instanceof Boolean) {
					return lval == rval ? BOOL_TRUE : BOOL_FALSE;
				}

				throw new Error("incompatible values " + lval + ' ' + rval);
			}
		}

		/**
		 * Equality in which null equals null. The op text <=> only names the operator; Janino
		 * receives ==.
		 */
		public static final class EqualNotNull extends EqualityOp {
			public EqualNotNull(Expr left, Expr right) {
				super("<=>", left, right);
			}

			protected Expr negate() {
				return new Not(this);
			}
			
			/**
			 * Two nulls, or the same value, are equal, and one null against a value is not; the
			 * remaining cases follow Equal.
			 */
			protected Expr calculate(String op, Literal left, Literal right) {
				if (left == right) {
					return BOOL_TRUE;
				}

				Object lval = left.getValue(), rval = right.getValue();
				if (lval == rval) return BOOL_TRUE;
				if ((lval == null) != (rval == null)) return BOOL_FALSE;

				if (lval instanceof Number && rval instanceof Number) {
					return ((Number) lval).doubleValue() == ((Number) rval)
							.doubleValue() ? BOOL_TRUE : BOOL_FALSE;
				}

				if (lval instanceof Boolean && rval instanceof Boolean) {
					return lval == rval ? BOOL_TRUE : BOOL_FALSE;
				}

				throw new Error("incompatible values " + lval + ' ' + rval);
			}
			
			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt)
					throws CompileException {
				return new Java.BinaryOperation(location, left
						.createRValue(opCtxt), "==", right.createRValue(opCtxt));
			}
		}

		/**
		 * != operator; negation goes back to EQ.
		 */
		public static final class NotEqual extends EqualityOp {
			public NotEqual(final Expr left, final Expr right) {
				super("!=", left, right);
			}

			@Override
			protected Expr negate() {
				return EQ(left, right);
			}

			@SuppressWarnings("static-method")
			protected Expr calculate(final String op, final Literal left, final Literal right) {
				if (left == right) {
					return BOOL_FALSE;
				}

				final Object lval = left.getValue();
				final Object rval = right.getValue();

				if ((lval instanceof Number) && (rval instanceof Number)) {
					return (((Number) lval).doubleValue() != ((Number) rval).doubleValue()) ? BOOL_TRUE : BOOL_FALSE;
				}
				else if ((lval instanceof Boolean) && (rval instanceof Boolean)) {
					return lval != rval ? BOOL_TRUE : BOOL_FALSE;
				}
				throw new Error("incompatible values " + lval + ' ' + rval);
			}
		}

		/**
		 * expr instanceof Type; always boolean.
		 */
		public static final class InstanceOf extends Expr {
			public Expr expr;
			
			public final Type compareType;
			
			public InstanceOf(Expr expr, Class<?> compareClass) {
				this.expr = expr;
				this.compareType = Type.forClass(compareClass);
			}
			
			public InstanceOf(Expr expr, Type compareType) {
				this.expr = expr;
				this.compareType = compareType;
			}
			
			@Override
			public void refactorStatement(RefactorContext context, Type type,
					Expr ins, boolean isStatic) {
				refactored();
				if (!expr.isRefactored()) {
					expr.refactorStatement(context, type, ins, isStatic);
				}
			}

			public final Type getType() {
				return Type.BOOLEAN;
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
				return new Java.Instanceof(location,
						expr.createRValue(opCtxt), JaninoUtil.convertType(
								compareType, opCtxt));
			}
		}

		/**
		 * Shared base of ==, != and null-safe equality; always boolean.
		 */
		public static class EqualityOp extends BinaryOp {

			protected EqualityOp(final String op, final Expr left, final Expr right) {
				super(op, left, right);
			}

			@Override
			public final Type getType() {
				return Type.BOOLEAN;
			}
		}

		public static final class And extends BinaryOp {
			public And(final Expr left, final Expr right) {
				super("&&", left, right);
			}

			/**
			 * Folds only these cases: false && x gives false, x && true gives x, true && x gives
			 * x. x && false is kept as an And.
			 */
			static Expr getInstance(final Expr left, final Expr right) {
				if (left == BOOL_FALSE) {
					return left;
				}
				if (right == BOOL_TRUE) {
					return left;
				}
				if (left == BOOL_TRUE) {
					return right;
				}

				return new And(left, right);
			}

			@Override
			public Type getType() {
				return Type.BOOLEAN;
			}

			@Override
			protected Expr negate() {
				// De Morgan: !(a && b) becomes !a || !b, each side negated by its own rule.
				return Or.getInstance(left.negate(), right.negate());
			}

			@SuppressWarnings("static-method")
			protected Expr calculate(final String op, final Literal left2, final Literal right2) {
				// Three-valued folding: false wins, then a Null operand makes the result Null,
				// otherwise true.
				if ((BOOL_FALSE == left2) || (right2 == BOOL_FALSE)) {
					return BOOL_FALSE;
				}
				else if ((left2 == Null) || (right2 == Null)) {
					return Null;
				}
				return BOOL_TRUE;
			}
		}

		public static final class Or extends BinaryOp {
			public Or(final Expr left, final Expr right) {
				super("||", left, right);
			}

			@Override
			protected Expr negate() {
				return And.getInstance(left.negate(), right.negate());
			}

			/**
			 * Folds false || x to x, x || false to x and true || x to true; x || true is kept as
			 * an Or.
			 */
			static Expr getInstance(final Expr left, final Expr right) {
				if (left == BOOL_FALSE) {
					return right;
				}
				if (right == BOOL_FALSE) {
					return left;
				}
				if (left == BOOL_TRUE) {
					return left;
				}

				return new Or(left, right);
			}

			@SuppressWarnings("static-method")
			protected Expr calculate(final String op, final Literal left1, final Literal right1) {
				// true wins, then a Null operand gives Null, otherwise false.
				if ((BOOL_TRUE == left1) || (right1 == BOOL_TRUE)) {
					return BOOL_TRUE;
				}
				else if ((left1 == Null) || (right1 == Null)) {
					return Null;
				}
				return BOOL_FALSE;
			}

			@Override
			public Type getType() {
				return Type.BOOLEAN;
			}
		}

		/**
		 * Logical not; negating it again returns the inner expression without creating a new node.
		 */
		public static final class Not extends UnaryOp {
			public Not(final Expr expr) {
				super("!", expr);
			}

			@Override
			protected Expr negate() {
				return expr;
			}

			@Override
			public void refactorStatement(final RefactorContext context, final Type finallyReturn, final Expr finallyStm, final boolean returnInFinallyBlock) {
				refactored();
				if (!expr.isRefactored()) {
					expr.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}
			}

			@SuppressWarnings("static-method")
			protected Expr calculate(final String op, final Literal value) {
				// Only the two shared boolean literals can be folded.
				assert (value == BOOL_FALSE) || (value == BOOL_TRUE);

				return (value == BOOL_FALSE) ? BOOL_TRUE : BOOL_FALSE;
			}
		}

		/**
		 * Comparison operator whose literal operands are folded by comparing their values as
		 * doubles; always boolean.
		 */
		static abstract class RelOp extends BinaryOp {
			public RelOp(String op, Expr left, Expr right) {
				super(op, left, right);
			}

			abstract boolean calculate(double lft, double rgt);
			
			protected Expr calculate(String op, Literal left, Literal right) {
				// Both values must be Numbers; literal(boolean) returns the shared BOOL_TRUE or
				// BOOL_FALSE.
				Number ln = (Number) left.getValue(), rn = (Number) right.getValue();
				return CG.literal(calculate(ln.doubleValue(), rn.doubleValue())); 
			}

			public final Type getType() {
				return Type.BOOLEAN;
			}
		}

		public static final class LTE extends RelOp {
			public LTE(Expr left, Expr right) {
				super("<=", left, right);
			}

			protected Expr negate() {
				return new Op.GT(left, right);
			}
			
			boolean calculate(double lft, double rgt) {
				return lft <= rgt;
			}
		}

		public static Expr LTE(Expr arg1, Expr arg2) {
			return arg1.lessThanOrEqual(arg2);
		}

		/**
		 * Two literals are folded by their common type: for literal(3) and literal(7L) the type is
		 * LONG and the result is literal(3L). Literals of a type other than int, long or double
		 * raise an Error. Other combinations become a Math.min call.
		 */
		public static Expr MATHMIN(Expr arg1, Expr arg2) {
			if (arg1 instanceof Literal && arg2 instanceof Literal) {
				Literal arg1s = (Literal) arg1;
				Literal arg2s = (Literal) arg2;
				Type type = BinaryOp.commonType(arg1s, arg2s);
				if (type.equals(Type.INT)) {
					return CG.literal(Math.min(arg1s.intValue(), arg2s.intValue()));
				}
				if (type.equals(Type.DOUBLE)) {
					return CG.literal(Math.min(arg1s.doubleValue(), arg2s.doubleValue()));
				}
				if (type.equals(Type.LONG)) {
					return CG.literal(Math.min(arg1s.longValue(), arg2s.longValue()));
				}
				throw new Error(Msg.format("MATHMIN({0}, {1}) called with non-numeric type {2}", arg1, arg2, type));
			} else {
				return new StaticMethodCall(Math.class, "min", arg1, arg2);
			}
		}

		/**
		 * Same as MATHMIN, with Math.max.
		 */
		public static Expr MATHMAX(Expr arg1, Expr arg2) {
			if (arg1 instanceof Literal && arg2 instanceof Literal) {
				Literal arg1s = (Literal) arg1;
				Literal arg2s = (Literal) arg2;
				Type type = BinaryOp.commonType(arg1s, arg2s);
				if (type.equals(Type.INT)) {
					return CG.literal(Math.max(arg1s.intValue(), arg2s.intValue()));
				}
				if (type.equals(Type.DOUBLE)) {
					return CG.literal(Math.max(arg1s.doubleValue(), arg2s.doubleValue()));
				}
				if (type.equals(Type.LONG)) {
					return CG.literal(Math.max(arg1s.longValue(), arg2s.longValue()));
				}
				throw new Error(Msg.format("MATHMAX({0}, {1}) called with non-numeric type {2}", arg1, arg2, type));
			} else {
				return new StaticMethodCall(Math.class, "max", arg1, arg2);
			}
		}

		/**
		 * Arithmetic or bitwise operator; the constructor rejects any op without a
		 * BinaryOpCalculator, such as a comparison symbol.
		 */
		public static final class BinArithOp extends BinaryOp {
			
			final String	op;

			private BinArithOp(final String op, final Expr left, final Expr right) {
				super(op, left, right);
				// validates that the operator is known
				BinaryOpCalculator.getInstance(op);
				this.op = op;
			}

			/**
			 * String if either side is a String, otherwise the promoted numeric type.
			 */
			@Override
			public Type getType() {
				return commonType(left, right);
			}

			@SuppressWarnings("static-method")
			protected Expr calculate(final String op2, final Literal left, final Literal right) {
				return BinaryOpCalculator.calculate(op2, left, right);
			}
		}

		/**
		 * Left shift whose literal operands can be folded through ShiftOp.
		 */
		public static final class LShift extends ShiftOp {
			public LShift(Expr left, Expr right) {
				super("<<", left, right);
			}


			@Override
			long calculate(long lft, int rgt) {
				return lft << rgt;
			}
			

			@Override
			int calculate(int lft, int rgt) {
				return lft << rgt;
			}
			
		}

		/**
		 * array[index] expression. op is null because createRValue emits an array access instead
		 * of a binary operation.
		 */
		public static final class ArrayRef extends BinaryOp implements Assignable {
			public ArrayRef(Expr left, Expr right) {
				super(null, left, right);
				assert left != null;
				assert right != null;
			}

			/**
			 * Callers use this only when the index is a variable.
			 */
			public VarDecl getRight() {
				assert right instanceof VarDecl : right;
				return (VarDecl) right;
			}

			public Expr getLeft() {
				return left;
			}

			public Stmt assign(final Expr expr) {
				return new Stmt() {
					public void refactorStatement(RefactorContext context,
							Type type, Expr ins, boolean isStatic) {
						refactored();
						// The array reference itself is rebound once, then the value.
						if (!ArrayRef.this.isRefactored()) {
							ArrayRef.this.refactorStatement(context, type, ins, isStatic);
						}
						if (!expr.isRefactored()) {
							expr.refactorStatement(context, type, ins, isStatic);
						}
					}


					public Java.BlockStatement createBlockStatement(
							OptimizationContext opCtxt)
							throws CompileException {
						return new Java.ExpressionStatement(
								new Java.Assignment(location,
										ArrayRef.this.createLValue(opCtxt),
										"=", expr.createRValue(opCtxt)));
					}
				};
			}

			/**
			 * Element type of the array, for example int for int[]; null when the array's type is
			 * unknown.
			 */
			public Type getType() {
				return left.getType() == null ? null : left.getType()
						.arrayBaseType();
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt)
					throws CompileException {
				return createLValue(opCtxt);
			}

			public Java.Lvalue createLValue(OptimizationContext opCtxt)
					throws CompileException {
				return new Java.ArrayAccessExpression(location, left
						.createRValue(opCtxt), right.createRValue(opCtxt));
			}
		}

		/**
		 * Assignment expression with the given operator, e.g. =, &=, |=
		 */
		public static class Assign extends Expr {
			private final Expr							left;

			private final String						op;

			private Expr								right;

			public Assign(final String op, final Expr left, final Expr right) {
				this.op = op;
				this.left = left;
				this.right = right;
			}

			public Assign(final Expr left, final Expr right) {
				this("=", left, right);

			}

			@Override
			public void refactorStatement(final RefactorContext context, final Type finallyReturn, final Expr finallyStm, final boolean returnInFinallyBlock) {
				refactored();
				if (!left.isRefactored()) {
					left.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}

				if (!right.isRefactored()) {
					right.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}
			}

			@Override
			public Java.Rvalue createRValue(final OptimizationContext ctx) throws CompileException {
				// The left side must be assignable, since createLValue throws otherwise.
				return new Java.Assignment(location, left.createLValue(ctx), op, right.createRValue(ctx));
			}

		}

		public static final class BitOrAssign extends Assign {
			public BitOrAssign(Expr left, Expr right) {
				super("|=", left, right);
			}
		}

		public static final class BitAndAssign extends Assign {
			public BitAndAssign(Expr left, Expr right) {
				super("&=", left, right);
			}
		}

		/**
		 * Negation goes through negate, so NOT(BOOL_TRUE) is BOOL_FALSE and NOT(a < b) is a >= b.
		 */
		public static Expr NOT(Expr expr) {
			return expr.negate();
		}

		public static Expr AND(Expr left, Expr right) {
			return Op.And.getInstance(left, right);
		}

		public static Expr OR(Expr left, Expr right) {
			return Op.Or.getInstance(left, right);
		}

		/**
		 * Goes through isEqualTo, so Ternary can fold it.
		 */
		public static Expr EQ(Expr left, Expr right) {
			return left.isEqualTo(right);
		}

		public static Expr PREINCR(Expr expr) {
			return expr.preIncr();
		}

		public static Expr PREDECR(Expr expr) {
			return expr.preDecr();
		}

		/**
		 * Add 2 expressions without trying to fold the Literals
		 */
		public static Expr ADD_NO_FOLD(Expr left, Expr right) {
			return new Op.BinArithOp("+", left, right);
		}

		/*
		 * Add 2 expressions
		 */
		public static Expr ADD(Expr left, Expr right) {
			// Two literals fold at once, and one literal may be folded into a neighbouring
			// addition; otherwise a plain node is built. String literals from
			// literal(CharSequence) are not Literal instances and are never folded.
			boolean leftLiteral = (left instanceof Literal);
			boolean rightLiteral = (right instanceof Literal);
			if (leftLiteral && rightLiteral) {
				return BinaryOpCalculator.ADD_CALC.calculate(
						(Literal) left, (Literal) right);
			} else if (leftLiteral) {
				return foldAddExprs((Literal) left, right);
			} else if (rightLiteral) {
				return foldAddExprs((Literal) right, left);
			} else {
				return new Op.BinArithOp("+", left, right);
			}
		}

		/**
		 * left is already known to be a Literal.
		 * Try to fold the right expression into it.
		 */
		private static Expr foldAddExprs(Literal left, Expr right) {
			// Combines constants across one level: 1 + (x + 2) becomes 3 + x, with the literal
			// moving to the left.
			if (right instanceof Op.BinArithOp) {
				Op.BinArithOp arithRight = (Op.BinArithOp) right;
				if ("+".equals(arithRight.op)) {
					if (arithRight.left instanceof Literal) {
						// fold constants together.
						return ADD(BinaryOpCalculator.ADD_CALC.calculate(
								left, (Literal) arithRight.left), arithRight.right);
					}
			
					if (arithRight.right instanceof Literal) {
						// fold constants together.
						return ADD(BinaryOpCalculator.ADD_CALC.calculate(
								left, (Literal) arithRight.right), arithRight.left);
					}
				}
			}
			// no folding possible.
			return new Op.BinArithOp("+", left, right);		
		}

		/*
		 * ADD(a, b, c, d) => ADD(ADD(ADD(a,b),c),d).
		 */
		public static Expr ADD(Expr arg0, Expr... rest) {
			// Adds from left to right, folding at every step.
			Expr sum = arg0;
			for (Expr arg : rest) {
				sum = ADD(sum, arg);
			}
			return sum;
		}

		/*
		 * Return the sum of all Exprs added from left to right.
		 * SUM([a, b, c, d, e]) => ADD(ADD(ADD(ADD(a,b),c),d),e) .
		 */
		public static Expr SUM(List<Expr> exprList) {
			// An empty list sums to the shared int 0.
			if (exprList.isEmpty()) {
				return INT_0;
			}
			Iterator<Expr> exprs = exprList.iterator();
			Expr sum = exprs.next();
			while (exprs.hasNext()) {
				sum = ADD(sum, exprs.next());
			}
			return sum;
		}

		public static Expr SUM(Expr... exprs) {
			return SUM(Arrays.asList(exprs));
		}

		public static Expr TERNARY(Expr cond, Expr t, Expr f) {
			cond = cond.removeParenthesis();
			// A literal condition picks its branch when the expression is built.
			return cond == BOOL_TRUE ? t : cond == BOOL_FALSE ? f : new Ternary(cond, t, f);
		}

		/**
		 * Built without folding; BinaryOp.getInstance folds these when both operands are literals.
		 */
		public static Expr SUBSTRACT(Expr left, Expr right) {
			return new Op.BinArithOp("-", left, right);
		}

		public static Expr DIVIDE(Expr left, Expr right) {
			return new Op.BinArithOp("/", left, right);
		}

		public static Expr MULTIPLY(Expr left, Expr right) {
			return new Op.BinArithOp("*", left, right);
		}

		public static Expr MOD(Expr left, Expr right) {
			return new Op.BinArithOp("%", left, right);
		}

		public static Expr BIT_AND(Expr left, Expr right) {
			return new Op.BinArithOp("&", left, right);
		}

		public static Expr BIT_OR(Expr left, Expr right) {
			return new Op.BinArithOp("|", left, right);
		}

		public static Expr BIT_XOR(Expr left, Expr right) {
			return new Op.BinArithOp("^", left, right);
		}

		public static Expr LSHIFT(Expr left, Expr right) {
			return new Op.BinArithOp("<<", left, right);
		}

		public static Expr RSHIFT(Expr left, Expr right) {
			return new Op.BinArithOp(">>", left, right);
		}

		public static Expr UNSIGNED_RSHIFT(Expr left, Expr right) {
			return new Op.BinArithOp(">>>", left, right);
		}

		/**
		 * Evaluates one operator on constants. Every instance implements all primitive overloads
		 * and throws through up() for types the operator does not support, such as & on doubles.
		 */
		public abstract static class BinaryOpCalculator {
			/**
			 * Addition; booleans are rejected.
			 */
			public static BinaryOpCalculator ADD_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left + right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left + right;
				}

				@Override
				float calculate(final float left, final float right) {
					return left + right;
				}

				@Override
				double calculate(final double left, final double right) {
					return left + right;
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "+";
				}
			};

			public static BinaryOpCalculator MINUS_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left - right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left - right;
				}

				@Override
				float calculate(final float left, final float right) {
					return left - right;
				}

				@Override
				double calculate(final double left, final double right) {
					return left - right;
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "-";
				}
			};

			public static BinaryOpCalculator TIMES_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left * right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left * right;
				}

				@Override
				float calculate(final float left, final float right) {
					return left * right;
				}

				@Override
				double calculate(final double left, final double right) {
					return left * right;
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "*";
				}
			};

			/**
			 * Integer division by a zero literal throws ArithmeticException during folding;
			 * floating-point division gives infinity or NaN.
			 */
			public static BinaryOpCalculator DIV_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left / right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left / right;
				}

				@Override
				float calculate(final float left, final float right) {
					return left / right;
				}

				@Override
				double calculate(final double left, final double right) {
					return left / right;
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "/";
				}
			};

			public static BinaryOpCalculator MOD_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left % right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left % right;
				}

				@Override
				float calculate(final float left, final float right) {
					return left % right;
				}

				@Override
				double calculate(final double left, final double right) {
					return left % right;
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "%";
				}
			};

			/**
			 * On booleans these are logic operations that always evaluate both sides;
			 * floating-point types are rejected.
			 */
			public static BinaryOpCalculator BIT_AND_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left & right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left & right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					return left & right;
				}

				@Override
				public String toString() {
					return "&";
				}
			};

			public static BinaryOpCalculator BIT_OR_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left | right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left | right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					return left | right;
				}

				@Override
				public String toString() {
					return "|";
				}
			};

			public static BinaryOpCalculator BIT_XOR_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left ^ right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left ^ right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					return left ^ right;
				}

				@Override
				public String toString() {
					return "^";
				}
			};

			public static BinaryOpCalculator LSHIFT_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left << right;
				}

				@Override
				long calculate(final long left, final long right) {
					// The long shift count is narrowed to int; Java uses only its low six bits for
					// a long shift either way.
					return left << (int) right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return "<<";
				}
			};

			public static BinaryOpCalculator RSHIFT_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left >> right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left >> (int) right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return ">>";
				}
			};

			public static BinaryOpCalculator UNSIGNED_RSHIFT_CALC = new BinaryOpCalculator() {
				@Override
				int calculate(final int left, final int right) {
					return left >>> right;
				}

				@Override
				long calculate(final long left, final long right) {
					return left >>> (int) right;
				}

				@Override
				float calculate(final float left, final float right) {
					throw up("float", "float");
				}

				@Override
				double calculate(final double left, final double right) {
					throw up("double", "double");
				}

				@Override
				boolean calculate(final boolean left, final boolean right) {
					throw up("boolean", "boolean");
				}

				@Override
				public String toString() {
					return ">>>";
				}
			};

			/**
			 * Operator symbol to calculator, read-only; BinArithOp and the static calculate
			 * methods look operators up here.
			 */
			private static final Map<String, BinaryOpCalculator>	calcs	= collectCalculators();

			private static Map<String, BinaryOpCalculator> collectCalculators() {
				final Map<String, BinaryOpCalculator> ret = new HashMap<String, BinaryOpCalculator>();

				ret.put("+", ADD_CALC);
				ret.put("-", MINUS_CALC);
				ret.put("*", TIMES_CALC);
				ret.put("/", DIV_CALC);
				ret.put("%", MOD_CALC);
				ret.put("&", BIT_AND_CALC);
				ret.put("|", BIT_OR_CALC);
				ret.put("^", BIT_XOR_CALC);
				ret.put("<<", LSHIFT_CALC);
				ret.put(">>", RSHIFT_CALC);
				ret.put(">>>", UNSIGNED_RSHIFT_CALC);

				return Collections.unmodifiableMap(ret);
			}

			/**
			 * Unknown symbols raise IllegalArgumentException.
			 */
			public static BinaryOpCalculator getInstance(final String opName) {
				final BinaryOpCalculator ret = calcs.get(opName);
				if (ret == null) {
					throw new IllegalArgumentException("Unknown binary operator " + opName);
				}

				return ret;
			}

			public static Object calculate(final String op, final Object left, final Type leftType, final Object right, final Type rightType) {
				return getInstance(op).calculate(left, leftType, right, rightType);
			}

			public static Expr calculate(final String op, final Literal left, final Literal right) {
				return getInstance(op).calculate(left, right);
			}

			abstract int calculate(int left, int right);

			abstract long calculate(long left, long right);

			abstract float calculate(float left, float right);

			abstract double calculate(double left, double right);

			abstract boolean calculate(boolean left, boolean right);

			
			/**
			 * Both types must be boolean or neither. Numeric values are converted to the promoted
			 * type and computed there; for a short and a byte that is int, so the result is a
			 * boxed Integer.
			 */
			public Object calculate(final Object left, final Type leftType, final Object right, final Type rightType) {
				final boolean isBoolType = leftType.equals(Type.BOOLEAN);

				if (isBoolType != rightType.equals(Type.BOOLEAN)) {
					throw up("boolean", rightType.toString());
				}
				if (isBoolType) {
					return calculate(((Boolean) left).booleanValue(), ((Boolean) right).booleanValue());
				}

				final Type promoType = Type.binaryNumericPromotion(leftType, rightType);

				if (promoType.equals(Type.INT)) {
					return calculate(((Number) left).intValue(), ((Number) right).intValue());
				}
				if (promoType.equals(Type.DOUBLE)) {
					return calculate(((Number) left).doubleValue(), ((Number) right).doubleValue());
				}
				if (promoType.equals(Type.LONG)) {
					return calculate(((Number) left).longValue(), ((Number) right).longValue());
				}
				if (promoType.equals(Type.FLOAT)) {
					return calculate(((Number) left).floatValue(), ((Number) right).floatValue());
				}

				throw new IllegalArgumentException("Types (" + leftType + ", " + rightType + ") is not legal for function " + toString());
			}

			
			/**
			 * Folds two numeric literals into a new literal of the promoted type, so int 2 and
			 * long 3L give the long literal 5L.
			 */
			public Expr calculate(final Literal left, final Literal right) {
				final Type promoType = Type.binaryNumericPromotion(left.getType(), right.getType());
				final Number ln = (Number) left.getValue();
				final Number rn = (Number) right.getValue();

				if (promoType.equals(Type.INT)) {
					return literal(calculate(ln.intValue(), rn.intValue()));
				}
				if (promoType.equals(Type.DOUBLE)) {
					return literal(calculate(ln.doubleValue(), rn.doubleValue()));
				}
				if (promoType.equals(Type.LONG)) {
					return literal(calculate(ln.longValue(), rn.longValue()));
				}
				if (promoType.equals(Type.FLOAT)) {
					return literal(calculate(ln.floatValue(), rn.floatValue()));
				}

				throw new IllegalArgumentException("Types (" + left.getType() + ", " + right.getType() + ") is not legal for function " + toString());
			}

			/**
			 * Builds the exception without throwing it, so callers write throw up(...).
			 */
			protected RuntimeException up(final String left, final String right) {
				return new IllegalArgumentException("Types (" + left + ", " + right + ") is not legal for function " + toString());
			}
		}

		public static final class PlusAssign extends Assign {

			public PlusAssign(final Expr left, final Expr right) {
				super("+=", left, right);
			}
		}

		/**
		 * Shift whose result type depends only on the left operand.
		 */
		public abstract static class ShiftOp extends BinaryOp {

			public ShiftOp(final String op, final Expr left, final Expr right) {
				super(op, left, right);
			}

			abstract long calculate(long value, int shift);

			abstract int calculate(int value, int shift);

			/**
			 * The left type is promoted alone and the count taken as int, so literal(1) <<
			 * literal(4) gives literal(16). A left operand that is neither int nor long is left
			 * unfolded.
			 */
			protected Expr calculate(final String op, final Literal left, final Literal right) {
				final Type leftPromoType = Type.unaryNumericPromotion(left.getType());
				final Number ln = (Number) left.getValue();
				final Number rn = (Number) right.getValue();

				if (leftPromoType.equals(Type.LONG)) {
					return literal(calculate(ln.longValue(), rn.intValue()));
				}
				if (leftPromoType.equals(Type.INT)) {
					return literal(calculate(ln.intValue(), rn.intValue()));
				}

				return this;
			}
		}

		/**
		 * cond ? t : f.
		 */
		public static final class Ternary extends Expr {
			private Expr					cond;

			private Expr					t;

			private Expr					f;

			public Ternary(final Expr cond, final Expr t, final Expr f) {
				super(cond.getType() == null ? Type.BOOLEAN : cond.getType());
				this.cond = cond;
				this.t = t;
				this.f = f;
			}

			@Override
			public void refactorStatement(final RefactorContext context, final Type finallyReturn, final Expr finallyStm, final boolean returnInFinallyBlock) {
				refactored();
				if (!cond.isRefactored()) {
					cond.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}

				if (!t.isRefactored()) {
					t.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}

				if (!f.isRefactored()) {
					f.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
				}
			}

			// With literal branches, comparing against a literal reduces to the condition itself
			@Override
			public Expr isEqualTo(final Expr right) {
				// With three literal parts the comparison reduces to the condition: (c ? 1 : 0) ==
				// 1 gives c, == 0 gives !c, and == 2 gives false because neither branch matches.
				if (((right instanceof Literal) && (t instanceof Literal)) && (f instanceof Literal)) {

					final boolean tv = right.equals(t);
					final boolean fv = right.equals(f);

					return (tv == fv) ? literal(tv) : (tv ? cond : cond.negate());
				}
				return super.isEqualTo(right);
			}

			@Override
			public String toString() {
				return "(COND (" + cond.toString() + ") ? (" + t.toString() + ") : (" + f.toString() + "))";
			}

			@Override
			public Java.Rvalue createRValue(final OptimizationContext ctx) throws CompileException {
				return new Java.ConditionalExpression(location, cond.createRValue(ctx), t.createRValue(ctx), f.createRValue(ctx));
			}
		}

		public static final class UMinus extends UnaryOp {
			public UMinus(final Expr expr) {
				super("-", expr);
			}
		}

		public static final class BitNot extends UnaryOp {
			public BitNot(final Expr expr) {
				super("~", expr);
			}
		}

		public static final class UPlus extends UnaryOp {
			public UPlus(final Expr expr) {
				super("+", expr);
			}
		}

		/**
		 * The operand must be assignable, since it is converted with createLValue.
		 */
		public static final class PreIncr extends UnaryOp {
			public PreIncr(final Expr expr) {
				super("++", expr);
			}

			@Override
			public Java.Rvalue createRValue(final OptimizationContext ctx) throws CompileException {
				return new Java.Crement(location, "++", expr.createLValue(ctx));
			}
		}

		public static final class PreDecr extends UnaryOp {
			public PreDecr(final Expr expr) {
				super("--", expr);
			}

			@Override
			public Java.Rvalue createRValue(final OptimizationContext ctx) throws CompileException {
				return new Java.Crement(location, "--", expr.createLValue(ctx));
			}
		}
	}

    /**
     * Base of this(...) and super(...) calls; MethodDecl lifts them into the constructor
     * invocation slot.
     */
    private static abstract class CallConstructor extends Stmt {
        protected Expr[] args;

        protected CallConstructor(Expr[] args) {
            this.args = args;
        }

        /**
         * The arguments are not rebound.
         */
        public void refactorStatement(RefactorContext ctxt, Type variableType, Expr contextInstance, boolean repeatable) {
            this.refactored();
        }


        public abstract Java.ConstructorInvocation createBlockStatement(OptimizationContext opCtxt) throws CompileException;
    }

	/**
	 * return or return expr. A Return marked stay-in-parent is not moved into a sub method.
	 * PreAnalyseVisitor may attach a statement that sets the early-return flag, which then runs
	 * just before returning.
	 */
	public static final class Return extends Stmt {
		private final Expr	expr;
		
		private Stmt finallyStmt = null;
		private final boolean stayInP;

		public Return() {
			expr = null;
			stayInP = false;
		}

		public Return(final Expr expr) {
			this.expr = expr;
			this.stayInP = false;
		}

		/**
		 * stayInParent keeps this return in the parent method when its list is split.
		 */
		public Return(final Expr expr, final boolean stayInParent) {
			this.expr = expr;
			this.stayInP = stayInParent;
		}

		@Override
		public void refactorStatement(final RefactorContext context, final Type finallyReturn, final Expr finallyStm, final boolean returnInFinallyBlock) {
			refactored();
			if ((expr != null) && (!expr.isRefactored())) {
				expr.refactorStatement(context, finallyReturn, finallyStm, returnInFinallyBlock);
			}
		}

		@Override
		public boolean	stayInParent() {
			return stayInP;
		}

		@Override
		public boolean	hasReturn() {
			// A Return always counts as containing a return, whatever setRetVal recorded.
			return true;
		}

		@Override
		public Expr	getRetVal() {
			return expr;
		}

		@Override
		public Java.BlockStatement createBlockStatement(final OptimizationContext ctx) throws CompileException {
			// Without an attached statement this is a plain return.
			if(finallyStmt == null) return new Java.ReturnStatement(location, expr == null ? null : expr.createRValue(ctx));
			else {
				// run the finally statement before returning, wrapped in an always-true if
				Java.Block block = new Java.Block(location);
				block.addStatement(finallyStmt.createBlockStatement(ctx));
				block.addStatement(new Java.ReturnStatement(location, expr == null ? null : expr.createRValue(ctx)));
				return new Java.IfStatement(location, new Java.BooleanLiteral(location, "true"), block, null );
			}
		}
		
		/**
		 * May be set only once; PreAnalyseVisitor is the caller.
		 */
		private void setFinally(Stmt stmt) {
			assert finallyStmt == null:"already set  to " + finallyStmt;
			this.finallyStmt = stmt;
		}
}

	////////////////////////// start of public API methods //////////////////////////
	
	
	
	public static StaticMethodCall staticCall(final Class<?> calleeClass, final String method, final Expr... exprs) {
		// Looks for a public method with that name and argument count; whether it is static is not
		// checked here. The Type-based constructor is used, so no second reflective check runs.
		for (final java.lang.reflect.Method m : calleeClass.getMethods()) {
			if (m.getName().equals(method) && (m.getParameterTypes().length == exprs.length)) {
				return new StaticMethodCall(Type.forClass(calleeClass), method, exprs);
			}
		}

		throw new RuntimeException(MessageFormat.format("Could not find method {0}.{1} with arity {2} to call",
				calleeClass.getCanonicalName(), method, Integer.valueOf(exprs.length)));
	}

    /**
     * Base of all statements. Each node captures its location at construction and carries the
     * flags the refactoring pass uses: stayInParent, whether it was already rebound, and the
     * return it contains.
     */
    public abstract static class Stmt {
        /**
         * Taken from JaninoUtil.getLocation when the node is created.
         */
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
                // Renders the node through Janino with a throwaway context; if conversion throws a
                // CompileException, the default Object text is used.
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


        /**
         * Keeps this statement in the parent method when its list is split into sub methods.
         */
        public void markStayInParent() {
            stayInParent = true;
        }

        /**
         * Rebinds references for the sub method the statement moves into. type is the type that
         * this now denotes, ins is the expression standing for the instance (null in some static
         * cases), and isStatic tells whether the original method is static. Implementations call
         * refactored() first and skip children that were already rebound.
         */
        public abstract void refactorStatement(final RefactorContext context,
                                               final Type type,
                                               final CG.Expr ins,
                                               final boolean isStatic);

        /**
         * Set by refactored(). Nodes can be shared across the tree, and the flag keeps each one
         * from being rebound twice.
         */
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
         * The first non-null value sticks and later calls are ignored once one is set; a call with
         * null still marks the statement as returning.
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
        /**
         * Not final, because refactor replaces it with the list doRefactor returns.
         */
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
            for (final Stmt st : elements) {
                if (!st.isRefactored()) {
                    st.refactorStatement(context, type, ins, isStatic);
                }
            }
        }

        /**
         * Moves its own direct declarations to the stack class, then those of nested sequences,
         * once only.
         */
        @Override
        public void refactorLocalVars(final RefactorContext ctxt) {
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

        /**
         * Never the top block, so no stack declaration or default return is added here.
         */
        @Override
        public void refactor(final RefactorContext ctxt) {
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
            // Nested sequences are expanded recursively, so the result holds no StmtSequence.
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
            // A sequence has no Java form of its own; containers flatten it through getStatements
            // before conversion.
            throw new RuntimeException("StmtSequence.createBlockStatement() called directly");
        }
    }

    /**
     * Call Type.method(args) of a static method.
     */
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
            assert calleeType != null;
            assert method != null;
            assert exprs != null;
            assert ! Arrays.asList(exprs).contains(null);
        }

        public StaticMethodCall(final Class calleeClass,
                                final String method,
                                final Expr... exprs) {
            this(Type.forClass(calleeClass), method, exprs);
            // Checks by reflection that calleeClass has a public static method with this name and
            // argument count, or a varargs one; otherwise a RuntimeException is thrown at
            // construction.
            final Method[] methods = calleeClass.getMethods();
            for (final Method m : methods) {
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
            // The class is written through its components, which registers any type promise with
            // the context.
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
        /**
         * Type.field for a static field; nothing in it is rebound.
         */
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
            // getField only sees public fields, so a non-public field is reported as not existing.
            try {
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
            // Appends the field name to the type components, so Schema and EMPTY_SCHEMA give a
            // qualified name ending in Schema.EMPTY_SCHEMA.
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

        /**
         * Hides the type field of Expr: this is the type named by the literal, while getType still
         * reports the node's own null type.
         */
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
        // At least one constant is required; EnumSet.of is resolved by reflection at construction.
        assert (e.length > 0);
        final Expr[] exprs = new Expr[e.length];
        for (int i = 0; i < e.length; i++) {
            exprs[i] = enumRef(e[i]);
        }
        return new StaticMethodCall(EnumSet.class, "of", exprs);
    }

    /**
     * Creates a Java enumeration reference.
     */
    public static class EnumRef extends Expr {

        /** The enumeration to reference. */
        public final Enum enumeration;
        /**
         * Type of the constant's runtime class, which for a constant with a body is its anonymous
         * subclass.
         */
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
            // A runtime class name such as p.Color$1 becomes p.Color.1 in Type, so the numeric
            // last component is dropped and the constant is written as p.Color.NAME.
            int length = subComp.length;
            // Constants with bodies are anonymous classes (numbered); use the enclosing enum type
            if(containingType.getLastComponent().matches("\\d+")) {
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
        /**
         * Null for a plain this; set for a qualified Outer.this.
         */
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

        /**
         * Records the instance and type that this denotes inside the sub method.
         */
        public void refactorStatement(final RefactorContext context,
                                      final Type type,
                                      final CG.Expr ins,
                                      final boolean isStatic) {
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
           // After refactoring, a plain this becomes the redirected instance.
           if(localType == null) {
              if(redirectedIns != null)
                 return redirectedIns.createRValue(opCtxt);
              else
                 return new Java.ThisReference(location);
           }
           else {
              // A qualified Outer.this becomes the instance when the types match. When the
              // redirected type's name starts with the local type's name, as for p.Outer against
              // p.Outer.Inner, it becomes instance.<outer field>. Otherwise it stays Outer.this.
              if(redirectedIns != null) {
                 if(localType.equals(redirectedType)) {
                    return redirectedIns.createRValue(opCtxt);
                 } else if (redirectedType.toString().startsWith(localType.toString())) {
                    return new FieldRef(redirectedIns, RefactorContext.getOuterVarName()).createRValue(opCtxt);
                 }
              }
              return new Java.QualifiedThisReference(location,
                     JaninoUtil.convertType(localType, opCtxt));
           }
        }

        @Override
        public Type getType() {
            return (localType != null) ? localType : super.getType();
        }
    }

	/**
	 * throw expr statement.
	 */
	public static final class Throw extends Stmt {

		public final Expr expr;

		/**
		 * Throws new clazz(msg); New checks that clazz has a one-argument constructor.
		 */
		public Throw(Class clazz, String msg) {
			this(clazz, literal(msg));
		}

		/**
		 * The message is built at run time with MessageFormat.format(format, new Object[] { exprs
		 * }).
		 */
		public Throw(Class clazz, String format, Expr... exprs) {
			this(clazz, new StaticMethodCall(MessageFormat.class, "format", literal(format), new NewArray(Object[].class, exprs)));
		}

		/**
		 * Throws new clazz(exprs).
		 */
		public Throw(Class clazz, Expr... exprs) {
			this(new New(clazz, exprs));
		}

		public Throw(Expr expr) {
			this.expr = expr;
		}

		@Override
		public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {
			refactored();
			if (!expr.isRefactored()) {
				expr.refactorStatement(context, expectedType, ins, isStatic);
			}
		}

		@Override
		public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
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
            // Set after super, since the superclass constructor cannot receive this object as its
            // main class.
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
        /**
         * Shared marker with no type and no main class.
         */
        public static final TopClassDecl PRE_GENNED = new TopClassDecl(null, 0, (MainClassDecl)null);

        /**
         * Other compilables emitted into the same compilation unit, in insertion order; a
         * duplicate trips an assertion.
         */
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
            assert !associatedCompilables.contains(compilable) : Msg.format("CompilationUnit already has: {0}",
                                                                            compilable.getName());
            associatedCompilables.add(compilable);
        }

        /**
         * Adds this class first, then its associated compilables.
         */
        public void addToCompilationUnit(final CompilationUnit compUnit) {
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
            // The unit's file name is derived from the class name with a .java extension.
            final String file = CGUtil.classNameToPath(type.getName(), ".java");
            final Java.CompilationUnit compUnit = new Java.CompilationUnit(file);

            // A class in the default package, whose name has one component, gets no package
            // declaration.
            if (type.getPackage() != null) {
                compUnit.setPackageDeclaration(new Java.PackageDeclaration(location, type.getPackage()));
            }

            final Java.AbstractTypeDeclaration typeDecl = createTypeDeclaration(opCtxt);
            compUnit.addPackageMemberTypeDeclaration((Java.PackageMemberTypeDeclaration) typeDecl);

            // Imports are read after the type declaration has been converted, so every import the
            // context holds by then is added.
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
            // Interfaces get no superclass, only extended interfaces.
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

        /**
         * The finally block is created on demand.
         */
        public Try() {
            block = new Block();
            finallyBlock = null;
            //The finally block is created on demand by getFinallyBlock().
        }

        /**
         * Rebinds the try body, each catch block and the finally block.
         */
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

        /**
         * The try body is refactored with the caught exception types pushed. Each catch block is
         * refactored with its exception variable as a parameter, under the names catch_block0,
         * catch_block1 and so on. The finally block uses the current context.
         */
        public void refactor(final RefactorContext ctxt) {
            ctxt.pushParent(this);
            block.refactor(ctxt.push(null, exceptions.keySet(), "try_block"));
            int i = 0;
            for (final CatchBlock cb : exceptions.values()) {
                cb.refactor(ctxt.push(new VarDecl[] { cb.getException() },
                                      RefactorContext.EMPT_EXCEPTION,
                                      "catch_block" + i++));
            }
            if (finallyBlock != null) {
               finallyBlock.refactor(ctxt);
            }
            ctxt.popParent(this);
        }

        public Block getFinallyBlock() {
            if(finallyBlock==null) {
                finallyBlock = new Block();
            }
            return finallyBlock;
        }


        /**
         * A finally block that was requested but is still empty counts as absent.
         */
        private boolean emptyFinallyBlock() {
            return (finallyBlock == null) || finallyBlock.isEmpty();
        }

        /**
         * Catch body that also holds the caught exception variable.
         */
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

        /**
         * One catch block per exception type; a second catch for the same type throws
         * IllegalStateException. Blocks are emitted in the order they were added.
         */
        public CatchBlock addCatch(final VarDecl decl) {
            final CatchBlock catchBlock = new CatchBlock(decl);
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
            // Catches from and throws new to(exprs..., e), with the caught exception as the last
            // constructor argument.
            final VarDecl v = new VarDecl(from);
            addCatch(v).add(new Throw(to, Util.concat(exprs, new Expr[] { v.ref() })));
        }

        /** Catch the exception and log it as an error */
        public void logException(final Class<? extends Throwable> exception) {
            // Catches the exception and calls Msg.error with it.
            final VarDecl var=new VarDecl(exception);
            addCatch(var).add(new StaticMethodCall(
            		Msg.class, "error", var));
        }

        @Override
        public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt)
                                                      throws CompileException {
            // With no catch blocks and no finally code, only the try body is emitted, without a
            // try.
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
            // Try-body statements go through the public block field.
            throw new UnsupportedOperationException("not supported for Try()");
        }

        @Override
        public void insertFirst(final Stmt stmt) {
            block.insertFirst(stmt);
        }

        @Override
        public void accept(final StatementContainerVisitor v) {
            // Only the try body is visited.
            for (final Stmt st : block.getUnExpandedStatements()) {
                v.visit(st);
            }
        }

        @Override
        public Collection<Stmt> getStatements() {
           return block.getStatements();
        }

        @Override
        public boolean isEmpty() {
           return block.isEmpty();
        }
    }

    /**
     * Runs its statements while holding a {@link java.util.concurrent.locks.Lock}:
     * <code>lock.lock(); try { ... } finally { lock.unlock(); }</code>.
     */
    public static class LockSynchronized extends Stmt implements StmtContainer, Refactorable {

        private final Expr lock;
        /**
         * Holds the body and the finally block that unlocks.
         */
        private final Try tryStmt = new Try();

        public LockSynchronized(final Expr lock) {
            this.lock = lock;
            // The unlock call is placed in the finally block at construction, so every body added
            // later is covered.
            tryStmt.getFinallyBlock().add(new MethodCall(lock, "unlock"));
        }

        public void refactorStatement(final RefactorContext context,
                                      final Type type,
                                      final CG.Expr ins,
                                      final boolean isStatic) {
            refactored();
            if (!lock.isRefactored()) {
                lock.refactorStatement(context, type, ins, isStatic);
            }
            if (!tryStmt.isRefactored()) {
                tryStmt.refactorStatement(context, type, ins, isStatic);
            }
        }

        public void refactor(final RefactorContext ctxt) {
            ctxt.pushParent(this);
            tryStmt.refactor(ctxt);
            ctxt.popParent(this);
        }

        @Override
        public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt)
                                                      throws CompileException {
            final Java.Block res = new Java.Block(location);
            // lock() is called before the try, so a failing lock() never reaches the unlock in
            // finally.
            res.addStatement(new MethodCall(lock, "lock").createBlockStatement(opCtxt));
            res.addStatement(tryStmt.createBlockStatement(opCtxt));
            return res;
        }

        @Override
        public void add(final Stmt stmt) {
            tryStmt.block.add(stmt);
        }

        @Override
        public void insertFirst(final Stmt stmt) {
            tryStmt.insertFirst(stmt);
        }

        @Override
        public void accept(final StatementContainerVisitor v) {
            tryStmt.accept(v);
        }

        @Override
        public Collection<Stmt> getStatements() {
           return tryStmt.getStatements();
        }

        @Override
        public boolean isEmpty() {
           return tryStmt.isEmpty();
        }
    }

    /**
     * Java type identified by its dotted name. Instances are cached per thread, so the same name
     * normally yields the same instance. Types built in different threads or through
     * forNameNonCached are different instances that are still equal by name, so code comparing
     * types with == treats them as different.
     */
    public static final class Type {
        /**
         * Converts a literal value of this type into a Janino rvalue.
         */
        static interface RvalueCretor {
            Java.Rvalue createRvalue(OptimizationContext opCtxt, final Location location,
                                     final Object literalValue);
        }

        private static final String ARRAY_SUFFIX = "[]";

        /**
         * Shared empty array.
         */
        public static final Type[] NO_TYPES = new Type[0];

        /**
         * Per-thread cache of Type instances, keyed by type name and by class name.
         */
        private static ThreadLocal<Map<String, Type>> typeCache = new ThreadLocal<Map<String, Type>>() {
            // Each thread starts with its own empty map.
            @Override
            protected synchronized Map<String, Type> initialValue() {
                return new HashMap<String, Type>();
            }
        };

        /**
         * Primitive types carry a creator that writes literal values; for boolean it writes true
         * or false.
         */
        public static final Type BOOLEAN = forClass(Boolean.TYPE,
                new RvalueCretor() {
                    @Override
                    public Java.Rvalue createRvalue(OptimizationContext ctxt, final Location location,
                                                    final Object literalValue) {
                        return new Java.BooleanLiteral(location, (((Boolean) literalValue)).booleanValue() ? "true"
                                : "false");
                    }
                });
        /**
         * A byte literal is written as a cast of an int literal, for example (byte) 5.
         */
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
        /**
         * The character is quoted and escaped by processString with single quotes; a null value
         * gives empty text.
         */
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
        /**
         * NaN and the infinities become field accesses such as Double.NaN through objectToRep.
         * Other Double values are written with their toString text, for example 1.0E10, which is a
         * valid literal. Anything else is rejected.
         */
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
        /**
         * Like DOUBLE, with an F suffix, for example 1.5F.
         */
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
        /**
         * Written with an L suffix, for example -1L.
         */
        public static final Type LONG = forClass(Long.TYPE,
                new RvalueCretor() {
                    @Override
                    public Java.Rvalue createRvalue(OptimizationContext ctxt, final Location location,
                                                    final Object literalValue) {
                        return new Java.IntegerLiteral(location, objectToString(literalValue) + "L");
                    }
                });
        /**
         * Written as a plain int literal.
         */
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
        /**
         * void and byte[] are listed among the primitives below, so isPrimitive is true for them.
         */
        public static final Type VOID = forClass(Void.TYPE);
        public static final Type TIMESTAMP = forClass(Timestamp.class);

        /**
         * Type of the null literal: empty name, no components and no creator.
         */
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

        /**
         * Types that count as primitive, each mapped to its class; getDefaultVallue also relies on
         * this map through isPrimitive.
         */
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
            // Looks in the calling thread's cache and creates and stores the Type on a miss.
            Type t = typeCache.get().get(name);
            if (t == null) {
                t = new Type(name);
                typeCache.get().put(name, t);
            }
            return t;
        }

        /**
         * Bypasses the cache and gives a new instance on every call.
         */
        public static Type forNameNonCached(String name) {
            return new Type(name);
        }

        /**
         * Appends the qualifier to the name, so Foo plus [] gives the array type.
         */
        public static Type forSuffix(Type ty, String qualifier) {
            String tyName = ty.getName() + qualifier;
            return forName(tyName);
        }

        /**
         * Returns the cached Type for a class, creating it with the given literal creator if it is
         * not cached yet.
         */
        public static Type forClass(Class c, RvalueCretor creator) {
            // On a miss the type is stored under both its Java language name and Class.getName(),
            // so later lookups by either find it. A creator passed for a class that is already
            // cached is ignored.
            Type t;
            assert c != null;
            t = typeCache.get().get(c.getName());
            if (t == null) {
                String tn = CGUtil.toJavaLanguageType(c);
                t = new Type(tn, creator);
                t.clazz = c;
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
            // double wins over float, float over long, and long over int; every other pair, byte
            // and short included, gives int. For example long and float give float.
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
            return (a.equals(Type.INT) || a.equals(Type.DOUBLE) || a.equals(Type.LONG)
                    || a.equals(Type.BYTE) || a.equals(Type.SHORT) || a.equals(Type.CHAR) || a
                    .equals(Type.FLOAT));
        }

        /** Creates a literal rvalue of this type for the given value. */
        Java.Rvalue createLiteralRValue(OptimizationContext opCtxt, final Location loc,
                                        final Object literalValue) {
            // Only the primitive types above have creators; other types cannot be written as
            // Literal values.
            if (creator == null) {
                throw new RuntimeException("Cannot create RValue for type: " + name);
            }

            return creator.createRvalue(opCtxt, loc, literalValue);
        }

        /**
         * Maps primitives to their wrapper types and byte[] to String, and returns non-primitive
         * types unchanged; void has no wrapper and is rejected.
         */
        public Type getObjectType() {
            if (this.equals(Type.BOOLEAN)) {
                return forClass(Boolean.class);
            }
            if (this.equals(Type.BYTE)) {
                return forClass(Byte.class);
            }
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

            throw new IllegalArgumentException(Msg.format(
                    "Don''t know how to turn {0} into an object type.", this));
        }

        /**
         * Future that completes when the class behind this type is available; set through
         * setTypePromise.
         */
        private Future<?> typePromise = null;

        public static Type unique(String packageName, String baseName) {
            return unique(packageName + '.' + baseName);
        }

        /**
         * An array type is named by appending [] to the element type's name.
         */
        public Type array() {
            return Type.forName(name + ARRAY_SUFFIX);
        }

        public boolean isArray() {
            return this.name.endsWith(ARRAY_SUFFIX);
        }

        public String getName() {
            return name;
        }

        /**
         * Removes one dimension, so int[][] gives int[].
         */
        public Type arrayBaseType() {
            if (isArray()) {
                return Type.forName(name.substring(0, name.length() - ARRAY_SUFFIX.length()));
            }

            throw new IllegalArgumentException(Msg.format("The type {0} is not an array.", this));
        }

        @Override
        public boolean equals(Object o) {
            // Equal by name only.
            return this == o || o instanceof Type && name.equals(((Type) o).name);
        }

        /**
         * The simple name, with the brackets for array types.
         */
        public String getLastComponent() {
            return components.get(components.size() - 1);
        }

        /**
         * The array is a fresh copy. A pending type promise is registered with the context, so it
         * is waited for before the name is used.
         */
        public String[] getComponents(final OptimizationContext opCtxt) {
            final String[] parts = components.toArray(new String[components.size()]);
            if (typePromise != null) {
                opCtxt.registerTypePromise(typePromise, parts);
            }
            return parts;
        }

        /**
         * Everything but the last component, so a.b.C gives a.b; a name with one component gives
         * null.
         */
        public String getPackage() {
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
         * Longest prefix of an overlong simple name that is kept when the name is digested.
         */
        static private final int MAX_PREFIX_LENGTH;
        private static final String DIGEST_SUFFIX = "DIG_";
        private static final int CLASS_FILE_EXT_LENGTH = ".class".length();
        private static final int DIGEST_LENGTH = 40;

        static {
            // Starts from the limit on file name segments and subtracts, for every nesting level,
            // a 40-character digest and the 4-character DIG_ suffix, then the $ separators between
            // levels and .class. The rest is divided over the levels, less 5. With an illustrative
            // limit of 255 and 4 levels: 255 - 160 - 16 - 3 - 6 = 70, divided by 4 gives 17, minus
            // 5 leaves 12.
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

            assert maxPrefixLength > 0 :
                     "Digesting max prefix length is too short; probably the max class nesting must be reduced (or the digesting scheme needs to be changed)";

            MAX_PREFIX_LENGTH = maxPrefixLength;
        }

        private Type(String name) {
            this(name, null);
        }

        /**
         * Splits the name at dots and may shorten the last component, so generated class file
         * names stay within the file name limit.
         */
        private Type(String name, RvalueCretor creator) {

            components = java.util.Arrays.asList(Util.splitAtDots(name));
            this.creator = creator;

            final int lastIndex = components.size() - 1;
            final String last = components.get(lastIndex);
            final boolean isArray = last.endsWith(ARRAY_SUFFIX);
            final int baseLastLength = last.length()
                    - (isArray ? ARRAY_SUFFIX.length() : 0);
            String newName;
            // Left unchanged: names with one component, arrays, names when digesting is turned
            // off, names short enough, and names already ending in DIG_, so the mangling is never
            // applied twice.
            if (lastIndex == 0 || isArray || !CompilerProperties.getInstance().CODEGEN.DIGEST_TYPE_NAMES
                    || baseLastLength <= Type.MAX_PREFIX_LENGTH + Type.DIGEST_LENGTH + Type.DIGEST_SUFFIX.length()
                    || last.endsWith(Type.DIGEST_SUFFIX)) {
                newName = name;
            } else if (!(components.get(0).equals("sb") || components.get(0).equals("test"))) {
                // Only mangle sb frontend classes or test classes
                newName = name;
            } else {
                // Keeps the first MAX_PREFIX_LENGTH characters, then appends the 40-character hex
                // SHA-1 of the whole component and DIG_, so different long names stay distinct.
                final String digest = DigestUtils.shaHex(last);
                assert digest.length() <= Type.DIGEST_LENGTH;
                // The list from Arrays.asList is fixed-size but allows set, so the component is
                // replaced in place.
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
         * Used only for Type.NULL.
         */
        private Type() {
            this.name = "";
            this.components = null;
            this.creator = null;
        }

        /**
         * A fresh unique name from CG.unique, for example Inner_T_N.
         */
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

        /**
         * Expression for T.class.
         */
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

        /**
         * Uses the BinDirManager class loader when none is given, and waits for a pending type
         * promise first, so the class exists before it is loaded.
         */
        public Class<?> getRuntimeClass(ClassLoader loader) throws ClassNotFoundException {
            if (loader == null) {
                loader = BinDirManager.getManager().getClassLoader();
            }
            if (typePromise != null) {
                Util.force(typePromise);
            }
            return loader.loadClass(getName());
        }

        /** Returns this <tt>Type</tt> instance as a <tt>Class</tt> instance. */
        public Class toClass() throws ClassNotFoundException {
            // Loaded lazily through the class loader of Type itself and then cached; types built
            // by forClass already carry their class.
            if (clazz == null) {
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
        /**
         * The operand. The type is boolean for ! and the operand's type otherwise.
         */
        protected Expr expr;
        protected final String op;

        protected UnaryOp(final String op, final Expr expr) {
            super(op.equals("!") ? Type.BOOLEAN : expr.getType());
            this.op = op;
            this.expr = expr;
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins,
                                      boolean isStatic) {
            refactored();
            if (!this.expr.isRefactored()) {
                this.expr.refactorStatement(context, type, ins, isStatic);
            }
        }

        /** Creates the unary operator expression for the given operator symbol. */
        public static Expr getInstance(final String op, final Expr expr) {
            // ! goes through NOT, so it may fold to a literal or to the complementary comparison;
            // the other symbols build plain nodes, and any other symbol is an Error.
            if (op.equals("-")) {
                return new Op.UMinus(expr);
            }
            if (op.equals("+")) {
                return new Op.UPlus(expr);
            }
            if (op.equals("!")) {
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
            throw new Error("UnaryOp.getInstance for " + op);
        }

        /**
         * Rebuilds the operator from its symbol rather than folding.
         */
        protected Expr calculate(final String op, final Expr value) {
            return getInstance(op, value);
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
            return new Java.UnaryOperation(location, this.op, this.expr.createRValue(opCtxt));
        }
    }

    // ////////////////////////////////////////////////////////////
    // Binary operators
    // ////////////////////////////////////////////////////////////

    public abstract static class BinaryOp extends Op {
        protected Expr left;
        protected Expr right;
        private final String op;

        protected BinaryOp(final String op, final Expr left, final Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        /**
         * Creates the binary operator expression for the given Java operator symbol. Two literal
         * operands are folded into a literal where the operator knows how.
         */
        public static Expr getInstance(final String op, final Expr left, final Expr right) {
            // + is folded by ADD, and && and || by their own getInstance. For the other operators,
            // a result that is still a BinaryOp with two literal operands is folded by its
            // calculate. For example * with 6 and 7 gives literal(42), and < with 1 and 2.5 gives
            // BOOL_TRUE.
            final Expr ret;
            switch (op) {
            case "+":
                // ADD folds literals itself
                return ADD(left, right);
            case "-":
                ret = SUBSTRACT(left, right);
                break;
            case "*":
                ret = MULTIPLY(left, right);
                break;
            case "/":
                ret = DIVIDE(left, right);
                break;
            case "%":
                ret = MOD(left, right);
                break;
            case "&":
                ret = BIT_AND(left, right);
                break;
            case "|":
                ret = BIT_OR(left, right);
                break;
            case "^":
                ret = BIT_XOR(left, right);
                break;
            case "<<":
                ret = LSHIFT(left, right);
                break;
            case ">>":
                ret = RSHIFT(left, right);
                break;
            case ">>>":
                ret = UNSIGNED_RSHIFT(left, right);
                break;
            case "<":
                ret = LT(left, right);
                break;
            case "<=":
                ret = LTE(left, right);
                break;
            case ">":
                ret = GT(left, right);
                break;
            case ">=":
                ret = GTE(left, right);
                break;
            case "==":
                ret = EQ(left, right);
                break;
            case "!=":
                // Built as NOT(EQ(...)), which negate turns into a NotEqual node.
                ret = NOT(EQ(left, right));
                break;
            case "&&":
                return And.getInstance(left, right);
            case "||":
                return Or.getInstance(left, right);
            default:
                throw new Error("BinaryOp.getInstance for " + op);
            }
            if ((ret instanceof BinaryOp) && (left instanceof Literal) && (right instanceof Literal)) {
                return ((BinaryOp) ret).calculate(op, (Literal) left, (Literal) right);
            }
            return ret;
        }

        /**
         * The type of a binary operation: String when either side is a String (concatenation),
         * boolean for two booleans, otherwise the binary numeric promotion of both sides.
         */
        static Type commonType(final Expr left, final Expr right) {
            // A null type on one side yields the other side's type.
            final Type lt = left.getType();
            final Type rt = right.getType();
            if (Type.STRING.equals(lt) || Type.STRING.equals(rt)) {
                return Type.STRING;
            }
            if ((lt == null) || (rt == null)) {
                return (lt == null) ? rt : lt;
            }
            if (lt.equals(Type.BOOLEAN) && rt.equals(Type.BOOLEAN)) {
                return Type.BOOLEAN;
            }
            return Type.binaryNumericPromotion(lt, rt);
        }

        @Override
        public Type getType() {
            return commonType(left, right);
        }

        /**
         * Folds two literal operands. Operators that can fold override this; the default keeps
         * the operation as it is.
         */
        protected Expr calculate(final String op, final Literal left, final Literal right) {
            // Operators without folding return themselves unchanged.
            return this;
        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins,
                                      boolean isStatic) {
            refactored();
            if (!this.left.isRefactored()) {
                this.left.refactorStatement(context, type, ins, isStatic);
            }
            if (!this.right.isRefactored()) {
                this.right.refactorStatement(context, type, ins, isStatic);
            }
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
            return new Java.BinaryOperation(location, this.left.createRValue(opCtxt), this.op,
                                            this.right.createRValue(opCtxt));
        }
    }

    // ////////////////////////////////////////////////////////////
    // Variable References
    // ////////////////////////////////////////////////////////////

    public static class VarDecl extends Expr implements CG.Assignable {
        /**
         * Shared empty parameter list.
         */
        public static final VarDecl[] NO_ARGS = new VarDecl[0];

        /**
         * expr and initialVal both hold the initializer passed to the constructor.
         */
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
         * From now on, references, assignments and the declaration itself are forwarded to var;
         * registerLocalVar moves a local into a stack field this way.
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
            if (this.initialVal != null && !this.initialVal.isRefactored()) {
                this.initialVal.refactorStatement(context, type, instance, isStatic);
            }
            if (this.expr != null && !this.expr.isRefactored()) {
                this.expr.refactorStatement(context, type, instance, isStatic);
            }
            // The context supplies how this variable is reached from the sub method; FieldDecl
            // uses the result when it creates its lvalue.
            this.redirectedInstance = context.getRefactoredInstance(instance, this);
        }

        public VarDecl(Class clazz) {
            this(clazz, null);
        }

        /**
         * A redirected variable declares its replacement instead.
         */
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
            // An unnamed variable gets a generated unique name, so equals and hashCode always have
            // a name to use.
            this.name = name == null ? JaninoUtil.makeUniqueVariable("") : name;
            this.expr = initialization;
            this.initialVal = initialization;
        }

        /**
         * The copy is final and has no initializer; setFinal returns the copy itself, since it has
         * no replacement.
         */
        public VarDecl copyDeclaration() {
            return new VarDecl(this.getType(), this.name).setFinal();
        }

        /**
         * Returns the replacement variable when there is one, so the caller goes on with the
         * variable that is actually emitted.
         */
        public VarDecl setFinal() {
            this.isFinal = true;
            return this.replacementVar == null ? this : this.replacementVar; 
        }

        public boolean isFinal() {
            return this.isFinal;
        }

        private Stmt doAssign(final Expr expr) {

            return new Stmt() {
                @Override
                public String toString() {
                    // Printed as name <-- value for debugging.
                    return CG.VarDecl.this.name + " <-- " + expr.toString();
                }

                @Override
                public void refactorStatement(RefactorContext context, Type type, Expr ins,
                                              boolean isStatic) {
                    refactored();
                    // The assignment also records how its variable is reached from the sub method.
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
                    return new Java.ExpressionStatement(
                            new Java.Assignment(location, lValue, "=", rValue));
                }
            };
        }

        @Override
        public Stmt assign(final Expr expr) {
            assert expr != null : this;
            // A redirected variable is assigned through its replacement, for example vars_m.x_T_N
            // = value.
            if (this.replacementVar == null) {
                return doAssign(expr);
            }
            return this.replacementVar.assign(expr);
        }

        public Expr assignment(final Expr valueExpr) {
            if (this.replacementVar != null) {
                return this.replacementVar.assignment(valueExpr);
            }
            // Assignment as an expression, usable inside larger expressions.
            return new CG.Op.Assign(this, valueExpr);
        }

        public String getNameIfDefined() {
            return this.name;
        }

        public Expr ref() {
            // References follow the redirection chain to the variable actually emitted.
            return this.replacementVar == null ? this : this.replacementVar.ref();
        }

        /**
         * Adds the declaration, or its replacement's, to the container and returns the one added.
         */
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
                // Computed once from type and name, with ? for a missing part.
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
                // Equal by type and name, so two separately built VarDecls with the same name and
                // type are interchangeable in collections.
                return type.equals(vd.type) && name.equals(vd.name);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: built from type and name.
            return (type.hashCode() << 1) + name.hashCode();
        }

        @Override
        public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt) throws CompileException {
            // A moved local declares nothing itself; its replacement, a field view, emits its own
            // form.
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
            // Reading a variable uses the same bare name as writing it, unless the variable is
            // redirected.
            return this.replacementVar == null ? createLValue(opCtxt) : this.replacementVar.createRValue(opCtxt);
        }

        @Override
        public Java.Lvalue createLValue(final OptimizationContext opCtxt) throws CompileException {
            return this.replacementVar == null
                    ? new Java.AmbiguousName(location, new String[] { this.name })
                    : this.replacementVar.createLValue(opCtxt);
        }
    }

	/**
	 * Constant value of a known type. The constructor is private, so instances come from
	 * CG.literal and the static initializer, which share instances for common values.
	 */
	public static class Literal extends Expr {

		private final Object value;

		private Literal(Type type, Object value) {
			super(type);
			assert type != null;
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		@Override
		public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {

		}

		public long longValue() {
			return ((Number) value).longValue();
		}

		public double doubleValue() {
			return ((Number) value).doubleValue();
		}

		public int intValue() {
			return ((Number) value).intValue();
		}

		@Override
		public String toString() {
			Type type = getType();
			String typeName = type != null ? type.toString() : "null";
			return new StringBuilder().append('[').append(typeName).append(',').append(' ').append(value).append(']').toString();
		}

		@Override
		public boolean equals(Object obj) {
			// Equal when both type and value are equal, so a fresh literal(7) equals another fresh
			// one although reference tests tell them apart.
			if (obj == this)
				return true;
			if (obj instanceof Literal) {
				Literal other = (Literal) obj;
				return getType().equals(other.getType()) && value.equals(other.value);
			}
			return false;
		}

		@Override
		protected Expr negate() {
			// For the shared BOOL_TRUE this gives BOOL_FALSE; every other literal gives BOOL_TRUE.
			return this == BOOL_TRUE ? BOOL_FALSE : BOOL_TRUE;
		}

		@Override
		public Java.Rvalue createRValue(OptimizationContext opCtxt) {
			// Written by the type's creator, which exists only for the primitive types.
			return getType().createLiteralRValue(opCtxt, location, value);
		}

	}

	/**
	 * Null stays null instead of becoming the text null.
	 */
	private static String objectToString(Object o) {
		return o == null ? (String) null : o.toString();
	}

	/**
	 * Keys are boxed Double and Float values. Boxed NaN equals itself, so NaN can be looked up
	 * even though NaN != NaN for primitives.
	 */
	private static Map<Number, String> getFloatingPointValueReps() {
		Map<Number, String> map = new HashMap<Number, String>();
		map.put(Double.NaN, "NaN");
		map.put(Double.NEGATIVE_INFINITY, "NEGATIVE_INFINITY");
		map.put(Double.POSITIVE_INFINITY, "POSITIVE_INFINITY");
		map.put(Float.NaN, "NaN");
		map.put(Float.POSITIVE_INFINITY, "POSITIVE_INFINITY");
		map.put(Float.NEGATIVE_INFINITY, "NEGATIVE_INFINITY");
		map.get(Double.NaN);
		return Collections.unmodifiableMap(map);
	}

	// Utility methods
	public static Stmt printlnToStderr(Expr value) {
		// Emits System.err.println(value) through a static field reference.
		return new MethodCall(new FieldRef(Type.forClass(System.class), "err"), "println", value);
	}

	public static Stmt printlnToStderr(String label, Expr value) {
		// Concatenates label and value through ADD.
		return printlnToStderr(Op.ADD(literal(label), value));
	}

	public static Stmt println(Expr value) {
		return new MethodCall(new FieldRef(Type.forClass(System.class), "out"), "println", value);
	}

	public static Stmt msgWarn(Expr value) {
		// Emits Msg.warn(value); the method is checked by reflection at construction.
		return new StaticMethodCall(Msg.class, "warn", value);
	}

	public static Stmt msgDebug(String label, Expr value) {
		return msgDebug(Op.ADD(literal(label), value));
	}

	public static Stmt msgDebug(Expr value) {
		return new StaticMethodCall(Msg.class, "debug", value);
	}

	public static Stmt msgWarn(String label, Expr value) {
		return msgWarn(Op.ADD(literal(label), value));
	}

	public static Stmt msgWarn(String label) {
		return msgWarn(literal(label));
	}

	public static Stmt println(String label, Expr value) {
		return println(Op.ADD(literal(label), value));
	}

	public static Stmt println(String text) {
		return println(literal(text));
	}

	public static Stmt println() {
		return println(literal(""));
	}

	public static Try wrapInTryCatch(Stmt doSomething, Stmt handleExc, boolean withWarning) {
		return wrapInTryCatch(doSomething, handleExc, null, withWarning);
	}

	/**
	 * Wraps doSomething in try { } catch (Exception exc). Without a handler, the exception is
	 * rethrown wrapped in rethrownExc, or in EvalException when that is null. With a handler, the
	 * message is first logged through Msg.warn if withWarning is set, then the handler runs.
	 */
	public static Try wrapInTryCatch(Stmt doSomething, Stmt handleExc, Class<?> rethrownExc, boolean withWarning) {
		Try tryBlock = new Try();
		tryBlock.block.add(doSomething);
		Try.CatchBlock catchBlock = tryBlock.addCatch(Exception.class, "exc");
		if (handleExc == null) {
			catchBlock.add(new Throw(rethrownExc == null ? EvalException.class : rethrownExc, catchBlock.getException()));
		} else {
			if (withWarning) {
				catchBlock.add(new StaticMethodCall(Msg.class, "warn", new MethodCall(catchBlock.getException(), "getMessage")));
			}
			catchBlock.add(handleExc);
		}
		return tryBlock;
	}

	/**
	 * Like wrapInTryCatch, but actionInCatchBlock always runs first in the catch block; without a
	 * handler the exception is then rethrown wrapped in EvalException.
	 */
	public static Try wrapInTryCatchRethrow(Stmt doSomething, Stmt actionInCatchBlock, Stmt handleExc, boolean withWarning) {
		Try tryBlock = new Try();
		tryBlock.block.add(doSomething);
		Try.CatchBlock catchBlock = tryBlock.addCatch(Exception.class, "exc");
		if (handleExc == null) {
			catchBlock.add(actionInCatchBlock);
			catchBlock.add(new Throw(EvalException.class, catchBlock.getException()));
		} else {
			catchBlock.add(actionInCatchBlock);
			if (withWarning) {
				catchBlock.add(new StaticMethodCall(Msg.class, "warn", new MethodCall(catchBlock.getException(), "getMessage")));
			}
			catchBlock.add(handleExc);
		}
		return tryBlock;
	}

	/**
	 * For obj with a and b this builds obj.a().b().
	 */
	public static Expr chainMethodCalls(Expr obj, String... methods) {
		Expr cur = obj;
		for (String method : methods) {
			cur = new MethodCall(cur, method);
		}
		return cur;
	}

	/**
	 * Always one of the two shared instances, so reference tests against BOOL_TRUE and BOOL_FALSE
	 * hold for it.
	 */
	public static Expr literal(boolean value) {
		return value ? BOOL_TRUE : BOOL_FALSE;
	}

	/**
	 * An enum constant becomes a reference such as Color.RED.
	 */
	public static Expr literal(Enum value) {
		return new EnumRef(value);
	}

	public static Expr literal(double value) {
		if (Double.compare(value, 0.0) == 0) {
			return DOUBLE_0_0;
		}
		return new Literal(Type.DOUBLE, value);
	}

	public static Expr literal(long value) {
		if (value == -1L) {
			return LONG_M1;
		}
		if (value == 0) {
			return LONG_0;
		}
		if (value == 0xffffffffL) {
			return LONG_FFFFFFFF;
		}
		return new Literal(Type.LONG, value);
	}

	public static Expr literal(int value) {
		switch (value) {
		case -1:
			return INT_M1;
		case 0:
			return INT_0;
		case 1:
			return INT_1;
		case 2:
			return INT_2;
		case 3:
			return INT_3;
		case 4:
			return INT_4;
		case 32:
			return INT_32;
		default:
			return new Literal(Type.INT, value);
		}
	}

	/**
	 * Byte and char literals have no shared instances.
	 */
	public static Expr literal(byte value) {
		return new Literal(Type.BYTE, value);
	}

	public static Expr literal(char value) {
		return new Literal(Type.CHAR, value);
	}

	/**
	 * Class literal such as String.class.
	 */
	public static Expr literal(Class value) {
		return Type.forClass(value).toClassExpr();
	}

	/**
	 * A non-null string becomes an expression of type String whose text is captured now and quoted
	 * at conversion, when the context builds the literal through getStringLiteral. A null string
	 * gives the shared Null.
	 */
	public static Expr literal(final CharSequence string) {

		if (string != null) {

			return new Expr(Type.STRING) {

				@Override
				public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {
				}

				@Override
				public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
					return opCtxt.getStringLiteral(location, processString("\"", string));
				}
			};
		}
		return Null;
	}

	public static String quote(CharSequence str) {
		return processString("\"", str);
	}

	/**
	 * Surrounds str with del and escapes double and single quotes, backslash, backspace, form
	 * feed, newline, carriage return and tab; for example a double quote becomes backslash-quote
	 * and a tab becomes backslash-t. Other characters, other control characters included, are
	 * copied unchanged.
	 */
	static String processString(String del, CharSequence str) {
		if (str == null) {
			throw new NullPointerException("string to be quoted must not be null");
		}
		StringBuilder bd = new StringBuilder(del);
		int max = str.length();
		for (int n = 0; n < max; n++) {
			char ch = str.charAt(n);
			switch (ch) {
			case '"': {
				bd.append("\\\"");
				break;
			}
			case '\\': {
				bd.append("\\\\");
				break;
			}
			case '\b': {
				bd.append("\\b");
				break;
			}
			case '\f': {
				bd.append("\\f");
				break;
			}
			case '\n': {
				bd.append("\\n");
				break;
			}
			case '\r': {
				bd.append("\\r");
				break;
			}
			case '\t': {
				bd.append("\\t");
				break;
			}
			case '\'': {
				bd.append("\\'");
				break;
			}
			default: {
				bd.append(ch);
			}
			}

		}
		return bd.append(del).toString();
	}

	/**
	 * Builds new String[] { ... }; null elements become the null literal, and a null array gives
	 * Null.
	 */
	public static Expr literal(String[] strings) {
		if (strings != null) {
			Expr[] exprs = new Expr[strings.length];
			for (int i = 0; i < exprs.length; i++) {
				exprs[i] = literal(strings[i]);
			}
			return new NewArray(String[].class, exprs);
		}
		return Null;
	}

	/**
	 * The path as its string, or Null for no path.
	 */
	public static Expr literalPathString(Path path) {
		return literal(path == null ? null : path.toString());
	}

	/**
	 * Recreates the path at run time with new Path("...").
	 */
	public static Expr literalPath(Path path) {
		if (path == null) {
			return Null;
		} else {
			return new New(Path.class, literal(path.toString()));
		}
	}

	/**
	 * Builds new HashSet(Arrays.asList(new Object[] { constants })), a mutable set of the same
	 * constants.
	 */
	@SuppressWarnings("unchecked")
	public static Expr literal(Collection<? extends Enum> enumSet) {

		Expr[] enumLiterals = new Expr[enumSet.size()];
		int i = 0;
		for (Enum e : enumSet) {
			enumLiterals[i++] = literal(e);
		}
		return new New(HashSet.class, new StaticMethodCall(Arrays.class, "asList", new NewArray(Object[].class, enumLiterals)));
	}

	/**
	 * A schema without fields shares EMPTY_SCHEMA; for other schemas the context writes the
	 * literal through getSchemaLiteral.
	 */
	public static Expr literal(Schema schema) {
		return schema.getFieldCount() == 0 ? EMPTY_SCHEMA : new Expr() {

			@Override
			public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
				return opCtxt.getSchemaLiteral(location, schema);
			}
		};
	}

	public static Expr literal(TableSchema tableSchema) {
		// Rebuilt at run time from its XML form.
		return new StaticMethodCall(TableSchema.class, "fromXmlString", literal(tableSchema.toXmlString()));
	}

	public static Expr literal(CompleteDataType cdt) {
		// A data type has no literal of its own, so it becomes the only field of a schema literal
		// named dummy and is read back with getField(0).getCompleteDataType().
		return literal(new Schema("dummy", new Schema.Field("dummy", cdt))).call("getField", literal(0)).call("getCompleteDataType");
	}

	/**
	 * Like literal(Schema), but the context writes the schema with its metadata, and there is no
	 * shared empty case.
	 */
	public static Expr literalWithMetaData(final Schema schema) {

		return new Expr() {

			@Override
			public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
				return opCtxt.getSchemaLiteralWithMetaData(location, schema);
			}
		};
	}

	/**
	 * Call of a Msg method with a message and optional arguments. More than one argument emits
	 * Msg.method(first, new Object[] { rest }), and exactly one emits Msg.method(first); with none
	 * the assertion fails.
	 */
	public static abstract class MsgCall extends StaticMethodCall {

		protected MsgCall(String method, Expr... exprs) {
			super(Msg.class, method, exprs);
		}

		@Override
		public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
			assert exprs.length > 0;
			Java.Rvalue[] args;
			if (exprs.length > 1) {
				// first argument as is, the rest packed into an Object[]
				args = new Java.Rvalue[2];
				args[0] = exprs[0].createRValue(opCtxt);
				Expr[] remainder = new Expr[exprs.length - 1];
				// The remaining arguments have their primitives wrapped before they go into the
				// Object array.
				System.arraycopy(exprs, 1, remainder, 0, remainder.length);
				args[1] = JaninoUtil.convertToInitializedArray(location, opCtxt, Type.OBJECT_ARRAY,
						JaninoUtil.wrapPrimitives(JaninoUtil.convertToRvalues(remainder, opCtxt), opCtxt));

			} else {

				args = new Java.Rvalue[1];
				args[0] = exprs[0].createRValue(opCtxt);
			}
			return new Java.MethodInvocation(location, new Java.AmbiguousName(location, Type.forClass(Msg.class).getComponents(opCtxt)),
					methodName, args);
		}

	}

	public static class MsgFormat extends MsgCall {

		public MsgFormat(Expr... expr) {
			super("format", expr);
		}

		public MsgFormat(String string, Expr... expr) {
			// The string becomes the first argument, the message template.
			this(Util.concat(literal(string), expr));
		}
	}

	public static class MsgDebug extends MsgCall {

		public MsgDebug(Expr... expr) {
			super("debug", expr);
		}

		public MsgDebug(String string) {
			this(literal(string));
		}
	}

	public static class MsgInfo extends MsgCall {

		public MsgInfo(Expr... expr) {
			super("info", expr);
		}

		public MsgInfo(String string) {
			this(literal(string));
		}
	}

	public static class MsgNotice extends MsgCall {

		public MsgNotice(Expr... expr) {
			super("notice", expr);
		}

		public MsgNotice(String string) {
			this(literal(string));
		}
	}

	public static class MsgWarn extends MsgCall {

		public MsgWarn(Expr... expr) {
			super("warn", expr);
		}

		public MsgWarn(String string) {
			this(literal(string));
		}
	}

	public static class MsgError extends MsgCall {

		public MsgError(Expr... expr) {
			super("error", expr);
		}

		public MsgError(String string) {
			this(literal(string));
		}
	}

	public static class ArrayCopy extends StaticMethodCall {

		public ArrayCopy(Expr src, Expr srcPos, Expr dest, Expr destPos, Expr length) {
			// src and dest are the component arrays of lists (int[], String[], ...), so the plain
			// System.arraycopy does it (com.melnodor.sb.util.Util has no arraycopy).
			super(System.class, "arraycopy", src, srcPos, dest, destPos, length);
		}
	}

	/**
	 * Assertion that is always checked, whatever the JVM's -ea switch: it is emitted as if (!expr)
	 * throw new RuntimeException(msg). When expr is BOOL_TRUE, NOT folds it to BOOL_FALSE,
	 * addCondition drops the branch, and the statement converts to null, which blocks skip.
	 */
	public static class Assert extends Stmt {

		public Expr expr;

		public Expr msg;

		public Assert(Expr expr, Expr msg) {
			this.expr = expr;
			this.msg = msg;
		}

		@Override
		public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {
			refactored();
			if (!expr.isRefactored()) {
				expr.refactorStatement(context, expectedType, ins, isStatic);
			}
		}

		public Assert(Expr expr) {
			this(expr, null);
		}

		@Override
		public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
			If ifForm = new If();
			Block b = ifForm.addCondition(Op.NOT(expr));
			b.add(new Throw(RuntimeException.class, msg));
			return ifForm.createBlockStatement(opCtxt);
		}
	}

	/**
	 * For base x the results are x_T_0, x_T_1 and so on, where T is loadTime.
	 */
	@Deprecated
	/** threadsafe but differs depending on order of execution */
	public static String unique(CharSequence base) {
		return base.toString() + '_' + loadTime + '_' + uniqueTypeCounter.getAndIncrement();
	}

	/**
	 * Holds only static members and nested types and is never instantiated.
	 */
	private CG() {
	}

	/**
	 * Gives the zero value from m for primitives, null for primitives without an entry there such
	 * as void, and the null literal for reference types; Block.refactor and createRefactoredMethod
	 * use it for default returns.
	 */
	private static Expr getDefaultVallue(Type t) {
		if (t.isPrimitive()) {
			return m.get(t);
		}
		return Null;
	}
}
