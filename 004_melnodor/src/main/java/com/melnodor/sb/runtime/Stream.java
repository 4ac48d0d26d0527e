package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.mapper.FieldMapBuilder;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named stream in an App with at most one source output port and any number of target input
 * ports and dynamic-variable consumers. Whether it counts as an input or output stream comes from
 * explicit flags, exclusions and that connectivity.
 */
public class Stream extends ItemImpl implements TupleItem {

    private final List<InputPort> targets = new ArrayList<InputPort>();
    private final List<Item> dynvars = new ArrayList<Item>();

    private Schema schema;
    private TypecheckStreamProperties streamProperties;
    private OutputPort source;

    boolean explicitOutputStream;
    boolean explicitInputStream;
    boolean excludeAsInputStream;
    boolean internallyGenerated;
    boolean fromInterface = false;
    boolean forwardDeclared = false;

    private byte[] byteStreamName;

    private boolean excludeAsOutputStream;
    private boolean disabled = false;
    private TupleHandle tupleHandle;
    boolean named = true; // In addition to explicitInput/Output, are we the arg of a STREAM
                          // statement?
    private boolean isErrorStream = false;
    private StreamPredicate streamPredicate;
    private Module.Scope scope;
    private ContainerConnectionExpression connection;
    private boolean strict = true;
    private String humanReadableName = null;

    public Stream(App ownerApp, LocatedString name, String description) {
        super(ownerApp, name, description);
        // The tuple handle is named after the stream; setTupleHandle may replace it later.
        tupleHandle = new TupleHandle("Stream_" + name);
        // Computed once from the name at construction, using getBytes() with no charset, so the
        // platform default charset applies.
        byteStreamName = name.getString().getBytes();
    }

    public Stream(App inApp, LocatedString name, Schema schema, String description)
            throws TypecheckException {
        this(inApp, name, description);
        setSchema(schema);
    }

    public Stream(App inApp, LocatedString name, Schema schema) throws TypecheckException {
        this(inApp, name, schema, null);
    }

    public Stream(App inApp, LocatedString name) throws TypecheckException {
        this(inApp, name, (String) null);
    }

    /** Set the stream predicate for this stream. It may only be set once.
     * @param predicate The predicate to set.  The stream will be set within the predicate. 
     */
    public void setStreamPredicate(StreamPredicate predicate) {
        // The assertion is only checked when assertions are enabled; otherwise a second call
        // replaces the predicate.
        assert streamPredicate == null;
        // The predicate is linked back to this stream before it is stored.
        predicate.setStream(this);
        streamPredicate = predicate;
    }

    /** If the stream predicate is not explicitly set, will
     * return null. 
     * @return returns the stream predicate, or null if there is none explicitly defined.
     */
    public StreamPredicate getStreamPredicate() {
        return streamPredicate;
    }

    /** Returns a string that's friendlier for humans to read when an issue with the stream
     * is being logged.
     *   
     * If this stream is an explicit input or output stream, the returned string
     * is just the declared stream name.
     * 
     * Otherwise, if the name contains a colon and an underscore, the part after the first
     * colon and before the last underscore is taken as the operator name, followed by
     * ", output port #" and the text after the last underscore.
     */
    public String getHumanReadableName() {
        if (isExplicitInputStream() || isExplicitOutputStream()) {
            // The provided label is good enough.
            return getName();
        }

        // Derive the operator name and output port number from the internal name.
        if (humanReadableName == null) {
            // Example: "mod:Map1_2" gives "Map1, output port #2". A colon at index 0, or no
            // underscore after index 0, falls back to the plain name.
            int colonIdx = getName().indexOf(':');
            int underscoreIdx;
            if (colonIdx > 0 && (underscoreIdx = getName().lastIndexOf('_')) > 0) {
                // Cached after the first derivation. Explicit input/output streams return early on
                // every call and never use the cache.
                humanReadableName = getName().substring(colonIdx + 1, underscoreIdx)
                        + ", output port #" + getName().substring(underscoreIdx + 1);
            } else {
                humanReadableName = getName();
            }
        }
        return humanReadableName;
    }

    /**
     * Excludes this stream from being treated as an output stream.
     */
    public void setExcludeAsOutputStream(boolean excludeAsOutputStream) {
        this.excludeAsOutputStream = excludeAsOutputStream;
    }

    /**
     * Disable the use of this stream; it is also excluded as an output stream.
     */
    public void setDisabled() {
        // A disabled stream is also excluded as an output stream, so isOutputStream() is false for
        // it from then on.
        disabled = true;
        setExcludeAsOutputStream(true);
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    /** Sets whether the schema of this stream is strict.
     * When overrideOldValue is true, the value is replaced; otherwise the
     * value is only checked by an assertion.
     */
    public void setIsStrictSchema(boolean overrideOldValue, boolean strict) {
        // When overrideOldValue is false, the stored value is never changed here.
        if (overrideOldValue)
            this.strict = strict;
        else
            assert (strict == this.strict) : "setting param strict to different values";
    }

    /** The initial value of the field "strict" is true.
     */
    public boolean isStrictSchema() {
        return strict;
    }

    public TypecheckStreamProperties getStreamProperties() {
        return streamProperties;
    }

    public byte[] getByteStreamName() {
        return byteStreamName;
    }

    public OutputPort getSource() {
        return source;
    }

    public void setSource(OutputPort source) {
        this.source = source;
    }

    public List<InputPort> getTargets() {
        return Collections.unmodifiableList(targets);
    }

    public boolean hasMultipleTargets() {
        // Any dynamic-variable consumer counts as an extra consumer, so one dynvar with a single
        // target port still gives true.
        return hasDynamicVariableConsumers() || (getTargets().size() > 1);
    }

    public boolean hasDynamicVariableConsumers() {
        return (dynvars.size() > 0);
    }

    /**
     * @return True for original, not internally generated input/output streams.
     *         False for other streams.
     */
    public boolean isBoundaryStream() {
        // Internally generated streams and non-original items are never boundary streams, whatever
        // their input/output role.
        if (isInternallyGenerated() || !isOriginalItem())
            return false;
        return (isInputStream() || isOutputStream());
    }

    /**
     * @return false if excluded as an input stream; otherwise true if it is an
     *         explicit input stream or has no source
     */
    public boolean isInputStream() {
        // The exclusion is checked first, so it wins over explicitInputStream and over having no
        // source.
        if (excludeAsInputStream)
            return false;

        if (explicitInputStream)
            return true;

        // if there's no source, the stream is treated as an input stream
        return (source == null);
    }

    /** Answer whether this stream is an output stream. */
    public boolean isOutputStream() {
        if (excludeAsOutputStream)
            return false;
        // The exclusion wins. Otherwise a stream that is not internally generated and has no
        // targets is an output stream by default.
        return explicitOutputStream || (targets.isEmpty() && !internallyGenerated);
    }

    /**
     * Returns true if module generation should configure this stream to use a call queue.
     * This handles the logic of determining whether a stream is a boundary stream, an
     * internal stream turned into a boundary stream by the intermediateStreamDequeueEnabled property
     *  or an internal stream that can be individually set to be a boundary stream via the
     *  intermediateStreamDequeueRegex property
     * This method does not handle the definition of what is a public stream, as that isn't
     *  applicable during module generation.
     * The logic is:
     *  if (explicit input or output stream) return true;
     *  if internal stream and !intermediateStreamDequeueEnabled return false;
     *  if internal stream and intermediateStreamDequeueEnabled and
     *            stream matched by intermediateStreamDequeueRegex return true;
     *  if all else fails return false;
     */
    public boolean requiresCallQueue() {
        // Input and output streams always get a call queue, whatever the intermediate dequeue
        // setting is.
        if (this.isInputStream())
            return true;
        if (this.isOutputStream())
            return true;

        if (!getOwnerApp().intermediateStreamDequeueEnabled()) {
            return false;
        }

        // find() means a match anywhere in the qualified name is enough. streamProperties is only
        // created in overrideSchema, so this step needs a schema to have been set.
        return CompilerProperties.getInstance().CODEGEN.INTERMEDIATE_STREAM_DEQUEUE_REGEX
                .matcher(streamProperties.getQualifiedName()).find();
    }

    public boolean isEnqueueable() {

        // Public streams, and non-private streams of the main module, defer to
        // requiresCallQueue(). A null scope counts as non-private. All other streams are never
        // enqueueable.
        if (scope == Module.Scope.PUBLIC)
            return requiresCallQueue();
        if (getOwnerApp().isMainModule() && (scope != Module.Scope.PRIVATE)) {
            return requiresCallQueue();
        }
        return false;
    }

    public boolean isDequeueable() {
        if (scope == Module.Scope.PUBLIC)
            return requiresCallQueue();
        if (getOwnerApp().isMainModule() && (scope != Module.Scope.PRIVATE)) {
            return requiresCallQueue();
        }
        // Unlike isEnqueueable, a private or non-main-module stream can still be dequeueable when
        // the regex matches its qualified name.
        if (!getOwnerApp().intermediateStreamDequeueEnabled()) {
            return false;
        }
        return CompilerProperties.getInstance().CODEGEN.INTERMEDIATE_STREAM_DEQUEUE_REGEX
                .matcher(streamProperties.getQualifiedName()).find();
    }

    /** Whether this stream is excluded from being an input stream.
     */
    public boolean excludeAsInputStream() {
        return excludeAsInputStream;
    }

    /**
     * Will return true even if stream is excluded as an output stream.
     */
    public boolean isExplicitOutputStream() {
        return explicitOutputStream;
    }

    public void setExplicitOutputStream(boolean explicitOutputStream) {
        this.explicitOutputStream = explicitOutputStream;
    }

    public void setExcludeAsInputStream(boolean excludeAsInputStream) {
        this.excludeAsInputStream = excludeAsInputStream;
    }

    /**
     * Whether this is an error stream. An error stream has the error schema
     * and is never an input stream.
     */
    public boolean isErrorStream() {
        return isErrorStream;
    }

    public void setErrorStream(boolean isErrorStream) throws TypecheckException {
        // The flag is set before the merge, so it stays set even if the merge throws. The merge is
        // strict, so the existing schema must be compatible with the error schema.
        this.isErrorStream = isErrorStream;
        /* must have this schema */
        mergeSchema(getLocation(), SystemApp.getErrorSchema(), true);

        /* error streams never input streams */
        setExcludeAsInputStream(true);
    }

    /**
     * Set the schema. If the stream already has a schema that the new schema
     * conflicts with, an exception will be thrown.
     *
     * @param schema
     *            The new schema
     */
    public void setSchema(Schema schema) throws TypecheckException {
        setSchema(getLocation(), schema);
    }

    /**
     * Set the schema. If the stream already has a schema that the new schema
     * conflicts with, an exception will be thrown.
     *
     * @param loc
     *            The statement which set this schema, if any. Used to report
     *            exceptions.
     * @param schema
     *            The new schema
     */
    public void setSchema(LocatedItem loc, Schema schema) throws TypecheckException {
        // A null schema is ignored. An existing schema is strictly unioned with the new one, with
        // the existing schema passed first.
        if (schema != null) {
            if (this.schema != null) {
                FieldMapBuilder mapper = FieldMapUtil.strictUnion(loc, this.schema, schema);
                mapper.build(loc, this.schema, schema);
                overrideSchema(mapper.getOutputSchema());
            } else
                overrideSchema(schema);
        }
    }

    /**
     * Set the schema. If the stream already has a schema that the new schema
     * conflicts with, an exception will be thrown.
     *
     * @param loc
     *            The statement which set this schema, if any. Used to report
     *            exceptions.
     * @param schema
     *            The new schema
     * @param schemaName
     *            The name of the new schema.
     */
    public void setSchema(LocatedItem loc, Schema schema, String schemaName)
            throws TypecheckException {

        if (schema != null) {
            if (this.schema != null) {
                // Errors from this union are reported with the human-readable stream name.
                FieldMapBuilder mapper = FieldMapUtil.strictUnion(loc, getHumanReadableName(),
                        this.schema, schema);
                mapper.build(schema, schemaName, 0 /* source */, loc);
                overrideSchema(mapper.getOutputSchema());
            } else
                overrideSchema(schema);
        }
    }

    /**
     * Merge the new Schema with the Stream's existing schema. If strict is
     * true, FieldMapUtil.strictUnion is used; otherwise FieldMapUtil.strictSuperset.
     *
     * @param loc
     *            The statement which set this schema, if any. Used to report
     *            exceptions.
     * @param newSchema
     *            The new schema
     */
    public void mergeSchema(LocatedItem loc, Schema newSchema, boolean strict)
            throws TypecheckException {
        // Argument order is the reverse of setSchema: the new schema is passed first and the
        // existing one second.
        if (this.schema == null) {
            overrideSchema(newSchema);
        } else {
            FieldMapBuilder mapper =
                    strict ? FieldMapUtil.strictUnion(loc, newSchema, this.schema)
                            : FieldMapUtil.strictSuperset(loc, newSchema, this.schema);

            mapper.build(loc, newSchema, this.schema);
            overrideSchema(mapper.getOutputSchema());
        }
    }

    /**
     * Override any existing schema with the new one.
     */
    @Deprecated
    public void overrideSchema(Schema schema) throws TypecheckException {
        // The field is assigned before the multi-capture check, so the schema is in place even
        // when the check throws.
        this.schema = schema;

        // If it's an input stream, check for Multiple capture fields
        //
        if (isExplicitInputStream()) {
            if (SchemaUtil.hasMultiCapture(schema)) {
                throw new TypecheckException(getLocation(), Msg.format(
                        "Schema {0} for input stream {1} has more than one capture field at the same level.",
                        schema.toHumanString(), getName()));
            }
        }

        // Every schema set on a stream is registered with the owner app's typecheck environment.
        getOwnerApp().getTypecheckEnv().addAnonSchema(schema); // register so that we can export this schema type.

        // This snapshot takes isInputStream() and isOutputStream() as they are now. Later changes
        // to the source, targets or flags are not reflected until the schema is overridden again.
        streamProperties = new TypecheckStreamProperties(getName(), schema, isInputStream(),
                isOutputStream());
    }

    public boolean isInternallyGenerated() {
        return internallyGenerated;
    }

    public void setInternallyGenerated(boolean internallyGenerated) {
        this.internallyGenerated = internallyGenerated;
    }

    @Override
    public TupleHandle getTupleHandle() {
        return tupleHandle;
    }

    public void setTupleHandle(TupleHandle h) {
        tupleHandle = h;
    }

    /**
     * Enforce structural rules on the stream
     */
    public void validate() throws TypecheckException {
        // Checked first so an unconnected output stream gets the more specific message. Every
        // stream must have a schema.
        if (!isInternallyGenerated() && isOutputStream() && schema == null && source == null) {
            throw new TypecheckException(getLocation(), Msg.format(
                    "Output stream \"{0}\" has no source defined", getName()));
        }
        if (schema == null) {
            throw new TypecheckException(getLocation(), Msg.format(
                    "Stream \"{0}\" has no schema defined", getName()));
        }
    }

    /**
     * Mark this stream as a named stream.
     *
     * @see #isNamed
     */
    public void setNamed(boolean named) {
        this.named = named;
    }

    /**
     * Was this stream declared as a named stream?
     *
     * @see #setNamed
     */
    public boolean isNamed() {
        return named;
    }

    /**
     * A stream is an explicit input stream if it was set as one, or if it is a
     * forward declared input stream that is not an explicit output stream.
     */
    public boolean isExplicitInputStream() {
        // explicitInputStream wins on its own. A forward-declared stream qualifies only if
        // isInputStream() holds, so an excluded one does not.
        return explicitInputStream || (isForwardDeclared() && isInputStream() && !isExplicitOutputStream());
    }

    public void setExplicitInputStream(boolean explicitInputStream) {
        this.explicitInputStream = explicitInputStream;
    }

    public boolean isForwardDeclared() {
        return forwardDeclared;
    }

    public void setForwardDeclared(boolean forwardDeclared) {
        this.forwardDeclared = forwardDeclared;
    }

    /**
     * Set the scope. Null values are ignored.
     */
    public void setScope(Module.Scope scope) {
        // A null argument leaves the previous scope. The initial scope is null.
        if (scope != null)
            this.scope = scope;
    }

    public Module.Scope getScope() {
        return scope;
    }

    /**
     * Accept a visitor to dispatch to the visitXyz() method appropriate for
     * this AppItem.
     */
    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext)
            throws E {
        visitor.visitStream(this, visitContext);
    }

    /**
     * Describe what kind of type (e.g. "window" or "operator") this object is.
     * This should be valid even if the object doesn't have a name yet.
     */
    @Override
    public String describeType() {
        return "stream";
    }

    /**
     * After type-checking, a container-connection expression
     * should only apply to an input/output stream.
     * Perform this check then.
     */
    @Override
    public List<Item> postProcess() throws TypecheckException {
        // Checked after type checking, when the input/output role is final.
        if (connection != null && !isOutputStream() && !isInputStream()) {
            throw new TypecheckException(connection,
                    invalidConnectionExpressionMessage(getName(), connection.stringExpr.toString()));
        }

        // if an internal error stream has no targets and isn't an explicit
        // output stream, add a warning.
        if (isErrorStream() && !isExplicitOutputStream() && Util.isEmpty(getTargets())) {
            // Error streams that are explicit output streams are exempt from this warning.
            getOwnerApp().addWarning(Warning.WarningKind.UNCONNECTED_ERROR_PORT_OR_STREAM,
                    getLocation(),
                    MessageFormat.format(
                            "The error stream {0} is unconnected; errors will not be handled",
                            getName()));
        }
        return super.postProcess();
    }

    public static String invalidConnectionExpressionMessage(String name, String expression) {
        return Msg.format(
                "Stream \"{0}\", container-connection \"{1}\": connections are only valid for public input and output streams",
                name, expression);
    }

    /**
     * @return null if there is no connection for this stream.
     */
    public ContainerConnectionExpression getConnection() {
        return connection;
    }

    public void setConnection(LocatedString conn, LocatedString whereExpression)
            throws StreamBaseException {
        // An empty conn leaves any previously set connection unchanged.
        if (!Util.isEmpty(conn)) {
            connection = new ContainerConnectionExpression(conn, whereExpression);
        }
    }

    /**
     * Inner class, so parsing uses the owning stream's app and schema.
     */
    public class ContainerConnectionExpression implements LocatedItem {
        private final CExpr expr;
        private final LocatedString stringExpr;
        private final CExpr whereExpr;
        private final LocatedString stringWhereExpr;

        ContainerConnectionExpression(LocatedString expression, LocatedString whereExpression)
                throws ExprException {
            stringExpr = expression;
            stringWhereExpr = whereExpression;
            ExprContext ctxt = getOwnerApp().newExprContext();
            // Field references are only added when a schema is already set. Set the schema before
            // setConnection if the expressions refer to fields.
            if (getSchema() != null) {
                ctxt.addFieldReferences(Stream.this);
            }
            // The connection expression must be coercible to string, otherwise ExprException is
            // thrown. The stored expression is the coerced form.
            CExpr predicateExpr = ctxt.parse(stringExpr);
            if (!Coercer.canCoerce(predicateExpr.getType(), CType.STRING)) {
                throw new ExprException(predicateExpr.getLocation(), Msg.format(
                        "stream {0}, expression \"{1}\" does not evaluate to {2} expression",
                        getName(), predicateExpr.getStringRep(), CType.STRING.getDataType()));

            }
            expr = Coercer.coerce(predicateExpr, CType.STRING);
            // The where expression is optional. An empty one leaves the field null.
            if (!Util.isEmpty(whereExpression)) {
                // This local shadows the field and is assigned to it only after coercion.
                CExpr whereExpr = ctxt.parse(stringWhereExpr);
                if (!Coercer.canCoerce(whereExpr.getType(), CType.STRING)) {
                    throw new ExprException(whereExpr.getLocation(), Msg.format(
                            "stream {0}, where expression \"{1}\" does not evaluate to {2} expression",
                            getName(), whereExpr.getStringRep(), CType.STRING.getDataType()));

                }
                whereExpr = Coercer.coerce(whereExpr, CType.STRING);
                this.whereExpr = whereExpr;
            } else {
                this.whereExpr = null;
            }
        }

        public CExpr getExpression() {
            return expr;
        }
        
        public CExpr getWhereExpression() {
            return whereExpr;
        }

        @Override
        public Location getLocation() {
            return stringExpr.getLocation();
        }

        public LocatedString getStringExpression() {
            return stringExpr;
        }
        public LocatedString getWhereStringExpression() {
            return  stringWhereExpr;
        }
    }

    public void addTarget(InputPort target) {
        targets.add(target);
    }

    public void removeTarget(InputPort target) {
        targets.remove(target);
    }

    public void addDynvar(DynamicVariable dynamicVariable) {
        dynvars.add(dynamicVariable);
    }
}
