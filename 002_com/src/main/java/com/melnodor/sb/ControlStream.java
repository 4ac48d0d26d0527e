package com.melnodor.sb;

/**
 * The system "control" stream, on which the server tells clients about HA leadership changes and
 * sends heartbeats. Its tuples carry the subsystem name, an id and up to three string parameters.
 */
public class ControlStream {

    private ControlStream() {
    }

    /** The subsystems that send control tuples. */
    public enum Subsystems {
        HA,
        HEARTBEAT,
        /** Changes in the cluster: quorum lost, nodes and partitions coming and going. */
        CLUSTER
    }

    public static final String SUBSYSTEM_FIELD = "subsystem";
    public static final String ID_FIELD = "id";
    public static final String[] PARAMS_FIELDS = { "param0", "param1", "param2" };

    public static final Schema SCHEMA = new Schema(null, new Schema.Field[] {
            new Schema.Field(SUBSYSTEM_FIELD, CompleteDataType.forString()),
            new Schema.Field(ID_FIELD, CompleteDataType.forInt()),
            new Schema.Field(PARAMS_FIELDS[0], CompleteDataType.forString()),
            new Schema.Field(PARAMS_FIELDS[1], CompleteDataType.forString()),
            new Schema.Field(PARAMS_FIELDS[2], CompleteDataType.forString()) });

    /**
     * Creates a control tuple; null parameters are left null.
     */
    public static Tuple newTuple(Subsystems subsystem, int id, String param0, String param1, String param2)
            throws TupleException {
        Tuple t = SCHEMA.createTuple();
        t.setString(SUBSYSTEM_FIELD, subsystem.name());
        t.setInt(ID_FIELD, id);
        String[] params = { param0, param1, param2 };
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                t.setString(PARAMS_FIELDS[i], params[i]);
            }
        }
        return t;
    }
}
