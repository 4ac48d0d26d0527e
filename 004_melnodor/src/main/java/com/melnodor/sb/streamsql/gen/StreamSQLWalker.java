/*
 * Turns the ANTLR tree of a StreamSQL program into SSQLStatement objects and adds them to an
 * SSQLApplication in program order. application() loops over the top-level chain of statements.
 * statement() consumes each statement's trailing ERROR INTO clause and semicolon, and
 * statementFor() dispatches on the root token to builders for CREATE, DECLARE, IMPORT, APPLY,
 * table changes and stream expressions. Stream expressions are built recursively by expression(),
 * and each name is resolved against the application held in the app field as soon as it is read.
 * The private builders depend on that field, so they only work inside a walk started by
 * application().
 */
package com.melnodor.sb.streamsql.gen;

import antlr.TreeParser;
import antlr.collections.AST;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.IterateOpTypechecker;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.AndTemplate;
import com.melnodor.sb.pattern.NotTemplate;
import com.melnodor.sb.pattern.OrTemplate;
import com.melnodor.sb.pattern.StreamTemplate;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.pattern.TemplateParseContext;
import com.melnodor.sb.pattern.ThenTemplate;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.streamsql.ASTParseDescriptor;
import com.melnodor.sb.streamsql.SSQLAbstractInsertStatement;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLApply;
import com.melnodor.sb.streamsql.SSQLApplyJDBCStatement;
import com.melnodor.sb.streamsql.SSQLArrowExpr;
import com.melnodor.sb.streamsql.SSQLBSortExpression;
import com.melnodor.sb.streamsql.SSQLCreateErrorStream;
import com.melnodor.sb.streamsql.SSQLCreateIndex;
import com.melnodor.sb.streamsql.SSQLCreateInputStream;
import com.melnodor.sb.streamsql.SSQLCreateLockSet;
import com.melnodor.sb.streamsql.SSQLCreateMaterializedWindow;
import com.melnodor.sb.streamsql.SSQLCreateMetronome;
import com.melnodor.sb.streamsql.SSQLCreateParameters;
import com.melnodor.sb.streamsql.SSQLCreateStream;
import com.melnodor.sb.streamsql.SSQLCreateTable;
import com.melnodor.sb.streamsql.SSQLCreateWindow;
import com.melnodor.sb.streamsql.SSQLDeclareVariable;
import com.melnodor.sb.streamsql.SSQLDeleteStatement;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLGatherExpression;
import com.melnodor.sb.streamsql.SSQLHeartbeatExpression;
import com.melnodor.sb.streamsql.SSQLInsertStatement;
import com.melnodor.sb.streamsql.SSQLIntoStatement;
import com.melnodor.sb.streamsql.SSQLLockExpression;
import com.melnodor.sb.streamsql.SSQLMaterializedWindowDefinition;
import com.melnodor.sb.streamsql.SSQLMergeExpression;
import com.melnodor.sb.streamsql.SSQLParallelClause;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLPatternExpression;
import com.melnodor.sb.streamsql.SSQLSelectConsumer;
import com.melnodor.sb.streamsql.SSQLSelectExpr;
import com.melnodor.sb.streamsql.SSQLSelectForeach;
import com.melnodor.sb.streamsql.SSQLSelectWithTable;
import com.melnodor.sb.streamsql.SSQLSelectWithWindowExpr;
import com.melnodor.sb.streamsql.SSQLStatement;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLStreamRef;
import com.melnodor.sb.streamsql.SSQLStreamSubQuery;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLTableDefinition;
import com.melnodor.sb.streamsql.SSQLTableModifyStatement;
import com.melnodor.sb.streamsql.SSQLTjoinExpression;
import com.melnodor.sb.streamsql.SSQLTruncateStatement;
import com.melnodor.sb.streamsql.SSQLUnionExpression;
import com.melnodor.sb.streamsql.SSQLUnlockExpression;
import com.melnodor.sb.streamsql.SSQLUpdateSetList;
import com.melnodor.sb.streamsql.SSQLUpdateStatement;
import com.melnodor.sb.streamsql.SSQLUpdateVariable;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.streamsql.SSQLVjoinExpression;
import com.melnodor.sb.streamsql.SSQLWhereAddable;
import com.melnodor.sb.streamsql.SSQLWinSourceDecl;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Walks the tree StreamSQLParser builds for a StreamSQL program and adds each statement to the
 * application as it is read, so that every statement sees the streams, schemas and tables the
 * statements before it declared. Expressions are handed to the expression context as trees.
 * <p>
 * The parser leaves a program as a chain of statements, each followed by an optional
 * {@code ERROR INTO name} and a semicolon. A statement is rooted at CREATE, DECLARE, IMPORT,
 * IMPLEMENTS, APPLY, APPLY_JDBC, INSERT, REPLACE, UPDATE, DELETE or TRUNCATE, or at INTO or ARROW
 * for a stream expression with its destination.
 */
public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes {
    /**
     * Set by application() and read by nearly every builder below. It is null until then. A second
     * call replaces it, so one walker handles one program at a time.
     */
    private SSQLApplication app;

    /**
     * Adds every statement of the program tree to app.
     */
    public void application(AST t, SSQLApplication app) throws StreamBaseException {
        // The field is assigned before the loop because building each statement already resolves
        // stream, table and schema names through it.
        this.app = app;
        AST node = t;
        // statement() returns the node after the statement, its error clause and its semicolon, so
        // each pass moves one whole statement along the chain. A null sibling or an EOF token ends
        // the walk.
        while (node != null && node.getType() != EOF)
            node = statement(node);
    }

    /**
     * @return the expressions of an expression list tree, e.g. a projection
     */
    public List<SBExpr> expr_list(AST t) throws ExprException {
        // Names are not bound here. The result is SBExpr trees, and no ExprContext is involved,
        // unlike the CExpr values parsed elsewhere in this walker.
        return ExprUtil.toUnboundList(null, t);
    }

    /**
     * @return the template of a pattern tree; stream names are resolved through ctxt
     */
    public Template pattern_template(AST t, TemplateParseContext ctxt) throws SSQLException, TypecheckException {
        // Recursive descent over the pattern operators. The binary operators read their first two
        // children. For example, A THEN (B AND C) becomes a ThenTemplate of a StreamTemplate for A
        // and an AndTemplate of B and C, because the LPAREN case only unwraps its child.
        switch (t.getType()) {
        case THEN:
            return new ThenTemplate(pattern_template(t.getFirstChild(), ctxt), pattern_template(t.getFirstChild().getNextSibling(), ctxt));
        case AND:
            return new AndTemplate(pattern_template(t.getFirstChild(), ctxt), pattern_template(t.getFirstChild().getNextSibling(), ctxt));
        case OR:
            return new OrTemplate(pattern_template(t.getFirstChild(), ctxt), pattern_template(t.getFirstChild().getNextSibling(), ctxt));
        case NOT:
            return new NotTemplate(pattern_template(t.getFirstChild(), ctxt));
        case AS:
            // AS(name, alias): the stream is looked up by its name in ctxt, and the second child
            // supplies the alias under which the template is known.
            return new StreamTemplate(ctxt.getStream(t.getFirstChild().getText()), t.getFirstChild().getText(),
                    t.getFirstChild().getNextSibling().getText(), where(t));
        case IDENTIFIER:
            // A bare stream name gets no alias, so null is passed in the alias position.
            return new StreamTemplate(ctxt.getStream(t.getText()), t.getText(), null, where(t));
        case LPAREN:
            // Brackets only group operands and add no template node of their own.
            return pattern_template(t.getFirstChild(), ctxt);
        default:
            throw unexpected(t);
        }
    }

    // ---------------------------------------------------------------- statements

    /**
     * Adds the statement at node, with its error stream, to the application.
     *
     * @return the node of the next statement
     */
    private AST statement(AST node) throws StreamBaseException {
        // The next sibling is read first because the statement's siblings, not its children, hold
        // the error clause, the semicolon and the following statement.
        AST next = node.getNextSibling();
        // A top-level USING node is rejected before any other processing.
        if (node.getType() == USING)
            throw new SSQLException("USING statements are not supported", node);
        // UPDATE name FROM ( select ) is left as a chain of siblings
        boolean flatUpdate = node.getType() == UPDATE && node.getFirstChild() == null;
        // In the flat form, the name, FROM and the bracketed SELECT follow UPDATE as siblings. The
        // loop stops on the first RPAREN at that level, then steps past it so that next lands on
        // the ERROR clause, the semicolon or the next statement.
        if (flatUpdate) {
            while (next.getType() != RPAREN)
                next = next.getNextSibling();
            next = next.getNextSibling();
        }
        AST errorName = null;
        // The clause is ERROR, INTO, name as three siblings, so the name sits two nodes after
        // ERROR, and the walk continues after it.
        if (next != null && next.getType() == ERROR) {
            errorName = next.getNextSibling().getNextSibling();
            next = errorName.getNextSibling();
        }
        // The semicolon is optional. Without one, next is already the following statement.
        if (next != null && next.getType() == SEMICOLON)
            next = next.getNextSibling();
        // A flat UPDATE is built from the UPDATE node's siblings. Every other statement is built
        // from the root node's children.
        SSQLStatement stmt = flatUpdate ? updateVariable(node) : statementFor(node);
        // The error stream must already be declared; stream() throws an Undeclared stream
        // exception otherwise. The stream is attached before the statement is added to the
        // application.
        if (errorName != null)
            stmt.setErrorStream(stream(errorName), where(errorName));
        // Adding each statement immediately, before the next one is built, is what lets later
        // statements resolve the names this one declares.
        app.add(stmt);
        return next;
    }

    /**
     * Maps the root token to its builder. UPDATE reaches here only when it has children, because
     * the flat form was diverted by statement(). Any token without a case raises an Unexpected
     * error quoting its text.
     */
    private SSQLStatement statementFor(AST node) throws StreamBaseException {
        switch (node.getType()) {
        case CREATE:
            return create(node);
        case INTO:
            return into(node);
        case ARROW:
            return streamStatement(node);
        case DECLARE:
            return declare(node);
        case UPDATE:
        case INSERT:
        case REPLACE:
        case DELETE:
        case TRUNCATE:
            return tableModify(node);
        case IMPORT:
            return importStatement(node);
        case IMPLEMENTS:
            return implementsStatement(node);
        case APPLY:
            return apply(node);
        case APPLY_JDBC:
            return applyJdbc(node);
        default:
            throw unexpected(node);
        }
    }

    /**
     * INTO(expression, name [, INTO(WHERE(expr), name)]...): the expression written into the
     * declared stream, plus filtered copies into further streams.
     */
    private SSQLStatement into(AST node) throws StreamBaseException {
        // Children: the stream expression, then the name of the target stream, then zero or more
        // INTO(WHERE(cond), name) nodes, one per extra filtered destination.
        AST exprNode = node.getFirstChild();
        AST nameNode = exprNode.getNextSibling();
        SSQLExpression expr = expression(exprNode);
        // The target must have been declared by an earlier statement, but its schema does not have
        // to be known yet.
        Stream out = declaredStream(nameNode);
        SSQLIntoStatement stmt = new SSQLIntoStatement(expr, out, where(node));
        // The statement is located at the expression rather than at the INTO keyword, so errors
        // point at the query text.
        stmt.setLocationFrom(exprNode);
        for (AST w = nameNode.getNextSibling(); w != null; w = w.getNextSibling()) {
            // The check runs once for each extra clause. A plain INTO with no extra WHERE clauses
            // therefore accepts any expression.
            if (!(expr instanceof SSQLWhereAddable))
                throw new SSQLException("Only a SELECT can have more than one WHERE ... INTO", w);
            SSQLWhereAddable addable = (SSQLWhereAddable) expr;
            AST whereNode = w.getFirstChild();
            // Each extra condition is parsed in the expression's own where context, so it sees the
            // same fields as the SELECT's WHERE clause, and it must be boolean.
            CExpr cond = predicate(addable.getWhereContext(), whereNode.getFirstChild());
            addable.addWhereInto(where(w), cond, declaredStream(whereNode.getNextSibling()));
        }
        return stmt;
    }

    /**
     * ARROW(expression, CREATE ...): the expression written into a stream this statement
     * declares.
     */
    private SSQLStatement streamStatement(AST node) throws StreamBaseException {
        AST exprNode = node.getFirstChild();
        AST create = exprNode.getNextSibling();
        // The first child of the CREATE node is the first modifier or keyword after CREATE.
        // createStreamStatement reads from there.
        return createStreamStatement(expression(exprNode), create.getFirstChild());
    }

    /**
     * The consumer part of "=> CREATE [scope] [OUTPUT] STREAM name [PREDICATE expr] [WITH
     * PARAMETERS (...)]".
     */
    private SSQLStatement createStreamStatement(SSQLExpression expr, AST first) throws StreamBaseException {
        // Stays null when no PUBLIC or PRIVATE modifier is written. The expression's
        // createStatement then receives null.
        Module.Scope scope = null;
        boolean output = false;
        AST c = first;
        // Modifiers may appear in any order before the keyword, and a later scope replaces an
        // earlier one. For PRIVATE OUTPUT STREAM s, the scope becomes private, output becomes
        // true, and c stops on STREAM.
        for (; c.getType() == PUBLIC || c.getType() == PRIVATE || c.getType() == OUTPUT; c = c.getNextSibling()) {
            if (c.getType() == OUTPUT)
                output = true;
            else
                scope = scope(c);
        }
        // The stream name is the node right after the STREAM keyword.
        AST name = c.getNextSibling();
        StreamPredicate predicate = null;
        SSQLParameterList params = null;
        // Option nodes other than PREDICATE and LPAREN are skipped. If an option is given twice,
        // the later one wins.
        for (AST o = name.getNextSibling(); o != null; o = o.getNextSibling()) {
            if (o.getType() == PREDICATE)
                predicate = app.newStreamPredicate(o.getFirstChild());
            else if (o.getType() == LPAREN)
                params = parameters(o);
        }
        // The expression builds the statement, so its own class decides how the result stream is
        // declared and fed.
        return expr.createStatement(app, name, output, predicate, scope, params);
    }

    // ---------------------------------------------------------------- CREATE

    private SSQLStatement create(AST node) throws StreamBaseException {
        // CREATE's children start with optional scope modifiers, then an optional direction and
        // storage identifier, then the keyword that selects one of the cases below.
        AST c = node.getFirstChild();
        Module.Scope scope = null;
        // As with streams, the last PUBLIC or PRIVATE written sets the scope.
        while (c.getType() == PUBLIC || c.getType() == PRIVATE) {
            scope = scope(c);
            c = c.getNextSibling();
        }
        // [INPUT|OUTPUT] [storage] STREAM, TABLE or MATERIALIZED WINDOW
        AST direction = null;
        if (c.getType() == INPUT || c.getType() == OUTPUT) {
            direction = c;
            c = c.getNextSibling();
        }
        AST storage = null;
        // An identifier before the keyword is kept as the storage node. Only the TABLE,
        // TABLE_SCHEMA and MATERIALIZED cases pass it on; the other cases ignore it.
        if (c.getType() == IDENTIFIER) {
            storage = c;
            c = c.getNextSibling();
        }
        switch (c.getType()) {
        case STREAM:
            // createStream receives the direction node when there is one, otherwise the STREAM
            // node. It uses that node's type to tell input from output and to find the name.
            return createStream(direction == null ? c : direction, scope);
        case TABLE:
        case TABLE_SCHEMA:
            return createTable(storage, c, scope, direction);
        case MATERIALIZED:
            return createMaterializedWindow(storage, c, direction);
        case WINDOW: {
            AST name = c.getNextSibling();
            // The window name node serves as both the location and the LocatedString name. The
            // window options start right after it.
            return window(name, LocUtil.wrap(name), name.getNextSibling());
        }
        case PARAMETERS: {
            // PARAMETERS PARAM_DEF(name [DEFAULT(value)])...
            List<SSQLParameterPair> pairs = new ArrayList<SSQLParameterPair>();
            // Each PARAM_DEF holds a name and an optional DEFAULT child whose own first child is
            // the value. Without DEFAULT the pair carries no value.
            for (AST p = c.getNextSibling(); p != null; p = p.getNextSibling()) {
                AST name = p.getFirstChild();
                SSQLParameterPair pair = new SSQLParameterPair(name.getText(), where(name));
                if (name.getNextSibling() != null) {
                    AST value = name.getNextSibling().getFirstChild();
                    pair.setValue(parameterText(value), where(value));
                }
                pairs.add(pair);
            }
            return new SSQLCreateParameters(new SSQLParameterList(pairs, where(c))).setLocationFrom(c);
        }
        case SCHEMA: {
            final AST name = c.getNextSibling();
            // The schema is resolved now, so an unknown parent schema fails during the walk.
            // Registration under the name is done in modifyApp.
            final Schema schema = schema(name.getNextSibling(), name.getText());
            return new SSQLStatement() {
                @Override
                public void modifyApp(SSQLApplication app) throws StreamBaseException {
                    app.addNamedSchema(schema, where(name));
                }
            }.setLocationFrom(name);
        }
        case LOCKSET: {
            AST name = c.getNextSibling();
            return new SSQLCreateLockSet(name.getText(), schema(name.getNextSibling(), null)).setLocationFrom(name);
        }
        case ERROR:
            // ERROR is followed by a direction, one more keyword node, then the name, which is the
            // node passed on. The stream counts as an input only when that direction is INPUT.
            return new SSQLCreateErrorStream(c.getNextSibling().getNextSibling().getNextSibling(), c.getNextSibling().getType() == INPUT)
                    .setLocationFrom(c);
        case CONSTANT: {
            final AST name = c.getNextSibling();
            // The constant is parsed in a fresh context that holds no stream fields. The value is
            // therefore checked when it is read, before the statement is added.
            final CExpr value = parse(app.newExprContext(), name.getNextSibling(), "constant " + name.getText());
            return new SSQLStatement() {
                @Override
                public void modifyApp(SSQLApplication app) throws StreamBaseException {
                    app.addConstant(LocUtil.wrap(name), value, null);
                }
            }.setLocationFrom(name);
        }
        case METRONOME: {
            AST name = c.getNextSibling();
            AST field = name.getNextSibling();
            AST period = field.getNextSibling();
            // skipExpr moves past the whole period expression. The search then takes the first
            // LPAREN after it as the parameter list and ignores the nodes in between.
            AST params = ExprUtil.skipExpr(period);
            while (params != null && params.getType() != LPAREN)
                params = params.getNextSibling();
            // The period is kept as an unbound expression. The parameter list is null when no
            // LPAREN follows.
            return new SSQLCreateMetronome(name, field.getText(), unbound(period), params == null ? null : parameters(params))
                    .setLocationFrom(name);
        }
        case INDEX: {
            AST name = c.getNextSibling();
            // One keyword node separates the index name from the table name. The table must
            // already exist for app.getTable to resolve it.
            AST tableName = name.getNextSibling().getNextSibling();
            String method = null;
            AST f = tableName.getNextSibling();
            // USING method is optional. When present, the method name is read and the field list
            // starts after it.
            if (f.getType() == USING) {
                method = f.getNextSibling().getText();
                f = f.getNextSibling().getNextSibling();
            }
            ArrayList<LocatedString> fields = new ArrayList<LocatedString>();
            // Every remaining sibling is taken as an indexed field name, in the order written.
            for (; f != null; f = f.getNextSibling())
                fields.add(LocUtil.wrap(f));
            return new SSQLCreateIndex(LocUtil.wrap(name), new SSQLTable(app.getTable(tableName), null, where(tableName)), method, fields)
                    .setLocationFrom(name);
        }
        default:
            // CREATE forms without a case above, such as a storage name before STREAM that fits
            // none of these shapes, end up here with the keyword's text in the message.
            throw new SSQLException(Msg.format("CREATE {0} is not supported", c.getText()), c);
        }
    }

    /**
     * [INPUT|OUTPUT] STREAM name [schema] [PREDICATE expr] [WITH PARAMETERS (...)] [AS expr],
     * possibly inside ARROW or INTO for an input stream feeding consumers.
     */
    private SSQLStatement createStream(AST kind, Module.Scope scope) throws StreamBaseException {
        // kind is INPUT, OUTPUT or the STREAM keyword itself. A plain STREAM makes both flags
        // false.
        boolean input = kind.getType() == INPUT;
        boolean output = kind.getType() == OUTPUT;
        // After a direction, the STREAM keyword sits between it and the name, hence the two steps.
        AST name = kind.getType() == STREAM ? kind.getNextSibling() : kind.getNextSibling().getNextSibling();
        Schema schema = null;
        StreamPredicate predicate = null;
        SSQLParameterList params = null;
        SSQLExpression expr = null;
        for (AST o = name.getNextSibling(); o != null; o = o.getNextSibling()) {
            switch (o.getType()) {
            // A bare identifier here names a schema, and schema() fails if no schema has that
            // name.
            case IDENTIFIER:
            case SCHEMA_DEFINITION:
                schema = schema(o, null);
                break;
            case PREDICATE:
                predicate = app.newStreamPredicate(o.getFirstChild());
                break;
            case LPAREN:
                params = parameters(o);
                break;
            case AS:
                // AS takes the expression in the next sibling. o is moved onto it so the loop does
                // not read the expression's root as another option.
                expr = expression(o.getNextSibling());
                o = o.getNextSibling();
                break;
            default:
                break;
            }
        }
        // An input stream must have a schema. Its statement is built with output false and no
        // predicate, and any AS expression is not passed on.
        if (input) {
            if (schema == null)
                throw new SSQLException(Msg.format("Input stream {0} needs a schema", name.getText()), name);
            SSQLExpression in = new SSQLCreateInputStream(LocUtil.wrap(name), schema, scope).setLocationFrom(name);
            return in.createStatement(app, name, false, null, scope, params);
        }
        // With AS expr, the expression builds a statement that declares the stream and writes into
        // it.
        if (expr != null)
            return expr.createStatement(app, name, output, predicate, scope, params);
        // Without an expression, the stream is only declared; its schema stays null when none was
        // written.
        return new SSQLCreateStream(name, schema, null, output, predicate, scope, params);
    }

    /**
     * [storage] TABLE name [definition] [WITH PARAMETERS (...)], or TABLE SCHEMA name definition
     * (TABLE_SCHEMA). A table without a definition is bound by the module that applies this one.
     */
    private SSQLStatement createTable(AST storage, AST table, Module.Scope scope, AST direction) throws StreamBaseException {
        // The name follows the TABLE or TABLE_SCHEMA keyword. The definition, if any, comes next.
        final AST name = table.getNextSibling();
        AST def = name.getNextSibling();
        SSQLParameterList params = null;
        // The scan runs from the definition to the end, so a WITH PARAMETERS list is found whether
        // or not a definition comes before it.
        for (AST o = def; o != null; o = o.getNextSibling()) {
            if (o.getType() == LPAREN)
                params = parameters(o);
        }
        // A definition slot that holds WITH means there is no definition, only parameters.
        if (def != null && def.getType() == WITH)
            def = null;
        SSQLTableDefinition tableDef;
        if (def == null) {
            tableDef = new SSQLTableDefinition((TableSchema) null, null, params);
        } else if (def.getType() == IDENTIFIER && (def.getNextSibling() == null
                || (def.getNextSibling().getType() != PRIMARY && def.getNextSibling().getType() != SECONDARY))) {
            // a table of a named table schema
            Item item = app.getItem(def.getText());
            // The name must belong to a table schema item. A plain schema or a stream with that
            // name is rejected.
            if (!(item instanceof TableSchemaItem))
                throw new SSQLException(Msg.format("No table schema named {0}", def.getText()), def);
            tableDef = new SSQLTableDefinition(((TableSchemaItem) item).getTableSchema(), LocUtil.wrap(def), params);
        } else {
            tableDef = tableDefinition(def, params);
        }
        if (storage != null)
            tableDef.setStorageMethod(LocUtil.wrap(storage));
        if (table.getType() == TABLE_SCHEMA) {
            // A table schema cannot be INPUT or OUTPUT, so a direction here is rejected. When no
            // definition was given, ts is null.
            if (direction != null)
                throw unexpected(direction);
            final TableSchema ts = tableDef.getTableSchema();
            return new SSQLStatement() {
                @Override
                public void modifyApp(SSQLApplication app) throws StreamBaseException {
                    app.addTableSchema(LocUtil.wrap(name), ts, null);
                }
            }.setLocationFrom(name);
        }
        SSQLCreateTable ret = new SSQLCreateTable(LocUtil.wrap(name), tableDef);
        ret.setScope(scope);
        // INPUT makes an input table, and any other direction makes an output table. Without a
        // direction, neither is called.
        if (direction != null && direction.getType() == INPUT)
            ret.makeInputTable();
        else if (direction != null)
            ret.makeOutputTable();
        ret.setLocationFrom(name);
        return ret;
    }

    /**
     * [storage] MATERIALIZED WINDOW name AS source [window].
     */
    private SSQLStatement createMaterializedWindow(AST storage, AST materialized, AST direction) throws StreamBaseException {
        // Two nodes follow MATERIALIZED before the name, the WINDOW keyword among them. The source
        // declaration starts two nodes after the name.
        AST name = materialized.getNextSibling().getNextSibling();
        SSQLMaterializedWindowDefinition def = new SSQLMaterializedWindowDefinition(name.getText(),
                winSourceDecl(name.getNextSibling().getNextSibling()));
        if (storage != null)
            def.setStorageType(storage);
        SSQLCreateMaterializedWindow ret = new SSQLCreateMaterializedWindow(app, def);
        // A materialized window may be an output but never an input.
        if (direction != null && direction.getType() == INPUT)
            throw new SSQLException("A materialized window cannot be an input", direction);
        if (direction != null)
            ret.makeOutputTable();
        ret.setLocationFrom(name);
        return ret;
    }

    /**
     * schema PRIMARY KEY (fields) [USING type] [SECONDARY KEY (fields) [USING type]]..., or
     * TABLE_DEFINITION(COLUMN(name type [PRIMARY(KEY [USING(type)])])..., constraints...).
     */
    private SSQLTableDefinition tableDefinition(AST def, SSQLParameterList params) throws StreamBaseException {
        Schema schema;
        AST constraints;
        List<AST[]> columnKeys = new ArrayList<AST[]>();
        // The column form declares fields inline, and each column may carry its own PRIMARY KEY
        // marker.
        if (def.getType() == TABLE_DEFINITION) {
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            AST c = def.getFirstChild();
            // Columns come first. The loop stops at the first node that is not a COLUMN, and the
            // constraint clauses start there.
            for (; c != null && c.getType() == COLUMN; c = c.getNextSibling()) {
                AST fieldName = c.getFirstChild();
                TypeRead type = fieldType(fieldName.getNextSibling());
                fields.add(new Schema.Field(fieldName.getText(), type.type));
                // Nodes left after a column's type are key markers. Each is paired with its column
                // so the key can be built once the whole schema exists.
                for (AST k = type.next; k != null; k = k.getNextSibling())
                    columnKeys.add(new AST[] {fieldName, k});
            }
            schema = SSQLUtil.newSchema(def, null, fields, null);
            constraints = c;
        } else {
            schema = schema(def, null);
            constraints = def.getNextSibling();
        }
        IndexImpl primary = null;
        List<TableIndex> keys = new ArrayList<TableIndex>();
        // Column markers are turned into keys before constraint clauses. Two column markers, or a
        // marker plus a PRIMARY KEY clause, raise the only-one-PRIMARY-KEY error.
        for (AST[] k : columnKeys) {
            // PRIMARY(KEY [USING(type)]) after a column: the column is the primary key
            if (primary != null)
                throw new SSQLException("A table has only one PRIMARY KEY", k[1]);
            // Inside PRIMARY(KEY [USING(type)]), the second child is the USING node, or null when
            // no index type was given, which gives a BTREE index.
            primary = key(schema, 0, Collections.singletonList(k[0]), k[1].getFirstChild().getNextSibling(), k[1]);
        }
        for (AST c = constraints; c != null; c = c.getNextSibling()) {
            // Constraint nodes other than key clauses are skipped.
            if (c.getType() != PRIMARY && c.getType() != SECONDARY)
                continue;
            List<AST> fields = new ArrayList<AST>();
            // Field names start two nodes after PRIMARY or SECONDARY. Identifiers are collected up
            // to the first non-identifier, which is taken as the USING clause when it is one.
            AST f = c.getNextSibling().getNextSibling();
            for (; f != null && f.getType() == IDENTIFIER; f = f.getNextSibling())
                fields.add(f);
            AST using = f != null && f.getType() == USING ? f : null;
            if (c.getType() == SECONDARY) {
                // Secondary keys are numbered 1, 2, ... in the order written, because keys.size()
                // is read before each add.
                keys.add(key(schema, keys.size() + 1, fields, using, c));
            } else if (primary != null) {
                throw new SSQLException("A table has only one PRIMARY KEY", c);
            } else {
                primary = key(schema, 0, fields, using, c);
            }
        }
        if (primary == null)
            throw new SSQLException("A table needs a PRIMARY KEY", def);
        // The primary key goes to the front, so the list position of every key equals its number:
        // 0 for the primary and 1..n for the secondary keys.
        keys.add(0, primary);
        return new SSQLTableDefinition(Loc.wrap(schema, where(def)), keys, params);
    }

    /**
     * @param using USING(type) or null for a BTREE index
     */
    private IndexImpl key(Schema schema, int number, List<AST> fieldNodes, AST using, AST at) throws StreamBaseException {
        // Each key field must exist in the table schema. The fields keep the order in which the
        // key names them.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (AST f : fieldNodes) {
            if (!schema.hasField(f.getText()))
                throw new SSQLException(Msg.format("Key field {0} is not in the table", f.getText()), f);
            fields.add(schema.getField(f.getText()));
        }
        IndexType type = IndexType.BTREE;
        if (using != null) {
            // The type name is matched against the IndexType constants. No match yields null and
            // an Unknown index type error.
            type = Util.extractEnum(IndexType.class, using.getFirstChild().getText());
            if (type == null)
                throw new SSQLException(Msg.format("Unknown index type {0}", using.getFirstChild().getText()), using);
        }
        return new IndexImpl(number, new Schema(null, fields), type, true, where(at));
    }

    // ---------------------------------------------------------------- other statements

    /**
     * DECLARE name type DEFAULT expr [UPDATE FROM (select)].
     */
    private SSQLStatement declare(AST node) throws StreamBaseException {
        // Children: the variable name, its type, then DEFAULT, the initial value, and an optional
        // SELECT that updates the variable.
        AST name = node.getFirstChild();
        TypeRead type = fieldType(name.getNextSibling());
        AST def = type.next;
        // type.next is the DEFAULT node, so the initial value starts right after it. It is parsed
        // in a fresh context without stream fields.
        CExpr init = parse(app.newExprContext(), def.getNextSibling(), "initial value of " + name.getText());
        SSQLExpression update = null;
        // skipExpr moves past the initial value. Any SELECT after it becomes the update
        // expression, and if there are several, the last one wins.
        for (AST u = ExprUtil.skipExpr(def.getNextSibling()); u != null; u = u.getNextSibling()) {
            if (u.getType() == SELECT)
                update = expression(u);
        }
        return new SSQLDeclareVariable(new Schema.Field(name.getText(), type.type), init, update, where(name));
    }

    /**
     * UPDATE name FROM (select).
     */
    private SSQLStatement updateVariable(AST node) throws StreamBaseException {
        AST name = node.getNextSibling();
        AST select = name;
        // The name is followed by the FROM keyword and bracket nodes. The scan takes the first
        // SELECT sibling as the query.
        while (select.getType() != SELECT)
            select = select.getNextSibling();
        return new SSQLUpdateVariable(name.getText(), expression(select)).setLocationFrom(name);
    }

    private SSQLStatement importStatement(final AST node) throws StreamBaseException {
        AST c = node.getFirstChild();
        LocatedString item = null;
        LocatedString prefix = null;
        LocatedString suffix = null;
        // Forms handled: [PREFIX] * [SUFFIX] FROM module [AS ...], or item FROM module [AS alias].
        // After this step c points at the item or the star.
        if (c.getType() == PREFIX) {
            prefix = LocUtil.wrap(c);
            c = c.getNextSibling();
        }
        // A star imports everything. Otherwise the node is a single item, and only a single item
        // can be given an alias.
        if (c.getType() == TIMES || c.getType() == STAR) {
            c = c.getNextSibling();
            if (c.getType() == SUFFIX) {
                suffix = LocUtil.wrap(c);
                c = c.getNextSibling();
            }
        } else {
            item = LocUtil.wrap(c);
            c = c.getNextSibling();
        }
        // c now points at FROM, so the module name is the next node, and any AS clause is the node
        // after that.
        final LocatedString from = moduleName(c.getNextSibling());
        LocatedString alias = null;
        AST as = c.getNextSibling().getNextSibling();
        if (as != null && as.getType() == AS) {
            AST a = as.getNextSibling();
            // For a single item, AS gives its alias. For a star, AS may instead give a PREFIX, and
            // a SUFFIX anywhere after AS replaces one given earlier.
            if (item != null)
                alias = LocUtil.wrap(a);
            else if (a.getType() == PREFIX)
                prefix = LocUtil.wrap(a);
            for (AST s = a; s != null; s = s.getNextSibling()) {
                if (s.getType() == SUFFIX)
                    suffix = LocUtil.wrap(s);
            }
        }
        // Final copies for the anonymous statement, because the locals above are reassigned.
        final LocatedString theItem = item, theAlias = alias, thePrefix = prefix, theSuffix = suffix;
        return new SSQLStatement() {
            @Override
            public void modifyApp(SSQLApplication app) throws StreamBaseException {
                // The module is resolved only when modifyApp runs, against the application's
                // module parse context, and not while the tree is walked.
                App fromApp = app.getAppParseContext().resolveModuleForImport(from, app.getModuleParseContext(), null);
                if (theItem != null)
                    app.importOneThing(fromApp, theItem, theAlias, from);
                else
                    app.importEverything(fromApp, thePrefix, theSuffix, from, false);
            }
        }.setLocationFrom(node);
    }

    private SSQLStatement implementsStatement(AST node) throws StreamBaseException {
        // The interface module is named as a quoted string or an identifier, and it is resolved in
        // modifyApp.
        final LocatedString name = moduleName(node.getFirstChild());
        return new SSQLStatement() {
            @Override
            public void modifyApp(SSQLApplication app) throws StreamBaseException {
                App iface = app.getAppParseContext().resolveModuleForImplement(name, app.getModuleParseContext(), null);
                app.implementsInterface(iface, name, app.getModuleParseContext());
            }
        }.setLocationFrom(node);
    }

    /**
     * APPLY [PARALLEL ...] MODULE name [AS alias] [(params)] [FROM inner = outer [USING dispatch
     * [ON expr]], ...] [INTO outer = inner, ...], or APPLY [PARALLEL ...] JAVA 'class' [AS alias]
     * [(params)] [FROM stream, ...] [INTO stream, ...].
     */
    private SSQLStatement apply(AST node) throws StreamBaseException {
        AST c = node.getFirstChild();
        // A descriptor located at APPLY is the default. Each PARALLEL clause replaces it with the
        // clause's own descriptor.
        ModuleDispatchDescriptor mdd = new ModuleDispatchDescriptor(where(node));
        LocatedString alias = null;
        for (; c.getType() == PARALLEL || c.getType() == USING; c = c.getNextSibling()) {
            SSQLParallelClause parallel = parallel(c);
            mdd = parallel.getDispatchDescriptor();
            // A bracketed name in PARALLEL sets the alias. A later AS clause replaces it.
            if (parallel.getName() != null)
                alias = LocatedString.wrap(parallel.getName(), where(c.getFirstChild()));
        }
        // The keyword after PARALLEL is compared without regard to case. Any keyword other than
        // module treats the next node as a class or file reference instead of a module name.
        boolean module = c.getText().equalsIgnoreCase("module");
        AST file = c.getNextSibling();
        // Starts as an empty list so that createStatement never receives null when no parameters
        // are written.
        SSQLParameterList params = new SSQLParameterList(new ArrayList<SSQLParameterPair>(), where(node));
        List<LocatedString> from = new ArrayList<LocatedString>();
        List<LocatedString> into = new ArrayList<LocatedString>();
        for (AST o = file.getNextSibling(); o != null; o = o.getNextSibling()) {
            switch (o.getType()) {
            case AS:
                o = o.getNextSibling();
                alias = LocUtil.wrap(o);
                break;
            case LPAREN:
                params = parameters(o);
                break;
            case FROM:
                for (AST b : groups(o.getFirstChild())) {
                    if (!module) {
                        from.add(LocUtil.wrap(b));
                        continue;
                    }
                    // inner [= outer [USING dispatch [ON expr]]]
                    AST outer = isEnd(b.getNextSibling()) ? b : b.getNextSibling().getNextSibling();
                    // The dispatch style defaults to an empty string located at the inner name. It
                    // changes only when USING is given.
                    LocatedString dispatch = LocatedString.wrap("", where(b));
                    SBExpr on = null;
                    AST d = outer.getNextSibling();
                    if (!isEnd(d) && d.getType() == USING) {
                        dispatch = LocUtil.wrap(d.getNextSibling());
                        d = d.getNextSibling().getNextSibling();
                    }
                    // ON expr is read only after the optional USING, and is kept unbound.
                    if (!isEnd(d) && d.getType() == ON)
                        on = unbound(d.getNextSibling());
                    SSQLUtil.applyFromPairHelper(app, mdd, dispatch, LocUtil.wrap(outer), LocUtil.wrap(b), on, true);
                }
                break;
            case INTO:
                for (AST b : groups(o.getFirstChild())) {
                    if (!module) {
                        into.add(LocUtil.wrap(b));
                        continue;
                    }
                    // outer [= inner]
                    AST inner = isEnd(b.getNextSibling()) ? b : b.getNextSibling().getNextSibling();
                    mdd.addPort(new ModuleDispatchDescriptor.BasicOutputStreamDispatch(LocUtil.wrap(b), LocUtil.wrap(inner)));
                }
                break;
            default:
                // Options other than AS, a parameter list, FROM and INTO are rejected.
                throw new SSQLException(Msg.format("{0} is not supported in APPLY", o.getText()), o);
            }
        }
        // The keyword text is passed on along with the target. A module target goes through
        // moduleName so that a quoted file name is unquoted.
        return SSQLApply.createStatement(app, node, mdd, c.getText(), module ? moduleName(file) : LocUtil.wrap(file),
                alias, params, from, into);
    }

    /**
     * APPLY_JDBC(APPLY([PARALLEL ...]), data-source 'sql' [schema] [SELECT targets] FROM stream
     * INTO stream): the PARALLEL clause is both the APPLY node's child and its next sibling.
     */
    private SSQLStatement applyJdbc(AST node) throws StreamBaseException {
        AST apply = node.getFirstChild();
        ModuleDispatchDescriptor mdd = new ModuleDispatchDescriptor(where(node));
        // Clauses attached as children of the APPLY node set the descriptor, and the last one
        // wins.
        for (AST c = apply.getFirstChild(); c != null && (c.getType() == PARALLEL || c.getType() == USING); c = c.getNextSibling())
            mdd = parallel(c).getDispatchDescriptor();
        AST dataSource = apply.getNextSibling();
        // The same clauses also appear as siblings, so they are skipped to reach the data source
        // node.
        while (dataSource.getType() == PARALLEL || dataSource.getType() == USING)
            dataSource = dataSource.getNextSibling();
        AST sql = dataSource.getNextSibling();
        Schema schema = null;
        TargetList targets = null;
        SSQLStream from = null;
        String into = null;
        for (AST o = sql.getNextSibling(); o != null; o = o.getNextSibling()) {
            switch (o.getType()) {
            case IDENTIFIER:
            case SCHEMA_DEFINITION:
                schema = schema(o, null);
                break;
            // The SELECT keyword is a separate node, and the target list node follows it. o is
            // moved onto that node.
            case SELECT:
                o = o.getNextSibling();
                targets = targetList(o);
                break;
            case FROM:
            case INTO:
                // FROM and INTO each take exactly one stream. A second child means a
                // comma-separated list, which is refused.
                if (o.getFirstChild().getNextSibling() != null)
                    throw new SSQLException(Msg.format("APPLY JDBC takes one stream in {0}", o.getText()), o);
                if (o.getType() == FROM)
                    from = streamNamed(o.getFirstChild(), null);
                else
                    into = o.getFirstChild().getText();
                break;
            default:
                throw unexpected(o);
            }
        }
        // Both streams are required. The INTO stream is kept as a name here and is not resolved.
        if (from == null || into == null)
            throw new SSQLException("APPLY JDBC needs FROM and INTO streams", node);
        // The SQL text is a quoted literal, so the quotes are removed before it is passed on.
        return new SSQLApplyJDBCStatement(node, mdd, dataSource.getText(), Util.unquote(sql.getText()), from, into, schema, targets);
    }

    /**
     * PARALLEL([LBRACKET(name)] [count [BY expr]]): the instances the applied module or operator
     * runs in. A USING clause (queue settings) is not supported.
     */
    private SSQLParallelClause parallel(AST node) throws StreamBaseException {
        // USING clauses reach this method through the APPLY loops, and this is where they are
        // rejected.
        if (node.getType() != PARALLEL)
            throw new SSQLException("USING is not supported in APPLY", node);
        SSQLParallelClause ret = new SSQLParallelClause();
        ret.setLocation(where(node));
        for (AST c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getType() == LBRACKET) {
                ret.setName(c.getFirstChild().getText());
            } else if (c.getType() == INTEGER) {
                // The instance count is parsed from the INTEGER node and may be given without a
                // name or a key.
                ret.setDataParallelCount(SSQLUtil.parseInt(c));
            } else if (c.getType() == BY) {
                // BY stores the key expression's string form with its location. The loop stops
                // there, so the nodes of that expression are not read as options.
                ret.setDataParallelKey(LocatedString.wrap(unbound(c.getNextSibling()).getStringRep(), where(c.getNextSibling())));
                break;
            }
        }
        return ret;
    }

    /**
     * @return the first node of each part of a chain separated by COMMA nodes
     */
    private static List<AST> groups(AST first) {
        // The first node is always added, even when it is null. Each COMMA then adds the node
        // after it, so a, COMMA, b, EQ, c yields [a, b].
        List<AST> ret = new ArrayList<AST>();
        ret.add(first);
        for (AST c = first; c != null; c = c.getNextSibling()) {
            if (c.getType() == COMMA)
                ret.add(c.getNextSibling());
        }
        return ret;
    }

    private static boolean isEnd(AST node) {
        // A group ends at the end of the chain or at the comma before the next group.
        return node == null || node.getType() == COMMA;
    }

    // ---------------------------------------------------------------- table modification

    /**
     * INSERT/REPLACE INTO table [(columns)] select, UPDATE table USING source SET ... WHERE,
     * DELETE FROM table USING source WHERE, TRUNCATE table USING source.
     */
    private SSQLStatement tableModify(AST node) throws StreamBaseException {
        return tableModifyStatement(node);
    }

    /**
     * The first child names the table, which must exist for app.getTable to resolve it. The
     * returning context is filled per case for a RETURNING clause.
     */
    private SSQLTableModifyStatement tableModifyStatement(AST node) throws StreamBaseException {
        AST tableName = node.getFirstChild();
        SSQLTable table = new SSQLTable(app.getTable(tableName), null, where(tableName));
        ExprContext returning = app.newExprContext();
        switch (node.getType()) {
        case INSERT:
        case REPLACE: {
            List<String> columns = new ArrayList<String>();
            AST c = tableName.getNextSibling();
            // The optional column list limits which table columns the SELECT fills. Without one,
            // the list stays empty.
            if (c.getType() == COLUMN_LIST) {
                for (AST f = c.getFirstChild(); f != null; f = f.getNextSibling())
                    columns.add(f.getText());
                c = c.getNextSibling();
            }
            SSQLExpression input = expression(c);
            // Only a SELECT-shaped expression may feed INSERT or REPLACE; a bare stream counts,
            // since expression() turns it into a select.
            if (!(input instanceof SSQLAbstractSelect))
                throw new SSQLException("INSERT needs a SELECT", c);
            // The ON DUPLICATE set list is parsed in its own context, which replaceOrInsert sets
            // up, and not in the returning context.
            ExprContext updateCtxt = app.newExprContext();
            SSQLAbstractInsertStatement ret = SSQLUtil.replaceOrInsert(node.getType() == REPLACE, table, columns,
                    (SSQLAbstractSelect) input, returning, updateCtxt, node);
            AST dup = c.getNextSibling();
            // A node after the SELECT is the duplicate-key clause. It applies only when
            // replaceOrInsert returned an insert statement.
            if (dup != null && ret instanceof SSQLInsertStatement) {
                List<TargetedSimpleExpr> sets = setList(updateCtxt, dup.getFirstChild());
                SSQLUpdateSetList.checkSetList(table, sets);
                ((SSQLInsertStatement) ret).onDuplicateUpdate(sets);
            }
            return ret;
        }
        case UPDATE: {
            // USING sits between the table and the source, hence the two steps. The SET node
            // follows the source, and the WHERE node follows SET.
            SSQLStream source = streamOrSubquery(tableName.getNextSibling().getNextSibling());
            // The SET values and the WHERE condition see the fields of both the table and the
            // source.
            ExprContext ctxt = tableContext(table, source);
            AST set = tableName.getNextSibling().getNextSibling().getNextSibling();
            AST whereNode = set.getNextSibling();
            // RETURNING sees the same two inputs as the SET list.
            addTableRefs(returning, table, source);
            List<TargetedSimpleExpr> sets = setList(ctxt, set.getFirstChild());
            SSQLUpdateSetList.checkSetList(table, sets);
            SSQLUpdateStatement ret = new SSQLUpdateStatement(table, source, returning, sets,
                    predicate(ctxt, whereNode.getFirstChild()));
            ret.setLocationFrom(node);
            return ret;
        }
        case DELETE: {
            SSQLStream source = streamOrSubquery(tableName.getNextSibling().getNextSibling());
            ExprContext ctxt = tableContext(table, source);
            CExpr cond = null;
            CExpr limit = null;
            OrderDefinition order = OrderDefinition.NONE;
            // Options after the source may come in any order. If an option is given twice, the
            // later one replaces the earlier.
            for (AST o = tableName.getNextSibling().getNextSibling().getNextSibling(); o != null; o = o.getNextSibling()) {
                if (o.getType() == WHERE)
                    cond = predicate(ctxt, o.getFirstChild());
                else if (o.getType() == ORDER)
                    order = orderBy(o, table);
                else if (o.getType() == LIMIT)
                    limit = parse(ctxt, o.getFirstChild(), "limit");
            }
            addTableRefs(returning, table, source);
            SSQLDeleteStatement ret = new SSQLDeleteStatement(table, source, returning, cond, order, limit);
            ret.setLocationFrom(node);
            return ret;
        }
        case TRUNCATE: {
            SSQLStream source = streamOrSubquery(tableName.getNextSibling().getNextSibling());
            addTableRefs(returning, table, source);
            SSQLTruncateStatement ret = new SSQLTruncateStatement(table, source, returning);
            ret.setLocationFrom(node);
            return ret;
        }
        default:
            throw unexpected(node);
        }
    }

    /**
     * ORDER(field([qualified-field] [ASC|DESC])...): a field of the table, or a metadata field.
     */
    private static OrderDefinition orderBy(AST order, SSQLTable table) {
        // Each child is a field, with an optional qualifying identifier and an optional DESC as
        // its children. The default direction is ascending.
        List<OrderDefinition.OrderElement> elements = new ArrayList<OrderDefinition.OrderElement>();
        for (AST f = order.getFirstChild(); f != null; f = f.getNextSibling()) {
            String field = f.getText();
            Direction direction = Direction.ASCENDING;
            for (AST c = f.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getType() == DESC)
                    direction = Direction.DESCENDING;
                else if (c.getType() == IDENTIFIER)
                    field = f.getText().equals(table.getName()) ? c.getText() : f.getText() + "." + c.getText();
            }
            elements.add(new OrderDefinition.OrderElement(field, direction));
        }
        return new OrderDefinition(elements.toArray(new OrderDefinition.OrderElement[elements.size()]));
    }

    private ExprContext tableContext(SSQLTable table, SSQLStream source) {
        ExprContext ctxt = app.newExprContext();
        addTableRefs(ctxt, table, source);
        return ctxt;
    }

    /**
     * The table's fields are added before the source's, for both the statement context and the
     * returning context.
     */
    private static void addTableRefs(ExprContext ctxt, SSQLTable table, SSQLStream source) {
        ctxt.addFieldReferences(table);
        ctxt.addFieldReferences(source);
    }

    /**
     * The SET list of an UPDATE: EQ1(field, expr) nodes.
     */
    private List<TargetedSimpleExpr> setList(ExprContext ctxt, AST first) throws StreamBaseException {
        List<TargetedSimpleExpr> ret = new ArrayList<TargetedSimpleExpr>();
        for (AST e = first; e != null; e = e.getNextSibling()) {
            // Nodes other than EQ1, such as commas between assignments, are skipped.
            if (e.getType() != EQ1)
                continue;
            AST field = e.getFirstChild();
            // Each value is parsed in ctxt and targeted at its field by name. Whether the field
            // belongs to the table is left to checkSetList.
            ret.add(parse(ctxt, field.getNextSibling(), "value of " + field.getText()).createNamedSimpleExpr(LocUtil.wrap(field)));
        }
        return ret;
    }

    // ---------------------------------------------------------------- stream expressions

    private SSQLExpression expression(AST e) throws StreamBaseException {
        SSQLExpression ret;
        switch (e.getType()) {
        case SELECT:
            ret = select(e);
            break;
        case SELECT_WITH_TABLE:
            ret = selectWithTable(e);
            break;
        case SELECT_WITH_TUPLE_JOIN:
            ret = tupleJoin(e);
            break;
        case SELECT_WITH_PATTERN:
            ret = patternSelect(e);
            break;
        case VJOIN:
            ret = valueJoin(e);
            break;
        case GATHER:
            ret = gather(e);
            break;
        // A bare stream name is treated as SELECT * from that stream.
        case IDENTIFIER: {
            // a stream by itself: all of its fields
            SSQLStream stream = streamNamed(e, null);
            ExprContext ctxt = app.newExprContext();
            ctxt.addFieldReferences(stream);
            ret = new SSQLSelectExpr(app, stream, ctxt, starTargets(), null);
            break;
        }
        case UNION:
            // Each operand may be a stream name or any nested expression, which is wrapped as a
            // subquery.
            ret = new SSQLUnionExpression(unionOperand(e.getFirstChild()), unionOperand(e.getFirstChild().getNextSibling()));
            break;
        case MERGE: {
            List<SSQLStream> inputs = new ArrayList<SSQLStream>();
            AST c = e.getFirstChild();
            // Every child before USING is an input. The merge field follows USING, and an optional
            // GROUP node after it supplies the group names.
            for (; c.getType() != USING; c = c.getNextSibling())
                inputs.add(streamOrSubquery(c));
            AST field = c.getNextSibling();
            ret = new SSQLMergeExpression(inputs, LocUtil.wrap(field), groupNames(field.getNextSibling()));
            break;
        }
        case LOCK:
        case UNLOCK: {
            // LOCK(lockset, source, key...)
            AST lockset = e.getFirstChild();
            SSQLStream source = streamOrSubquery(lockset.getNextSibling());
            ExprContext ctxt = app.newExprContext();
            ctxt.addFieldReferences(source);
            // The key expressions follow the source. The lockset is looked up by the first child
            // and must exist.
            List<CExpr> keys = exprs(ctxt, lockset.getNextSibling().getNextSibling(), "lock key");
            if (e.getType() == LOCK) {
                SSQLLockExpression lock = new SSQLLockExpression(source, app.getLockset(lockset));
                for (CExpr k : keys)
                    lock.addKey(k);
                ret = lock;
            } else {
                SSQLUnlockExpression unlock = new SSQLUnlockExpression(source, app.getLockset(lockset));
                for (CExpr k : keys)
                    unlock.addKey(k);
                ret = unlock;
            }
            break;
        }
        case BSORT: {
            AST c = e.getFirstChild();
            SSQLStream source = streamOrSubquery(c);
            ExprContext ctxt = app.newExprContext();
            ctxt.addFieldReferences(source);
            AST on = c.getNextSibling();
            // The ordering expression comes first, and skipExpr gives the node after it, which is
            // the size node. The size node is passed on unparsed.
            AST size = ExprUtil.skipExpr(on);
            boolean byValue = true;
            ArrayList<Object> groups = new ArrayList<Object>();
            for (AST o = size.getNextSibling(); o != null; o = o.getNextSibling()) {
                // TUPLES switches from value-based to count-based sorting. GROUP clauses add their
                // expressions, all parsed against the source's fields.
                if (o.getType() == TUPLES)
                    byValue = false;
                else if (o.getType() == GROUP)
                    groups.addAll(groupExprs(ctxt, o));
            }
            ret = new SSQLBSortExpression(source, parse(ctxt, on, "bsort order"), size, byValue, groups);
            break;
        }
        case HEARTBEAT: {
            AST source = e.getFirstChild();
            // One keyword node separates the source from the field name. EVERY and SLACK each take
            // the expression in the next sibling.
            AST field = source.getNextSibling().getNextSibling();
            SBExpr period = null;
            SBExpr slack = null;
            for (AST o = field.getNextSibling(); o != null; o = o.getNextSibling()) {
                if (o.getType() == EVERY)
                    period = unbound(o.getNextSibling());
                else if (o.getType() == SLACK)
                    slack = unbound(o.getNextSibling());
            }
            // The source is built by a recursive call to expression, so any stream expression can
            // be given a heartbeat.
            ret = new SSQLHeartbeatExpression(app, expression(source), field, period, slack);
            break;
        }
        case ARROW:
            ret = arrow(e);
            break;
        case CREATE: {
            AST kind = e.getFirstChild();
            Module.Scope scope = null;
            while (kind.getType() == PUBLIC || kind.getType() == PRIVATE) {
                scope = scope(kind);
                kind = kind.getNextSibling();
            }
            AST name = kind.getNextSibling().getNextSibling();
            // Only CREATE INPUT STREAM may appear inside an expression. The name comes two nodes
            // after INPUT.
            if (kind.getType() != INPUT)
                throw unexpected(kind);
            ret = new SSQLCreateInputStream(LocUtil.wrap(name), schema(name.getNextSibling(), null), scope);
            break;
        }
        case RETURNING: {
            // RETURNING wraps a table change: its target list is bound in the statement's own
            // expression context, and the statement is turned into a stream expression.
            SSQLTableModifyStatement stmt = tableModifyStatement(e.getFirstChild());
            List<TargetedExpr> targets = targetList(e.getFirstChild().getNextSibling()).bindExprs(stmt.getExprContext(), null);
            ret = stmt.makeExpression(stmt.preserveInputs(targets));
            break;
        }
        default:
            throw unexpected(e);
        }
        // Builders that set no location get the expression node's location, so every result
        // carries one.
        if (!ret.hasLocation())
            ret.setLocationFrom(e);
        return ret;
    }

    private SSQLStream unionOperand(AST e) throws StreamBaseException {
        // A name is looked up as a stream. Anything else becomes an unaliased subquery.
        return e.getType() == IDENTIFIER ? streamOrSubquery(e) : new SSQLStreamSubQuery(expression(e), null);
    }

    /**
     * source => SELECT targets [WHERE expr]: the select reads the source's output.
     */
    private SSQLExpression arrow(AST e) throws StreamBaseException {
        SSQLExpression source = expression(e.getFirstChild());
        AST select = e.getFirstChild().getNextSibling();
        if (select.getType() != SELECT)
            throw unexpected(select);
        // The source's output is routed through an anonymous stream that has the source's output
        // schema. The consumer's fields and WHERE clause are resolved against that stream.
        Stream inter = app.createAnonymousStream("arrow", where(e));
        inter.setSchema(source.getOutputSchema());
        ExprContext ctxt = app.newExprContext();
        ctxt.addFieldReferences(inter);
        AST tl = select.getFirstChild();
        CExpr cond = null;
        // Only WHERE is read from the SELECT's other children. Any other clause is ignored here.
        for (AST o = tl.getNextSibling(); o != null; o = o.getNextSibling()) {
            if (o.getType() == WHERE)
                cond = predicate(ctxt, o.getFirstChild());
        }
        SSQLSelectConsumer consumer = new SSQLSelectConsumer(ctxt, targetList(tl), cond);
        consumer.setLocation(select);
        return new SSQLArrowExpr(source, inter, consumer);
    }

    /**
     * SELECT over one stream: SOURCE with TARGET_LIST and WHERE, SOURCE_WITH_WINDOW_DECL with
     * GROUP BY and HAVING for an aggregate, or SOURCE with FOREACH list AS name for an iteration
     * over a list.
     */
    private SSQLExpression select(AST e) throws StreamBaseException {
        AST source = null;
        AST tl = null;
        AST whereNode = null;
        AST group = null;
        AST having = null;
        AST foreach = null;
        // Each clause kind is remembered by node. If one is repeated, the later node wins, and
        // unknown clauses are rejected.
        for (AST c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            switch (c.getType()) {
            case SOURCE:
            case SOURCE_WITH_WINDOW_DECL:
                source = c;
                break;
            case TARGET_LIST:
                tl = c;
                break;
            case WHERE:
                whereNode = c;
                break;
            case GROUP:
                group = c;
                break;
            case HAVING:
                having = c;
                break;
            case FOREACH:
                foreach = c;
                break;
            default:
                throw new SSQLException(Msg.format("{0} is not supported in this SELECT", c.getText()), c);
            }
        }
        // A windowed source without FOREACH is an aggregate select. FOREACH with a window is
        // refused next.
        if (source.getType() == SOURCE_WITH_WINDOW_DECL && foreach == null)
            return windowedSelect(e, source, tl, whereNode, group, having);
        if (source.getType() == SOURCE_WITH_WINDOW_DECL)
            throw new SSQLException("FOREACH takes a stream without a window", source);
        // Outside the windowed path, GROUP BY and HAVING have nothing to group over.
        if (group != null || having != null)
            throw new SSQLException("GROUP BY and HAVING need a window", group != null ? group : having);
        SSQLStream stream = streamOrSubquery(source);
        ExprContext ctxt = app.newExprContext();
        ctxt.addFieldReferences(stream);
        if (foreach == null) {
            CExpr cond = whereNode == null ? null : predicate(ctxt, whereNode.getFirstChild());
            return new SSQLSelectExpr(app, stream, ctxt, targetList(tl), cond).setLocationFrom(e);
        }
        // FOREACH(list, AS, name): the where clause and the targets see each element as name
        AST list = foreach.getFirstChild();
        // The list is parsed before the element name is injected, so the list expression cannot
        // refer to that name, while the WHERE clause and the targets parsed after the injection
        // can.
        CExpr listExpr = parse(ctxt, list, "foreach list");
        // The node after the list expression is AS, and the element name follows it.
        String name = ExprUtil.skipExpr(list).getNextSibling().getText();
        IterateOpTypechecker.injectEachItemIntoExprContext("iterate", ctxt, listExpr, listExpr.toString(), name);
        CExpr cond = whereNode == null ? null : predicate(ctxt, whereNode.getFirstChild());
        return new SSQLSelectForeach(app, stream, ctxt, targetList(tl), listExpr, name, cond).setLocationFrom(e);
    }

    private SSQLExpression windowedSelect(AST e, AST source, AST tl, AST whereNode, AST group, AST having)
            throws StreamBaseException {
        SSQLWinSourceDecl decl = winSourceDecl(source);
        SSQLStream stream = decl.stream;
        // The GROUP BY expressions and the WHERE clause share one context that holds the stream's
        // fields.
        ExprContext groupCtxt = app.newExprContext();
        groupCtxt.addFieldReferences(stream);
        List<CExpr> groupBy = group == null ? new ArrayList<CExpr>() : groupExprs(groupCtxt, group);
        SSQLSelectWithWindowExpr ret = new SSQLSelectWithWindowExpr(app, decl, stream, groupBy);
        if (whereNode != null)
            ret.setWhere(parse(groupCtxt, whereNode.getFirstChild(), "where clause"));
        // Targets are bound in a separate aggregate context that the select sets up, so aggregate
        // functions resolve there.
        AggregateContext aggCtxt = new AggregateContext(app.newExprContext());
        aggCtxt.addFieldReferences(stream);
        ret.setupAggregateContext(aggCtxt);
        ret.setTargetList(targetList(tl), aggCtxt);
        if (having != null) {
            // HAVING gets a context the select prepares, so it is parsed against the select's own
            // setup.
            ExprContext havingCtxt = app.newExprContext();
            ret.setupHavingContext(havingCtxt);
            ret.setHaving(parse(havingCtxt, having.getFirstChild(), "having clause"));
        }
        return ret;
    }

    /**
     * A SOURCE without windows, or a SOURCE_WITH_WINDOW_DECL: [alias] AS source name window [,
     * window]..., where the parser named the first window and each window is a declaration or
     * the name of a CREATE WINDOW.
     */
    private SSQLWinSourceDecl winSourceDecl(AST source) throws StreamBaseException {
        SSQLStream stream = streamOrSubquery(source);
        // A plain SOURCE yields a declaration without windows.
        if (source.getType() != SOURCE_WITH_WINDOW_DECL)
            return new SSQLWinSourceDecl(stream, app);
        // The node after the source name is the name the parser gave the first window, and the
        // window groups start after it.
        AST name = sourceName(source).getNextSibling();
        List<SSQLCreateWindow> windows = new ArrayList<SSQLCreateWindow>();
        for (AST first : groups(name.getNextSibling())) {
            // An identifier alone in a group refers to a window made by CREATE WINDOW. Any other
            // node after it in that group is rejected.
            if (first.getType() == IDENTIFIER) {
                if (!isEnd(first.getNextSibling()))
                    throw unexpected(first.getNextSibling());
                windows.add(new SSQLCreateWindow(app, LocUtil.wrap(first)));
            } else {
                AST at = windows.isEmpty() ? name : first;
                // The first inline window takes the parser's name and is located there. Each later
                // one gets a generated name located at its own first node.
                windows.add(window(at, windows.isEmpty() ? LocUtil.wrap(name) : app.genName("window", where(first)), first));
            }
        }
        return new SSQLWinSourceDecl(stream, windows);
    }

    /**
     * [SIZE n [ADVANCE m]] (TUPLES | TIME | ON field | PREDICATE (OPEN|CLOSE|EMIT) ON expr...)
     * [PARTIAL [TRUE|FALSE]] [PARTITION BY field, ...] [VALID ALWAYS | VALID EVERY n | VALID ON
     * expr] [OFFSET n] [TIMEOUT n], up to the next COMMA.
     *
     * @param at the node the window is located at
     */
    private SSQLCreateWindow window(AST at, LocatedString name, AST first) throws StreamBaseException {
        SBExpr size = null;
        SBExpr advance = null;
        WindowTypes type = null;
        AST typeNode = first;
        LocatedString onField = null;
        Boolean partial = null;
        List<LocatedString> partition = new ArrayList<LocatedString>();
        SBExpr open = null;
        SBExpr close = null;
        SBExpr emit = null;
        SBExpr offset = null;
        LocatedString timeout = null;
        boolean validAlways = false;
        SBExpr every = null;
        // The window options run until the comma that starts the next window or the end of the
        // chain.
        for (AST c = first; !isEnd(c); c = c.getNextSibling()) {
            switch (c.getType()) {
            case SIZE:
                size = unbound(c.getNextSibling());
                // skipTo leaves c on the last node of the expression, so the loop's step lands on
                // the option after it.
                c = skipTo(c.getNextSibling());
                break;
            case ADVANCE:
                advance = unbound(c.getNextSibling());
                c = skipTo(c.getNextSibling());
                break;
            case TUPLES:
                type = WindowTypes.TUPLE;
                typeNode = c;
                break;
            case TIME:
                type = WindowTypes.TIME;
                typeNode = c;
                break;
            // ON field makes a value window keyed on the field that follows, and c moves onto that
            // field.
            case ON:
                type = WindowTypes.VALUE;
                typeNode = c;
                c = c.getNextSibling();
                onField = LocUtil.wrap(c);
                break;
            case PREDICATE:
                type = WindowTypes.PREDICATE;
                typeNode = c;
                break;
            case OPEN:
            case CLOSE:
            case EMIT: {
                // keyword ON expr
                if ((c.getType() == OPEN ? open : c.getType() == CLOSE ? close : emit) != null)
                    throw new SSQLException(Msg.format("{0} is given twice in a window", c.getText()), c);
                // The keyword is followed by ON, so the expression starts two nodes later.
                SBExpr expr = unbound(c.getNextSibling().getNextSibling());
                if (c.getType() == OPEN)
                    open = expr;
                else if (c.getType() == CLOSE)
                    close = expr;
                else
                    emit = expr;
                c = skipTo(c.getNextSibling().getNextSibling());
                break;
            }
            case PARTIAL:
                partial = true;
                // PARTIAL alone means true. An explicit TRUE or FALSE after it is consumed.
                if (c.getNextSibling() != null && c.getNextSibling().getType() == TOKEN_FALSE) {
                    partial = false;
                    c = c.getNextSibling();
                } else if (c.getNextSibling() != null && c.getNextSibling().getType() == TOKEN_TRUE) {
                    c = c.getNextSibling();
                }
                break;
            case PARTITION:
                // Every identifier that follows is taken as a partition field, stopping at the
                // first non-identifier.
                while (c.getNextSibling() != null && c.getNextSibling().getType() == IDENTIFIER) {
                    c = c.getNextSibling();
                    partition.add(LocUtil.wrap(c));
                }
                break;
            case VALID:
                // c moves onto the word after VALID: ALWAYS, EVERY, or otherwise ON, with the
                // expression in the following node.
                c = c.getNextSibling();
                if (c.getType() == ALWAYS) {
                    validAlways = true;
                } else if (c.getType() == EVERY) {
                    every = unbound(c.getNextSibling());
                    c = skipTo(c.getNextSibling());
                } else {
                    // VALID ON expr: emit when expr holds
                    if (emit != null)
                        throw new SSQLException("VALID ON and EMIT are both given in a window", c);
                    emit = unbound(c.getNextSibling());
                    c = skipTo(c.getNextSibling());
                }
                break;
            case OFFSET:
                offset = unbound(c.getNextSibling());
                c = skipTo(c.getNextSibling());
                break;
            case TIMEOUT:
                timeout = LocatedString.wrap(unbound(c.getNextSibling()).getStringRep(), where(c.getNextSibling()));
                c = skipTo(c.getNextSibling());
                break;
            default:
                throw new SSQLException(Msg.format("{0} is not supported in a window", c.getText()), c);
            }
        }
        // A window must have a type. SIZE or ADVANCE alone does not give one.
        if (type == null)
            throw new SSQLException("Specify TIME, TUPLES, or ON field in windows", first);
        // Options that were not written are left unset on the window.
        SSQLCreateWindow ret = new SSQLCreateWindow(app, name, Loc.wrap(type, where(typeNode)), size, advance, partial);
        if (onField != null)
            ret.setByValueField(onField);
        for (LocatedString p : partition)
            ret.addPartitionAttribute(p);
        if (open != null)
            ret.setOpen(open);
        if (close != null)
            ret.setClose(close);
        if (emit != null)
            ret.setEmitPredicate(emit);
        if (offset != null)
            ret.setOffset(offset);
        if (timeout != null)
            ret.setTimeout(timeout);
        if (validAlways)
            ret.setValidAlways(true);
        if (every != null)
            ret.setEmitInterval(every);
        ret.setLocationFrom(at);
        return ret;
    }

    /**
     * @return the last node of the expression that starts at ast
     */
    private static AST skipTo(AST ast) throws StreamBaseException {
        // For a single-node expression the result is ast itself. Otherwise the walk stops at the
        // node whose sibling is where skipExpr says the expression ends.
        AST ret = ast;
        AST next = ExprUtil.skipExpr(ast);
        while (ret.getNextSibling() != next)
            ret = ret.getNextSibling();
        return ret;
    }

    /**
     * SELECT_WITH_TABLE: a stream SOURCE and a table SOURCE (OUTER for an outer join).
     */
    private SSQLExpression selectWithTable(AST e) throws StreamBaseException {
        List<AST> sources = new ArrayList<AST>();
        boolean outer = false;
        AST tl = null;
        AST whereNode = null;
        AST group = null;
        AST order = null;
        AST limit = null;
        // Exactly two sources are expected. OUTER marks an outer join, and the remaining clauses
        // are collected by kind.
        for (AST c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            switch (c.getType()) {
            case SOURCE:
            case SOURCE_WITH_WINDOW_DECL:
                sources.add(c);
                break;
            case OUTER:
                outer = true;
                break;
            case TARGET_LIST:
                tl = c;
                break;
            case WHERE:
                whereNode = c;
                break;
            case GROUP:
                group = c;
                break;
            case ORDER:
                order = c;
                break;
            case LIMIT:
                limit = c;
                break;
            default:
                throw new SSQLException(Msg.format("{0} is not supported in this SELECT", c.getText()), c);
            }
        }
        AST streamSource = sources.get(0);
        AST tableSource = sources.get(1);
        // The sources may appear in either order. If the second one does not name a table, the two
        // are swapped.
        if (!isTableSource(tableSource)) {
            streamSource = sources.get(1);
            tableSource = sources.get(0);
        }
        // If neither source names a table, this is a join of two streams, which needs the windowed
        // join form.
        if (!isTableSource(tableSource))
            throw new SSQLException("A join of two streams needs a window on each stream", e);
        if (streamSource.getType() == SOURCE_WITH_WINDOW_DECL)
            throw new SSQLException("A join with a table takes no window", streamSource);
        SSQLStream stream = streamOrSubquery(streamSource);
        AST tableName = sourceName(tableSource);
        // The first child is an alias unless it is AS.
        String tableAlias = tableSource.getFirstChild().getType() == AS ? null : tableSource.getFirstChild().getText();
        SSQLTable table = new SSQLTable(app.getTable(tableName), tableAlias, where(tableName));
        ExprContext ctxt = tableContext(table, stream);
        CExpr cond = whereNode == null ? null : predicate(ctxt, whereNode.getFirstChild());
        // Without GROUP BY, null is passed rather than an empty list.
        ArrayList<CExpr> groupBy = group == null ? null : new ArrayList<CExpr>(groupExprs(ctxt, group));
        CExpr lim = limit == null ? null : parse(ctxt, limit.getFirstChild(), "limit");
        // The targets are bound now, in the context that holds both the table's and the stream's
        // fields.
        List<TargetedExpr> targets = targetList(tl).bindExprs(ctxt, null);
        return new SSQLSelectWithTable(app, stream, table, outer, targets, cond, groupBy,
                order == null ? OrderDefinition.NONE : orderBy(order, table), lim);
    }

    /**
     * @return whether source names a table (or a materialized window) rather than a stream
     */
    private boolean isTableSource(AST source) {
        AST name = sourceName(source);
        // Only a plain SOURCE with an identifier can name a table. That identifier must not be a
        // known stream, so a name used for both a stream and a table counts as a stream.
        return source.getType() == SOURCE && name.getType() == IDENTIFIER && app.getStream(name.getText()) == null;
    }

    /**
     * SELECT_WITH_TUPLE_JOIN(left, right, TARGET_LIST, [WHERE]): two streams, each with a window.
     */
    private SSQLExpression tupleJoin(AST e) throws StreamBaseException {
        // The third child is the target list. An optional WHERE follows it.
        AST tl = e.getFirstChild().getNextSibling().getNextSibling();
        SSQLWinSourceDecl left = winSourceDecl(e.getFirstChild());
        SSQLWinSourceDecl right = winSourceDecl(e.getFirstChild().getNextSibling());
        ExprContext ctxt = app.newExprContext();
        ctxt.addFieldReferences(left.stream);
        ctxt.addFieldReferences(right.stream);
        AST whereNode = tl.getNextSibling();
        CExpr cond = whereNode == null ? null : predicate(ctxt, whereNode.getFirstChild());
        // The conditions and targets see the fields of both streams, and the expression's location
        // spans both sources.
        return new SSQLTjoinExpression(app, ctxt, left, right, cond, targetList(tl), Location.superSet(left, right));
    }

    /**
     * VJOIN(left, right, field, field1, low, field2, high, TARGET_LIST, [AND expr], [timeout]):
     * right.field BETWEEN left.field1 - low AND left.field2 + high.
     */
    private SSQLExpression valueJoin(AST e) throws StreamBaseException {
        // The children come in a fixed order and are read by position. Right-side fields and
        // bounds are passed on as nodes.
        AST l = e.getFirstChild();
        AST r = l.getNextSibling();
        AST rightField = r.getNextSibling();
        AST leftField1 = rightField.getNextSibling();
        AST low = leftField1.getNextSibling();
        AST leftField2 = low.getNextSibling();
        AST high = leftField2.getNextSibling();
        AST tl = high.getNextSibling();
        SSQLStream left = streamOrSubquery(l);
        SSQLStream right = streamOrSubquery(r);
        ExprContext ctxt = app.newExprContext();
        ctxt.addFieldReferences(left);
        // a stream joined with itself reads its right side through a handle of its own
        TupleHandle standin = null;
        // When both sides share one tuple handle, as in a stream joined with itself, the right
        // side is registered under a new handle named after the expression's location, so its
        // fields resolve apart from the left side's.
        if (left.getTupleHandle() == right.getTupleHandle()) {
            standin = new TupleHandle("vjoin:" + where(e));
            ctxt.addFieldReferences(standin, right.getSchema(), right.getName());
        } else {
            ctxt.addFieldReferences(right);
        }
        CExpr predicate = null;
        AST timeout = tl.getNextSibling();
        // AND expr is an extra join condition. The timeout, if any, is the node after that
        // expression.
        if (timeout != null && timeout.getType() == AND) {
            predicate = parse(ctxt, timeout.getNextSibling(), "predicate");
            timeout = ExprUtil.skipExpr(timeout.getNextSibling());
        }
        return new SSQLVjoinExpression(ctxt, left, right, rightField, leftField1, leftField2, low, high, predicate,
                timeout, targetList(tl), standin);
    }

    /**
     * GATHER([TIMEOUT(n, ON, field)], FROM(source...), [TARGET_LIST], USING(key), [GROUP]).
     */
    private SSQLExpression gather(AST e) throws StreamBaseException {
        AST timeout = null;
        AST from = null;
        AST tl = null;
        AST using = null;
        // Children may come in any order, and unknown ones are rejected.
        for (AST c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            switch (c.getType()) {
            case TIMEOUT:
                // TIMEOUT's first child is the duration. It is followed by ON and then the field,
                // which is why the field is read two nodes later.
                timeout = c.getFirstChild();
                break;
            case FROM:
                from = c;
                break;
            case TARGET_LIST:
                tl = c;
                break;
            case USING:
                using = c;
                break;
            default:
                throw new SSQLException(Msg.format("{0} is not supported in GATHER", c.getText()), c);
            }
        }
        ArrayList<SSQLStream> streams = new ArrayList<SSQLStream>();
        ExprContext ctxt = app.newExprContext();
        // Every gathered stream adds its fields to one shared context.
        for (AST s = from.getFirstChild(); s != null; s = s.getNextSibling()) {
            SSQLStream stream = streamOrSubquery(s);
            streams.add(stream);
            ctxt.addFieldReferences(stream);
        }
        // Without a target list, all fields are selected.
        return new SSQLGatherExpression(ctxt, tl == null ? starTargets() : targetList(tl), streams, using.getFirstChild(),
                timeout, timeout == null ? null : timeout.getNextSibling().getNextSibling());
    }

    /**
     * SELECT_WITH_PATTERN(PATTERN(template, WITHIN, n, (TIME | ON field)), TARGET_LIST, [WHERE]).
     */
    private SSQLExpression patternSelect(AST e) throws StreamBaseException {
        AST template = e.getFirstChild().getFirstChild();
        // Under PATTERN, WITHIN separates the template from the size. The window type node follows
        // the size, and for ON the field comes after it.
        AST size = template.getNextSibling().getNextSibling();
        AST type = size.getNextSibling();
        AST tl = e.getFirstChild().getNextSibling();
        Template t = pattern_template(template, app.getTemplateParseContext());
        ExprContext ctxt = app.newExprContext();
        // Each alias from the template becomes a field reference, so the WHERE clause and the
        // targets refer to matched tuples by alias.
        for (Map.Entry<String, TupleItem> alias : t.getAliases().entrySet())
            ctxt.addFieldReferences(alias.getKey(), alias.getValue());
        AST whereNode = tl.getNextSibling();
        CExpr cond = whereNode == null ? null : predicate(ctxt, whereNode.getFirstChild());
        return new SSQLPatternExpression(ctxt, t, size, type, type.getType() == ON ? type.getNextSibling() : null,
                targetList(tl), cond);
    }

    private static AST sourceName(AST source) {
        AST c = source.getFirstChild();
        // With an alias, the children are alias, AS, name. Without one, they are AS, name.
        return c.getType() == AS ? c.getNextSibling() : c.getNextSibling().getNextSibling();
    }

    // ---------------------------------------------------------------- streams, schemas, lists

    /**
     * A SOURCE or SOURCE_WITH_WINDOW_DECL node (optional alias, AS, then a stream name or a
     * subquery), or a bare stream name.
     */
    private SSQLStream streamOrSubquery(AST node) throws StreamBaseException {
        if (node.getType() == IDENTIFIER)
            return streamNamed(node, null);
        if (node.getType() != SOURCE && node.getType() != SOURCE_WITH_WINDOW_DECL)
            return new SSQLStreamSubQuery(expression(node), null);
        AST c = node.getFirstChild();
        String alias = null;
        // A first child other than AS is the alias, and the stream or subquery follows the AS
        // node.
        if (c.getType() != AS) {
            alias = c.getText();
            c = c.getNextSibling();
        }
        AST target = c.getNextSibling();
        if (target.getType() == IDENTIFIER)
            return streamNamed(target, alias);
        return new SSQLStreamSubQuery(expression(target), alias);
    }

    private SSQLStream streamNamed(AST name, String alias) throws StreamBaseException {
        // The stream must already be declared and pass the application's validation.
        return new SSQLStreamRef(app.getValidatedStream(name), alias, where(name));
    }

    /**
     * @return the stream the name declares; its schema may not be known yet.
     */
    private Stream declaredStream(AST name) throws StreamBaseException {
        // Unlike streamNamed, this lookup does not validate the stream, so a stream whose schema
        // is not yet known is accepted.
        Stream ret = app.getStream(name.getText());
        if (ret == null)
            throw new SSQLException(Msg.format("Undeclared stream {0}", name.getText()), name);
        return ret;
    }

    private Stream stream(AST name) throws StreamBaseException {
        return declaredStream(name);
    }

    private TargetList targetList(AST tl) throws StreamBaseException {
        // The targets stay unbound. Each caller binds them against its own context.
        return new TargetList(ExprUtil.toUnboundList(null, tl.getFirstChild()));
    }

    private static TargetList starTargets() throws StreamBaseException {
        return new TargetList(Collections.singletonList(ExprUtil.parseUnbound("*")));
    }

    private List<CExpr> groupExprs(ExprContext ctxt, AST group) throws StreamBaseException {
        return exprs(ctxt, group.getFirstChild(), "group by");
    }

    /**
     * @return the expressions that start at first and at the siblings after it
     */
    private static List<CExpr> exprs(ExprContext ctxt, AST first, String description) throws StreamBaseException {
        List<CExpr> ret = new ArrayList<CExpr>();
        // skipExpr returns the node after each expression. For GROUP BY a, b, the two parses start
        // at a and b.
        for (AST g = first; g != null; g = ExprUtil.skipExpr(g))
            ret.add(parse(ctxt, g, description));
        return ret;
    }

    private static List<String> groupNames(AST group) {
        List<String> ret = new ArrayList<String>();
        // Without a GROUP node, the list is empty.
        if (group != null && group.getType() == GROUP) {
            for (AST g = group.getFirstChild(); g != null; g = g.getNextSibling())
                ret.add(g.getText());
        }
        return ret;
    }

    /**
     * A named schema (IDENTIFIER) or a SCHEMA_DEFINITION: [EXTENDS parent...] ( name type ... ).
     */
    private Schema schema(AST node, String name) throws StreamBaseException {
        // A null node throws Missing schema, and that exception carries no location.
        if (node == null)
            throw new SSQLException("Missing schema");
        if (node.getType() == IDENTIFIER) {
            Schema ret = app.getNamedSchema(node.getText());
            if (ret == null)
                throw new SSQLException(Msg.format("No schema named {0}", node.getText()), node);
            // When a name is given, a copy of the stored schema is made under that name.
            return name == null ? ret : new Schema(name, ret);
        }
        if (node.getType() != SCHEMA_DEFINITION)
            throw unexpected(node);
        List<Schema> parents = new ArrayList<Schema>();
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        AST c = node.getFirstChild();
        if (c.getType() == EXTENDS) {
            // Parent schemas are resolved recursively, and each must already be named.
            for (c = c.getNextSibling(); c.getType() == IDENTIFIER; c = c.getNextSibling())
                parents.add(schema(c, null));
        }
        // The node before the fields, right after EXTENDS' parents or first when there is no
        // EXTENDS, is skipped. Each field's type read returns the node where the next field
        // starts, and the loop ends at RPAREN or the end of the chain.
        for (c = c.getNextSibling(); c != null && c.getType() != RPAREN;) {
            AST fieldName = c;
            TypeRead type = fieldType(c.getNextSibling());
            fields.add(new Schema.Field(fieldName.getText(), type.type));
            c = type.next;
        }
        return SSQLUtil.newSchema(node, name, fields, parents);
    }

    /** A field type read from a chain of nodes, with the node after it. */
    private static final class TypeRead {
        /**
         * The parsed type.
         */
        final CompleteDataType type;
        /**
         * The node after the type, where the caller continues.
         */
        final AST next;

        TypeRead(CompleteDataType type, AST next) {
            this.type = type;
            this.next = next;
        }
    }

    /**
     * @AT name | name [( type | INTEGER )] [THEN type] | SCHEMA_DEFINITION [THEN type]
     */
    private TypeRead fieldType(AST c) throws StreamBaseException {
        CompleteDataType type;
        AST next = c.getNextSibling();
        // @name is a capture type, and no argument or THEN is read after it.
        if (c.getType() == AT) {
            return new TypeRead(CompleteDataType.forCapture(next.getText()), next.getNextSibling());
        } else if (c.getType() == SCHEMA_DEFINITION) {
            type = CompleteDataType.forTuple(schema(c, null));
        } else {
            String typeName = c.getText();
            CompleteDataType arg = null;
            if (next != null && next.getType() == LPAREN) {
                AST inner = next.getNextSibling();
                // An integer argument, as in a sized type, is skipped along with the closing node.
                // A type argument is read recursively, and its closing node is then stepped over.
                if (inner.getType() == INTEGER) {
                    next = inner.getNextSibling().getNextSibling();
                } else {
                    TypeRead read = fieldType(inner);
                    arg = read.type;
                    next = read.next.getNextSibling();
                }
            }
            // A name that is not a known data type gives null and falls through to a schema lookup
            // under that name.
            DataType dt = DataType.forName(typeName);
            // list needs an element type, so list(int) gives a list of int. tuple(schema) yields
            // the inner tuple type itself.
            if (dt == DataType.LIST) {
                if (arg == null)
                    throw new SSQLException("A list type needs an element type", c);
                type = CompleteDataType.forList(arg);
            } else if (dt == DataType.TUPLE && arg != null) {
                type = arg;
            } else if (dt != null && CompleteDataType.isSimpleType(dt)) {
                type = CompleteDataType.forSimpleType(dt);
            } else {
                type = CompleteDataType.forTuple(schema(c, null));
            }
        }
        // THEN builds a function type. The type before THEN gives the argument schema when it is a
        // tuple, otherwise there are no arguments.
        if (next != null && next.getType() == THEN) {
            TypeRead ret = fieldType(next.getNextSibling());
            Schema args = type.getDataType() == DataType.TUPLE ? type.getSchema() : null;
            return new TypeRead(CompleteDataType.forFunction(args, ret.type), ret.next);
        }
        return new TypeRead(type, next);
    }

    /**
     * LPAREN(EQ1(name, value)...)
     */
    private SSQLParameterList parameters(AST node) throws StreamBaseException {
        List<SSQLParameterPair> pairs = new ArrayList<SSQLParameterPair>();
        for (AST p = node.getFirstChild(); p != null; p = p.getNextSibling()) {
            // Nodes other than EQ1, such as the commas between pairs, are skipped.
            if (p.getType() != EQ1)
                continue;
            AST name = p.getFirstChild();
            AST value = name.getNextSibling();
            pairs.add(new SSQLParameterPair(parameterText(name), where(name), parameterText(value), where(value)));
        }
        return new SSQLParameterList(pairs, where(node));
    }

    private static String parameterText(AST node) {
        // String literals lose their quotes, while other tokens are used as written.
        return node.getType() == STRING_LITERAL ? Util.unquote(node.getText()) : node.getText();
    }

    private LocatedString moduleName(AST node) {
        // A quoted module name is unquoted, and its location is kept.
        if (node.getType() == STRING_LITERAL)
            return LocatedString.wrap(Util.unquote(node.getText()), where(node));
        return LocUtil.wrap(node);
    }

    private static Module.Scope scope(AST node) throws StreamBaseException {
        // Only the matching argument is non-null, so SSQLUtil sees whether the node was PUBLIC or
        // PRIVATE.
        return SSQLUtil.parseScope(node.getType() == PUBLIC ? node : null, node.getType() == PRIVATE ? node : null);
    }

    private static CExpr parse(ExprContext ctxt, AST expr, String description) throws StreamBaseException {
        // The description and node go into every parse, so errors name the clause and point at the
        // node.
        return ctxt.parse(expr, new ASTParseDescriptor(description, expr));
    }

    /**
     * @return the expression of a WHERE clause, which must be boolean
     */
    private static CExpr predicate(ExprContext ctxt, AST expr) throws StreamBaseException {
        CExpr ret = parse(ctxt, expr, "where clause");
        // Any non-boolean type is refused. For example, WHERE x + 1 with an int x fails with the
        // type named in the message.
        if (!ret.getType().equals(CType.BOOL))
            throw new SSQLException(Msg.format("WHERE clause must be boolean, not {0}", ret.getType()), ret.getLocation());
        return ret;
    }

    private static SBExpr unbound(AST ast) throws StreamBaseException {
        return ExprUtil.toUnbound(ast);
    }

    private static Location where(AST ast) {
        return LocUtil.fromAST(ast);
    }

    private static SSQLException unexpected(AST node) {
        // Returned rather than thrown, so callers write throw unexpected(node).
        return new SSQLException(Msg.format("Unexpected \"{0}\"", node.getText()), node);
    }
}
