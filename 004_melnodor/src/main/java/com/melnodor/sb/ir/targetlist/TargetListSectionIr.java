/*
 * Holds one target-list section as IR: a required name, prefix and suffix strings, a selection
 * that defaults to ALL, and a list of field changes. Each value is built from a static descriptor
 * plus the section's location. getChildren lists them after the superclass's children so that
 * visitors walking children reach them. visit sends the section to the visitor's
 * target-list-section callback.
 */
package com.melnodor.sb.ir.targetlist;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A section of a target list: which fields of one named input (qualifier) go to the output, with
 * a prefix and suffix added to their names, and changes to single fields.
 */
public class TargetListSectionIr extends NamedIrObj {
    /**
     * Handed to the superclass rather than kept here; marked required, so a visitor checking
     * required attributes can report a section whose name has no value.
     */
    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr().required();
    private static final Desc<String> PREFIX = new Desc<String>("prefix").xmlAttr();
    private static final Desc<String> SUFFIX = new Desc<String>("suffix").xmlAttr();
    /**
     * When the XML has no selection attribute, the value stays the default ALL.
     */
    private static final EnumDesc<Selection> SELECTION = EnumDesc.create("selection", Selection.ALL).xmlAttr();
    private static final ListDesc<TargetFieldChangeIr> CHANGES = ListDesc.create("field-change", TargetFieldChangeIr.class);

    private final AttrString fieldPrefix;
    private final AttrString fieldSuffix;
    private final AttrEnum<Selection> selection;
    private final ListIrObjs<TargetFieldChangeIr> fieldChanges;

    public TargetListSectionIr(LocatedItem location) {
        super(location, NAME);
        fieldPrefix = new AttrString(PREFIX, location);
        fieldSuffix = new AttrString(SUFFIX, location);
        selection = new AttrEnum<Selection>(SELECTION, location);
        fieldChanges = new ListIrObjs<TargetFieldChangeIr>(CHANGES, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptTargetListSection(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // A member left out of this list would be skipped by visitors that walk children, so it
        // would be neither read from XML nor written to it.
        return childrenWithSuper(super.getChildren(), fieldPrefix, fieldSuffix, selection, fieldChanges);
    }

    public AttrString fieldPrefix() {
        return fieldPrefix;
    }

    public AttrString fieldSuffix() {
        return fieldSuffix;
    }

    public AttrEnum<Selection> selection() {
        return selection;
    }

    public ListIrObjs<TargetFieldChangeIr> fieldChanges() {
        return fieldChanges;
    }

    /**
     * Replaces the contents of the one final list object, so a list obtained earlier from
     * fieldChanges() sees the new changes.
     */
    public void setFieldChanges(List<TargetFieldChangeIr> changes) {
        fieldChanges.set(changes);
    }
}
