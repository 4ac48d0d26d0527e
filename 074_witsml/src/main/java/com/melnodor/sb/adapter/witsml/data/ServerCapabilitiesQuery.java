/*
 * Query description for server capabilities: element names Capabilities and Capability, with no
 * stock fields, an empty WITSML schema and no extra input schemas. Only the output schema comes
 * from WitsmlSchemas.
 */
package com.melnodor.sb.adapter.witsml.data;

import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.witsml.WitsmlSchemas;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.List;

public class ServerCapabilitiesQuery extends WitsmlQueryBase
{

    @Override
    protected Schema getStockSchema()
    {
        // An empty schema, so there are no identifying fields.
        return new Schema("", new Schema.Field[] {});
    }

    @Override
    public String getMainObjectName()
    {
        return "Capabilities";
    }

    @Override
    public String getChildObjectName()
    {
        return "Capability";
    }

    @Override
    public Schema createWITSMLSchema(WitsmlSchemas witsmlSchemas, String mainName)
    {
        return new Schema("", new Schema.Field[] {});
    }

    @Override
    public List<Schema> createExtraInputSchemas(WitsmlSchemas witsmlSchemas, String mainName)
    {
        // With no arguments Arrays.asList returns an empty fixed-size list.
        return Arrays.asList();
    }

    @Override
    public Schema getDataOutputSchema(WitsmlSchemas witsmlSchemas,
        Schema inputDataSchema) throws TypecheckException
    {
        return witsmlSchemas.getServerCapabilitiesSchema("", inputDataSchema);
    }

}
