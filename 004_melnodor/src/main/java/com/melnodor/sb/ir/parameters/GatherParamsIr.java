/*
 * Holds the parameters of a gather operator: a target list over two inputs, a required key field,
 * order-by, timeout and wall-timeout strings, two flags, a replacement policy, a predicate
 * expression and a storage method. A static initializer builds one default instance whose target
 * list gets a field section per input. createNew returns a clone of that instance for the caller's
 * location, while createEmpty builds a bare instance without those sections. needsUpgrade reports
 * whether replacement policy and wall timeout were both left unset.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

public class GatherParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {

    public static final String TYPE = "gather";

    /**
     * Shared template, filled once by the static block. createNew clones it rather than returning
     * it.
     */
    private static GatherParamsIr DEFAULT_PARAMS;

    /**
     * Drives both the input names given to TargetListIr in the constructor and the default
     * sections, so 2 yields "input1" and "input2" in both places.
     */
    private static final int DEFAULT_NUM_INPUTS = 2;

    private static final Desc<String> KEY_FIELD = new Desc<String> ("key-field", "").required();
    private static final Desc<String> ORDER_BY = new Desc<String> ("order-by");
    private static final Desc<String> TIMEOUT = new Desc<String> ("timeout");
    private static final Desc<String> WALL_TIMEOUT = new Desc<String> ("wall-timeout");
    private static final Desc<Boolean> OUTPUT_LAST_TIME = new Desc<Boolean> ("output-last-time-field", false);
    private static final Desc<Boolean> EMIT_ON_COMPLETION = new Desc<Boolean> ("emit-on-completion", true);
    /**
     * The replacement policy attribute gets KEEP_FIRST as its second argument. The enum below
     * lists the three constants it can hold.
     */
    private static final EnumDesc<ReplacementType> REPLACEMENT_POLICY = EnumDesc.create("replacement-type", ReplacementType.KEEP_FIRST);
    private static final Desc<String> PREDICATE = new Desc<String> ("predicate").expr();

    public enum ReplacementType {
        KEEP_FIRST,
        KEEP_LAST,
        STRICT_KEEP_FIRST
    };

    static {
        DEFAULT_PARAMS = new GatherParamsIr(Location.NOWHERE);
        TargetListIr tl = DEFAULT_PARAMS.getTargetList();
        // Computed once before the loop. If the fresh target list already has additional
        // expressions, each default section gets Selection.NONE; otherwise it gets Selection.ALL.
        boolean hasExpressions = ! tl.getAdditionalExpressions().isEmpty();
        for (int i = 0; i < DEFAULT_NUM_INPUTS; i++) {
            String s = "input" + (i+1);
            TargetListSectionIr sectionIr = tl.createFieldSection(s, Loc.wrap(hasExpressions
                    ? EventFlowXmlConstants.TargetListParams.Selection.NONE
                    : EventFlowXmlConstants.TargetListParams.Selection.ALL, DEFAULT_PARAMS));
            // Each section's field prefix is its input name plus an underscore, for example
            // "input1_" when i = 0.
            sectionIr.fieldPrefix().set( s + "_" );
        }
    }

    public static GatherParamsIr createNew(LocatedItem location) {
        try {
            return (GatherParamsIr) DEFAULT_PARAMS.clone(location);
        } catch (CloneNotSupportedException e) {
            // The checked CloneNotSupportedException is wrapped in a RuntimeException, so
            // createNew declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    public static GatherParamsIr createEmpty(LocatedItem location) {
        return new GatherParamsIr(location);
    }

    private final TargetListIr targetList;
    private final AttrString keyField;
    private final AttrString orderBy;
    private final AttrString timeout;
    private final AttrString wallTimeout;
    private final AttrBool shouldOutputLastTimeField;
    private final AttrBool emitOnCompletion;
    private final AttrEnum<ReplacementType> replacementPolicy;
    private final AttrString predicate;
    private final AttrStorageMethod storageMethod;

    public GatherParamsIr(LocatedItem location) {
        super(location);
        String[] names = new String[DEFAULT_NUM_INPUTS];
        for (int i = 0; i < DEFAULT_NUM_INPUTS; ++i)
            names[i] = "input" + (i + 1);
        targetList = new TargetListIr(location, names);
        keyField = new AttrString(KEY_FIELD, location);
        orderBy = new AttrString(ORDER_BY, location);
        timeout = new AttrString(TIMEOUT, location);
        shouldOutputLastTimeField = new AttrBool(OUTPUT_LAST_TIME, location);
        emitOnCompletion = new AttrBool(EMIT_ON_COMPLETION, location);
        replacementPolicy = new AttrEnum<ReplacementType>(REPLACEMENT_POLICY, location);
        wallTimeout = new AttrString(WALL_TIMEOUT, location);
        predicate = new AttrString(PREDICATE, location);
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    public List<? extends IrObj> getOperatorParams() {
        // Children in the order passed to the base class; wallTimeout comes after
        // replacementPolicy, not beside timeout.
        return children(targetList, keyField, orderBy, timeout, shouldOutputLastTimeField, emitOnCompletion,
                replacementPolicy, wallTimeout, predicate, storageMethod);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptGatherParams(this);
    }

    public TargetListIr getTargetList() {
        return targetList;
    }

    /**
     * Copies into the existing final target list through set instead of replacing the reference.
     */
    public void setTargetList(TargetListIr targetList) {
        this.targetList.set(targetList);
    }

    public AttrString keyField() {
        return keyField;
    }

    public AttrString orderBy() {
        return orderBy;
    }

    public AttrString timeout() {
        return timeout;
    }

    public AttrString wallTimeout() {
        return wallTimeout;
    }

    public AttrBool emitOnCompletion() {
        return emitOnCompletion;
    }

    public AttrEnum<ReplacementType> replacementPolicy() {
        return replacementPolicy;
    }

    public AttrBool shouldOutputLastTimeField() {
        return shouldOutputLastTimeField;
    }

    public AttrString predicate() {
        return predicate;
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod() {
        return storageMethod;
    }

    public boolean needsUpgrade() {
        // True only when neither attribute was explicitly set. For example, an explicit
        // replacement-type with no wall-timeout gives false.
        return !replacementPolicy.valueExplicitlySet() && !wallTimeout.valueExplicitlySet();
    }

}
