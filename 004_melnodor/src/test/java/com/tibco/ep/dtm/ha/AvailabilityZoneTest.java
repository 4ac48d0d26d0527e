/*
 * Tests availability zones and dynamic data distribution policies on one node, running every
 * platform call inside a transaction through inTx. register builds a policy with hash mappers for
 * the two managed test types and adds the local node to a zone, optionally with a second node
 * holding two votes. It sets a 51 percent quorum and registers the policy with the zone. The tests
 * then read partition names, states and quorum text back through the policy, the zone and
 * PartitionManager. Each test uses its own zone and policy names, because all of them share the
 * one node's state.
 */
package com.tibco.ep.dtm.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.typedescriptor.FieldDescriptor;
import com.kabira.platform.typedescriptor.TypeDescriptor;
import com.tibco.ep.dtm.ha.routing.PartitionDispatcher;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Availability zones with a dynamic data distribution policy on this single node.
 */
public class AvailabilityZoneTest {

    /**
     * Managed type with a unique key over id; register's policy hash-maps it by that field.
     */
    @Managed
    @Key(name = "ById", fields = { "id" })
    static class Order {
        final long id;

        // The annotation binds this parameter to the key field id.
        Order(@KeyField(fieldName = "id") long id) {
            this.id = id;
        }
    }

    /**
     * Managed type keyed ByCustomer; register's policy maps it through that named key rather than
     * a field, so both hash mapper kinds get exercised.
     */
    @Managed
    @Key(name = "ByCustomer", fields = { "customer" })
    static class Account {
        final String customer;

        Account(@KeyField(fieldName = "customer") String customer) {
            this.customer = customer;
        }
    }

    /**
     * The anonymous Transaction's run returns nothing, so the body's result travels out through a
     * one-element array. Checked exceptions from the Callable are wrapped in
     * IllegalStateException, because run cannot declare them.
     */
    private static <T> T inTx(Callable<T> body) {
        Object[] result = new Object[1];
        new Transaction("test") {
            @Override
            protected void run() {
                try {
                    result[0] = body.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }.execute();
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    private static String localNode() {
        // Reads the local node name from the com.kabira.platform.node.name system property.
        return inTx(() -> System.getProperty("com.kabira.platform.node.name"));
    }

    /**
     * Votes decide quorum: with localVotes 1 and otherNode at 2, the zone holds 3 votes. Local 1
     * of 3 is about 33 percent, below the 51 percent set here, so its partitions stay unavailable.
     * With no other node, 1 of 1 is 100 percent and the partition becomes active.
     */
    private static AvailabilityZone register(String zoneName, String policyName, long localVotes, String otherNode)
        throws Exception {
        // Fetched in its own transaction before the main lambda, which captures it.
        String node = localNode();
        return inTx(() -> {
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate(policyName);
            policy.createHashMapperByField(Order.class.getName(), "id");
            policy.createHashMapperByKey(Account.class.getName(), "ByCustomer");
            AvailabilityZone zone = AvailabilityZone.getOrCreate(zoneName);
            zone.addNode(node, localVotes);
            if (otherNode != null)
                zone.addNode(otherNode, 2);
            zone.setPercentageOfVotes(51);
            zone.registerDataDistributionPolicy(policy);
            return zone;
        });
    }

    private static Partition.State state(String partition) {
        return PartitionManager.getPartition(partition).getCurrentState();
    }

    @Test
    public void registeredPolicyCreatesActivePartitionsThatMappersAssign() throws Exception {
        AvailabilityZone zone = register("orders", "orders-policy", 1, null);

        // Partition names are the zone name plus an index suffix, so this single-node zone yields
        // orders_0.
        List<String> partitions = inTx(() -> DataDistributionPolicy.get("orders-policy").getPartitions());
        // one running node: one partition, active here
        assertEquals(Arrays.asList("orders_0"), partitions);
        assertEquals(Partition.State.ACTIVE, state("orders_0"));
        assertEquals(localNode(), PartitionManager.getPartition("orders_0").getActiveNode());
        assertEquals(Arrays.asList(zone),
                inTx(() -> DataDistributionPolicy.get("orders-policy").getAvailabilityZones()));

        // The static lookup by key value and the lookups of live Order and Account instances must
        // all land on the only partition.
        assertEquals("orders_0", DataDistributionPolicy.findPartition(Order.class, 7L).getName());
        assertEquals("orders_0", inTx(() -> PartitionManager.getObjectPartition(new Order(7)).getName()));
        assertEquals("orders_0", inTx(() -> PartitionManager.getObjectPartition(new Account("ann")).getName()));
        // 1 vote present of 1 total is 100 percent, which meets the 51 percent requirement, so the
        // status reads Active.
        assertEquals("Active (votes 1 of 1, 51% required)", inTx(() -> zone.getQuorumStatus()));

        inTx(() -> {
            zone.deactivatePartitions();
            return null;
        });
        // The state is read in a new transaction, after the deactivation has committed.
        assertEquals(Partition.State.UNAVAILABLE, state("orders_0"));

        // an administrator's re-balance enables them again, after the commit
        inTx(() -> {
            zone.reBalance(1L, 10L, "", PartitionManager.EnableAction.JOIN_CLUSTER);
            return null;
        });
        // Re-enabling completes asynchronously, so this polls up to 100 times at 50 ms, about 5
        // seconds, before asserting.
        for (int i = 0; i < 100 && state("orders_0") != Partition.State.ACTIVE; i++)
            Thread.sleep(50);
        assertEquals(Partition.State.ACTIVE, state("orders_0"));
    }

    @Test
    public void engineStartRegistersTheDefaultPolicyWithTheDefaultZone() throws Exception {
        // an engine starts with none of the dispatchers the other tests' zones made
        inTx(() -> {
            for (PartitionDispatcher dispatcher : ManagedObject.extent(PartitionDispatcher.class))
                ManagedObject.delete(dispatcher);
            return null;
        });
        // Notifier.initialize is expected to give the default zone a policy with one partition
        // named default zone plus _0. terminate runs in finally so the initialized notifier is
        // shut down even when an assertion fails.
        Notifier.initialize();
        try {
            List<String> partitions = inTx(() -> AvailabilityZone.get(AvailabilityZone.DEFAULT_AVAILABILITY_ZONE)
                    .getDataDistributionPolicy().getPartitions());
            assertEquals(Arrays.asList(AvailabilityZone.DEFAULT_AVAILABILITY_ZONE + "_0"), partitions);
            assertEquals(Partition.State.ACTIVE, state(partitions.get(0)));
        } finally {
            Notifier.terminate();
        }
    }

    @Test
    public void objectsOfDynamicTypesAreMappedToo() throws Exception {
        String node = localNode();
        // Defines a type at runtime, derived from ManagedObject with one String field path, so no
        // Java class exists for it. It can therefore only be mapped by type name, here with a
        // round-robin mapper.
        TypeDescriptor td = new TypeDescriptor("queue_type_rows", ManagedObject.class.getName());
        td.addField(new FieldDescriptor("path", "Ljava/lang/String;"));
        TypeDescriptor.createTypeDescriptor(td, true);
        String partition = inTx(() -> {
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("rows-policy");
            policy.createRoundRobinMapper("queue_type_rows");
            AvailabilityZone zone = AvailabilityZone.getOrCreate("rows");
            zone.addNode(node, 1);
            zone.registerDataDistributionPolicy(policy);
            // Builds an instance through the native runtime: create it, set field 0, then complete
            // it. The local extent query under a read lock then fetches it back for the partition
            // lookup.
            byte[] row = NativeRuntime.createSMObject("queue_type_rows");
            NativeRuntime.setReference("a:b", row, 0);
            NativeRuntime.completeSMObject(row);
            return PartitionManager.getObjectPartition(NativeRuntime.extent("queue_type_rows",
                    QueryScope.QUERY_LOCAL, LockMode.READLOCK).iterator().next()).getName();
        });
        assertEquals("rows_0", partition);
    }

    @Test
    public void zoneWithoutQuorumDisablesItsPartitions() throws Exception {
        // The local node has 1 vote and absent-node has 2, giving 1 of 3 votes.
        AvailabilityZone zone = register("minority", "minority-policy", 1, "absent-node");

        assertEquals(Partition.State.UNAVAILABLE, state("minority_0"));
        assertEquals("Minority (votes 1 of 3, 51% required)", inTx(() -> zone.getQuorumStatus()));
    }

    @Test
    public void invalidRequestsAreRefused() throws Exception {
        // Each refused request must throw HighAvailabilityException with the expected text. fail
        // throws AssertionError, which these catch blocks do not intercept, so a request that
        // wrongly succeeds fails the test.
        inTx(() -> {
            try {
                DataDistributionPolicy.get("no-such-policy");
                fail();
            } catch (HighAvailabilityException e) {
                assertEquals("Data distribution policy 'no-such-policy' does not exist", e.getMessage());
            }
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("refusing-policy");
            try {
                // Account declares only the key ByCustomer.
                policy.createHashMapperByKey(Account.class.getName(), "NoSuchKey");
                fail();
            } catch (HighAvailabilityException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("has no key NoSuchKey"));
            }
            try {
                policy.createCustomMapper(Order.class.getName(), "factory", "value");
                fail();
            } catch (HighAvailabilityException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Mapper '" + Order.class.getName() + "' does not apply"));
            }
            AvailabilityZone zone = AvailabilityZone.getOrCreate("refusing");
            try {
                // Nothing was ever registered with zone refusing, so it has no policy to return.
                zone.getDataDistributionPolicy();
                fail();
            } catch (HighAvailabilityException e) {
                assertEquals("Availability zone 'refusing' has not had a data distribution policy registered", e.getMessage());
            }
            try {
                // ghost was never added to the zone, so reBalance rejects it by name.
                zone.reBalance(null, null, "ghost", PartitionManager.EnableAction.JOIN_CLUSTER_RESTORE);
                fail();
            } catch (HighAvailabilityException e) {
                assertEquals("Node 'ghost' is not part of availability zone 'refusing'", e.getMessage());
            }
            return null;
        });
    }
}
