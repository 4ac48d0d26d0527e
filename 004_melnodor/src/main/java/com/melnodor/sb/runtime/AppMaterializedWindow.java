/*
 * Models a materialized window as a relation that, at construction, builds the two items returned
 * by expand. These are a read-only backing query table and a "materializedwindow:operator"
 * operator fed by the input stream and linked to that table under the data reference name
 * querytable. The table's rows are the input fields followed by generated key fields of a metadata
 * index whose entries depend on the window type (tuples, time or value), and time windows also get
 * a read filter. One construction path starts from a StreamSQL window with precomputed typecheck
 * info, the other from a WindowIr whose operator is typechecked here. Both must build the table
 * before the operator, because initTable sets firstTimeField and the operator refers to the table.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.MaterializedWindowTypechecker;
import com.melnodor.sb.eventflow.OpTypecheckContext;
import com.melnodor.sb.eventflow.OpTypechecker;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.WindowIr;
import com.melnodor.sb.ir.parameters.WindowsParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.streamsql.SSQLMaterializedWindowDefinition;
import com.melnodor.sb.typecheck.MaterializedWindowTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A materialized window expands into an operator, with a query table that
 * backs that operator. The metadata fields:
 *
 * Tuples    -> firstTime, seqId, (partitioned)? partition
 * Value     -> firstTime, seqId, value
 * Time      -> firstTime, seqId, timestamp
 */
public class AppMaterializedWindow extends RelationImpl implements Relation, TupleItem
{
    /**
     * Null when built from a StreamSQL definition, in which case initTable adds no secondary
     * indexes.
     */
    private final WindowsParamsIr params;
    private final Loc<MaterializedWindowTypes> type;
    private final LocatedString windowSize;
    private final LocatedString valueField;
    private final StorageMethod storageType;
    private final List<LocatedString> partitionBy;
    private final AppQueryTable myQueryTable;
    private final Operator myOperator;
    private final InputPort inputPort;
    /**
     * Set by initTable only for time and value windows, typed as timestamp or as the value field's
     * type; it stays null for tuple windows.
     */
    private CFieldDecl firstTimeField;
    private List<TargetedSimpleExpr> partitionByCExprs;

    /**
     * The constructed IR carries the window type, size, value expression and partition keys, one
     * input port on the given stream and no outputs. Its name is the window name plus ":operator",
     * so a window w yields w:operator.
     */
    private Operator initOperator(App inApp, TypecheckInfo tc, Stream inputStream) throws TypecheckException {
        OperatorIr windowOp = new OperatorIr(this.getLocation());
        WindowsParamsIr operatorParams = WindowsParamsIr.createNew(windowOp);
        operatorParams.setType(this.type);
        operatorParams.setWindowSize(windowSize);
        operatorParams.setValueExpression(valueField);
        operatorParams.primaryKeyPartition().setKey(partitionBy);
        windowOp.opParams().set(operatorParams);

        LocatedString opName = LocatedString.wrap(getName() + ":operator", getLocatedName());
        windowOp.name().set(opName);

        // From here on, type names this local operator type string, which shadows the window type
        // field used above.
        LocatedString type = LocatedString.wrap("materializedwindow:operator");
        windowOp.type().set(type);

        Stream[] input = new Stream[] { inputStream };
        Stream[] output = {};
        Map<String, Data> datarefs = Collections.<String, Data>singletonMap("querytable", myQueryTable);
        List<OperatorDynamicVariable> dynvars = Collections.emptyList();

        InputPortIr inputPort = new InputPortIr(windowOp);
        inputPort.stream().set(inputStream.getName());
        windowOp.inputPorts().add(inputPort);



        // A null tc comes from the WindowIr constructor, so the operator is typechecked here, with
        // the first-time field set on the typechecker before typecheck runs. Otherwise the
        // caller's typecheck info is used as is.
        if (tc == null) {
            OpTypecheckContext ctxt = new OpTypecheckContext(inApp, opName, input, output, windowOp, datarefs, dynvars);
            MaterializedWindowTypechecker matwintc = (MaterializedWindowTypechecker) OpTypechecker.createTypechecker(type, ctxt, inApp.getErrors());
            matwintc.setFirstTimeField(firstTimeField);
            tc = matwintc.typecheck(inApp, new NullProgressMonitor());
            return new Operator(inApp, opName,
                    null, /* params */
                    type,
                    tc,
                    input,
                    ctxt.getInputHandles(),
                    output,
                    dynvars,
                    null /*declvarmappings*/);
        } else {
            return new Operator(inApp, opName,
                    type,
                    tc,
                    input,
                    output);
        }

    }

    /**
     * Builds the backing table's single metadata index from the window type, then adds any
     * secondary indexes from params. Throws StreamBaseException when a partition-by or value field
     * is missing from the input schema, the value field is not an interval type, or a secondary
     * key is duplicated or empty.
     */
    private AppQueryTable initTable(App inApp, Schema inputSchema) throws StreamBaseException {
        List<MetaDataEntry> metadataIndexEntries = new ArrayList<MetaDataEntry>();
        switch (Loc.unwrap(type)) {
            case TUPLES:
            {
                metadataIndexEntries.add(MetaDataEntry.SEQ_ID);

                List<Schema.Field> partitionFields = new ArrayList<Schema.Field>();
                // With partition-by fields [sym], the partition entry is typed as a tuple holding
                // just the input's sym field. With no partition fields, the index has only the
                // sequence id.
                if (partitionBy.size() > 0) {
                    try {
                        for(LocatedString fname : partitionBy) {
                            partitionFields.add(inputSchema.getField(fname.getString()));
                        }
                    }
                    catch (TupleException e) {
                        throw new StreamBaseException("partition-by refers to field not present in input schema", e);
                    }

                    final CType partitionType = CTupleType.forSchema(new Schema(null, partitionFields));
                    metadataIndexEntries.add(MetaDataEntry.getMatwinPartitionEntry(partitionType));
                }
            }
            break;
            case TIME:
            {
                metadataIndexEntries.add(MetaDataEntry.TIMESTAMP);
                firstTimeField = new CFieldDecl(CType.TIMESTAMP, null, 2, CType.TIMESTAMP.createNullValue());
                // Insertion order
                metadataIndexEntries.add(MetaDataEntry.SEQ_ID);
            }
            break;
            case VALUE:
            {
                // A value window needs a value expression naming an interval-typed input field;
                // firstTimeField then takes that field's type.
                if (valueField == null) {
                    throw new StreamBaseException("Missing value-expression");
                }

                Schema.Field field;
                try {
                    field = inputSchema.getField(valueField.getString());
                } catch (TupleException e) {
                    throw new StreamBaseException(Msg.format("field {0} referenced in value-expression does not exist in input schema", valueField));
                }
                if (!Interval.isIntervalType(field)) {
                    throw new StreamBaseException(Msg.format("field {0} referenced in value-expression is not of a valid interval type", field.getName()));
                }

                final CType valueType = CUtil.toCType(field);
                firstTimeField = new CFieldDecl(valueType, null, 2, valueType.createNullValue());
                metadataIndexEntries.add(MetaDataEntry.getMatwinValueEntry(valueType));
                metadataIndexEntries.add(MetaDataEntry.SEQ_ID);
            }
            break;
            default:
                throw new StreamBaseException(Msg.format("Unsupported materialized window type {0}", type));
        }

        TableIndex ind = new IndexImpl.MetaDataIndex(0, metadataIndexEntries, this.getLocation());

        // Example: input fields a, b in a time window give rows a, b followed by the generated
        // fields for the timestamp and sequence-id entries.
        final List<Schema.Field> rowSchemaFields = new ArrayList<Schema.Field>();
        Util.addAll(rowSchemaFields, inputSchema.getFields());
        Util.addAll(rowSchemaFields, ind.getGenKeySchema().fields());
        final Schema myQueryTableSchema = new Schema(
                null,
                rowSchemaFields
                );
        AppQueryTable ret = new ConcreteQueryTable(inApp, getLocatedName(), "materialized window table", myQueryTableSchema, storageType,
                                                   Arrays.asList(ind), this.getVisibility(), null);
        // Marked read-only, and only the input fields are set as its visible schema.
        ret.setReadOnly(true);
        ret.setVisibleSchema(inputSchema);
        ret.setOriginalItem(this);

        if (Loc.equalsValue(type, MaterializedWindowTypes.TIME)) {
            ret.setReadFilter(createTimeReadFilterExpression(windowSize));
        }

        Set<LocatedString> secondaryFieldsSet = new HashSet<LocatedString>();
        // The HashSet catches a repeated key string before the empty check. The message gives a
        // 1-based position, so the third entry is reported as 3.
        if (params != null && !params.getSecondaryKeyFields().isEmpty()) {
            for (int i = 0; i < params.getSecondaryKeyFields().size(); i++) {
                IndexIr idx = params.getSecondaryKeyFields().get(i);
                LocatedString fieldsList = idx.getKeyAsString();
                if (!secondaryFieldsSet.add(fieldsList)) {
                    throw new StreamBaseException(Location.superSet(fieldsList),
                                                     Msg.format(Messages.getString("App.QT.SecondaryDupSecondaryException"), fieldsList)); //$NON-NLS-1$
                }
                if (fieldsList.length() == 0) {
                    throw new StreamBaseException(Msg.format(Messages.getString("App.QT.EmptySecondaryException"),
                                                             Integer.valueOf(i+1), getLocatedName().toString())); //$NON-NLS-1$
                }
                ret.addIndex(idx.indexType().get(), inApp.newExprContext(), idx.getKey().toArray(new LocatedString[0]));
            }
        }

        return ret;
    }

    public static final TupleHandle NOW_TUPLE_HANDLE = new TupleHandle("MaterializedWindowNow");

    /**
     * A schema with one timestamp field named now; the read filter reads it as __time.now.
     */
    public static final Schema NOW_TUPLE_SCHEMA =
        SchemaUtil.addFields(SchemaUtil.EMPTY_SCHEMA,
                             new Schema.Field("now", CompleteDataType.forTimestamp()));

    public static final TupleItem NOW_TUPLE_ITEM = TupleItemFactory.create(NOW_TUPLE_HANDLE, NOW_TUPLE_SCHEMA);

    public static final String NOW_TUPLE_NAME = "__time";
    public static final String FIRST_TIME_VAR_NAME = "firstTime";

    /* requires the now tuple to be defined during read */
    private static String createTimeReadFilterExpression(LocatedString windowSize) {
        return new StringBuilder().append("to_seconds(")
          .append(NOW_TUPLE_NAME).append(".now")
          .append(" - metadata.timestamp")
          .append(" - ").append(FIRST_TIME_VAR_NAME).append(")")
          .append(" < (")
          .append(windowSize)
          .append(")")
          .toString();
    }


    public AppMaterializedWindow(App inApp, SSQLMaterializedWindowDefinition def, Window window, Stream stream,TableVisibility visibility) throws StreamBaseException {
        // Uses the definition's name, location and storage type, with the definition itself as the
        // location source.
        this(inApp, LocatedString.wrap(def.getName(), def.getLocation()), def.getStorageType(), window, stream, visibility, def);
    }

    public AppMaterializedWindow(App inApp, LocatedString name, StorageMethod storageMethod, Window w, Stream inputStream,
                                 TableVisibility visibility, LocatedItem loc)
        throws StreamBaseException {
        super(inApp, name, "materializedwindow", visibility);

        params = null;
        // Converts the window's type and wraps it with the location of the window's type.
        type = Loc.wrap(MaterializedWindowTypes.fromWindowType(w.getType().getValue()), w.getType());
        windowSize = w.getSize();
        valueField = w.getByValueField();
        partitionBy = w.getPartitionAttributes();
        storageType = storageMethod;

        assert loc != null;
        this.setLocation(loc.getLocation());

        ExprContext e = new ExprContext(inApp.getTypecheckEnv());
        e.addFieldReferences(inputStream);
        // Partition expressions are built against the input stream's fields and passed into the
        // typecheck info below.
        partitionByCExprs = MaterializedWindowTypecheckInfo.makePartitionExpressions(partitionBy, e);

        myQueryTable = initTable(inApp, inputStream.getSchema());

        // Typecheck info is assembled directly from the size parsed as a double, the value field's
        // schema field or null, and the firstTimeField that initTable has just set. Passing it to
        // initOperator skips running the typechecker.
        MaterializedWindowTypecheckInfo tc =
            new MaterializedWindowTypecheckInfo(this.myQueryTable, this.type.getValue(),
                                                ExprUtil.parseDouble(windowSize),
                                                valueField != null
                                                    ? inputStream.getSchema().getField(valueField.getString())
                                                    : null,
                                                this.partitionByCExprs, this.firstTimeField);
        myOperator = initOperator(inApp, tc, inputStream);

        // Input port index 0 on the operator; getSchema and getInputStream read through this port.
        inputPort = new InputPort(myOperator, 0, inputStream);
    }

    public AppMaterializedWindow(App inApp, WindowIr w) throws StreamBaseException {
        // Visibility comes from the window's shared flag.
        super(inApp, w.name().getLocated(), null, TableVisibility.fromShared(w.params().shared().get()));
        params = w.params();
        type = params.getType();
        windowSize = params.getWindowSize();
        valueField = params.getValueExpression();
        partitionBy = params.primaryKeyPartition().getKey();
        storageType = Loc.unwrap(params.getStorageMethod());

        InputPortIr inputPort = w.inputPort();
        String name = inputPort.stream().get();
        // The input stream is looked up by name in the app; an undefined stream, or one without a
        // schema, is rejected before any table or operator is built.
        Stream inputStream = inApp.getStream(name);
        if (inputStream == null) {
            throw new StreamBaseException(inputPort, Msg.format(Messages.getString("App.Operator.UndefinedInputException"), name));
        }

        if (inputStream.getSchema() == null) {
            throw new TypecheckException(inputStream, Msg.format(Messages.getString("App.MaterializedWindow.MissingInputSchema")));
        }

        ExprContext e = new ExprContext(inApp.getTypecheckEnv());
        e.addFieldReferences(inputStream);
        partitionByCExprs = MaterializedWindowTypecheckInfo.makePartitionExpressions(partitionBy, e);

        myQueryTable = initTable(inApp, inputStream.getSchema());
        // Null typecheck info makes initOperator typecheck the new operator.
        myOperator = initOperator(inApp, null, inputStream);
        this.inputPort = new InputPort(myOperator, 0, inputStream);
    }

    /**
     * The table comes before the operator in the returned list.
     */
    public List<Item> expand(App inApp) {
        assert (myQueryTable != null && myOperator != null);
        List<Item> ret = new ArrayList<Item>();
        ret.add(myQueryTable);
        ret.add(myOperator);
        return ret;
    }

    public Loc<MaterializedWindowTypes> getType() {
        return type;
    }

    public LocatedString getSize() {
        return windowSize;
    }

    public LocatedString getValueField() {
        return valueField;
    }

    public AppQueryTable getDelegateAppQueryTable() {
        return myQueryTable;
    }

    public List<LocatedString> getPartitionBy() {
        return partitionBy;
    }

    public Stream getInputStream() {
        return inputPort.getStream();
    }

    public Schema[] getDataSchemas() {
        return new Schema[] { getSchema() };
    }

    /**
     * Returns the input stream's schema, without the metadata fields the backing table adds.
     */
    public Schema getSchema() {
        return inputPort.getStream().getSchema();
    }

    public TupleHandle getTupleHandle() {
        assert (myQueryTable != null);
        return myQueryTable.getTupleHandle();
    }

    public CFieldDecl getFirstTimeField(){
    	return firstTimeField;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitMaterializedWindow(this, visitContext);
    }

    @Override
    public TableSchema getTableSchema() {
        return myQueryTable.getTableSchema();
    }

    @Override
    public String describeType() {
        return "materialized window";
    }

    @Override
    public List<MetaDataEntry> getApplicableMetaData(int operations) {
        // Every window type offers first time and sequence id. Tuple windows add a partition entry
        // when partition-by is non-empty, time windows add timestamp, and value windows add an
        // entry typed from the value field. The list is then narrowed by filterEntries for the
        // given operations.
        List<MetaDataEntry> possible = new ArrayList<MetaDataEntry>();

        switch (Loc.unwrap(type)) {
            case TUPLES:
            {
                possible.addAll(Arrays.asList(MetaDataEntry.FIRST_TIME, MetaDataEntry.SEQ_ID));
                if (!Util.isEmpty(getPartitionBy())) {
                    try {
                        // Here the partition type comes from the schema of the partition
                        // expressions, not from input schema fields as in initTable.
                        possible.add(MetaDataEntry.getMatwinPartitionEntry(CTupleType.forSchema(ExprUtil.findSchema(partitionByCExprs))));
                    }
                    catch (ApplicationValidationException e) {
                        throw new RuntimeException("Bad partition exprs");
                    }
                }
            }
            break;
            case TIME:
            {
                possible.addAll(Arrays.asList(
                        MetaDataEntry.FIRST_TIME,
                        MetaDataEntry.SEQ_ID,
                        MetaDataEntry.TIMESTAMP
                        ));
            }
            break;
            case VALUE:
            {
                try {
                    possible.addAll(Arrays.asList(
                        MetaDataEntry.FIRST_TIME,
                        MetaDataEntry.SEQ_ID,
                        MetaDataEntry.getMatwinValueEntry(CUtil.toCType(getSchema().getField(valueField.toString())))
                        ));
                }
                catch (TupleException e) {
                    throw new RuntimeException(e);
                }
            }
            break;
            default:
                throw new RuntimeException("Unknown matwin type");
        }

        return MetaDataEntry.filterEntries(possible, operations);
    }
}
