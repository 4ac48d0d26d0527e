/*
 * Holds the parameters of the "pattern" operator, which ParamsFactoryIr maps to this class and
 * builds by calling createNew or createEmpty through reflection with a LocatedItem. Each parameter
 * is a per-instance attribute wrapping a static descriptor, plus a storage-method attribute and an
 * output NamedValueMapIr. getOperatorParams reports them in a fixed order, and each accessor pair
 * reads or writes one attribute, in either a located form or a plain form.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;
import java.util.Map;

public class PatternParamsIr extends BaseOpParamsIr
    implements IStorageMethodParamOwner
{
    public static final String TYPE = "pattern";
    
    /**
     * Descriptors are static and shared by all instances; template, window-type and window-size
     * are marked required, and window-type is given WindowTypes.TIME.
     */
    private static final Desc<String> TEMPLATE =
        new Desc<String>("template").required();

    /* Window type */
    private static final EnumDesc<WindowTypes> WINDOW_TYPE =
        EnumDesc.create("window-type", WindowTypes.TIME).required();

    /* Window size */
    private static final Desc<String> WINDOW_SIZE =
        new Desc<String>("window-size").required();

    /* Predicate */
    private static final Desc<String> PREDICATE =
        new Desc<String>("predicate");
    
    /* Delta mode */
    private static final Desc<Boolean> DELTA_MODE =
        new Desc<Boolean>("delta-mode", true);

    /* order field */
    private static final Desc<String> ORDER_FIELD =
        new Desc<String>("order-field");

    private final AttrString template;
    private final AttrEnum<WindowTypes> windowType;
    private final AttrString windowSize;
    private final AttrStorageMethod storageMethod;
    private final AttrString predicate;
    private final AttrBool deltaMode;
    private final AttrString orderValue;
    /**
     * Output entries are stored with the key prefix "output-name" and the value prefix "output".
     */
    private final NamedValueMapIr output;

    /**
     * Both factories exist because ParamsFactoryIr looks them up by name with a LocatedItem
     * parameter, and a missing one becomes a StreamBaseException; here both build the same object.
     */
    public static PatternParamsIr createNew(LocatedItem loc)
    {
        return new PatternParamsIr(loc);
    }

    public static PatternParamsIr createEmpty(LocatedItem loc)
    {
        return new PatternParamsIr(loc);
    }

    public PatternParamsIr(LocatedItem loc)
    {
        super(loc);
        this.windowType = new AttrEnum<WindowTypes>(WINDOW_TYPE, null, loc);
        this.template = new AttrString(TEMPLATE, loc);
        // The output map is created once and is final, so the setters refill it rather than
        // replace it.
        this.output = new NamedValueMapIr("output", "output-name", "output", loc);
        this.orderValue = new AttrString(ORDER_FIELD, loc);
        this.deltaMode = new AttrBool(DELTA_MODE, loc);
        this.predicate = new AttrString(PREDICATE, loc);
        this.windowSize = new AttrString(WINDOW_SIZE, loc);
        // The storage method takes no static descriptor here, unlike the other attributes.
        this.storageMethod = new AttrStorageMethod(loc);
    }

    @Override public <T extends Exception> void visit(IrVisitor<T> visitor)
        throws T
    {
        visitor.acceptPatternParams(this);
    }

    @Override public List<? extends IrObj> getOperatorParams()
    {
        // The list order is the order in which the children are reported, with window type first
        // and window size last; a new attribute not added here is absent from the list.
        return children(
            windowType,
            template,
            output,
            orderValue,
            deltaMode,
            predicate,
            storageMethod,
            windowSize);
    }

    // ////////////////////////////////////////////
    // Accessors
    // ////////////////////////////////////////////
    public LocatedString getTemplate()
    {
        // Returns the located value, which carries position information along with the text.
        return this.template.getLocated();
    }

    public void setTemplate(LocatedString template)
    {
        this.template.set(template);
    }

    public void setTemplate(String template)
    {
        this.template.set(template);
    }

    public Loc<WindowTypes> getWindowType()
    {
        // Loc wraps the enum value with its location, in the same way LocatedString does for text.
        return this.windowType.getLocated();
    }

    public void setWindowType(Loc<WindowTypes> windowType)
    {
        this.windowType.set(windowType);
    }

    public void setWindowType(WindowTypes windowType)
    {
        this.windowType.set(windowType);
    }

    public LocatedString getWindowSize()
    {
        return this.windowSize.getLocated();
    }

    public void setWindowSize(LocatedString windowSize)
    {
        this.windowSize.set(windowSize);
    }

    public void setWindowSize(String windowSize)
    {
        this.windowSize.set(windowSize);
    }

    public LocatedString getPredicate()
    {
        return this.predicate.getLocated();
    }

    public void setPredicate(LocatedString predicate)
    {
        this.predicate.set(predicate);
    }

    public void setPredicate(String predicate)
    {
        this.predicate.set(predicate);
    }

    public Loc<Boolean> getDeltaMode()
    {
        return this.deltaMode.getLocated();
    }

    public void setDeltaMode(Loc<Boolean> deltaMode)
    {
        this.deltaMode.set(deltaMode);
    }

    public void setDeltaMode(boolean deltaMode)
    {
        this.deltaMode.set(deltaMode);
    }

    public LocatedString getOrderValue()
    {
        return this.orderValue.getLocated();
    }

    public void setOrderValue(LocatedString orderValue)
    {
        this.orderValue.set(orderValue);
    }

    public void setOrderValue(String orderValue)
    {
        this.orderValue.set(orderValue);
    }

    public NamedValueMapIr getOutput()
    {
        return this.output;
    }

    public void setOutput(NamedValueMapIr rhs)
    {
        // Copies the entries of rhs into the existing output map, so getOutput keeps returning the
        // same object with its own name and prefixes.
        this.output.set(rhs);
    }

    public void setOutput(List<Map.Entry<String, String>> rhs)
    {
        // Plain string pairs are wrapped with the output map as their location.
        this.output.set(rhs);
    }


	/**
	 * Exposes the storage-method attribute required by IStorageMethodParamOwner.
	 */
	@Override public AttrStorageMethod getAttrStorageMethod() {return this.storageMethod;}

}
