/*
 * Query description whose element names come from its constructor rather than constants, used by
 * WriteGeneral. The stock schema holds only a string uid, and both the WITSML schema and the sole
 * extra input schema come from createGeneralSchema with the given main name.
 */
package com.melnodor.sb.adapter.witsml.data;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.witsml.WitsmlSchemas;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.List;

public class GeneralQuery extends WitsmlQueryBase
{
    /**
     * The constructor overwrites both defaults with whatever names it receives.
     */
    private String mainObject = "";
    private String childObject = "";

    public GeneralQuery(String mainObject, String childObject)
    {
        this.mainObject = mainObject;
        this.childObject = childObject;
    }

    @Override
    protected Schema getStockSchema()
    {
        return new Schema("", new Schema.Field[] { new Schema.Field("uid", CompleteDataType.forString()) });
    }

    @Override
    public String getMainObjectName()
    {
        return mainObject;
    }

    @Override
    public String getChildObjectName()
    {
        return childObject;
    }

    @Override
    public Schema createWITSMLSchema(WitsmlSchemas witsmlSchemas, String mainName)
    {
        return witsmlSchemas.createGeneralSchema(mainName);
    }

    @Override
    public List<Schema> createExtraInputSchemas(WitsmlSchemas witsmlSchemas, String mainName)
    {
        // A one-element list, the same schema that createWITSMLSchema returns.
        return Arrays.asList(witsmlSchemas.createGeneralSchema(mainName));
    }

    @Override
    public Schema getDataOutputSchema(WitsmlSchemas witsmlSchemas, Schema inputDataSchema) throws TypecheckException
    {
        // Passes the stored main and child names together with an empty name and the input schema,
        // since the builder gets no fixed log or well type.
        return witsmlSchemas.createGeneralSchema(mainObject, childObject, "", inputDataSchema);
    }
}
