/*
 * Query description for logs: element names logs and log, and a stock schema identifying a log by
 * its uid plus the uids of its well and wellbore. It offers two extra input schemas, log and
 * logCurveInfo, and builds its output schema with createLogsSchema.
 */
package com.melnodor.sb.adapter.witsml.data;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.witsml.WitsmlSchemas;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.List;

public class LogQuery extends WitsmlQueryBase
{

    @Override
    protected Schema getStockSchema()
    {
        // Three string fields, uid then uidWell then uidWellbore, in this order.
        return new Schema("", new Schema.Field[] { new Schema.Field("uid", CompleteDataType.forString()),
                                           new Schema.Field("uidWell", CompleteDataType.forString()),
                                           new Schema.Field("uidWellbore", CompleteDataType.forString()) });
    }

    @Override
    public String getMainObjectName()
    {
        return "logs";
    }

    @Override
    public String getChildObjectName()
    {
        return "log";
    }

    @Override
    public Schema createWITSMLSchema(WitsmlSchemas witsmlSchemas, String mainName)
    {
        return witsmlSchemas.createLogSchema(mainName);
    }

    @Override
    public List<Schema> createExtraInputSchemas(WitsmlSchemas witsmlSchemas, String mainName)
    {
        // Two schemas in a fixed order: the log schema first, then logCurveInfo.
        return Arrays.asList(witsmlSchemas.createLogSchema(mainName),
            witsmlSchemas.createLogCurveInfoSchema(mainName));
    }

    @Override
    public Schema getDataOutputSchema(WitsmlSchemas witsmlSchemas,
        Schema inputDataSchema) throws TypecheckException
    {
        // An empty name is passed along with the data input schema.
        return witsmlSchemas.createLogsSchema("", inputDataSchema);
    }
}
