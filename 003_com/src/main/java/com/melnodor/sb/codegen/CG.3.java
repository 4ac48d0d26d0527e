package com.melnodor.sb.codegen;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * This class holds the code-generation nodes for statements and expressions that are converted
 * into Janino syntax trees.
 */
public final class CG {
    public static final Expr BOOL_FALSE;

    /**
     * Java <code>break</code> statement.
     * <br/><br/>
     * The break statement may have an optional label.
     * The break statement can appear in a switch block or a loop.
     */
    public static class Break extends Stmt {
        public final String label;

        public Break() {
            this(null);
        }

        /**
         * A break has no subexpressions, so there is nothing to refactor.
         */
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
            return new Java.BreakStatement(location, label);
        }

    }

    public static class Continue extends Stmt {

        private final String label;

        public Continue() {
            this(null);
        }

        /**
         * A continue has no subexpressions, so there is nothing to refactor.
         */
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
            return new Java.ContinueStatement(location, label);
        }
    }

    public static interface Refactorable {
        void refactor(RefactorContext ctxt);
    }

    public static interface Breakable {
        public boolean terminateThis(Stmt st);

        public void markAtomic();

        public boolean isAtomic();
    }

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

        public void addComment(String s);

        /**
         * Does the statement visitor walk in side of the statements in the container.
         * The default implementation should be to visit the entire contents of the container.
         *
         * @param v
         */
        public void accept(StatementContainerVisitor v);

        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic);
    }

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
     * Java <code>for</code> loop.
     * <br/><br/>
     * Java example:
     * <pre class="gray-box">
     * for( int i = 0; i < arraySize; i++ ) {}
     * </pre>
     */
    public static class For extends Stmt implements StmtContainer, Refactorable, CG.Breakable {

        private final Block block;
        private final Expr condition;
        private final Expr increment;
        private final Stmt initialize;
        private final Op.ArrayRef arrayRef;
        private final Expr counter;

        @Override
        public void refactor(RefactorContext ctxt) {
            // Pushing this loop before walking its block, and popping it afterwards, lets nested
            // statements see the loop as their parent. The push and pop must stay paired.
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
         * An unlabelled break ends this loop; a labelled break is reported as not ending it. Every
         * continue, labelled or not, is reported as ending it.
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
         * The index is declared in ctxt ahead of the loop and only assigned 0 in the initializer,
         * so it stays in scope after the loop. The array expression is emitted twice, once in the
         * length test and once in the element reference getElement returns.
         */
        public static For fromArray(CG.StmtContainer ctxt, CG.Expr array) {
            VarDecl elementIndex = new VarDecl(Type.INT);
            ctxt.add(elementIndex);
            For ret = new For(elementIndex.assign(literal(0)), Op.LT(elementIndex, new CG.FieldRef(array, "length")),
                    new Op.PreIncr(elementIndex), new Block(), new Op.ArrayRef(array, elementIndex), elementIndex);
            return ret;
        }

        public static For forCounter(Expr startIndex, Expr endIndex, CG.StmtContainer ctxt, boolean ascending) {
            if (ascending) {
                // The ascending loop covers startIndex up to endIndex - 1.
                VarDecl index = new VarDecl(Type.INT).addTo(ctxt);
                return new For(index.assign(startIndex), new Op.LT(index, endIndex), new Op.PreIncr(index), new Block(), null,
                        index);
            } else {
                // Each call declares a fresh int index in ctxt, before the loop, rather than in
                // the for header.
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

            // The initializer is always converted, so it must not be null. A null increment gives
            // a loop with no update clause.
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
            // The visitor walks the unexpanded statements, which may differ from what
            // getStatements returns.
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
            // The condition is refactored before the block. The isRefactored checks keep shared
            // nodes from being refactored twice.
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
         * This uses the same rule as For: an unlabelled break or any continue.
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
            // The block is refactored before the condition, in the same order as the generated
            // do/while.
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

        /**
         * This uses the same rule as For: an unlabelled break or any continue.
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
            // The template is quoted once, here, so createRValue can put it directly into a string
            // literal.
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

        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            // There are always exactly two arguments: the template and one Object array holding
            // all the format values.
            Java.Rvalue[] args = new Java.Rvalue[2];
            args[0] = new Java.StringLiteral(location, template);

            Java.Rvalue[] rvalues = JaninoUtil.convertToRvalues(exprs, opCtxt);
            // Primitive arguments are boxed so they fit the Object[] that carries the format
            // arguments. For example, an int argument x becomes Msg.format(template, new Object[]
            // { boxed x }).
            Java.Rvalue[] rvalues2 = JaninoUtil.wrapPrimitives(rvalues, opCtxt);
            args[1] = JaninoUtil.convertToInitializedArray(location, opCtxt, Type.OBJECT_ARRAY, rvalues2);
            return new Java.MethodInvocation(location, new Java.AmbiguousName(location, Type.forClass(Msg.class).getComponents(opCtxt)),
                "format", args);
        }
    }

    public static class If extends Stmt implements StmtContainer, Refactorable {

        private final List<Expr> conditions;

        private final List<Block> blocks;

        public final Block elseBlock;

        /**
         * A new If starts with no conditions and an empty else block.
         */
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
            // All conditions are refactored first, then their blocks, then the else block.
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
            Block block = new Block();
            Expr expr1 = expr.removeParenthesis();
            // This is an identity check against the shared BOOL_FALSE instance, so only that
            // object is dropped; another expression that also evaluates to false is kept. When
            // dropped, the returned block belongs to no branch, so nothing added to it is ever
            // emitted.
            if (expr1 == BOOL_FALSE) {
                // Ignore the whole if block
            } else {
                conditions.add(expr1);
                blocks.add(block);
            }
            return block;
        }

        /**
         * Unlike addCondition, every condition is kept, even BOOL_FALSE, so its block is always
         * emitted.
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

            // An empty else block is checked here, before any branch is built.
            Java.BlockStatement elseClause = elseBlock.isEmpty() ? null : elseBlock.createBlockStatement(opCtxt);
            // The Janino if/else chain is built from the last condition back to the first, so each
            // new IfStatement takes the previously built statement as its else clause. For
            // conditions c0, c1 this yields if (c0) b0 else if (c1) b1 else elseBlock. An empty
            // else block yields no else clause, and with no conditions at all the result is the
            // else block alone, or null when it is empty.
            for (int i = conditions.size() - 1; i >= 0; i--) {
                Expr c = conditions.get(i);
                Block b = blocks.get(i);
                elseClause = new Java.IfStatement(location, c.createRValue(opCtxt), b.createBlockStatement(opCtxt),
                    elseClause);
            }

            return elseClause;

        }

        /**
         * An If holds no statements of its own. Statements go into the blocks returned by
         * addCondition and addConditionNoOptimize, or into the else block.
         */
        @Override
        public void add(Stmt stmt) {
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
            // The else block is visited before the condition blocks, and the condition blocks
            // follow in the order they were added.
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

            // The branch blocks themselves are returned as statements, in condition order, with
            // the else block last.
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
         * One group can hold several case labels, plus an optional default, that share one block.
         * Groups are emitted in the order they were added, and Java falls through from one group
         * to the next unless the block ends in a break.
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

                List<Java.Rvalue> rvalues = new ArrayList<Java.Rvalue>();
                for (Expr expr : cases) {
                    rvalues.add(expr.createRValue(opCtxt));
                }

                List<Java.BlockStatement> jblocks = new ArrayList<Java.BlockStatement>();

                // The whole group body becomes a single block statement inside the group.
                jblocks.add(block.createBlockStatement(opCtxt));
                return new Java.SwitchStatement.SwitchBlockStatementGroup(Switch.this.location, rvalues, hasDefault, jblocks);
            }

        }

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            // The switch expression is refactored first, then each group's block. Case labels are
            // not refactored.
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

            return addSwitchGroup(Arrays.asList(oneCase), false);
        }

        /**
         * Adds a "default" case, with an empty block.
         * @return the block for the default case
         */
        public Block addDefault() {
            // A default group has an empty case list; hasDefault alone marks it as default.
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
        public EnumSwitch(Class<T> enumClass, Expr condition) {
            // The switch is on ordinal(), so each case label is the int ordinal of the constant.
            // For an enum declared A, B, addCase(B) emits case 1. The enumClass argument is not
            // used.
            super(condition.call("ordinal"));
        }

        public Block addCase(T t) {
            return super.addCase(literal(t.ordinal()));
        }
    }

    /**
     * Java inner or nested class declaration. A null name gets a unique generated name.
     */
    public static final class InnerClassDecl extends ClassDecl implements CG.ClassPart {

        public final String name;

        public final CG.ClassDecl outer;

        public InnerClassDecl(CG.ClassDecl outer, String name, int modifiers) {
            this(outer, name, modifiers, (Type)null);
        }

        public InnerClassDecl(CG.ClassDecl outer, String name, int modifiers, Type superclass) {
            // The nested class is named outer.name + '.' + name, and its nesting depth is one more
            // than its outer class.
            super(makeName(outer, name), modifiers, superclass, outer.nestingDepth + 1);
            // The stored name is taken from the resolved type, so a generated unique name is
            // reported when null was passed.
            this.name = type.getLastComponent();
            this.outer = outer;
            // The depth must stay at or below MAX_CLASS_NESTING - 1.
            assert nestingDepth <= CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING - 1 : "The maximum class nesting value probably needs to be increased to "
                        + CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING + " currently is " + nestingDepth;
        }

        private static Type makeName(CG.ClassDecl outer, String name) {
            if (name == null) {
                // A null name gets a unique generated name based on "Inner".
                name = Type.unique("Inner").name;
            }
            return Type.forName(outer.type.name + '.' + name);
        }

        public InnerClassDecl(CG.ClassDecl outer, String name, int modifiers, Class superclass) {
            this(outer, name, modifiers, Type.forClass(superclass));
        }

        public Expr newInstance(Expr outerObj, Expr... args) {
            // A static nested class is created with a plain new and ignores outerObj. An inner
            // class needs outerObj as the enclosing instance, giving outerObj.new Type(args).
            return Modifier.isStatic(modifiers) ? type.New(args) : new New(outerObj, type, args);
        }

        @Override
        public TopClassDecl getTopClassDecl() {
            return outer.getTopClassDecl();
        }

        @Override
        protected Java.AbstractTypeDeclaration createTypeDeclarationImpl(OptimizationContext opCtxt) throws CompileException {

            Java.AbstractTypeDeclaration decl = null;
            // An interface declaration has no superclass; only the class branch passes one.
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

            // The cast relies on createTypeDeclarationImpl always returning a member interface or
            // member class declaration.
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

        @Override
        public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            refactored();
            // ctorArguments is null only when an explicit null array is passed to the varargs
            // parameter.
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

            // A null qualifier emits an unqualified new, with the arguments passed to the
            // superclass constructor.
            return new Java.NewAnonymousClassInstance(location, (Java.Rvalue) null, anonymousClassDeclaration,
                JaninoUtil.convertToRvalues(ctorArguments, opCtxt));
        }

        /**
         * A part may be added only once, and never as null. Parts are emitted into the anonymous
         * class body in the order they were added.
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
        private Expr expr;

        public Length(Expr expr) {
            // An array length is always an int.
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
     * Super method call, e.g. <code>super.method(args)</code>.
     */
    public static class SuperMethodCall extends MethodCall {

        public SuperMethodCall(String methodName, Expr... args) {
            // The call is built with no target object, so createRValue emits super.method(args).
            super(null, methodName, args);
        }

        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            Java.Rvalue rValue = null;
            // When a target object is present, an ordinary call on that object is emitted instead
            // of a superclass call.
            if (this.object != null) {
                rValue = new Java.MethodInvocation(location, object.createRValue(opCtxt), methodName, JaninoUtil.convertToRvalues(args,
                        opCtxt));
            } else {
                rValue = new Java.SuperclassMethodInvocation(location, methodName, JaninoUtil.convertToRvalues(args, opCtxt));
            }
            return rValue;
        }

    }

}
