/*
 * Merges several StreamSQL streams into one through a merge operator. At construction it records
 * each input's schema in input order and builds a strict union field mapping across those schemas;
 * that mapping defines the output schema. modifyApp typechecks the merge on the merge field and
 * group-by fields, then collects the input streams in the same order as the schemas. Because the
 * two orders match, schema i and stream i always refer to the same input.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.mapper.FieldMapBuilder;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.MergeTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public class SSQLMergeExpression extends SSQLExpression {

    private final List<SSQLStream> exprs;
    private final LocatedString mergeField;
    private final FieldMapBuilder mapper;
    /**
     * Indexed like exprs. modifyApp relies on this when it builds the matching stream array.
     */
    private final Schema[] schemas;
    private final List<LocatedString> groupByList = new ArrayList<LocatedString>();

    public SSQLMergeExpression(List<SSQLStream> exprs, LocatedString mergeField,
            List<String> groupEntries) throws TypecheckException {
        this.exprs = exprs;
        this.mergeField = mergeField;
        this.schemas = new Schema[exprs.size()];

        int i = 0;
        for (SSQLStream expr : exprs) {
            schemas[i] = expr.getSchema();
            ++i;
        }

        // A strict union of all input schemas. Its location is the span covering every input
        // expression, so union errors point at the whole list.
        mapper = FieldMapUtil.strictUnion(Location.superSet(exprs), schemas);

        // Group-by names are wrapped without a source location.
        for (String s : groupEntries) {
            groupByList.add(LocatedString.wrap(s));
        }
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream outputStream) throws StreamBaseException {

        // Any typecheck error is thrown before the input streams are fetched or the operator is
        // created.
        TypecheckErrors errors = new TypecheckErrors();
        MergeTypecheckInfo mti = new MergeTypecheckInfo(mapper, schemas, mergeField,
                groupByList, StorageMethod.HEAP, errors);
        errors.throwFirstError();

        // Filled in the same order as schemas, so operator input i matches schema i.
        Stream[] streams = new Stream[exprs.size()];

        int i = 0;
        for (SSQLStream expr : exprs) {
            streams[i] = expr.getStream(app);
            ++i;
        }
        createOperator(app, "merge", mti, streams, toStreamArray(outputStream));
    }

    @Override
    public Schema getOutputSchema() {
        return mapper.getOutputSchema();
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        for (SSQLStream expr : exprs) {
            expr.setErrorStream(s, l);
        }
    }
}
