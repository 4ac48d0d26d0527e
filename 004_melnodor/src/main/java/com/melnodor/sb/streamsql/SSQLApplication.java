/*
 * Builds an App from StreamSQL text: the private constructor lexes and parses the text, either as
 * a whole application or only its module parameters, then walks the resulting AST with the
 * generated walker, which is handed this object to fill with statements, operators, module
 * references, streams and data constructs. Progress is reported in two steps, 15 of 100 units once
 * parsing ends and the other 85 after the walk. ANTLR recognition and token-stream errors and
 * expression errors are rethrown as SSQLException, with a location when one can be recovered.
 * Static helpers also parse a standalone pattern template and render an AST as indented text for
 * debug output.
 */
package com.melnodor.sb.streamsql;

import antlr.CommonAST;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.InputStreamRef;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.pattern.TemplateParseContext;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Box;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.LexerSharedInputStateWithFilename;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.runtime.StreamSQLParserSharedInputState;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.streamsql.gen.StreamSQLLexer;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.streamsql.gen.StreamSQLWalker;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A <code>SSQLApplication</code> represents the result of parsing a
 * StreamSQL program.  Methods to parse StreamSQL create instances of this
 * <code>App</code> subclass.
 *
 */
public class SSQLApplication extends App {
    /**
     * Holds a predicate AST unparsed and compiles it into an expression only when doParse is
     * called with an ExprContext.
     */
    private class SSQLStreamPredicate extends StreamPredicate {
        private final AST predicate;

        /**
         * @param predicate An AST from parsing the predicate.
         */
        SSQLStreamPredicate(App module, AST predicate) {
            super(module);
            // Checked only when assertions are enabled; otherwise a null AST fails later, at the
            // first use of the predicate.
            assert predicate != null;
            this.predicate = predicate;
            if (Msg.debug())
                Msg.debug("StreamPredicate: {0}",
                          predicate.toStringTree());
        }

        @Override
        protected CExpr doParse(ExprContext ctxt)
            throws ExprException {
            // The descriptor's label names the owning stream, for example predicate for stream
            // "trades". Any SSQLException from the parse is turned into an ExprException carrying
            // the location extracted from it, so callers only need to handle ExprException.
            try {
                return ctxt.parse
                    (predicate,
                     new ASTParseDescriptor
                     (Msg.format("predicate for stream \"{0}\"",
                                 getStream().getName()),
                      predicate));
            } catch (SSQLException e) {
                throw new ExprException(ExprUtil.extractLocation(e), e);
            }
        }

        @Override
        public String getStringRep() {
            // Returns the AST's tree form rather than the source text.
            return predicate.toStringTree();
        }
    }

    /**
     * Filled by add in the order statements reach it; a statement is appended before its modifyApp
     * runs, so one that fails stays in the list.
     */
    private final List<SSQLStatement> statements = new ArrayList<SSQLStatement>();
    /**
     * Location.NOWHERE when only module parameters were parsed, otherwise taken from the root of
     * the parsed AST.
     */
    private final Location location;
    /**
     * Matches text such as "sql:L12_C5_jdbc": "sql:L", digits, "_C", digits, "_", then one or more
     * word characters.
     */
    public static final Pattern GENERATED_NAME_LINE_COLUMN_PATTERN = Pattern.compile("sql:L\\d+_C\\d+_\\w+");


    /** Parse a StreamSQL program producing an <code>App</code> to describe it.
     */
    public static App parse(RunnableText sql,
                            AppParseContext appCtxt,
                            ModuleParseContext moduleCtxt,
                            IProgressMonitor monitor)
        throws StreamBaseException {
        // Same as parseModuleParameters except that the whole application is parsed and walked.
        return parse(sql, appCtxt, moduleCtxt, false, monitor);
    }
    public static App parseModuleParameters(RunnableText sql,
                            AppParseContext appCtxt,
                            ModuleParseContext moduleCtxt,
                            IProgressMonitor monitor)
        throws StreamBaseException {
        // Parses only the module-parameter part of the text; the resulting App's location is
        // Location.NOWHERE.
        return parse(sql, appCtxt, moduleCtxt, true, monitor);
    }

    public static Template parsePatternTemplate(TemplateParseContext ctxt,
                                                String templateString)
        throws SSQLException, TypecheckException, ExprException {
        // The template text is parsed with no file name, walked against the given context, and its
        // aliases are computed before the template is returned.
        try {
            StreamSQLParser parser = makeParser
                (new RunnableText(templateString, null));
        
            parser.just_pattern_template();

            CommonAST t = (CommonAST) parser.getAST();
            StreamSQLWalker walker = new StreamSQLWalker();
            ExprUtil.useLineAST(walker, parser.getFilename());
            Template ret = walker.pattern_template(t, ctxt);
            // Called only for its side effects; the result is unused.
            ret.getAliases();

            return ret;
        } catch (NoViableAltException e) {
            // A missing token, or one with no text, means the input ran out before the rule could
            // finish, so a plain message is thrown without the ANTLR cause; every other syntax
            // error keeps its cause.
            if (e.token == null
                || e.token.getText() == null)
                throw new SSQLException
                    ("Syntax error in template: premature end of template");
            else
                throw new SSQLException
                    ("Syntax error in template", e);
        } catch (RecognitionException e) {
            throw new SSQLException
                ("Syntax error in template", e);
        } catch (TokenStreamException e) {
            throw new SSQLException
                ("Syntax error in template", e);
        }
    }

    private static App parse(RunnableText sql,
                             AppParseContext appCtxt,
                             ModuleParseContext moduleCtxt,
                             boolean justParseModuleParameters,
                             IProgressMonitor monitor)
        throws StreamBaseException {

        // All parsing and walking happens in the constructor, so any failure surfaces as an
        // exception from this call.
        return new SSQLApplication(sql, appCtxt, moduleCtxt, justParseModuleParameters, monitor);
    }

    private static StreamSQLParser makeParser(RunnableText sql) {
		// The whole program text is read from a StringReader, and the file name goes with it into
		// the shared input state.
		StreamSQLLexer lexer = new StreamSQLLexer
            (new LexerSharedInputStateWithFilename
             (new StringReader(sql.getText().toString()),
              sql.getFilename()));
        // Count each tab as a single column.
		lexer.setTabSize(1) ;
        StreamSQLParser parser = new StreamSQLParser
            (new StreamSQLParserSharedInputState(lexer));
        ExprUtil.useLineAST(parser);
        return parser;
    }

    public static String astToStringMultiline(AST ast) {
		// The 512-character capacity is only a starting size; the builder grows as needed.
		StringBuilder buf = new StringBuilder(512);
		
		astToStringMultiline(ast, buf, 0);
		
		return buf.toString();
    }
    
    private static void astToStringMultiline(AST ast, StringBuilder buf, int indent) {
    		// The loop walks siblings and the recursion descends only into children, so recursion
    		// depth equals tree depth. For a root a with children b and d, and c under b, the
    		// output is "a", "  b", "    c", "  d", one per line.
    		while (ast != null) {
    			// Indent two spaces per level.
    			for (int i = 0; i < indent; i++)
    				buf.append("  ");
    			
    			// Print the current node on its own line, then print its children
    			buf.append(ast.toString()).append('\n');
    			
    			if (ast.getFirstChild() != null)
        			SSQLApplication.astToStringMultiline(ast.getFirstChild(), buf, indent + 1);
        		
        		ast = ast.getNextSibling();
    		}
    }

    /**
     * {@inheritDoc}
     * @throws TypecheckException
     */
    @Override
    protected void validate()
        throws TypecheckException {
        // Each stream is validated before derived type information is set, so a stream that fails
        // validation stops the method before that step runs.
        for (Stream s : streams()) {
            s.validate();
        }

        setDerivedTypeInformation();
    }

    /** Parse a StreamSQL program, which is represented by the given
     * text.
     */
    private SSQLApplication(RunnableText sql,
                            AppParseContext appCtxt,
                            ModuleParseContext moduleCtxt,
                            boolean justParseModuleParameters,
                            IProgressMonitor monitor)
        throws StreamBaseException {
        super (appCtxt, sql.getFilename(), moduleCtxt);
        
        // The parse step is counted as 15 of 100 units, and the walk gets the remaining 85.
        int TOTAL_PROGRESS = 100;
        int PARSER_WORK = 15;
        int WALKER_WORK = TOTAL_PROGRESS - PARSER_WORK;

        SubMonitor progress = SubMonitor.convert(monitor, TOTAL_PROGRESS);

        try {
            StreamSQLParser parser = makeParser(sql);

            CommonAST t ;
            // The flag picks the grammar rule, and each branch assigns the final location field,
            // which Java requires on every path that completes normally.
            if (justParseModuleParameters) {
                parser.just_module_parameters();

                t = (CommonAST) parser.getAST();
                this.location = Location.NOWHERE;
            } else {
                parser.application();

                t = (CommonAST) parser.getAST();
                this.location = LocUtil.fromAST(t);
            }
            
            progress.worked(PARSER_WORK);

            // A compiler property picks between the indented multi-line dump and the single-line
            // list form of the AST.
            if (CompilerProperties.getInstance().SSQL.MULTI_LINE_AST)
                Msg.debug("Intermediate AST:\n{0}", astToStringMultiline(t));
            else
                Msg.debug("Intermediate AST: {0}", t.toStringList());

            StreamSQLWalker walker = new StreamSQLWalker();
            ExprUtil.useLineAST(walker, sql.getFilename());
            // The walker calls back into this App while visiting the tree, so statements and
            // operators are added as a side effect of this call.
            walker.application(t, this);

            // Runs only after the whole walk, once every reference to an import has been seen.
            checkForUnusedImports();

            // Reached only when parse and walk both succeed; on an exception the remaining
            // progress is never reported.
            progress.worked(WALKER_WORK);

            return;
        } catch (NoViableAltException e) {
            // An AST node, reported for errors found during the walk, takes precedence over a
            // token, reported for errors found while parsing. The location stays null if the
            // exception carries neither.
            Location loc =null ;
            if (e.node != null) {
                loc = LocUtil.fromAST(e.node);
            } else if (e.token != null) {
                loc = LocUtil.locationFromToken(e.token);
            }
            throw new SSQLException(e, loc);
        } catch (RecognitionException e) {
            throw new SSQLException(e);
        } catch (TokenStreamException e) {
            throw new SSQLException(e);
        } catch (ExprException e) {
            // Expression errors already carry their own location, which is kept.
            throw new SSQLException(e, e.getLocation());
        }
    }

    /** Add a statement to this application, executing the AST method
     * {@link SSQLStatement#modifyApp}.  The AST method is enclosed
     * in a <code>Location</code> defined by
     * <code>SSQLStatement.getLocation</code>, if there is one.
     * Exceptions lacking location data use this one.
     */
    public void add(SSQLStatement stmt)
        throws StreamBaseException {
        // Recorded before modifyApp runs, so the statement list holds even statements that throw.
        statements.add(stmt);
        Location location = stmt.getLocation();
        try {
            // The pushLocation and popLocation calls bracket modifyApp only when the statement has
            // a location, and the finally block keeps that stack balanced even when modifyApp
            // throws.
            if (location != null)
                pushLocation(location);
            stmt.modifyApp(this);
        } catch (StreamBaseException e) {
            // Only an exception without a location gets the statement's location, which may itself
            // be null; a location already set is kept.
            if (e.getLocation() == null)
                e.setLocation(location);
            throw e;
        } finally {
            if (location != null)
                popLocation();
        }
    }

    
    @Override
    public ModuleParseContext getModuleParseContext() {
        return moduleParseContext;
    }

    public ModuleReference createModuleReference
        (LocatedString name,
         LocatedString fileName,
         App module,
         ModuleDispatchDescriptor parallel,
         LocatedString errorOutputSream,
         Params params,
         ModuleParseContext ctxt)
        throws StreamBaseException {
        // The reference is built with the monitor from
        // ProgressMonitorWithWarnings.nullMonitorButWantsOne() rather than a caller's monitor, and
        // it is registered with this App before being returned.
        ModuleReference ref =
            new ModuleReference(this,
                                name,
                                fileName,
                                module,
                                parallel,
                                errorOutputSream,
                                ctxt,
                                ProgressMonitorWithWarnings.nullMonitorButWantsOne());
        addModuleReference(ref);
        return ref;
    }

    public Box createOperator(LocatedString name,
                              String type,
                              TypecheckInfo ti,
                              Stream[] inputStreams,
                              Stream[] outputStreams,
                              Stream errorStream,
                              ModuleDispatchDescriptor parallel)
        throws StreamBaseException {

        // The plain type string is wrapped as a LocatedString for the Operator constructor.
        Operator op = new Operator(this,
                                   name, 
                                   LocatedString.wrap(type),
                                   ti,
                                   inputStreams,
                                   outputStreams);
        // Set unconditionally, so a null argument is passed through to the operator.
        op.setErrorStream(errorStream);

        // A null descriptor leaves the operator's own dispatch setting unchanged.
        if (parallel != null)
            op.setDispatchDescriptor(parallel);

        addOperator(op);

        return op;
    }

    /**
     * Generate a name for an element at the location of the given StreamSQL element.
     * @param description  description used to build the name
     * @param element  element whose location is used
     * @return generated name.
     */
    public LocatedString genName(String description,
                                 SSQLElement element) {
        // Delegates to the location-based overload using the element's location.
        return genName(description, element.getLocation());
    }

    public Stream createAnonymousStream(String description,
                                        SSQLElement element) {
        return createAnonymousStream(description,
                                     element.getLocation());
    }

    public LockSet getLockset(String name)
        throws SSQLException {
        // A missing name also fails the instanceof test, so it is reported as "not a lock set";
        // this overload attaches no location to the error.
        Data d = getData(name);
        if (!(d instanceof LockSet))
            throw new SSQLException(Msg.format("Data construct {0} is not a lock set", name));
        return (LockSet) d;
    }

    public LockSet getLockset(AST name)
        throws SSQLException {
        // Same check as the String overload, but the AST is passed to the exception so the error
        // points at the name in the source.
        Data d = getData(name.getText());
        if (d instanceof LockSet)
            return (LockSet) d;
        throw new SSQLException(Msg.format("Data construct {0} is not a lock set", name.getText()), name);
    }

    public void addLockset(LocatedString name, Schema schema)
        throws StreamBaseException {
        addData(new LockSet(this, name, schema));
    }

    @Override
    public ExprContext newExprContext() {
        // Each module dynamic variable is registered in the new context by name with its tuple
        // field reference, so expressions parsed in it can refer to them.
        ExprContext ctxt = super.newExprContext();
        for (ModuleDynamicVariable dynVar : moduleDynamicVariables()) {
            ctxt.addDynamicVariable(dynVar.getName(), dynVar.getTupleFieldRef());
        }
        return ctxt;
    }

    public ExprContext newExprContextWithNoDynamicVariables() {
        // Skips the dynamic-variable registration done by newExprContext.
        return super.newExprContext();
    }

    public void addMaterializedWindow(SSQLMaterializedWindowDefinition def, boolean isOutput)
        throws StreamBaseException {
        // The declaration must name exactly one window: an empty list fails with the stream's
        // name, and two or more fail with a location spanning all of them.
        List<SSQLCreateWindow> windowCreations = def.getWindowDecl().getWindows();
        if (Util.isEmpty(windowCreations)) {
            throw new SSQLException(Msg.format("A window reference must be specified over the \"{0}\" stream" +
                                               " in order to create a materialized windows",
                                               def.getWindowDecl().stream.getName()));
        }
        if (windowCreations.size() > 1) {
            throw new SSQLException(Msg.format("Materialized windows may not have more than one dimension"),
                                    Location.superSet(windowCreations));
        }

        Window window = windowCreations.get(0).getWindow();
        Stream stream = def.getWindowDecl().stream.getStream(this);

        // Checked against any item, so a name clashing with a non-window item is also reported as
        // a duplicate.
        if (getItem(def.getName()) != null) {
            throw new StreamBaseException(Msg.format("Duplicate materialized window \"{0}\" detected", def.getName()));
        }

        // isOutput becomes the shared flag of the visibility, and the exposed flag is always false
        // here.
        AppMaterializedWindow matWindow = new AppMaterializedWindow(this, def, window,
                                                                    stream,
                                                                    TableVisibility.fromSharedExposed(isOutput, false));

        addData(matWindow);
    }

    public AppQueryTable getTable(AST name)
        throws SSQLException {
        try {
            // Any StreamBaseException from the name lookup is rethrown as an SSQLException located
            // at the name's AST node.
            return getTable(name.getText());
        } catch (StreamBaseException e) {
            throw new SSQLException
                (e, LocUtil.fromAST(name));
        }
    }

    public Stream getValidatedStream(AST tName)
        throws SSQLException {
        String name = tName.getText();
        // Two failures: a name with no stream, and a stream declared but still without a schema,
        // both located at the given AST.
        Stream stream = getStream(name);
        if (stream == null)
            throw new SSQLException
                (Msg.format("Undeclared stream {0}", name),
                 tName);
        if (stream.getSchema() == null)
            throw new SSQLException
                (Msg.format("Stream {0} is used before the schema is defined", name),
                 tName);
        return stream;
    }

    /**
     * Keeps its own reference to the stream so getStream can return it.
     */
    public class SSQLTemplateInputStreamRef extends InputStreamRef {
        private final Stream stream;

        public SSQLTemplateInputStreamRef(Stream stream) { 
            super(stream);
            this.stream = stream;
        }

        public Stream getStream() {
            return stream;
        }
    }
    public TemplateParseContext getTemplateParseContext() {
        // A new context is created on each call; it resolves names against this App with the same
        // two checks as getValidatedStream but throws TypecheckException and has no outer
        // location.
        return new TemplateParseContext() {
                @Override
                public InputStreamRef getStream(String name)
                    throws TypecheckException {
                    Stream s = SSQLApplication.this.getStream(name);
                    if (s == null) 
                        throw new TypecheckException
                            (Msg.format("No such stream {0}", name));
                    if (s.getSchema() == null)
                        throw new TypecheckException
                            (s, Msg.format("Stream {0} cannot be used before it is defined",
                                                name));
                    return new SSQLTemplateInputStreamRef(s);
                }

                @Override
                public Location getOuterLocation() {
                    return null;
                }
            };
    }

    public void addItems(List<Item> items) 
        throws StreamBaseException {
        // Items are added in list order; the first failure stops the loop and leaves the earlier
        // items added.
        for (Item i : items)
            addItem(i);
    }

    public StreamPredicate newStreamPredicate(AST ast) {
        // The returned predicate belongs to this App and compiles its AST only when parsed later.
        return new SSQLStreamPredicate(this, ast);
    }

    @Override
    public Location getLocation() {
        // Returns the location fixed in the constructor, Location.NOWHERE for a module-parameter
        // parse.
        return location;
    }
}
