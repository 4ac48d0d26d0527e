/*
 * Wraps the list of dynamic variables in a single element, keeping them in a named list so they
 * can also be read as a name-keyed map. Adding, removing and replacing variables all go through
 * that list, so its change events fire. toElementSimple writes a reduced XML form holding only
 * each variable's name and initial expression.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Xml;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Intermediate Representation of
 * [dynamic-variables] element.
 */
@ElementDescriptor(name = "dynamic-variables")
public class ModuleDynamicVariablesIr extends BaseIr {
    
    private static final ListDesc<ModuleDynamicVariableIr> DYNAMIC_VAR = 
        ListDesc.create(ModuleDynamicVariableIr.class);
    
    private final NamedListIr<ModuleDynamicVariableIr> variables =
        new NamedListIr<ModuleDynamicVariableIr>(DYNAMIC_VAR, getLocation());
    
    public ModuleDynamicVariablesIr(LocatedItem location) {
        super(location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return children(variables);
    }

    public NamedListIr<ModuleDynamicVariableIr> variables() { return variables; }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptModuleDynamicVariables(this);
    }

    public Map<String,ModuleDynamicVariableIr> getDynamicVariables() {
        // The keys come from the named list's name map with their location wrappers removed.
        return LocUtil.mapUnwrap(variables.getNameMap());
    }
    
    public void addDynamicVariable(ModuleDynamicVariableIr dyn) {
        variables.add(dyn);
    }
    
    public void removeDynamicVariable(ModuleDynamicVariableIr dyn) {
        variables.removeItem(dyn);
    }
    
    public void setDynamicVariables(Map<String,ModuleDynamicVariableIr> newVars) {
        // Clearing first fires removal events for every old variable. The map keys are ignored,
        // and only the values are added, in the map's iteration order.
        variables.clear();
        variables.addAll(newVars.values());
    }
    
    /**
     * Renders this dynamic variable metadata to a DOM element
     * @see #setDynamicVariables(Map)
     * @param parentDoc the enclosing document to which this element must be attached
     * @return DOM element
     */
    public Element toElementSimple(Document parentDoc){
        // Output is rooted at the document's root element, and the dynamic-variables element is
        // added under it.
        XmlVisitorIr.Out out = new XmlVisitorIr.Out(parentDoc.getDocumentElement(), null);
        Element varsElt = Xml.addElement(out.getParent(), "dynamic-variables");
        // Each push is matched by a pop so that nested elements land in the right parent:
        // variables go inside varsElt, and the final pop restores the starting state.
        out.pushItemAndElement(this, varsElt);

        for(ModuleDynamicVariableIr var : getDynamicVariables().values()) {
            Element varElt = Xml.addElement(out.getParent(), "dynamic-variable");
            out.pushItemAndElement(var, varElt);
            // Only the name and initial expression are visited; the setter expression, setter
            // stream and storage method are left out of this form.
            var.name().visit(out);
            var.initialExpr().visit(out);
            out.popItemAndElement();
        }

        out.popItemAndElement();
        return varsElt;

    }
}
