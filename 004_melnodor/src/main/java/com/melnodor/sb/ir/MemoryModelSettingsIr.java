/*
 * Holds a module's memory model settings as three attributes: storage method, transaction
 * isolation level and data distribution policy name, returned as children in that order. Setting
 * the storage method also adjusts the policy: heap clears it, and transactional memory fills in a
 * default name when the policy is empty. Storage method and isolation level default to NONE, and
 * their descriptors are marked so that the default is not serialized. The policy can also be set
 * directly through its own setter or attribute accessor.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

@ElementDescriptor(name = "memory-model-settings")
public class MemoryModelSettingsIr extends BaseIr {

    /**
     * The descriptors are shared static metadata, and each instance wraps them in its own
     * attribute objects bound to its location.
     */
    private static final EnumDesc<StorageMethod>           STORAGE_METHOD   = EnumDesc.create("storage-method",                StorageMethod.NONE).noSerializeDefault();
    private static final EnumDesc<TransactionIsolationLevel> ISOLATION_LEVEL  = EnumDesc.create("transaction-isolation-level",   TransactionIsolationLevel.NONE).noSerializeDefault();
    private static final Desc<String>                      DATA_DISTRIBUTION_POLICY_NAME = new Desc<String>("data-distribution-policy-name");

    private final AttrEnum  <StorageMethod>               storageMethod;
    private final AttrEnum  <TransactionIsolationLevel>   isolationLevel;
    private final AttrString                              dataDistributionPolicy;

    public MemoryModelSettingsIr(LocatedItem location) {
        super(location);

        this.storageMethod     = new AttrEnum<StorageMethod>          (STORAGE_METHOD,                location);
        this.isolationLevel    = new AttrEnum<TransactionIsolationLevel>(ISOLATION_LEVEL,              location);
        this.dataDistributionPolicy = new AttrString                     (DATA_DISTRIBUTION_POLICY_NAME, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptMemoryModelSettings(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return children(storageMethod, isolationLevel, dataDistributionPolicy);
    }

    public StorageMethod getStorageMethod() {
        return storageMethod.getLocated().getValue();
    }

    public void setStorageMethod(StorageMethod method) {
        // The value is wrapped with this object's location, not the caller's, and the policy is
        // adjusted afterwards from the stored value, so storing must come first.
        this.storageMethod.set(Loc.wrap(method, this.location));
        if (this.storageMethod.get().equals(StorageMethod.HEAP)) {
            this.dataDistributionPolicy.clear();
        } else if (this.storageMethod.get().equals(StorageMethod.TRANSACTIONAL_MEMORY)) {
            // Only an empty policy gets the default, so a name already set survives a switch to
            // transactional memory, and any other method, such as NONE, leaves the policy
            // untouched.
            if (this.dataDistributionPolicy.isEmpty()) {
                this.dataDistributionPolicy.set("default-dynamic-data-distribution-policy");
            }
        }
    }

    public TransactionIsolationLevel getTransactionIsolationLevel() {
        return isolationLevel.getLocated().getValue();
    }

    public void setTransactionIsolationLevel(TransactionIsolationLevel level) {
        isolationLevel.set(Loc.wrap(level, this.location));
    }

    public void setDataDistributionPolicy(String value) {
        this.dataDistributionPolicy.set(value);
    }

    public AttrEnum<StorageMethod> storageMethod() {
        return storageMethod;
    }

    public AttrEnum<TransactionIsolationLevel> transactionIsolationLevel() {
        return isolationLevel;
    }

    public AttrString dataDistributionPolicy() {
        return dataDistributionPolicy;
    }

    /**
     * This object has no child lists, only three fixed attributes, so sorting has nothing to
     * reorder.
     */
    public void sort() {
        // nothing to sort
    }
}
