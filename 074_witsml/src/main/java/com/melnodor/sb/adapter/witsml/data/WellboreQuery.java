/*
 * Query description for wellbores: element names wellbores and wellbore, and a stock schema
 * identifying one by its uid plus its parent well's uid. Its single extra input schema equals its
 * WITSML schema, and the output schema comes from createWellboresSchema.
 */
package com.melnodor.sb.adapter.witsml.data;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.witsml.WitsmlSchemas;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.List;

public class WellboreQuery extends WitsmlQueryBase
{
    @Override
    protected Schema getStockSchema()
    {
        // Two string fields, uid then uidWell; unlike log and trajectory there is no uidWellbore.
        return new Schema("", new Schema.Field[] { new Schema.Field("uid", CompleteDataType.forString()),
                                           new Schema.Field("uidWell", CompleteDataType.forString()) });
    }

    @Override
    public String getMainObjectName()
    {
        return "wellbores";
    }

    @Override
    public String getChildObjectName()
    {
        return "wellbore";
    }

    @Override
    public Schema createWITSMLSchema(WitsmlSchemas witsmlSchemas, String mainName)
    {
        return witsmlSchemas.createWellboreSchema(mainName);
    }

    @Override
    public List<Schema> createExtraInputSchemas(WitsmlSchemas witsmlSchemas, String mainName)
    {
        // A one-element list, the same schema that createWITSMLSchema returns.
        return Arrays.asList(witsmlSchemas.createWellboreSchema(mainName));
    }

    @Override
    public Schema getDataOutputSchema(WitsmlSchemas witsmlSchemas,
        Schema inputDataSchema) throws TypecheckException
    {
        // An empty name is passed along with the data input schema.
        return witsmlSchemas.createWellboresSchema("", inputDataSchema);
    }

}
