package com.melnodor.sb;

/*
 * This represents the format of the tuples the HA subsystem will send/recieve.
 * Basically there is room for one string representing the status of the node using
 * the LeadershipStatus letter(s).
 */
public class HATupleFields extends ControlStreamTupleFields 
{    
    /**
     * Rejects any control tuple whose subsystem is not HA, so params can be read with the HA
     * layout.
     */
    public HATupleFields (Tuple t) throws StreamBaseException 
    {
        super(t);
        //we only want to process HA tuples
        if (!subsystem.equals(ControlStream.Subsystems.HA.name())) {
            throw new StreamBaseException("Non-HA tuple passed to HATupleFields(); subsystem=" + subsystem);
        }
    }

    public Constants.LeadershipStatus getLeadershipStatus() throws StreamBaseException
    {
        // Reads the first parameter, the slot newTuple fills with the status name.
        return Constants.LeadershipStatus.decode(params[0]);
    }

    /**
     * Creates an HA tuple
     * @param status the leadership status id of the node
     * @return the tuple
     * @throws TupleException
     */
    public static Tuple newTuple(Constants.LeadershipStatus status) throws TupleException
    {
        // The status goes in by enum name; getLeadershipStatus decodes the first parameter, so
        // both must stay in step.
        return ControlStream.newTuple(ControlStream.Subsystems.HA, 0, status.name(), null, null);
    }
    
}
