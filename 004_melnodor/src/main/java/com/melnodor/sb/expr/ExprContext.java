package com.melnodor.sb.expr;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.op.CStandardOps;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.streamsql.ASTParseDescriptor;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLAliasedTupleItem;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The names an expression can use while it is bound: variables, the fields of the tuples added
 * with addFieldReferences (by field name, or qualified by the tuple's name), dynamic variables,
 * constants and the builtin functions of the {@link TypecheckEnv}.
 * <p>
 * A context made from a parent context sees everything the parent sees; names added to the child
 * hide the parent's. Within one context, variables come first, then fields, then tuple names,
 * dynamic variables and constants. An unqualified field name found in two different tuples of one
 * context is ambiguous.
 */
public class ExprContext implements SchemaUtil.SchemaProvider {

    /**
     * Thrown when a name is not defined in the context.
     */
    public static class MissingVariableException extends ExprException {
        private static final long serialVersionUID = 1L;

        private final LocatedString name;

        public MissingVariableException(LocatedString name, String message) {
            super(name, message);
            this.name = name;
        }

        public LocatedString getName() {
            return name;
        }
    }

    /** One tuple whose fields are visible: its qualifier (null when unnamed), handle and schema. */
    private static class TupleRef {
        final String qualifier;
        final TupleHandle handle;
        final Schema schema;
        private CTupleExpr expr;

        TupleRef(String qualifier, TupleHandle handle, Schema schema) {
            this.qualifier = qualifier;
            this.handle = handle;
            this.schema = schema;
        }

        CTupleExpr getTupleExpr() throws ExprException {
            if (expr == null) {
                List<CExpr> fields = new ArrayList<CExpr>();
                for (Schema.Field f : schema.getFields()) {
                    fields.add(new TupleFieldRef(handle, f));
                }
                expr = new CTupleExpr(Location.NOWHERE, schema, fields);
            }
            return expr;
        }

        boolean isInternal() {
            return qualifier != null && (qualifier.startsWith("__") || qualifier.equals("metadata"));
        }
    }

    private final TypecheckEnv env;
    private final ExprContext parent;
    private final boolean isPreCtxt;

    private final Map<String, Var> vars = new LinkedHashMap<String, Var>();
    /** Qualified variables added with addVariables, by prefix and then by field name. */
    private final Map<String, Map<String, Var>> varGroups = new LinkedHashMap<String, Map<String, Var>>();
    protected final Map<String, Var> dynVars = new LinkedHashMap<String, Var>();
    private final Map<String, Var> constants = new LinkedHashMap<String, Var>();
    private final List<TupleRef> tuples = new ArrayList<TupleRef>();
    private final Map<String, TupleHandle> handles = new HashMap<String, TupleHandle>();
    private final Map<String, String> specialErrors = new HashMap<String, String>();

    private WarningCollector warningCollector;
    private boolean inheritWarnings = true;
    private StorageMethod storageMethod;

    public ExprContext(TypecheckEnv env) {
        this.env = env;
        this.parent = null;
        this.isPreCtxt = false;
    }

    /**
     * A child context: it sees the parent's names, and names added to it hide them.
     */
    public ExprContext(ExprContext parent) {
        this(parent, parent.isPreCtxt);
    }

    public ExprContext(ExprContext parent, boolean isPreCtxt) {
        this.env = parent.env;
        this.parent = parent;
        this.isPreCtxt = isPreCtxt;
    }

    /**
     * @param inheritWarningCollector the child reports warnings to this context's collector
     * @param copyVars the child gets its own copies of the dynamic variables and constants
     */
    public ExprContext createChidContext(boolean isPreCtxt, boolean inheritWarningCollector, boolean copyVars) {
        ExprContext ret = new ExprContext(this, isPreCtxt);
        setupChildContext(inheritWarningCollector, copyVars, ret);
        return ret;
    }

    protected void setupChildContext(boolean inheritWarningCollector, boolean copyVars, ExprContext child) {
        child.inheritWarnings = inheritWarningCollector;
        if (inheritWarningCollector) {
            child.warningCollector = getWarningCollector();
        }
        if (copyVars) {
            child.copyDynamicVariables(this);
            child.copyConstants(this);
        }
    }

    public TypecheckEnv getTypecheckEnv() {
        return env;
    }

    /** The named schemas of the typecheck environment. */
    @Override
    public Schema getNamedSchema(String name) {
        return env.getNamedSchema(name);
    }

    @Override
    public Schema getSchemaByHash(byte[] hash) throws StreamBaseException {
        return env.getSchemaByHash(hash);
    }

    public void setStorageMethod(StorageMethod storageMethod) {
        this.storageMethod = storageMethod;
    }

    // ---- parsing ----

    public CExpr parse(String expr) throws ExprException {
        return parse(LocatedString.wrap(expr), (ParseDescriptor) null);
    }

    /**
     * @param description what the expression is, for error messages; may be null
     */
    public CExpr parse(String expr, String description) throws ExprException {
        return parse(LocatedString.wrap(expr), description == null ? null : new ParseDescriptor(description));
    }

    public CExpr parse(LocatedString expr) throws ExprException {
        return parse(expr, (ParseDescriptor) null);
    }

    public CExpr parse(LocatedString expr, ParseDescriptor descriptor) throws ExprException {
        if (expr == null) {
            throw new ExprException(descriptor, descriptor == null ? "Missing expression"
                    : Msg.format("Missing expression for {0}", descriptor));
        }
        try {
            return bindSimple(ExprUtil.parseUnbound(expr));
        } catch (ExprException e) {
            throw describe(e, expr, descriptor);
        }
    }

    /**
     * Binds an expression subtree of the StreamSQL parser.
     */
    /**
     * @throws SSQLException if the tree is not an expression the language has
     * @throws ExprException if the expression does not bind (unknown names, types)
     */
    public CExpr parse(AST expr, ASTParseDescriptor descriptor) throws ExprException, SSQLException {
        SBExpr unbound;
        try {
            unbound = ExprUtil.toUnbound(expr);
        } catch (ExprException e) {
            throw new SSQLException(e.getMessage(), expr);
        }
        try {
            return bindSimple(unbound);
        } catch (ExprException e) {
            throw describe(e, descriptor, descriptor);
        }
    }

    private CExpr bindSimple(SBExpr unbound) throws ExprException {
        AggregateExpr ret = unbound.bindSingle(this);
        if (!(ret instanceof CExpr)) {
            throw new ExprException(ret, Msg.format("Aggregate expression {0} is not allowed here",
                    ret.getStringRep()));
        }
        return (CExpr) ret;
    }

    private static ExprException describe(ExprException e, LocatedItem where, ParseDescriptor descriptor) {
        e.maybeSetLocation(where);
        if (descriptor == null || descriptor.isJustLocation()) {
            return e;
        }
        return new ExprException(e.getLocation(),
                Msg.format("Error in {0}: {1}", descriptor, e.getMessage()), e);
    }

    /**
     * Applies the named builtin function to bound arguments.
     */
    public AggregateExpr apply(Location loc, String function, AggregateExpr... args) throws ExprException {
        return getFunctions().find(loc, function, this, args, null);
    }

    // ---- functions and operators ----

    public COpTable<String> getFunctions() {
        return env.getStandardFunctions();
    }

    public COpTable<ExprToken> getOperators() {
        return CStandardOps.get();
    }

    public boolean hasBuiltinFunction(String name) {
        return getFunctions().containsKey(name);
    }

    public AggregateExpr getBuiltinExpr(Location loc, String name) {
        return new CBuiltinFunction(LocatedString.wrap(name, loc), getFunctions());
    }

    /**
     * Makes each named schema of the typecheck environment usable as a function that builds a
     * tuple of that schema.
     */
    public void createFunctionsFromNamedSchema() throws StreamBaseException {
        for (Map.Entry<String, Schema> e : env.getNamedSchemas().entrySet()) {
            NamedSchemaItem item = new NamedSchemaItem(e.getValue(), LocatedString.wrap(e.getKey()), new ExprContext(this));
            addConstant(e.getKey(), item.getExpr());
        }
    }

    // ---- adding names ----

    public void addVariable(String name, CExpr expr) {
        vars.put(name, new Var(null, name, expr, null));
    }

    /**
     * Adds one variable per field of schema, usable by field name or as prefix.field, and
     * prefix itself as the tuple of them.
     */
    public void addVariables(String prefix, Schema schema, CExpr[] exprs) {
        addVariables(prefix, schema, Arrays.asList(exprs));
    }

    public void addVariables(String prefix, Schema schema, List<? extends CExpr> exprs) {
        assert schema.getFieldCount() == exprs.size();
        Var tuple = new Var(null, prefix, new CTupleExpr(Location.NOWHERE, schema, exprs), null);
        Map<String, Var> group = new LinkedHashMap<String, Var>();
        for (int i = 0; i < exprs.size(); i++) {
            String name = schema.getField(i).getName();
            Var v = new Var(tuple, name, exprs.get(i), null);
            group.put(name, v);
            vars.put(name, v);
        }
        varGroups.put(prefix, group);
        vars.put(prefix, tuple);
    }

    public void addDynamicVariable(String name, CExpr expr) {
        dynVars.put(name, new Var(null, name, expr, null));
    }

    public void addConstant(String name, CExpr value) {
        addConstant(new Var(null, name, value, null));
    }

    protected void addConstant(Var v) {
        constants.put(v.name, v);
    }

    public void copyDynamicVariables(ExprContext other) {
        for (Var v : other.visible(DYNVARS).values()) {
            dynVars.put(v.name, v);
        }
    }

    public void copyConstants(ExprContext other) {
        for (Var v : other.visible(CONSTANTS).values()) {
            addConstant(v);
        }
    }

    /** Fields of item, by field name only. */
    public void addFieldReferences(TupleItem item) {
        addFieldReferences(null, null, item);
    }

    /** Fields of a StreamSQL stream or table, by field name or qualified by its name. */
    public void addFieldReferences(SSQLAliasedTupleItem item) {
        addFieldReferences(item.getName(), null, item);
    }

    /**
     * @param qualifier the name the tuple goes by; null for none
     */
    public void addFieldReferences(String qualifier, TupleItem item) {
        addFieldReferences(qualifier, null, item);
    }

    public void addFieldReferences(String qualifier, String altQualifier, TupleItem item) {
        addFieldReferences(item.getTupleHandle(), item.getSchema(), qualifier);
        if (altQualifier != null) {
            addFieldReferences(item.getTupleHandle(), item.getSchema(), altQualifier);
        }
    }

    public void addFieldReferences(TupleItem item, Schema schema, String qualifier) {
        addFieldReferences(item.getTupleHandle(), schema, qualifier);
    }

    public void addFieldReferences(TupleItem item, Schema schema, String qualifier, String altQualifier) {
        addFieldReferences(item.getTupleHandle(), schema, qualifier);
        addFieldReferences(item.getTupleHandle(), schema, altQualifier);
    }

    public void addFieldReferences(TupleHandle handle, Schema schema, String qualifier) {
        tuples.add(new TupleRef(qualifier, handle, schema));
    }

    public void addHandle(String name, TupleHandle handle) {
        handles.put(name, handle);
    }

    public TupleHandle getHandle(String name) {
        for (ExprContext c = this; c != null; c = c.parent) {
            TupleHandle ret = c.handles.get(name);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    /**
     * A use of name fails with message; this hides any other meaning of name.
     */
    public void addSpecialError(String name, String message) {
        specialErrors.put(name, message);
    }

    // ---- looking names up ----

    public static String defaultInputName(int input) {
        return "input" + (input + 1);
    }

    public CExpr getVariable(LocatedString name) throws ExprException {
        for (ExprContext c = this; c != null; c = c.parent) {
            CExpr ret = c.getLocalVariable(name);
            if (ret != null) {
                return ret;
            }
        }
        throw new MissingVariableException(name, Msg.format("Unable to find variable \"{0}\"", name));
    }

    private CExpr getLocalVariable(LocatedString name) throws ExprException {
        String n = name.getString();
        if (specialErrors.containsKey(n)) {
            throw new ExprException(name, specialErrors.get(n));
        }
        Var v = vars.get(n);
        if (v != null) {
            return new LookupExpr(v.expr, name);
        }
        TupleRef found = null;
        for (TupleRef t : tuples) {
            if (t.schema.hasField(n)) {
                if (found != null && found.handle != t.handle) {
                    throw new AmbiguousRefException(name, Msg.format(
                            "Field \"{0}\" is ambiguous: it is in {1} and in {2}; qualify it", n,
                            describe(found), describe(t)));
                }
                found = t;
            }
        }
        if (found != null) {
            return new LookupExpr(new TupleFieldRef(name.getLocation(), found.handle, field(found.schema, n)), name);
        }
        for (TupleRef t : tuples) {
            if (n.equals(t.qualifier)) {
                return new LookupExpr(t.getTupleExpr(), name);
            }
        }
        v = dynVars.get(n);
        if (v == null) {
            v = constants.get(n);
        }
        return v == null ? null : new LookupExpr(v.expr, name);
    }

    private static Schema.Field field(Schema schema, String name) {
        return schema.getFields()[schema.getFieldIndex(name)];
    }

    private static String describe(TupleRef t) {
        return t.qualifier == null ? t.handle.debugOrigin : t.qualifier;
    }

    /**
     * The field name of the tuple or variable group called qualifier.
     */
    public CExpr getVariable(LocatedString qualifier, LocatedString name) throws ExprException {
        String q = qualifier.getString();
        for (ExprContext c = this; c != null; c = c.parent) {
            for (TupleRef t : c.tuples) {
                if (q.equals(t.qualifier)) {
                    if (!t.schema.hasField(name.getString())) {
                        throw new MissingVariableException(name, Msg.format("{0} has no field named \"{1}\"", q, name));
                    }
                    return new LookupExpr(new TupleFieldRef(name.getLocation(), t.handle,
                            field(t.schema, name.getString())), name);
                }
            }
            Map<String, Var> group = c.varGroups.get(q);
            if (group != null) {
                Var v = group.get(name.getString());
                if (v == null) {
                    throw new MissingVariableException(name, Msg.format("{0} has no field named \"{1}\"", q, name));
                }
                return new LookupExpr(v.expr, name);
            }
        }
        throw new MissingVariableException(qualifier, Msg.format("Unable to find variable \"{0}\"", qualifier));
    }

    /** The names of the tuples and variable groups this context sees. */
    public String[] getTopLevelNames() {
        Set<String> ret = new LinkedHashSet<String>();
        for (ExprContext c = this; c != null; c = c.parent) {
            for (TupleRef t : c.tuples) {
                if (t.qualifier != null) {
                    ret.add(t.qualifier);
                }
            }
            ret.addAll(c.varGroups.keySet());
        }
        return ret.toArray(new String[ret.size()]);
    }

    /** The field names of the tuple or variable group called name. */
    public String[] getTupleVariables(String name) {
        for (ExprContext c = this; c != null; c = c.parent) {
            for (TupleRef t : c.tuples) {
                if (name.equals(t.qualifier)) {
                    return t.schema.getFieldNames();
                }
            }
            Map<String, Var> group = c.varGroups.get(name);
            if (group != null) {
                return group.keySet().toArray(new String[group.size()]);
            }
        }
        return new String[0];
    }

    /**
     * The tuple expressions of the tuples with handle, nearest context first.
     */
    public List<CTupleExpr> getTupleExprs(TupleHandle handle) throws ExprException {
        List<CTupleExpr> ret = new ArrayList<CTupleExpr>();
        for (ExprContext c = this; c != null; c = c.parent) {
            for (TupleRef t : c.tuples) {
                if (t.handle == handle) {
                    ret.add(t.getTupleExpr());
                }
            }
        }
        return ret;
    }

    /**
     * What a bare "*" stands for: every field of the tuples of the nearest context that has
     * any, each named after its field.
     */
    public List<AggregateExpr> getDefaultWildcardExprs() throws ExprException {
        List<AggregateExpr> ret = new ArrayList<AggregateExpr>();
        for (ExprContext c = this; c != null && ret.isEmpty(); c = c.parent) {
            Set<TupleHandle> seen = new java.util.HashSet<TupleHandle>();
            for (TupleRef t : c.tuples) {
                if (t.isInternal() || !seen.add(t.handle)) {
                    continue;
                }
                for (Schema.Field f : t.schema.getFields()) {
                    LocatedString name = LocatedString.wrap(f.getName());
                    ret.add(new LookupExpr(new TupleFieldRef(t.handle, f), name));
                }
            }
        }
        if (ret.isEmpty()) {
            throw new ExprException(Location.NOWHERE, "There are no fields for \"*\" to stand for here");
        }
        return ret;
    }

    /** True when handle is that of a constant's reference. */
    public boolean isArtificalConstant(TupleHandle handle) {
        if (handle == null) {
            return false;
        }
        for (Var v : visible(CONSTANTS).values()) {
            TupleFieldRef ref = v.expr.getInnerFieldReference();
            if (ref != null && ref.getTupleHandle() == handle) {
                return true;
            }
        }
        return false;
    }

    private static final int DYNVARS = 0;
    private static final int CONSTANTS = 1;

    /** The dynamic variables or constants this context sees, nearest first. */
    private Map<String, Var> visible(int which) {
        Map<String, Var> ret = new LinkedHashMap<String, Var>();
        for (ExprContext c = this; c != null; c = c.parent) {
            for (Var v : (which == DYNVARS ? c.dynVars : c.constants).values()) {
                if (!ret.containsKey(v.name)) {
                    ret.put(v.name, v);
                }
            }
        }
        return ret;
    }

    // ---- warnings ----

    public void setWarningCollector(WarningCollector collector) {
        this.warningCollector = collector;
    }

    private WarningCollector getWarningCollector() {
        for (ExprContext c = this; c != null; c = c.inheritWarnings ? c.parent : null) {
            if (c.warningCollector != null) {
                return c.warningCollector;
            }
        }
        return null;
    }

    public void addWarning(Warning.WarningKind kind, LocatedItem loc, String message) {
        WarningCollector wc = getWarningCollector();
        if (wc != null) {
            wc.addWarning(kind, loc, message);
        } else {
            Msg.debug("Warning at {0}: {1}", loc, message);
        }
    }
}
