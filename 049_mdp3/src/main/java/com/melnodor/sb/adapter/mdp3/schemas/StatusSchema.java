/*
 * Defines a two-field status schema, a status string plus a list of info strings, and a helper
 * that fills a tuple of a given schema with them.
 */
package com.melnodor.sb.adapter.mdp3.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;

/**
 * Generalized Standard Status Schema and utility to create said Tuples.
 */
public class StatusSchema {

  public static final String FIELDNAME_STATUS = "status";
  public static final String FIELDNAME_INFO = "info";
  public static final Schema.Field[] fields = {
      new Schema.Field(FIELDNAME_STATUS, "Current status ('Success', 'Error', etc)", CompleteDataType.forString()),
      new Schema.Field(FIELDNAME_INFO, "Any additional information", CompleteDataType.forList(CompleteDataType.forString())),
  };
  public static final Schema SCHEMA = new Schema("StatusSchema", fields);
  public static final int FIELDIDX_STATUS = SCHEMA.getFieldIndex(FIELDNAME_STATUS);
  public static final int FIELDIDX_INFO = SCHEMA.getFieldIndex(FIELDNAME_INFO);

  public enum Commands {
    Success, Error
  };

  /**
   * The indices come from StatusSchema.SCHEMA, not from sch, so sch must hold status and info at
   * the same positions. Example: status "Error" with info "timeout" and "retry" yields the info
   * list [timeout, retry]. With no info arguments, the list is empty rather than null.
   */
  public static Tuple createStatusTuple(Schema sch, String status, String... info) throws TupleException {
    ArrayList<String> infos = new ArrayList<String>(info.length);
    for (String inf : info)
      infos.add(inf);
    Tuple t = sch.createTuple();
    t.setString(FIELDIDX_STATUS, status);
    t.setList(FIELDIDX_INFO, infos);
    return t;
  }
}
