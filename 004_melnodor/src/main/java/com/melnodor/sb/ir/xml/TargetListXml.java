/*
 * Reads a `<target-list>` element from under the visitor's current parent into a TargetListIr, and
 * writes a TargetListIr back out as XML. On read, one matching `<target-list>` element is chosen.
 * Its goal schema reference is read, then each `<item>` child becomes a section and an optional
 * `<expressions>` child becomes a list of additional field changes. Each field change's element
 * tag names its action. Every list, section and change object is pushed onto the visitor with its
 * element before its properties are visited, and popped afterwards. Write mirrors read and adds
 * nothing for a null or empty target list.
 */
package com.melnodor.sb.ir.xml;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.BaseVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Static utility class responsible for marshalling and unmarshalling the XML representation of a target
 * list.
 */
public class TargetListXml {
    
    public static void read(XmlVisitorIr.In in, TargetListIr targetList) throws StreamBaseException {
        // First, look for a matching named target-list, or an unnamed one.
        Element targetListElement = null;
        // The loop stops at the first match. With a named IR, say "a", and elements `[unnamed,
        // name="a"]`, the second element is chosen. With an unnamed IR, the first element whose
        // name attribute is empty is chosen, even if named ones come before it.
        Iterator<Element> i = Xml.elements(in.getParent(), "target-list");
        while (targetListElement == null && i.hasNext()) {
            Element tl = i.next();
            String tlName = Xml.attribute(tl, "name");
            if (!Util.isEmpty(targetList.getName())) {
                // Looking for a specific name
                if (Util.equals(targetList.getName(), tlName)) {
                    targetListElement = tl;
                }
            }
            else {
                // Looking for any unnamed target-list
                if (Util.isEmpty(tlName)) {
                    targetListElement = tl;
                }
            }
        }
        // When no element matches, nothing is read: the target list is not marked visited and its
        // expected sections are not created.
        if (targetListElement != null) {
            in.pushItemAndElement(targetList, targetListElement);
            List<TargetFieldChangeIr> additionalExprs = null;
            // Read in the target-list's goal schema
            in.acceptReference(targetList.goalSchema());
            // This is the target-list element declared for this operator.  Read in any target list sections.
            for (Element child : Util.iter(Xml.elements(targetListElement))) {
                // Visited is set only while iterating children, so a matching `<target-list>` with
                // no child elements leaves the flag unchanged.
                targetList.setVisited(true);
                String tag = child.getTagName();
                if (tag.equals("item")) {
                    TargetListSectionIr section = readSection(in, child);
                    targetList.addFieldSection(section);
                }
                else if (tag.equals("expressions")) {
                    // A second `<expressions>` child is rejected rather than merged with, or
                    // replacing, the first.
                    if (additionalExprs != null) {
                        throw new XmlInterpretationException(XmlLocation.forNode(child),
                                "<target-list> has more than one <" + tag + "> child");
                    }
                    additionalExprs = readChangeList(in, child);
                    targetList.setAdditionalExpressions(additionalExprs);                        
                }
                else {
                    throw new XmlInterpretationException(XmlLocation.forNode(child),
                            "Unexpected <target-list> child: \"<" + tag + ">\"");
                }
            }
            // Create the expected sections unless the target list still needs upgrading.
            if (!targetList.needsUpgrade()) targetList.createExpectedSections();
            
            in.popItemAndElement();
        }
    }

    /**
     * The section's properties are visited while its `<item>` element is pushed. Every child
     * element of `<item>` is then handed to readChangeList, so each must be tagged with a valid
     * action.
     */
    private static TargetListSectionIr readSection(XmlVisitorIr.In in, Element sectionElt)
                                                      throws StreamBaseException {
        TargetListSectionIr section = new TargetListSectionIr(XmlLocation.forNode(sectionElt));
        in.pushItemAndElement(section, sectionElt);
        section.name().visit(in);
        section.fieldPrefix().visit(in);
        section.fieldSuffix().visit(in);
        section.selection().visit(in);
        List<TargetFieldChangeIr> changeList = readChangeList(in, sectionElt);
        section.setFieldChanges(changeList);
        in.popItemAndElement();
        return section;
    }

    /**
     * Each child element, in document order, yields exactly one field change. A parent with no
     * child elements gives an empty list, not null.
     */
    private static List<TargetFieldChangeIr> readChangeList(XmlVisitorIr.In in, Element parent)
            throws StreamBaseException {
        List<TargetFieldChangeIr> result = new ArrayList<>();
        Iterator<Element> childIter = Xml.elements(parent);
        while (childIter.hasNext()) {
            Element child = childIter.next();
            TargetFieldChangeIr change = readFieldChange(in, child);
            result.add(change);
        }
        return result;
    }

    private static TargetFieldChangeIr readFieldChange(XmlVisitorIr.In in, Element parentElt) throws StreamBaseException {
        TargetFieldChangeIr change = new TargetFieldChangeIr(XmlLocation.forNode(parentElt));
        in.pushItemAndElement(change, parentElt);
        // The tag is upper-cased and looked up as an Action constant, so the tag "abc" is looked
        // up as "ABC". Tag matching is therefore case-insensitive as long as the constant names
        // are upper case.
        EventFlowXmlConstants.TargetListParams.Action action = Util.extractEnum(
                EventFlowXmlConstants.TargetListParams.Action.class, parentElt.getTagName().toUpperCase());
        // An unmatched tag is reported using the tag as written, not the upper-cased form.
        if (action == null) {
            throw new XmlInterpretationException(XmlLocation.forNode(parentElt), "Invalid target list action: " +
                                           parentElt.getTagName());
        }
        change.action().set(action);
        change.fieldName().visit(in);
        change.expression().visit(in);
        in.popItemAndElement();
        return change;
    }

    /**
     * A null or empty target list adds no `<target-list>` element at all. On read, this gives the
     * same result as an absent element.
     */
    public static void write(XmlVisitorIr.Out out, TargetListIr targetList) {
        if (targetList == null || targetList.isEmpty()) {
            // Nothing to write
            return;
        }

        Element parent = out.getParent();
        Element targetListElt = Xml.addElement(parent, "target-list");

        out.pushItemAndElement(targetList, targetListElt);
        
        targetList.name().visit(out);
        // An unnamed goal schema is left out of the output.
        if (targetList.goalSchema().isNamed()) {
            targetList.goalSchema().visit(out);
        }
        for (TargetListSectionIr section : targetList.getFieldSections()) {
            write(out, targetListElt, section);
        }
        // `<expressions>` is emitted only when there is at least one additional expression. On
        // read, an absent element leaves the additional expressions unset.
        if (targetList.getAdditionalExpressions().size() > 0) {
            Element exprsElt = Xml.addElement(targetListElt, "expressions");
            write(out, exprsElt, targetList.additionalExpressions());
        }

        out.popItemAndElement();
    }
    
    private static void write(XmlVisitorIr.Out out, Element targetListElt, TargetListSectionIr section) {
        Element sectionElt = Xml.addElement(targetListElt, "item");

        out.pushItemAndElement(section, sectionElt);
        section.name().visit(out);
        section.selection().visit(out);
        section.fieldPrefix().visit(out);
        section.fieldSuffix().visit(out);
        write(out, sectionElt, section.fieldChanges());
        out.popItemAndElement();
    }

    /**
     * Used both for a section's changes (under `<item>`) and for the additional expressions (under
     * `<expressions>`). The list context gives each change its position: the first is visited at
     * index 0, and the index is bumped after each change is written.
     */
    private static void write(XmlVisitorIr.Out out, Element sectionElt, ListIrObjs<TargetFieldChangeIr> fieldChanges) {
        out.pushElement(sectionElt);
        out.pushItem(fieldChanges, new BaseVisitorIr.ListContext(fieldChanges));
        for (TargetFieldChangeIr change : fieldChanges) {
            write(out, sectionElt, change);
            out.getListContext().index++;
        }
        out.popItem();
        out.popElement();
    }

    /**
     * The element's tag is the action's name, which read upper-cases to find the action again. A
     * change whose action name is empty produces no element, but still advances the list index in
     * the caller.
     */
    private static void write(XmlVisitorIr.Out out, Element parentElt, TargetFieldChangeIr change) {
        String action = change.action().get().getName();
        if (!Util.isEmpty(action)) {
            Element changeElt = Xml.addElement(parentElt, action);
            out.pushItemAndElement(change, changeElt);
            change.fieldName().visit(out);
            change.expression().visit(out);
            out.popItemAndElement();
        }
    }
}
