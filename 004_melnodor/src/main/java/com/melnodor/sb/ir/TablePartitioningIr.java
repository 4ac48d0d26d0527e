/*
 * Holds a table's partitioning settings as two attributes: a distribution policy name and a data
 * mapper type. Each attribute object is created with the parent's location. The getters, setters
 * and clear methods pass straight through to those attribute objects, and getChildren exposes the
 * two of them for traversal. Visitors are dispatched to acceptTablePartitioning.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Arrays;
import java.util.List;

@ElementDescriptor(name = "table-partitioning")
public class TablePartitioningIr extends BaseIr {

    /**
     * Kinds of data mapper. Each constant keeps its alternate names as a fixed-size list built
     * from the constructor's varargs; for example, ROUND_ROBIN yields ["round-robin"].
     */
    public static enum DataMapperType implements AltNamedEnum {
        ROUND_ROBIN("round-robin"), DISTRIBUTED_HASH("distributed-hash"), CUSTOM("custom");

        private final List<String> m_names;

        @Override
        public List<String> altNames() {
            return m_names;
        }

        private DataMapperType(String... names) {
            m_names = Arrays.asList(names);
        }

    }

    private static final Desc<String> DATA_DISTRIBUTION_POLICY_NAME = new Desc<String>("data-distribution-policy-name");
    /**
     * Built from the enum class, so the legal values are exactly the DataMapperType constants.
     */
    private static final EnumDesc<DataMapperType> DATA_MAPPER_TYPE = EnumDesc.create("data-mapper-type",
            DataMapperType.class).noSerializeDefault();

    private final AttrString dataDistributionPolicyName;
    private final AttrEnum<DataMapperType> dataMapperType;

    public TablePartitioningIr(LocatedItem parent) {
    	super(parent);
        dataDistributionPolicyName = new AttrString(DATA_DISTRIBUTION_POLICY_NAME, parent);
        dataMapperType = new AttrEnum<DataMapperType>(DATA_MAPPER_TYPE, parent);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Children are reported in this order: the policy name first, then the mapper type.
        return children(dataDistributionPolicyName, dataMapperType);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptTablePartitioning(this);
    }

    public String getDataDistributionPolicyName() { return dataDistributionPolicyName.get(); }
    public void setDataDistributionPolicyName(String name) { dataDistributionPolicyName.set(name); }
    public void clearDataDistributionPolicyName() { dataDistributionPolicyName().clear(); }

    public DataMapperType getDataMapperType() { return dataMapperType.get(); }
    public void setDataMapperType(DataMapperType type) { dataMapperType.set(type); }
    public void clearDataMapperType() { dataMapperType().clear(); }

    /**
     * Narrows the superclass copy to this type; the cast throws ClassCastException if the copy is
     * of another class.
     */
    @Override
    public TablePartitioningIr clone(LocatedItem location)
            throws CloneNotSupportedException {
        return (TablePartitioningIr) super.clone(location);
    }

    public AttrString dataDistributionPolicyName() { return dataDistributionPolicyName; }
    public AttrEnum<DataMapperType> dataMapperType() { return dataMapperType; }
    
    /**
     * True only when neither the policy name nor the mapper type holds a value, so setting either
     * one makes the partitioning non-empty.
     */
    public boolean isEmpty() {
        return dataDistributionPolicyName().isEmpty()
                && dataMapperType.isEmpty();
	}

}
