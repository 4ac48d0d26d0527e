package com.melnodor.sb.streamsql.gen;

import antlr.TreeParser;
import antlr.collections.AST;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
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
import com.melnodor.sb.runtime.Params;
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
import com.melnodor.sb.streamsql.SSQLApplyModuleStmt;
import com.melnodor.sb.streamsql.SSQLArrowExpr;
import com.melnodor.sb.streamsql.SSQLBSortExpression;
import com.melnodor.sb.streamsql.SSQLCreateErrorStream;
import com.melnodor.sb.streamsql.SSQLCreateIndex;
import com.melnodor.sb.streamsql.SSQLCreateInputStream;
import com.melnodor.sb.streamsql.SSQLCreateLockSet;
import com.melnodor.sb.streamsql.SSQLCreateMetronome;
import com.melnodor.sb.streamsql.SSQLCreateStream;
import com.melnodor.sb.streamsql.SSQLCreateTable;
import com.melnodor.sb.streamsql.SSQLCreateWindow;
import com.melnodor.sb.streamsql.SSQLDeclareVariable;
import com.melnodor.sb.streamsql.SSQLDeleteStatement;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLHeartbeatExpression;
import com.melnodor.sb.streamsql.SSQLInsertStatement;
import com.melnodor.sb.streamsql.SSQLIntoStatement;
import com.melnodor.sb.streamsql.SSQLLockExpression;
import com.melnodor.sb.streamsql.SSQLMergeExpression;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLSelectConsumer;
import com.melnodor.sb.streamsql.SSQLSelectExpr;
import com.melnodor.sb.streamsql.SSQLSelectWithTable;
import com.melnodor.sb.streamsql.SSQLSelectWithWindowExpr;
import com.melnodor.sb.streamsql.SSQLStatement;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLStreamRef;
import com.melnodor.sb.streamsql.SSQLStreamSubQuery;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLTableDefinition;
import com.melnodor.sb.streamsql.SSQLTableModifyStatement;
import com.melnodor.sb.streamsql.SSQLTruncateStatement;
import com.melnodor.sb.streamsql.SSQLUnionExpression;
import com.melnodor.sb.streamsql.SSQLUnlockExpression;
import com.melnodor.sb.streamsql.SSQLUpdateStatement;
import com.melnodor.sb.streamsql.SSQLUpdateVariable;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.streamsql.SSQLWhereAddable;
import com.melnodor.sb.streamsql.SSQLWinSourceDecl;
import com.melnodor.sb.expr.AggregateContext;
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

/**
 * Walks the tree StreamSQLParser builds for a StreamSQL program and adds each statement to the
 * application as it is read, so that every statement sees the streams, schemas and tables the
 * statements before it declared. Expressions are handed to the expression context as trees.
 * <p>
 * The parser leaves a program as a chain of statements, each followed by an optional
 * {@code ERROR INTO name} and a semicolon. A statement is rooted at CREATE, DECLARE, IMPORT,
 * IMPLEMENTS, APPLY, INSERT, REPLACE, UPDATE, DELETE or TRUNCATE, or at INTO or ARROW for a
 * stream expression with its destination.
 */
public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes {
    private SSQLApplication app;

    /**
     * Adds every statement of the program tree to app.
     */
    public void application(AST t, SSQLApplication app) throws StreamBaseException {
        this.app = app;
        AST node = t;
        while (node != null && node.getType() != EOF)
            node = statement(node);
    }

    /**
     * @return the expressions of an expression list tree, e.g. a projection
     */
    public List<SBExpr> expr_list(AST t) throws ExprException {
        return ExprUtil.toUnboundList(null, t);
    }

    /**
     * @return the template of a pattern tree; stream names are resolved through ctxt
     */
    public Template pattern_template(AST t, TemplateParseContext ctxt) throws StreamBaseException {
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
            return new StreamTemplate(ctxt.getStream(t.getFirstChild().getText()), t.getFirstChild().getNextSibling().getText(), where(t));
        case IDENTIFIER:
            return new StreamTemplate(ctxt.getStream(t.getText()), null, where(t));
        case LPAREN:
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
        AST next = node.getNextSibling();
        if (node.getType() == USING)
            throw new SSQLException("USING statements are not supported", node);
        // UPDATE name FROM ( select ) is left as a chain of siblings
        boolean flatUpdate = node.getType() == UPDATE && node.getFirstChild() == null;
        if (flatUpdate) {
            while (next.getType() != RPAREN)
                next = next.getNextSibling();
            next = next.getNextSibling();
        }
        AST errorName = null;
        if (next != null && next.getType() == ERROR) {
            errorName = next.getNextSibling().getNextSibling();
            next = errorName.getNextSibling();
        }
        if (next != null && next.getType() == SEMICOLON)
            next = next.getNextSibling();
        SSQLStatement stmt = flatUpdate ? updateVariable(node) : statementFor(node);
        if (errorName != null)
            stmt.setErrorStream(stream(errorName), where(errorName));
        app.add(stmt);
        return next;
    }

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
        default:
            throw unexpected(node);
        }
    }

    /**
     * INTO(expression, name [, INTO(WHERE(expr), name)]...): the expression written into the
     * declared stream, plus filtered copies into further streams.
     */
    private SSQLStatement into(AST node) throws StreamBaseException {
        AST exprNode = node.getFirstChild();
        AST nameNode = exprNode.getNextSibling();
        SSQLExpression expr = expression(exprNode);
        Stream out = declaredStream(nameNode);
        SSQLIntoStatement stmt = new SSQLIntoStatement(expr, out, where(node));
        stmt.setLocationFrom(exprNode);
        for (AST w = nameNode.getNextSibling(); w != null; w = w.getNextSibling()) {
            if (!(expr instanceof SSQLWhereAddable))
                throw new SSQLException("Only a SELECT can have more than one WHERE ... INTO", w);
            SSQLWhereAddable addable = (SSQLWhereAddable) expr;
            AST whereNode = w.getFirstChild();
            CExpr cond = parse(addable.getWhereContext(), whereNode.getFirstChild(), "where clause");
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
        return createStreamStatement(expression(exprNode), create.getFirstChild());
    }

    /**
     * The consumer part of "-> CREATE [scope] [OUTPUT] STREAM name [PREDICATE expr] [WITH
     * PARAMETERS (...)]".
     */
    private SSQLStatement createStreamStatement(SSQLExpression expr, AST first) throws StreamBaseException {
        Module.Scope scope = null;
        boolean output = false;
        AST c = first;
        for (; c.getType() == PUBLIC || c.getType() == PRIVATE || c.getType() == OUTPUT; c = c.getNextSibling()) {
            if (c.getType() == OUTPUT)
                output = true;
            else
                scope = scope(c);
        }
        AST name = c.getNextSibling();
        StreamPredicate predicate = null;
        SSQLParameterList params = null;
        for (AST o = name.getNextSibling(); o != null; o = o.getNextSibling()) {
            if (o.getType() == PREDICATE)
                predicate = app.newStreamPredicate(o.getFirstChild());
            else if (o.getType() == LPAREN)
                params = parameters(o);
        }
        return expr.createStatement(app, name, output, predicate, scope, params);
    }

    // ---------------------------------------------------------------- CREATE

    private SSQLStatement create(AST node) throws StreamBaseException {
        AST c = node.getFirstChild();
        Module.Scope scope = null;
        while (c.getType() == PUBLIC || c.getType() == PRIVATE) {
            scope = scope(c);
            c = c.getNextSibling();
        }
        switch (c.getType()) {
        case INPUT:
        case OUTPUT:
        case STREAM:
            return createStream(c, scope);
        case TABLE:
        case TABLE_SCHEMA:
            return createTable(null, c, scope);
        case IDENTIFIER:
            return createTable(c, c.getNextSibling(), scope);
        case SCHEMA: {
            final AST name = c.getNextSibling();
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
            return new SSQLCreateErrorStream(c.getNextSibling().getNextSibling().getNextSibling(), c.getNextSibling().getType() == INPUT)
                    .setLocationFrom(c);
        case CONSTANT: {
            final AST name = c.getNextSibling();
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
            AST params = ExprUtil.skipExpr(period);
            while (params != null && params.getType() != LPAREN)
                params = params.getNextSibling();
            return new SSQLCreateMetronome(name, field.getText(), unbound(period), params == null ? null : parameters(params))
                    .setLocationFrom(name);
        }
        case INDEX: {
            AST name = c.getNextSibling();
            AST tableName = name.getNextSibling().getNextSibling();
            String method = null;
            AST f = tableName.getNextSibling();
            if (f.getType() == USING) {
                method = f.getNextSibling().getText();
                f = f.getNextSibling().getNextSibling();
            }
            ArrayList<LocatedString> fields = new ArrayList<LocatedString>();
            for (; f != null; f = f.getNextSibling())
                fields.add(LocUtil.wrap(f));
            return new SSQLCreateIndex(LocUtil.wrap(name), new SSQLTable(app.getTable(tableName), null, where(tableName)), method, fields)
                    .setLocationFrom(name);
        }
        default:
            throw new SSQLException(Msg.format("CREATE {0} is not supported", c.getText()), c);
        }
    }

    /**
     * [INPUT|OUTPUT] STREAM name [schema] [PREDICATE expr] [WITH PARAMETERS (...)] [AS expr],
     * possibly inside ARROW or INTO for an input stream feeding consumers.
     */
    private SSQLStatement createStream(AST kind, Module.Scope scope) throws StreamBaseException {
        boolean input = kind.getType() == INPUT;
        boolean output = kind.getType() == OUTPUT;
        AST name = kind.getType() == STREAM ? kind.getNextSibling() : kind.getNextSibling().getNextSibling();
        Schema schema = null;
        StreamPredicate predicate = null;
        SSQLParameterList params = null;
        SSQLExpression expr = null;
        for (AST o = name.getNextSibling(); o != null; o = o.getNextSibling()) {
            switch (o.getType()) {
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
                expr = expression(o.getNextSibling());
                o = o.getNextSibling();
                break;
            default:
                break;
            }
        }
        if (input) {
            if (schema == null)
                throw new SSQLException(Msg.format("Input stream {0} needs a schema", name.getText()), name);
            SSQLExpression in = new SSQLCreateInputStream(LocUtil.wrap(name), schema, scope).setLocationFrom(name);
            return in.createStatement(app, name, false, null, scope, params);
        }
        if (expr != null)
            return expr.createStatement(app, name, output, predicate, scope, params);
        return new SSQLCreateStream(name, schema, null, output, predicate, scope, params);
    }

    /**
     * [storage] TABLE name definition, or TABLE SCHEMA name definition (TABLE_SCHEMA).
     */
    private SSQLStatement createTable(AST storage, AST table, Module.Scope scope) throws StreamBaseException {
        final AST name = table.getNextSibling();
        AST def = name.getNextSibling();
        SSQLParameterList params = null;
        for (AST o = def; o != null; o = o.getNextSibling()) {
            if (o.getType() == LPAREN)
                params = parameters(o);
        }
        SSQLTableDefinition tableDef;
        if (def != null && def.getType() == IDENTIFIER && def.getNextSibling() == null) {
            // a table of a named table schema
            Item item = app.getItem(def.getText());
            if (!(item instanceof TableSchemaItem))
                throw new SSQLException(Msg.format("No table schema named {0}", def.getText()), def);
            tableDef = new SSQLTableDefinition(((TableSchemaItem) item).getTableSchema(), LocUtil.wrap(def), params);
        } else {
            tableDef = tableDefinition(def, params);
        }
        if (storage != null)
            tableDef.setStorageMethod(LocUtil.wrap(storage));
        if (table.getType() == TABLE_SCHEMA) {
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
        ret.setLocationFrom(name);
        return ret;
    }

    /**
     * schema PRIMARY KEY fields [USING type] [SECONDARY KEY fields [USING type]]...
     */
    private SSQLTableDefinition tableDefinition(AST def, SSQLParameterList params) throws StreamBaseException {
        Schema schema = schema(def, null);
        List<TableIndex> keys = new ArrayList<TableIndex>();
        for (AST c = def.getNextSibling(); c != null; c = c.getNextSibling()) {
            if (c.getType() != PRIMARY && c.getType() != SECONDARY)
                continue;
            boolean primary = c.getType() == PRIMARY;
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            IndexType type = IndexType.BTREE;
            AST f = c.getNextSibling().getNextSibling();
            for (; f != null && f.getType() == IDENTIFIER; f = f.getNextSibling()) {
                Schema.Field field = schema.hasField(f.getText()) ? schema.getField(f.getText()) : null;
                if (field == null)
                    throw new SSQLException(Msg.format("Key field {0} is not in the table", f.getText()), f);
                fields.add(field);
            }
            if (f != null && f.getType() == USING) {
                type = Util.extractEnum(IndexType.class, f.getFirstChild().getText());
                if (type == null)
                    throw new SSQLException(Msg.format("Unknown index type {0}", f.getFirstChild().getText()), f);
                c = f;
            }
            keys.add(new IndexImpl(primary ? 0 : keys.size(), new Schema(null, fields), type, true, where(c)));
        }
        if (keys.isEmpty() || !keys.get(0).isPrimary())
            throw new SSQLException("A table needs a PRIMARY KEY", def);
        return new SSQLTableDefinition(Loc.wrap(schema, where(def)), keys, params);
    }

    // ---------------------------------------------------------------- other statements

    /**
     * DECLARE name type DEFAULT expr [UPDATE FROM (select)].
     */
    private SSQLStatement declare(AST node) throws StreamBaseException {
        AST name = node.getFirstChild();
        TypeRead type = fieldType(name.getNextSibling());
        AST def = type.next;
        CExpr init = parse(app.newExprContext(), def.getNextSibling(), "initial value of " + name.getText());
        SSQLExpression update = null;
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
        while (select.getType() != SELECT)
            select = select.getNextSibling();
        return new SSQLUpdateVariable(name.getText(), expression(select)).setLocationFrom(name);
    }

    private SSQLStatement importStatement(final AST node) throws StreamBaseException {
        AST c = node.getFirstChild();
        LocatedString item = null;
        LocatedString prefix = null;
        LocatedString suffix = null;
        if (c.getType() == PREFIX) {
            prefix = LocUtil.wrap(c);
            c = c.getNextSibling();
        }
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
        final LocatedString from = moduleName(c.getNextSibling());
        LocatedString alias = null;
        AST as = c.getNextSibling().getNextSibling();
        if (as != null && as.getType() == AS) {
            AST a = as.getNextSibling();
            if (item != null)
                alias = LocUtil.wrap(a);
            else if (a.getType() == PREFIX)
                prefix = LocUtil.wrap(a);
            for (AST s = a; s != null; s = s.getNextSibling()) {
                if (s.getType() == SUFFIX)
                    suffix = LocUtil.wrap(s);
            }
        }
        final LocatedString theItem = item, theAlias = alias, thePrefix = prefix, theSuffix = suffix;
        return new SSQLStatement() {
            @Override
            public void modifyApp(SSQLApplication app) throws StreamBaseException {
                App fromApp = app.getAppParseContext().resolveModuleForImport(from, app.getModuleParseContext(), null);
                if (theItem != null)
                    app.importOneThing(fromApp, theItem, theAlias, from);
                else
                    app.importEverything(fromApp, thePrefix, theSuffix, from, false);
            }
        }.setLocationFrom(node);
    }

    private SSQLStatement implementsStatement(AST node) throws StreamBaseException {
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
     * APPLY MODULE name [AS alias] [(params)] [FROM outer = inner, ...] [INTO outer = inner, ...].
     */
    private SSQLStatement apply(AST node) throws StreamBaseException {
        AST c = node.getFirstChild();
        if (c.getType() != IDENTIFIER || !c.getText().equalsIgnoreCase("module"))
            throw new SSQLException(Msg.format("APPLY {0} is not supported", c.getText()), c);
        LocatedString file = moduleName(c.getNextSibling());
        LocatedString alias = null;
        Params params = new Params(where(node));
        ModuleDispatchDescriptor mdd = new ModuleDispatchDescriptor(where(node));
        for (AST o = c.getNextSibling().getNextSibling(); o != null; o = o.getNextSibling()) {
            switch (o.getType()) {
            case AS:
                o = o.getNextSibling();
                alias = LocUtil.wrap(o);
                break;
            case LPAREN:
                for (SSQLParameterPair p : parameters(o))
                    params.addParam(p.getName(), p.getValue());
                break;
            case FROM:
                // FROM module-input = stream, INTO stream = module-output
                for (AST b = o.getFirstChild(); b != null; b = b.getNextSibling().getNextSibling().getNextSibling())
                    SSQLUtil.applyFromPairHelper(app, mdd, LocatedString.wrap("", where(b)),
                            LocUtil.wrap(b.getNextSibling().getNextSibling()), LocUtil.wrap(b), null, true);
                break;
            case INTO:
                for (AST b = o.getFirstChild(); b != null; b = b.getNextSibling().getNextSibling().getNextSibling())
                    mdd.addPort(new ModuleDispatchDescriptor.BasicOutputStreamDispatch(LocUtil.wrap(b),
                            LocUtil.wrap(b.getNextSibling().getNextSibling())));
                break;
            default:
                throw unexpected(o);
            }
        }
        return new SSQLApplyModuleStmt(app, node, file, params, mdd, alias);
    }

    // ---------------------------------------------------------------- table modification

    /**
     * INSERT/REPLACE INTO table [(columns)] select, UPDATE table USING source SET ... WHERE,
     * DELETE FROM table USING source WHERE, TRUNCATE table USING source.
     */
    private SSQLStatement tableModify(AST node) throws StreamBaseException {
        return tableModifyStatement(node);
    }

    private SSQLTableModifyStatement tableModifyStatement(AST node) throws StreamBaseException {
        AST tableName = node.getFirstChild();
        SSQLTable table = new SSQLTable(app.getTable(tableName), null, where(tableName));
        ExprContext returning = app.newExprContext();
        switch (node.getType()) {
        case INSERT:
        case REPLACE: {
            List<String> columns = new ArrayList<String>();
            AST c = tableName.getNextSibling();
            if (c.getType() == COLUMN_LIST) {
                for (AST f = c.getFirstChild(); f != null; f = f.getNextSibling())
                    columns.add(f.getText());
                c = c.getNextSibling();
            }
            SSQLExpression input = expression(c);
            if (!(input instanceof SSQLAbstractSelect))
                throw new SSQLException("INSERT needs a SELECT", c);
            ExprContext updateCtxt = app.newExprContext();
            SSQLAbstractInsertStatement ret = SSQLUtil.replaceOrInsert(node.getType() == REPLACE, table, columns,
                    (SSQLAbstractSelect) input, returning, updateCtxt, node);
            AST dup = c.getNextSibling();
            if (dup != null && ret instanceof SSQLInsertStatement)
                ((SSQLInsertStatement) ret).onDuplicateUpdate(setList(updateCtxt, dup.getFirstChild()));
            return ret;
        }
        case UPDATE: {
            SSQLStream source = streamOrSubquery(tableName.getNextSibling().getNextSibling());
            ExprContext ctxt = tableContext(table, source);
            AST set = tableName.getNextSibling().getNextSibling().getNextSibling();
            AST whereNode = set.getNextSibling();
            addTableRefs(returning, table, source);
            SSQLUpdateStatement ret = new SSQLUpdateStatement(table, source, returning, setList(ctxt, set.getFirstChild()),
                    parse(ctxt, whereNode.getFirstChild(), "where clause"));
            ret.setLocationFrom(node);
            return ret;
        }
        case DELETE: {
            SSQLStream source = streamOrSubquery(tableName.getNextSibling().getNextSibling());
            ExprContext ctxt = tableContext(table, source);
            CExpr cond = null;
            CExpr limit = null;
            for (AST o = tableName.getNextSibling().getNextSibling().getNextSibling(); o != null; o = o.getNextSibling()) {
                if (o.getType() == WHERE)
                    cond = parse(ctxt, o.getFirstChild(), "where clause");
                else if (o.getType() == LIMIT)
                    limit = parse(ctxt, o.getFirstChild(), "limit");
            }
            addTableRefs(returning, table, source);
            SSQLDeleteStatement ret = new SSQLDeleteStatement(table, source, returning, cond, OrderDefinition.NONE, limit);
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

    private ExprContext tableContext(SSQLTable table, SSQLStream source) {
        ExprContext ctxt = app.newExprContext();
        addTableRefs(ctxt, table, source);
        return ctxt;
    }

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
            if (e.getType() != EQ1)
                continue;
            AST field = e.getFirstChild();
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
        case UNION:
            ret = new SSQLUnionExpression(unionOperand(e.getFirstChild()), unionOperand(e.getFirstChild().getNextSibling()));
            break;
        case MERGE: {
            List<SSQLStream> inputs = new ArrayList<SSQLStream>();
            AST c = e.getFirstChild();
            for (; c.getType() != USING; c = c.getNextSibling())
                inputs.add(streamOrSubquery(c));
            AST field = c.getNextSibling();
            ret = new SSQLMergeExpression(inputs, LocUtil.wrap(field), groupNames(field.getNextSibling()));
            break;
        }
        case LOCK:
        case UNLOCK: {
            AST lockset = e.getFirstChild();
            SSQLStream source = streamOrSubquery(lockset.getNextSibling());
            ret = e.getType() == LOCK ? new SSQLLockExpression(source, app.getLockset(lockset))
                    : new SSQLUnlockExpression(source, app.getLockset(lockset));
            break;
        }
        case BSORT: {
            AST c = e.getFirstChild();
            SSQLStream source = streamOrSubquery(c);
            ExprContext ctxt = app.newExprContext();
            ctxt.addFieldReferences(source);
            AST on = c.getNextSibling();
            AST size = ExprUtil.skipExpr(on);
            boolean byValue = true;
            ArrayList<Object> groups = new ArrayList<Object>();
            for (AST o = size.getNextSibling(); o != null; o = o.getNextSibling()) {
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
            AST field = source.getNextSibling().getNextSibling();
            SBExpr period = null;
            SBExpr slack = null;
            for (AST o = field.getNextSibling(); o != null; o = o.getNextSibling()) {
                if (o.getType() == EVERY)
                    period = unbound(o.getNextSibling());
                else if (o.getType() == SLACK)
                    slack = unbound(o.getNextSibling());
            }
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
            if (kind.getType() != INPUT)
                throw unexpected(kind);
            ret = new SSQLCreateInputStream(LocUtil.wrap(name), schema(name.getNextSibling(), null), scope);
            break;
        }
        case RETURNING: {
            SSQLTableModifyStatement stmt = tableModifyStatement(e.getFirstChild());
            List<TargetedExpr> targets = targetList(e.getFirstChild().getNextSibling()).bindExprs(stmt.getExprContext(), null);
            ret = stmt.makeExpression(stmt.preserveInputs(targets));
            break;
        }
        default:
            throw unexpected(e);
        }
        if (!ret.hasLocation())
            ret.setLocationFrom(e);
        return ret;
    }

    private SSQLStream unionOperand(AST e) throws StreamBaseException {
        return e.getType() == IDENTIFIER ? streamOrSubquery(e) : new SSQLStreamSubQuery(expression(e), null);
    }

    /**
     * source -> SELECT targets [WHERE expr]: the select reads the source's output.
     */
    private SSQLExpression arrow(AST e) throws StreamBaseException {
        SSQLExpression source = expression(e.getFirstChild());
        AST select = e.getFirstChild().getNextSibling();
        if (select.getType() != SELECT)
            throw unexpected(select);
        Stream inter = app.createAnonymousStream("arrow", where(e));
        inter.setSchema(source.getOutputSchema());
        ExprContext ctxt = app.newExprContext();
        ctxt.addFieldReferences(inter);
        AST tl = select.getFirstChild();
        CExpr cond = null;
        for (AST o = tl.getNextSibling(); o != null; o = o.getNextSibling()) {
            if (o.getType() == WHERE)
                cond = parse(ctxt, o.getFirstChild(), "where clause");
        }
        SSQLSelectConsumer consumer = new SSQLSelectConsumer(ctxt, targetList(tl), cond);
        return new SSQLArrowExpr(source, inter, consumer);
    }

    /**
     * SELECT over one stream: SOURCE with TARGET_LIST and WHERE, or SOURCE_WITH_WINDOW_DECL with
     * GROUP BY and HAVING for an aggregate.
     */
    private SSQLExpression select(AST e) throws StreamBaseException {
        AST source = null;
        AST tl = null;
        AST whereNode = null;
        AST group = null;
        AST having = null;
        for (AST c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            switch (c.getType()) {
            case SOURCE:
            case SOURCE_WITH_WINDOW_DECL:
                if (source != null)
                    throw new SSQLException("Joins of two streams are not supported", c);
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
            default:
                throw new SSQLException(Msg.format("{0} is not supported in this SELECT", c.getText()), c);
            }
        }
        if (source.getType() == SOURCE) {
            if (group != null || having != null)
                throw new SSQLException("GROUP BY and HAVING need a window", group != null ? group : having);
            SSQLStream stream = streamOrSubquery(source);
            ExprContext ctxt = app.newExprContext();
            ctxt.addFieldReferences(stream);
            CExpr cond = whereNode == null ? null : parse(ctxt, whereNode.getFirstChild(), "where clause");
            return new SSQLSelectExpr(app, stream, ctxt, targetList(tl), cond).setLocationFrom(e);
        }
        return windowedSelect(e, source, tl, whereNode, group, having);
    }

    private SSQLExpression windowedSelect(AST e, AST source, AST tl, AST whereNode, AST group, AST having)
            throws StreamBaseException {
        AST c = source.getFirstChild();
        String alias = null;
        if (c.getType() != AS) {
            alias = c.getText();
            c = c.getNextSibling();
        }
        SSQLStream stream = streamNamed(c.getNextSibling(), alias);
        AST windowName = c.getNextSibling().getNextSibling();
        List<SSQLCreateWindow> windows = Collections.singletonList(window(windowName, windowName.getNextSibling()));
        SSQLWinSourceDecl decl = new SSQLWinSourceDecl(stream, windows);
        ExprContext groupCtxt = app.newExprContext();
        groupCtxt.addFieldReferences(stream);
        List<CExpr> groupBy = group == null ? new ArrayList<CExpr>() : groupExprs(groupCtxt, group);
        SSQLSelectWithWindowExpr ret = new SSQLSelectWithWindowExpr(app, decl, stream, groupBy);
        if (whereNode != null)
            ret.setWhere(parse(groupCtxt, whereNode.getFirstChild(), "where clause"));
        AggregateContext aggCtxt = new AggregateContext(app.newExprContext());
        aggCtxt.addFieldReferences(stream);
        ret.setupAggregateContext(aggCtxt);
        ret.setTargetList(targetList(tl), aggCtxt);
        if (having != null) {
            ExprContext havingCtxt = app.newExprContext();
            ret.setupHavingContext(havingCtxt);
            ret.setHaving(parse(havingCtxt, having.getFirstChild(), "having clause"));
        }
        return ret;
    }

    /**
     * SIZE n ADVANCE m (TUPLES | TIME | ON field) [PARTIAL [TRUE|FALSE]] [OFFSET n] [TIMEOUT n]
     * [VALID ALWAYS | VALID EVERY n].
     */
    private SSQLCreateWindow window(AST name, AST first) throws StreamBaseException {
        SBExpr size = null;
        SBExpr advance = null;
        WindowTypes type = null;
        AST typeNode = first;
        LocatedString onField = null;
        Boolean partial = null;
        SBExpr offset = null;
        LocatedString timeout = null;
        Boolean validAlways = null;
        SBExpr every = null;
        for (AST c = first; c != null; c = c.getNextSibling()) {
            switch (c.getType()) {
            case SIZE:
                size = unbound(c.getNextSibling());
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
            case ON:
                type = WindowTypes.VALUE;
                typeNode = c;
                c = c.getNextSibling();
                onField = LocUtil.wrap(c);
                break;
            case PARTIAL:
                partial = true;
                if (c.getNextSibling() != null && c.getNextSibling().getType() == TOKEN_FALSE) {
                    partial = false;
                    c = c.getNextSibling();
                } else if (c.getNextSibling() != null && c.getNextSibling().getType() == TOKEN_TRUE) {
                    c = c.getNextSibling();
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
            case VALID:
                if (c.getNextSibling().getType() == ALWAYS) {
                    validAlways = true;
                    c = c.getNextSibling();
                } else {
                    every = unbound(c.getNextSibling().getNextSibling());
                    c = skipTo(c.getNextSibling().getNextSibling());
                }
                break;
            default:
                throw new SSQLException(Msg.format("{0} is not supported in a window", c.getText()), c);
            }
        }
        if (type == null)
            throw new SSQLException("Specify TIME, TUPLES, or ON field in windows", first);
        SSQLCreateWindow ret = new SSQLCreateWindow(app, LocUtil.wrap(name), Loc.wrap(type, where(typeNode)), size, advance, partial);
        if (onField != null)
            ret.setByValueField(onField);
        if (offset != null)
            ret.setOffset(offset);
        if (timeout != null)
            ret.setTimeout(timeout);
        if (validAlways != null)
            ret.setValidAlways(true);
        if (every != null)
            ret.setEmitInterval(every);
        ret.setLocationFrom(name);
        return ret;
    }

    /**
     * @return the last node of the expression that starts at ast
     */
    private static AST skipTo(AST ast) throws StreamBaseException {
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
        AST limit = null;
        for (AST c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            switch (c.getType()) {
            case SOURCE:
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
            case LIMIT:
                limit = c;
                break;
            default:
                throw new SSQLException(Msg.format("{0} is not supported in this SELECT", c.getText()), c);
            }
        }
        AST streamSource = sources.get(0);
        AST tableSource = sources.get(1);
        if (app.getStream(sourceName(streamSource).getText()) == null) {
            streamSource = sources.get(1);
            tableSource = sources.get(0);
        }
        SSQLStream stream = streamOrSubquery(streamSource);
        AST tableName = sourceName(tableSource);
        String tableAlias = tableSource.getFirstChild().getType() == AS ? null : tableSource.getFirstChild().getText();
        SSQLTable table = new SSQLTable(app.getTable(tableName), tableAlias, where(tableName));
        ExprContext ctxt = tableContext(table, stream);
        CExpr cond = whereNode == null ? null : parse(ctxt, whereNode.getFirstChild(), "where clause");
        ArrayList<CExpr> groupBy = group == null ? null : new ArrayList<CExpr>(groupExprs(ctxt, group));
        CExpr lim = limit == null ? null : parse(ctxt, limit.getFirstChild(), "limit");
        List<TargetedExpr> targets = targetList(tl).bindExprs(ctxt, null);
        return new SSQLSelectWithTable(app, stream, table, outer, targets, cond, groupBy, OrderDefinition.NONE, lim);
    }

    private static AST sourceName(AST source) {
        AST c = source.getFirstChild();
        return c.getType() == AS ? c.getNextSibling() : c.getNextSibling().getNextSibling();
    }

    // ---------------------------------------------------------------- streams, schemas, lists

    /**
     * A SOURCE node (optional alias, AS, then a stream name or a subquery), or a bare stream
     * name.
     */
    private SSQLStream streamOrSubquery(AST node) throws StreamBaseException {
        if (node.getType() == IDENTIFIER)
            return streamNamed(node, null);
        if (node.getType() != SOURCE)
            return new SSQLStreamSubQuery(expression(node), null);
        AST c = node.getFirstChild();
        String alias = null;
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
        return new SSQLStreamRef(app.getValidatedStream(name), alias, where(name));
    }

    /**
     * @return the stream the name declares; its schema may not be known yet.
     */
    private Stream declaredStream(AST name) throws StreamBaseException {
        Stream ret = app.getStream(name.getText());
        if (ret == null)
            throw new SSQLException(Msg.format("Undeclared stream {0}", name.getText()), name);
        return ret;
    }

    private Stream stream(AST name) throws StreamBaseException {
        return declaredStream(name);
    }

    private TargetList targetList(AST tl) throws StreamBaseException {
        return new TargetList(ExprUtil.toUnboundList(null, tl.getFirstChild()));
    }

    private List<CExpr> groupExprs(ExprContext ctxt, AST group) throws StreamBaseException {
        List<CExpr> ret = new ArrayList<CExpr>();
        for (AST g = group.getFirstChild(); g != null; g = ExprUtil.skipExpr(g))
            ret.add(parse(ctxt, g, "group by"));
        return ret;
    }

    private static List<String> groupNames(AST group) {
        List<String> ret = new ArrayList<String>();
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
        if (node == null)
            throw new SSQLException("Missing schema");
        if (node.getType() == IDENTIFIER) {
            Schema ret = app.getNamedSchema(node.getText());
            if (ret == null)
                throw new SSQLException(Msg.format("No schema named {0}", node.getText()), node);
            return name == null ? ret : new Schema(name, ret);
        }
        if (node.getType() != SCHEMA_DEFINITION)
            throw unexpected(node);
        List<Schema> parents = new ArrayList<Schema>();
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        AST c = node.getFirstChild();
        if (c.getType() == EXTENDS) {
            for (c = c.getNextSibling(); c.getType() == IDENTIFIER; c = c.getNextSibling())
                parents.add(schema(c, null));
        }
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
        final CompleteDataType type;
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
        if (c.getType() == AT) {
            return new TypeRead(CompleteDataType.forCapture(next.getText()), next.getNextSibling());
        } else if (c.getType() == SCHEMA_DEFINITION) {
            type = CompleteDataType.forTuple(schema(c, null));
        } else {
            String typeName = c.getText();
            CompleteDataType arg = null;
            if (next != null && next.getType() == LPAREN) {
                AST inner = next.getNextSibling();
                if (inner.getType() == INTEGER) {
                    next = inner.getNextSibling().getNextSibling();
                } else {
                    TypeRead read = fieldType(inner);
                    arg = read.type;
                    next = read.next.getNextSibling();
                }
            }
            DataType dt = DataType.forName(typeName);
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
            if (p.getType() != EQ1)
                continue;
            AST name = p.getFirstChild();
            AST value = name.getNextSibling();
            String text = value.getType() == STRING_LITERAL ? Util.unquote(value.getText()) : value.getText();
            pairs.add(new SSQLParameterPair(name.getType() == STRING_LITERAL ? Util.unquote(name.getText()) : name.getText(),
                    where(name), text, where(value)));
        }
        return new SSQLParameterList(pairs, where(node));
    }

    private LocatedString moduleName(AST node) {
        if (node.getType() == STRING_LITERAL)
            return LocatedString.wrap(Util.unquote(node.getText()), where(node));
        return LocUtil.wrap(node);
    }

    private static Module.Scope scope(AST node) throws StreamBaseException {
        return SSQLUtil.parseScope(node.getType() == PUBLIC ? node : null, node.getType() == PRIVATE ? node : null);
    }

    private static CExpr parse(ExprContext ctxt, AST expr, String description) throws StreamBaseException {
        return ctxt.parse(expr, new ASTParseDescriptor(description, expr));
    }

    private static SBExpr unbound(AST ast) throws StreamBaseException {
        return ExprUtil.toUnbound(ast);
    }

    private static Location where(AST ast) {
        return LocUtil.fromAST(ast);
    }

    private static SSQLException unexpected(AST node) {
        return new SSQLException(Msg.format("Unexpected \"{0}\"", node.getText()), node);
    }
}
