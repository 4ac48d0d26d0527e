package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * IR representation of an exported table.
 */
@ElementDescriptor(name = "table-export")
public class TableExportIr extends NamedIrObj {
    /**
     * The alias is an XML attribute with no default value given here.
     */
    private static final Desc<String> ALIAS = new Desc<String>("alias").xmlAttr();

    // 'alias' is an optional gloss to rename the exported table.
    private final AttrString alias;

    public TableExportIr(LocatedItem location) {
        super(location);
        this.alias = new AttrString(ALIAS, location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // The alias is added to the inherited children. Leaving it out would hide it from anything
        // that walks getChildren().
        return childrenWithSuper(super.getChildren(), alias);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        // Dispatches to the table-export hook, so visitors can tell this apart from other named
        // objects.
        visitor.acceptTableExport(this);
    }

    /**
     * @return A Located-wrapped alias defining the name that this table should be
     * exported as.
     */
    public AttrString alias() {
        return alias;
    }
}
