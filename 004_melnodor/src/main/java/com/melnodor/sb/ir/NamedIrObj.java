/*
 * Base class for IR nodes that carry a name attribute. The public constructor uses the shared NAME
 * descriptor, built with required(...) and identifier(), while the protected one lets a subclass
 * pass its own descriptor. getChildren reports only the name, and subclasses add to it; toString
 * and transformToNamesList both read names through getName.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.google.common.base.Function;
import com.melnodor.sb.google.common.collect.Lists;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * XML parsed object with a required name.
 */
public abstract class NamedIrObj extends BaseIr {
    /**
     * Reads names through getName, so the list of names follows the same attribute that toString
     * uses.
     */
    private static final Function<NamedIrObj, String> GET_NAME = new Function<NamedIrObj, String>() {
        @Override
        public String apply(NamedIrObj input) {
            return input.getName();
        }
    };
    
    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr().required("Name.Required.Error").identifier();

    private final AttrString name;
    
    public NamedIrObj(LocatedItem location) {
         this(location, NAME);
    }
    
    protected NamedIrObj(LocatedItem location, Desc<String> nameDesc) {
        super(location);
        name = new AttrString(nameDesc, location);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        return children(name());
    }

    public AttrString name() {
        return name;
    }

    public String getName() {
        return name().get();
    }

    @Override
    public String toString() {
        return getName();
    }
    
    public static List<String> transformToNamesList(List<? extends NamedIrObj> toTransform) {
        return Lists.transform(toTransform, GET_NAME);
    }
}
