package com.melnodor.sb;

/**
 * The format of the control tuples that tell an application about changes in the cluster, sent
 * by the {@link ControlStream.Subsystems#CLUSTER} subsystem. The id is the kind of change: 0 quorum
 * lost, 1 a remote node's state, 2 a partition's state. The parameters are, in that order: the
 * availability zone, "Lost quorum" and the reason; the node name and its new state; the partition
 * name, its new state and its previous state.
 */
public class ClusterNotificationTupleFields
{
    private ClusterNotificationTupleFields()
    {
    }

    /**
     * Creates a cluster notification tuple; null parameters are left null.
     * @param id the kind of change
     * @return the tuple
     * @throws TupleException
     */
    public static Tuple newTuple(int id, String param0, String param1, String param2) throws TupleException
    {
        return ControlStream.newTuple(ControlStream.Subsystems.CLUSTER, id, param0, param1, param2);
    }
}
