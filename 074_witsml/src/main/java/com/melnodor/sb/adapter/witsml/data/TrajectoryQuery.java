/*
 * Query description for trajectories: element names trajectorys and trajectory, and a stock schema
 * identifying one by its uid plus the uids of its well and wellbore. Its single extra input schema
 * equals its WITSML schema, and the output schema comes from createTrajectorysSchema.
 */
package com.melnodor.sb.adapter.witsml.data;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.witsml.WitsmlSchemas;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.List;

public class TrajectoryQuery extends WitsmlQueryBase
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
        return "trajectorys";
    }

    @Override
    public String getChildObjectName()
    {
        return "trajectory";
    }

    @Override
    public Schema createWITSMLSchema(WitsmlSchemas witsmlSchemas, String mainName)
    {
        return witsmlSchemas.createTrajectorySchema(mainName);
    }

    @Override
    public List<Schema> createExtraInputSchemas(WitsmlSchemas witsmlSchemas, String mainName)
    {
        // A one-element list, the same schema that createWITSMLSchema returns.
        return Arrays.asList(witsmlSchemas.createTrajectorySchema(mainName));
    }

    @Override
    public Schema getDataOutputSchema(WitsmlSchemas witsmlSchemas,
        Schema inputDataSchema) throws TypecheckException
    {
        // An empty name is passed along with the data input schema.
        return witsmlSchemas.createTrajectorysSchema("", inputDataSchema);
    }

}
