/*
 * Query description for wells: element names wells and well, and a stock schema holding just a
 * string uid, since a well has no parent uid. Its single extra input schema equals its WITSML
 * schema, and the output schema comes from createWellsSchema.
 */
package com.melnodor.sb.adapter.witsml.data;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.witsml.WitsmlSchemas;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.List;

public class WellQuery extends WitsmlQueryBase
{

    @Override
    protected Schema getStockSchema()
    {
        return new Schema("", new Schema.Field[] { new Schema.Field("uid", CompleteDataType.forString()) });
    }

    @Override
    public String getMainObjectName()
    {
        return "wells";
    }

    @Override
    public String getChildObjectName()
    {
        return "well";
    }

    @Override
    public Schema createWITSMLSchema(WitsmlSchemas witsmlSchemas, String mainName)
    {
        return witsmlSchemas.createWellSchema(mainName);
    }

    @Override
    public List<Schema> createExtraInputSchemas(WitsmlSchemas witsmlSchemas, String mainName)
    {
        // A one-element list, the same schema that createWITSMLSchema returns.
        return Arrays.asList(witsmlSchemas.createWellSchema(mainName));
    }

    @Override
    public Schema getDataOutputSchema(WitsmlSchemas witsmlSchemas,
        Schema inputDataSchema) throws TypecheckException
    {
        // An empty name is passed along with the data input schema.
        return witsmlSchemas.createWellsSchema("", inputDataSchema);
    }

}
