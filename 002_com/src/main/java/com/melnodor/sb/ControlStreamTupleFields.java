package com.melnodor.sb;

/**
 * The fields of a tuple from the {@link ControlStream}, read once. Subclasses check the
 * subsystem and interpret the parameters.
 */
public class ControlStreamTupleFields {

    protected final String subsystem;
    protected final int id;
    /** The string parameters; null entries are null fields. */
    protected final String[] params;

    public ControlStreamTupleFields(Tuple t) throws StreamBaseException {
        if (t.isNull(ControlStream.SUBSYSTEM_FIELD)) {
            throw new StreamBaseException("Control tuple has no subsystem");
        }
        subsystem = t.getString(ControlStream.SUBSYSTEM_FIELD);
        id = t.isNull(ControlStream.ID_FIELD) ? 0 : t.getInt(ControlStream.ID_FIELD);
        params = new String[ControlStream.PARAMS_FIELDS.length];
        for (int i = 0; i < params.length; i++) {
            String name = ControlStream.PARAMS_FIELDS[i];
            params[i] = t.isNull(name) ? null : t.getString(name);
        }
    }

    public String getSubsystem() {
        return subsystem;
    }

    public int getId() {
        return id;
    }

    public String[] getParams() {
        return params;
    }
}
