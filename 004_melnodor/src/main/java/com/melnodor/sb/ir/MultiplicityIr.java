/*
 * Collects the settings that describe how a component is multiplied: a multiplicity type (SINGLE,
 * CONCRETE or INTERFACE), a parallel flag, a count and a key expression, an extension point id, a
 * named list of concrete instance specs, and a group of parallel-region queue values. Each setting
 * is a typed attribute object that the constructor builds from a static descriptor and the node's
 * location, and the accessors hand out those same objects. getChildren exposes all of them to code
 * that walks IR children, and visitors are dispatched to acceptMultiplicity.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
* Defines the multiplicity of the current component.
* 
*/
public class MultiplicityIr extends BaseIr implements GuidSegmentProvider {
    /** The possible multiplicity type (for this multiplicity declaration) values: 
     *  SINGLE, CONCRETE or INTERFACE. */
    private static final EnumDesc<MultiplicityType> MULTIPLICITY_TYPE = EnumDesc.create("type",
            MultiplicityType.SINGLE).xmlAttr();
    
    /**
     * Descriptors are static and shared by every instance; per-instance state lives only in the
     * attribute objects that the constructor builds from them.
     */
    private static final EnumDesc<StorageMethod> PARALLEL_REGION_QUEUE_STORAGE_METHOD = EnumDesc
            .create("parallel-region-queue-storage-method", StorageMethod.NONE).noSerializeDefault();
    private static final Desc<Boolean> PARALLEL = new Desc<Boolean>("parallel", false).noSerializeDefault();
    /**
     * The count is a string descriptor marked expr rather than an integer one, with "1" as its
     * second constructor argument and "number-threads" registered through altNames;
     * setParallelCount(Loc<Integer>) converts integers into this string form.
     */
    private static final Desc<String> PARALLEL_COUNT = new Desc<String>("number", "1").xmlAttr().altNames(
            "number-threads").expr();
    private static final Desc<String> PARALLEL_KEY = new Desc<String>("key-expression");
    private static final Desc<String> EXTENSION_POINT_ID = new Desc<String>("extension-point-id").xmlAttr();
    private static final ListDesc<ConcreteInstanceSpecIr> CONCRETE_INSTANCES = ListDesc
            .create(ConcreteInstanceSpecIr.class);
    private static final Desc<String> PARALLEL_REGION_QUEUE_DATA_DISTRIBUTION_POLICY = new Desc<String>(
            "parallel-region-queue-data-distribution-policy").noSerializeDefault();
    private static final Desc<Integer> PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE = new Desc<Integer>(
            "parallel-region-queue-initial-buffer-size").noSerializeDefault();
    private static final Desc<Integer> PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE = new Desc<Integer>(
            "parallel-region-queue-max-buffer-size").noSerializeDefault();
    private static final Desc<Integer> PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES = new Desc<Integer>(
            "parallel-region-queue-max-outstanding-tuples").noSerializeDefault();
    private static final Desc<Integer> PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE = new Desc<Integer>(
            "parallel-region-queue-max-processing-batch-size").noSerializeDefault();
    private static final Desc<String> PARALLEL_REGION_QUEUE_WAIT_STRATEGY = new Desc<String>(
            "parallel-region-queue-wait-strategy").noSerializeDefault();

    /**
     * SINGLE is the value passed when the type descriptor is created.
     */
    public enum MultiplicityType {
        SINGLE, CONCRETE, INTERFACE
    }

    private final AttrBool parallel;
    private final AttrStorageMethod parallelRegionQueueStorageMethod;
    private final AttrEnum<MultiplicityType> multiplicityType;
    private final AttrString extensionPointId;
    private final AttrString parallelCount;
    private final AttrString parallelKey;
    
    private final AttrString parallelRegionQueueDataDistributionPolicy;
    private final AttrInt parallelRegionQueueInitialBufferSize;
    private final AttrInt parallelRegionQueueMaxBufferSize;
    private final AttrInt parallelRegionQueueMaxOutstandingTuples;
    private final AttrInt parallelRegionQueueMaxProcessingBatchSize;
    private final AttrString parallelRegionQueueWaitStrategy;
    private NamedListIr<ConcreteInstanceSpecIr> concreteInstances;

    /**
     * Builds one attribute object per descriptor, each tagged with this node's location; every
     * field that the getters and getChildren return is assigned here, so none of them is null on a
     * newly constructed node.
     */
    public MultiplicityIr(LocatedItem location) {
        super(location);
        multiplicityType = new AttrEnum<MultiplicityType>(MULTIPLICITY_TYPE, location);
        parallel = new AttrBool(PARALLEL, location);
        parallelRegionQueueStorageMethod = new AttrStorageMethod(PARALLEL_REGION_QUEUE_STORAGE_METHOD,
                location);
        parallelCount = new AttrString(PARALLEL_COUNT, location);
        parallelKey = new AttrString(PARALLEL_KEY, location);
        extensionPointId = new AttrString(EXTENSION_POINT_ID, location);
        concreteInstances = new NamedListIr<ConcreteInstanceSpecIr>(CONCRETE_INSTANCES, location);

        parallelRegionQueueDataDistributionPolicy = new AttrString(
                PARALLEL_REGION_QUEUE_DATA_DISTRIBUTION_POLICY, location);
        parallelRegionQueueInitialBufferSize = new AttrInt(PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE,
                location);
        parallelRegionQueueMaxBufferSize = new AttrInt(PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE, location);
        parallelRegionQueueMaxProcessingBatchSize = new AttrInt(
                PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE, location);
        parallelRegionQueueMaxOutstandingTuples = new AttrInt(PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES,
                location);
        parallelRegionQueueWaitStrategy = new AttrString(PARALLEL_REGION_QUEUE_WAIT_STRATEGY, location);

    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptMultiplicity(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Names every attribute plus concreteInstances. A field added to the class must also be
        // added here, or it stays hidden from anything that walks the children.
        return children(multiplicityType, parallel, parallelRegionQueueDataDistributionPolicy,
                parallelRegionQueueInitialBufferSize, parallelRegionQueueMaxBufferSize,
                parallelRegionQueueMaxOutstandingTuples, parallelRegionQueueMaxProcessingBatchSize,
                parallelRegionQueueStorageMethod, parallelRegionQueueWaitStrategy, parallelCount,
                parallelKey, extensionPointId, concreteInstances);
    }

    @Override
    public String getGuidSegment() {
        // Every instance returns the same fixed segment, so the segment carries no per-instance
        // data such as the type or count.
        return "multiplicity";
    }

    public NamedListIr<ConcreteInstanceSpecIr> concreteInstances() {
        return concreteInstances;
    }

    public AttrBool parallel() {
        return parallel;
    }

    public AttrStorageMethod parallelRegionQueueStorageMethod() {
        return parallelRegionQueueStorageMethod;
    }

    /**
     * Stores the located text unchanged, without checking that it is numeric.
     */
    public void setParallelCount(LocatedString parallelCount) {
        this.parallelCount.set(parallelCount);
    }
    
    public void setParallelCount(Loc<Integer> parallelCount) {
        // Turns the integer into text with the Loc's own toString and reuses the Loc as the
        // location, then goes through the string overload so both paths write the same attribute.
        setParallelCount(LocatedString.wrap(parallelCount.toString(), parallelCount));
    }

    public LocatedString getParallelCount() {
        // Returns the attribute's located value, not the attribute object that parallelCount()
        // returns.
        return parallelCount.getLocated();
    }

    public AttrEnum<MultiplicityType> multiplicityType() {
        return multiplicityType;
    }

    public AttrString extensionPointId() {
        return extensionPointId;
    }

    public AttrString parallelCount() {
        return parallelCount;
    }

    public AttrString parallelKey() {
        return parallelKey;
    }

    public AttrString parallelRegionQueueDataDistributionPolicy() {
        return parallelRegionQueueDataDistributionPolicy;
    }

    public AttrInt parallelRegionQueueInitialBufferSize() {
        return parallelRegionQueueInitialBufferSize;
    }

    public AttrInt parallelRegionQueueMaxBufferSize() {
        return parallelRegionQueueMaxBufferSize;
    }

    public AttrInt parallelRegionQueueMaxOutstandingTuples() {
        return parallelRegionQueueMaxOutstandingTuples;
    }

    public AttrInt parallelRegionQueueMaxProcessingBatchSize() {
        return parallelRegionQueueMaxProcessingBatchSize;
    }

    public AttrString parallelRegionQueueWaitStrategy() {
        return parallelRegionQueueWaitStrategy;
    }

}
