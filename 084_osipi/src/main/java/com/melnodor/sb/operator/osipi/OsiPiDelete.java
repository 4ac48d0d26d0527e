package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter implementation class of the type:
 * OSIPI Delete OPERATION
 * 
 * @inputPort.schema {See getInputSchema()}
 * 
 * @inputPort.description Input data that specifies which tags to delete from the PI system
 * 
 * @outputPort.schema {See getOutputSchema()}
 * 
 * @outputPort.description The result of the delete operation for each tag
 */
public class OsiPiDelete extends OsiPiBaseServer {
	/* info about the operator */
	private static final String OPERATOR_SHORT_NAME = "OSI PI Delete";
	private static final String OPERATOR_NAME = "TIBCO StreamBase Output Adapter for OSIsoft PI Delete Operations";

	/* the class name of the underlying adapter */
	private static final String OSIPI_CLASS_NAME = "OsiPiAdapter.OSIPIDeleteAdapter";

	/* Input ports fields */
	private static final String FLD_DATAIN_TAGS = "tags";
	private static final String FLDDESC_DATAIN_TAGS = "List of tags to write";
	private static final String FLD_DATAIN_TAGNAME = "tagName";
	private static final String FLDDESC_DATAIN_TAGNAME = "Name of the tag";

	/* output fields */
	private static final String FLD_DATAOUT_OVERALLRES = "overallResult";
	private static final String FLD_DATAOUT_RESULTS = "results";
	private static final String FLD_DATAOUT_NAME = "name";
	private static final String FLD_DATAOUT_RES = "result";
	private static final String FLD_DATAOUT_REASON = "reason";
	private static final String FLD_DATAOUT_PASSTHROUGH = "passthrough";

    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBase#getOsiPiShortDisplayName()
     */
    @Override
    public String getOsiPiShortDisplayName() {
        return OPERATOR_SHORT_NAME;
    }

     /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBase#getOsiPiDisplayName()
     */
    @Override
    public String getOsiPiDisplayName() {
        return OPERATOR_NAME;
    }

    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBase#getOsiPiClassName()
     */
    @Override
    public String getOsiPiClassName() {
        return OSIPI_CLASS_NAME;
    }

    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBaseServer#createDataPortSchema(java.lang.String)
     */
    @Override
    protected Schema createDataPortSchema(String mainName) {
        // A null or empty main name yields the schema name "DataDeleteSchema".
        String mnp = (mainName == null || mainName.length() <= 0) ? "" : mainName;
        return new Schema(mnp + "DataDeleteSchema", 
                new Schema.Field(FLD_DATAIN_TAGS, FLDDESC_DATAIN_TAGS, CompleteDataType.forList(CompleteDataType.forTuple(new Schema(null, 
                        new Schema.Field(FLD_DATAIN_TAGNAME, FLDDESC_DATAIN_TAGNAME, CompleteDataType.forString()))))));
    }


    /**
     * @see com.melnodor.sb.operator.osipi.OsiPiBaseServer#typecheckDataInputSchema()
     */
    @Override
    protected void typecheckDataInputSchema() throws TypecheckException {
        // get the fully qualified input data port schema
        Schema dataInputSchema = getInputSchema(1);

        // add the reported values into the output schema
        Schema dataSchema = new Schema(null, 
        		new Field(FLD_DATAOUT_NAME, CompleteDataType.forString()),
                new Field(FLD_DATAOUT_RES, CompleteDataType.forBoolean()), 
                new Field(FLD_DATAOUT_REASON, CompleteDataType.forString()));
        // Output layout: overallResult, a results list with one (name, result, reason) tuple per
        // entry, then an optional passthrough of the whole input tuple.
        List<Field> fields = new ArrayList<Field>();
        fields.add(new Field(FLD_DATAOUT_OVERALLRES, CompleteDataType.forBoolean()));
        fields.add(new Field(FLD_DATAOUT_RESULTS, CompleteDataType.forList(CompleteDataType.forTuple(dataSchema))));
        if (this.piPassthrough)
    		fields.add(new Field(FLD_DATAOUT_PASSTHROUGH, CompleteDataType.forTuple(dataInputSchema)));

        // set the output schema finally
        setOutputSchema(0, new Schema(null, fields));

        // look for the parameters in the input fields and ensure they exist
        Field tagsField = AdapterUtil.findFieldIgnoreCase(dataInputSchema, FLD_DATAIN_TAGS);
        // The lookup ignores case, so a field named "Tags" or "TAGS" also passes.
        if (tagsField == null) {
            throw new TypecheckException(String.format("Data input schema must have a field called '%s' of type LIST<TUPLE>", FLD_DATAIN_TAGS));
        }
        // && short-circuits, so getElementType is reached only once the field is known to be a
        // LIST; a list of strings fails here.
        if (!(tagsField.getDataType().equals(DataType.LIST) && tagsField.getCompleteDataType()
                .getElementType().getDataType().equals(DataType.TUPLE))) {
            throw new TypecheckException(String.format("Data input schema: expected field '%s' to be of type list(tuple) (currently of type %s)",
                    FLD_DATAIN_TAGS, tagsField.getCompleteDataType().toString()));
        }
        // The schema of each list element; tagName must be a STRING field inside it.
        Schema tagsSchema = tagsField.getCompleteDataType().getElementType().getSchema();
        AdapterUtil.ensureFieldExists(tagsSchema, DataType.STRING, FLD_DATAIN_TAGNAME);
    }
}
