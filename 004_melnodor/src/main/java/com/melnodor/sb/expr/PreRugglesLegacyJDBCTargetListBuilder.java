package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the target list from old JDBC parameters: a "table" qualifier, an "input" qualifier, and,
 * outside delta mode, the output fields as INCLUDE expressions.
 */
public class PreRugglesLegacyJDBCTargetListBuilder<T extends Exception> extends TargetListBuilder<T> {
    private Loc<Boolean> deltaMode;
    private LocatedString deltaInputPrefix;
    private ParamMap outputFields;
    private final Schema resultSetSchema;

    /** Constructs an instance based on an old-style JDBC Source or
     * ResultSet parameter block.
     *
     * @param deltaMode The value of this block's
     * <code>"delta-mode"</code> parameter.
     * @param deltaInputPrefix the value of the old
     * <code>"input-field-name"</code> verbatim parameter.
     * @param outputFields The value of the old
     * <code>"output-fields"</code> map of positive selections.
     * @param resultSetSchema The schema associated with the table's
     * result set fields.  If this value is null or has no fields,
     * this operator will select no fields from the table; all fields
     * will be selected otherwise.
     */
    public PreRugglesLegacyJDBCTargetListBuilder(Loc<Boolean> deltaMode, LocatedString deltaInputPrefix, ParamMap outputFields, Schema resultSetSchema) {
        this.deltaMode = deltaMode;
        this.deltaInputPrefix = deltaInputPrefix;
        this.outputFields = outputFields;
        this.resultSetSchema = resultSetSchema;
    }

    /** Computes a final field mapping (stored in result) based on the
     *  {@link #deltaMode}, {@link #deltaInputPrefix}, {@link #outputFields},
     *  and {@link #resultSetSchema} fields.
     *
     *  @param result A mutable {@link TargetListBuilder.Proxy} to hold
     *  the effects of this method.
     *  @return Always the empty list.
     */
    public List<TypecheckException> buildTargetList(Proxy<T> result) throws T {
        List<TypecheckException> errors = new ArrayList<TypecheckException>();
        
        // Table fields are all selected only when the result-set schema exists and has at least
        // one field.
        result.addQualifier(LocatedString.wrap("table", deltaMode), LocatedString.wrap(""), LocatedString.wrap(""),
                (resultSetSchema != null && resultSetSchema.getFieldCount() != 0) ? EventFlowXmlConstants.TargetListParams.Selection.ALL : EventFlowXmlConstants.TargetListParams.Selection.NONE,
                Collections.<QualifierModifier>emptyList());
        
        // Input fields, under deltaInputPrefix, are all selected only in delta mode. deltaMode
        // must be non-null with a value, since it is unboxed.
        result.addQualifier(LocatedString.wrap("input", deltaMode), deltaInputPrefix, LocatedString.wrap(""),
                (deltaMode.getValue()) ? EventFlowXmlConstants.TargetListParams.Selection.ALL : EventFlowXmlConstants.TargetListParams.Selection.NONE,
                Collections.<QualifierModifier>emptyList());
        
        // Outside delta mode, output fields are emitted in ParamMap order instead.
        if (! deltaMode.getValue()) {
            for (int i = 0; i < outputFields.size(); i++) {
                result.addExtraExpression(EventFlowXmlConstants.TargetListParams.Action.INCLUDE, outputFields.getKey(i), outputFields.getValue(i));
            }
        }
        
        return errors;
    }
}
