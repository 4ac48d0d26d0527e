/*
 * Defines the two-field status schema: a status string and a list of strings with extra info. The
 * field indexes are resolved once from SCHEMA. createStatusTuple fills a new tuple of a schema the
 * caller passes in, at those same indexes.
 */
package com.melnodor.sb.operator.cassandra.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;

public class StatusSchema {

    public static final String FIELDNAME_STATUS = "status";
    public static final String FIELDNAME_INFO = "info";

    public static final Schema.Field [] fields =
        new Schema.Field [] {
            new Schema.Field(FIELDNAME_STATUS, "Current status ('Success', 'Error', etc)", CompleteDataType.forString()),
            new Schema.Field(FIELDNAME_INFO, "Any additional information", CompleteDataType.forList(CompleteDataType.forString())),
        };
    public static final Schema SCHEMA = new Schema("StatusSchema", fields);
    /**
     * These must be set after SCHEMA is built; from the order of fields, status is 0 and info is
     * 1.
     */
    public static final int FIELDIDX_STATUS = SCHEMA.getFieldIndex(FIELDNAME_STATUS);
    public static final int FIELDIDX_INFO = SCHEMA.getFieldIndex(FIELDNAME_INFO);

    public static enum Commands {
        Success,
        Error
    }

    /**
     * The caller's schema must hold the status string and info list at the same positions as
     * SCHEMA, because fields are set by index rather than by name. With no info arguments an empty
     * list is stored, not null.
     */
    public static Tuple createStatusTuple(Schema sch, String status, String ... info) throws TupleException {
        ArrayList<String> infos = new ArrayList<String>(info.length);
        for (String inf : info) {
            infos.add(inf);
        }
        Tuple t = sch.createTuple();
        t.setString(FIELDIDX_STATUS, status);
        t.setList(FIELDIDX_INFO, infos);
        return t;
    }
}
