package com.melnodor.sb.codegen;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.util.Msg;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public final class CG {
  public static final Stmt EMPTY_STATEMENT;
  public static final Expr Null;
  public static final Expr BOOL_TRUE;

  // Used for refactoring:  a call to the base of the method (could be object.super())
  public static class SuperMethodCall extends MethodCall {
    public SuperMethodCall(String methodName, Expr... args) {
      super(null, methodName, args);
    }
    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
      // When an object is set, a plain call on that object is generated; otherwise the call
      // becomes super.name(args).
      if (this.object != null) {
	return new Java.MethodInvocation(this.location, 
					 this.object.createRValue(opCtxt), 
					 this.methodName, 
					 JaninoUtil.convertToRvalues(this.args, opCtxt));
      }
      return new Java.SuperclassMethodInvocation(this.location,
						 this.methodName,
						 JaninoUtil.convertToRvalues(this.args, opCtxt));
    }
  }

  public final static class Null extends Expr {

    public Null() {
      super(Type.NULL);
    }

    @Override
    protected Expr toType(Type type) {
      // The null literal fits any reference type, so it is returned unchanged.
      return this;
    }

    @Override
    public String toString() {
      return "null";
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) {
      return new Java.NullLiteral(this.location, "null");
    }

    @Override
    public void refactorStatement(RefactorContext context, Type parentType, Expr parentInstance, boolean staticMethod) {}

  }
  public static class Break extends Stmt {

    public final String label;

    public Break() {
      this(null);
    }

    @Override
    public void refactorStatement(RefactorContext context, Type parentType, Expr parentInstance, boolean staticMethod) {}

    public Break(String label) {
      this.label = label;
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
      return new Java.BreakStatement(this.location, this.label);
    }

  }
  public static class Continue extends Stmt {

    private final String label;

    public Continue() {
      this(null);
    }

    @Override
    public void refactorStatement(RefactorContext context, Type parentType, Expr parentInstance, boolean staticMethod) {}

    public Continue(String label) {
      this.label = label;
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
      return new Java.ContinueStatement(this.location, this.label);
    }
  }

  public interface VarsContainer {

    public void refactorLocalVars(RefactorContext ctxt);
  }

  public interface Refactorable {

    public void refactor(RefactorContext ctxt);
  }

  public interface Breakable {

    public boolean terminateThis(Stmt s);

    void markAtomic();

    boolean isAtomic();
  }

  public interface StmtContainer {

    public void add(Stmt st);

    public void insertFirst(Stmt st);

    public Collection<Stmt> getStatements();

    public boolean isEmpty();

    public void addComment(String comment);

    public void accept(StatementContainerVisitor v);

    public void refactorStatement(RefactorContext context, Type parentType, Expr parentInstance, boolean staticMethod);
  }

  public interface StatementContainerVisitor {

    public void visit(Stmt st);

    public void reset();
  }

  public static class Block extends Stmt implements StmtContainer, Refactorable, VarsContainer {

    /**
     * The statements of this block.
     */
    private List<Stmt> statementList;
    private final Type retType;

    public Block() {
      this(new ArrayList<Stmt>(2));
    }

    protected Block(List<Stmt> lst) {
      this.statementList = lst;
      this.retType = null;
    }

    public Block(String cm) {
      this();
      addComment(cm);
    }

    private Block(String cm, Type ret) {
      // for sub methods
      this.statementList = new ArrayList<Stmt>(2);
      this.addComment(cm);
      this.retType = ret;
    }

    @Override
    public void refactorStatement(RefactorContext context, Type parentType, Expr parentInstance, boolean staticMethod) {
      refactored();
      for (Stmt st : statementList) {
	if (!st.isRefactored()) {
	  st.refactorStatement(context, parentType, parentInstance, staticMethod);
	}
      }
    }

    @Override
    public void refactor(RefactorContext ctxt) {
      boolean isTop = this == ctxt.getTop();

      List<Stmt> newStmts = doRefactor(ctxt, this.statementList, this, isTop);
      if (isTop) {
	// we have a top level block, so we need to add the Fake Stack in the
	// main method
	if (ctxt.hasRefactored()) {
	  // Once anything has been refactored, the packed-vars declaration must exist.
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
	    if (ctxt.hasReturn()) {
	      // After the sub method calls, the method must still end in a return, so a default value
	      // of the method's return type is appended.
	      newStmts.add(new Return(getDefaultVallue(this.retType)));
	    }

	  } else {

	    if (ctxt.fakeStackAdded()) {
	      // no new list was created, so we can just
	      // add it in the current list
	      newStmts.add(0, ctxt.getPackedVars());
	    }
	  }
	}
      }
      this.statementList = newStmts;
    }
    private boolean refactoredVars = false;

    // used to simply refactor the local vars
    @Override
    public void refactorLocalVars(RefactorContext ctxt) {
      // Moving locals twice would register them twice in the fake stack, and a block can be
      // reached both from the waiting list and directly.
      if (!refactoredVars) {
	// only do this if this block hasn't yet been registered to the local vars creating the global
	// "packed" vars class.
	doRefactorLocalVars(ctxt, this.statementList);
	refactoredVars = true;
      }
    }

    private static void doRefactorLocalVars(RefactorContext ctxt, List<Stmt> statementList) {
      TopClassDecl fakeStackClass = ctxt.getFakeStackClass();
      VarDecl packedVars = ctxt.getPackedVars();
      int i = 0;
      Map<Integer, Stmt> rewritten = new HashMap<Integer, Stmt>();
      // Replacements are collected by index first and applied afterwards. Each VarDecl is replaced
      // one for one, so the list size and the indexes do not change.
      for (Stmt st : statementList) {
	if (st instanceof VarDecl) {
	  rewritten.put(i, registerLocalVar((VarDecl) st, fakeStackClass, packedVars));
	}
	i++;
      }
      if (!rewritten.isEmpty()) {
	// The fake stack declaration is only added when at least one local was actually moved.
	if (!ctxt.fakeStackAdded()) {
	  ctxt.addFakeStack();
	}
	for (Map.Entry<Integer, Stmt> entry : rewritten.entrySet()) {
	  statementList.set(entry.getKey(), entry.getValue());
	}
      }

    }

    /**
     * Blocks over the limit create the fake stack class and its instance variable once per
     * context, named Stack_for_<class>_<method> and vars_<method>. Locals must move into its
     * fields before statements are split into separate methods.
     */
    private static List<Stmt> doRefactor(RefactorContext ctxt, List<Stmt> statementList, VarsContainer varsContainer, boolean isTop) {
      int maximumNumberOfStatements = ctxt.getMaximumNumberOfStatements();
      if (statementList.size() > maximumNumberOfStatements) {
	VarDecl packedVars = ctxt.getPackedVars();
	TopClassDecl fakeStackClass = ctxt.getFakeStackClass();
	boolean needNewPackedVar = packedVars == null;
	if (needNewPackedVar) {
	  // packedVars and fakeStackClass are set together, so having one without the other is an
	  // error.
	  if (fakeStackClass != null)
	    throw new StreamBaseRuntimeException("inconsistent state. fake stack exists while packedVar is null");
	  String name = ctxt.getNameWithSignature() != null ? ctxt.getNameWithSignature() : ctxt.getName();
	  fakeStackClass = new TopClassDecl(Type.forName(ctxt.getContainingClass().getTopClassDecl().type.getPackage() + ".Stack_for_" + ctxt.getContainingClass().type.getLastComponent() + "_" + name), Modifier.PUBLIC, null);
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
      int stmtCount = statementList.size();

      // This is an upper bound used only to mark the last sub method. For example, 25 statements
      // with a limit of 10 give 3, and exactly 20 also give 3.
      int numberMethods = (stmtCount / maximumNumberStatements) + 1;

      String topName = ctxt.getName();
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

      if (isTop) {
	// placeholders; the first one may be replaced by ctxt.getPackedVars()
	parentStatements.add(CG.EMPTY_STATEMENT);
	parentStatements.add(CG.EMPTY_STATEMENT);
	// we (potentially) have the super statement, that we can ignore
	if (statementList.get(0) instanceof SuperMethodCall) {
	  assert(((SuperMethodCall) statementList.get(0)).getName().equals(topName)) : topName;
	  // The super call is dropped from the list, and stmtCount shrinks with it so the loop bounds
	  // stay in step.
	  statementList.remove(0);
	  --stmtCount;
	}
      }

      int methodIdx = 0;
      boolean hasReturn = false;
      int i = 0;
      boolean checked = false;
      // The visitor exists only while pre-analysis is pending, and the same donePreAnalysis check
      // guards its use below.
      StatementContainerVisitor visitor = ctxt.donePreAnalysis() ? null : new PreAnalyseVisitor(ctxt);
      while (i < stmtCount) {
	List<Stmt> subStmts = new LinkedList<Stmt>();
	Stmt atomic = null;
	Stmt stayInparent = null;
	Type retType = null; // type of sub method (null means no return met yet)
	// this counts how many statements go in the current sub method
	int cnt = 0;
	while (cnt < maximumNumberStatements && i < stmtCount) {
	  Stmt stmt = statementList.get(i);
	  // Blank statements are skipped without counting them against the limit. They come from the
	  // placeholders and from local declarations that have no initializer.
	  if (stmt == CG.EMPTY_STATEMENT) {
	    ++i;
	    continue; // ignore blank statements
	  }

	  if (!ctxt.donePreAnalysis() && !checked) {
	    visitor.reset();
	    visitor.visit(stmt);
	  }
	  checked = false;
	  if (stmt.stayInParent()) {
	    stayInparent = stmt;
	    ++i;
	    break;
	  }
	  if ((stmt instanceof Breakable) && (((Breakable) stmt).isAtomic())) {
	    atomic = stmt;
	    ++i;
	    break;
	  }
	  if (stmt instanceof StmtSequence)
	    ((StmtSequence) stmt).refactorLocalVars(ctxt);
	  if (stmt.hasReturn()) {
	    // tells whether a return was already met in the current sub method
	    boolean seenBefore = retType != null;

	    Expr value = stmt.getRetVal();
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
	    retType = ctxt.getTop().retType;
	    hasReturn = true;
	    assert(retType != null) : ctxt.getTop();
	    // A valued return fits in this sub method unless it would take the last slot; that slot is
	    // left for the artificial default return added in createRefactoredMethod, so the return
	    // moves to the next sub method instead.
	    if (cnt != maximumNumberStatements - 1) {
	      // we'll be able to continue using this method
	      cnt++;
	      subStmts.add(stmt);
	      ++i;
	      continue;
	    }
	    // The next pass starts at the same statement, and this flag stops the pre-analysis visitor
	    // from visiting it twice and setting its finally action a second time.
	    checked = true; // this tells the new iteration not to check the return statement 
	    // If this was the first return in the chunk, the chunk is reset to a plain call with no
	    // return handling, since the return itself has moved out.
	    if (!seenBefore) {
	      // first return met, reinitialize
	      hasReturn = false;
	      retType = null;
	    }
	    // the statement goes to the next sub method
	    break;
	  }
	  // Once a return is in this chunk, at most maximumNumberStatements - 1 real statements are
	  // kept, which leaves room for the artificial return.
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
	  // methodIdx is pre-incremented, so lastMethod is true once the count reaches numberMethods.
	  // Atomic methods also advance methodIdx.
	  createRefactoredMethod(ctxt, ++methodIdx >= numberMethods, retType, subStmts, parentStatements);
	}
	if (atomic != null) {
	  createAtomicMethod(ctxt, atomic, parentStatements);
	  ++methodIdx;
	}
	if (stayInparent != null) {
	  parentStatements.add(stayInparent);

	  // A statement kept in the parent stays whole, but its contents are refactored under their
	  // own pushed context.
	  if (stayInparent instanceof Refactorable) {
	    // the statement kept in the parent is refactored in its own context
	    ((Refactorable) stayInparent).refactor(ctxt.push("stay" + i, true));
	  }
	}
      }
      if (hasReturn) {
	ctxt.setHasReturn();
      }
      return parentStatements;
    }

    private static void createAtomicMethod(RefactorContext context, Stmt atomicStatement, List<Stmt> parentStatements) {
      // An atomic statement is moved whole into its own void sub method and never split.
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

      Type contained = context.addToClass(context.getContainingClass(), meth).type;
      parentStatements.add(new StaticMethodCall(contained, meth.name, context.computeSubMethodArgs(staticMethod)));

    }

    private static void createRefactoredMethod(RefactorContext context,
					       boolean lastMethod,
					       Type retType,
					       List<Stmt> statements,
					       List<Stmt> parentStatements) {
      assert(!statements.isEmpty()) : context;

      // The flag is only needed when the chunk can return. Pre-analysis made each Return set this
      // flag to true in its finally, so the caller can tell that the sub method returned.
      VarDecl earlyReturn = (retType == null) ? null : context.getEarlyReturnFlag();

      MethodDecl subMethod = createSubMethod(context, retType);
      boolean addedReturn = context.hasArtificialReturn();


      TopClassDecl contained = context.addToClass(context.getContainingClass(), subMethod);
      boolean staticMethod = Modifier.isStatic(context.getModifiers());
      Type parentType;
      Expr parentInstance;
      // Both branches use the first parameter as the instance. The static case resolves members
      // against the top-level class instead of that parameter's type.
      if (staticMethod) {
	parentType = context.getTopLevelClass().type;
	parentInstance = subMethod.getArg(0);
      } else {
	parentType = subMethod.getArg(0).type;
	parentInstance = subMethod.getArg(0);
      }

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
	// A void sub method is called and then followed by "if (flag) return;" so that an early return
	// in the moved code still leaves the parent method.
	if (retType == Type.VOID) {
	  parentStatements.add(mcall);
	  If ifEarlyReturn = new If();
	  parentStatements.add(ifEarlyReturn);
	  ifEarlyReturn.addCondition(earlyReturn).add(new Return());
	} else {
	  // A value can only be carried back through a temp of a real type. The null type, or a type
	  // without components, cannot be declared.
	  if ((retType == Type.NULL) || (retType.components == null)) {
	    throw new RefactorException("trying to create null field as return value for " + context.getName(), (Stmt) null);
	  }

	  VarDecl retVal = context.getTempVar(retType);

	  parentStatements.add(retVal.assign(mcall));
	  If ifEarlyReturn = new If();
	  parentStatements.add(ifEarlyReturn);
	  ifEarlyReturn.addCondition(earlyReturn).add(new Return(retVal));
	  // Every path of a non-void sub method must return. A default return is left out only when
	  // this is the last method, an artificial return already exists and the body already ends in
	  // a Return.
	  if (!addedReturn || !lastMethod || !(subMethod.block.statementList.get(subMethod.block.statementList.size() - 1) instanceof Return)) {
	    Return returnStm = new Return(getDefaultVallue(retType));
	    returnStm.addComment("artificial return");
	    subMethod.add(returnStm);
	    addedReturn = true;
	  }
	}
      }
      subMethod.refactorWithPreparedContext(context.createSubMethodContext(contained, subMethod.name).setHasArtificialReturn(addedReturn));
    }

    private static class PreAnalyseVisitor implements StatementContainerVisitor {

      private boolean hasReturn = false;
      private Expr retVal = null;
      private final RefactorContext ctxt;

      public PreAnalyseVisitor(RefactorContext ctxt) {
	this.ctxt = ctxt;
      }

      @Override
      public void reset() {
	this.hasReturn = false;
	this.retVal = null;
      }

      @Override
      public void visit(Stmt stm) {
	// if we detect a return or a container of return we consider
	// that we can be "done".
	if ((stm instanceof Break) || (stm instanceof Continue)) {
	  // A break or continue hands control back out of the current construct.
	  ctxt.handleTermination(stm);
	} else if (stm instanceof Return) {
	  VarDecl earlyReturnFlag = ctxt.getEarlyReturnFlag();
	  Return retStmt = (Return) stm;
	  retStmt.setFinally(earlyReturnFlag.assign(BOOL_TRUE));
	  hasReturn = true;
	  retVal = retStmt.getRetVal();
	} else if (stm instanceof StmtContainer) {
	  // The outer return state is saved so that a container reports only the returns found inside
	  // it. If it has none, the earlier state is restored.
	  boolean currentHasReturn = hasReturn;
	  Expr currentRetVal = retVal;
	  hasReturn = false;
	  retVal = null;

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

    private static MethodDecl createSubMethod(RefactorContext parentCtxt, Type retType) {
      // Sub method names combine a unique id with the parent name, so repeated splits of one
      // method do not collide.
      return new MethodDecl("s_" + parentCtxt.getUniqueID() + "_" + (parentCtxt.getNameWithSignature() != null ? parentCtxt.getNameWithSignature() : parentCtxt.getName()),
			    Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, retType == null ? Type.VOID : retType, true, parentCtxt
	      .computeSubMethodParams(Modifier.isStatic(parentCtxt.getModifiers()))).addThrows(parentCtxt.getThrows());
    }

    private static Stmt registerLocalVar(VarDecl localVar, TopClassDecl fakeStack, VarDecl instance) {
      boolean needAssignment = true;
      // The local becomes a public field with a unique name, and the declaration is redirected to
      // that field through the instance.
      FieldDecl field = new FieldDecl(localVar.getType(), CG.unique(localVar.getNameIfDefined()), Modifier.PUBLIC, null);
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
      // With no initializer there is nothing to assign, so an empty statement keeps the slot.
      return CG.EMPTY_STATEMENT;
    }

    @Override
    public void add(Stmt stmt) {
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

    @Override
    public void accept(StatementContainerVisitor v) {
      // The visitor sees unexpanded statements, so a StmtSequence is visited as one statement.
      for (Stmt st : getUnExpandedStatements())
	v.visit(st);

    }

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

    @Override
    public Java.Block createBlockStatement(OptimizationContext opCtxt) throws CompileException {
      Java.Block res = new Java.Block(this.location);
      for (Stmt s : getStatements()) {
	Java.BlockStatement bs = s.createBlockStatement(opCtxt);
	// Statements that produce no Janino statement are left out.
	if (bs != null) {
	  res.addStatement(bs);
	}
      }
      return res;
    }
  }

  public final static class Cast extends Expr {

    private Expr expr;

    public Cast(Type type, Expr expr) {
      super(type);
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

    public static Expr coerce(Expr expr, Type type) {
      // A null literal is never cast. Types are compared by identity, so an equal but distinct
      // Type object still gets a cast.
      return ((expr instanceof Null) || (expr.getType() == type)) ? expr : expr.cast(type);
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
      return new Java.Cast(this.location, JaninoUtil.convertType(getType(), opCtxt), this.expr.createRValue(opCtxt));
    }
  }
}
