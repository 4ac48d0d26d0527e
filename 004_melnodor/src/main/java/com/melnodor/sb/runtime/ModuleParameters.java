/*
 * Holds a module's parameter definitions as a ModuleParameterDefsIr list and wraps it with
 * editing, lookup, validation and output helpers. Every mutator changes that list in place, and
 * the constructor keeps the list it is given, so callers that hold the same IR see those edits.
 * Lookups scan the list in order, and the two validation methods report the first problem they
 * find by throwing StreamBaseException.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.ModuleParameterDefIr;
import com.melnodor.sb.ir.ModuleParameterDefsIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Object representation of the module parameter definitions.
 */
public class ModuleParameters {
    private ModuleParameterDefsIr moduleParameters;

    public ModuleParameters() {
        // Starts from an empty definition list that has no source location.
        this(new ModuleParameterDefsIr(Location.NOWHERE));
    }

    public ModuleParameters(ModuleParameterDefsIr moduleParameterDefs) {
        moduleParameters = moduleParameterDefs;
    }

    public void set(ModuleParameterDefsIr parameterDefsIr) {
        moduleParameters.set(parameterDefsIr);
    }

    public void clear() {
        moduleParameters.clear();
    }

    public void addParam(ModuleParameterDefIr p) {
        // Passing the current size as the index appends the definition at the end.
        addParam(moduleParameters.size(), p);
    }

    public void addParam(int index, ModuleParameterDefIr p) {
        moduleParameters.add(index, p);
    }

    public void removeParam(int index) {
        // Fetches the definition at that index and then removes it by item.
        removeParam(moduleParameters.get(index));
    }

    public void removeParam(ModuleParameterDefIr p) {
        moduleParameters.removeItem(p);
    }

    public ModuleParameterDefsIr getParameters() {
        return moduleParameters;
    }

    public List<LocatedString> getParameterNames() {
        List<LocatedString> names = new ArrayList<LocatedString>(moduleParameters.size());
        for (ModuleParameterDefIr mp : moduleParameters) {
            names.add(mp.name().getLocated());
        }
        return names;
    }

    /**
     * Linear scan that returns the first matching definition, or null when nothing matches; if
     * names repeat, the earliest definition wins.
     */
    public ModuleParameterDefIr getParameter(String name) {
        for (ModuleParameterDefIr p : moduleParameters) {
            if (Util.equalsWithCase(p.getName(), name))
                return p;
        }
        return null;
    }

    /**
     * Builds a fresh map each call from every definition's located name to its located default, so
     * callers can change it without touching the definitions.
     */
    public LocatedStringMap getDefaultParameterValues() {
    	LocatedStringMap result = new LocatedStringMap();
        for (ModuleParameterDefIr p : moduleParameters) {
            result.put(p.name().getLocated(), p.defaultVal().getLocated());
        }
        return result;
    }

    /**
     * Checks two things: that no binding name repeats, and that no definition name repeats.
     * Bindings are not compared against the definitions.
     */
    public void validateWithBindings(List<Map.Entry<String, String>> moduleParamBindings)
    throws StreamBaseException {
        // make a clone of the local parameter list
        List<ModuleParameterDefIr> localParamList = new Vector<ModuleParameterDefIr>(moduleParameters);

        // Load up the bindings into a checker map
        // There should be no duplicates
        Map<String, String> bindingsMap = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : moduleParamBindings) {
            String pname = entry.getKey();
            String pvalue = entry.getValue();
            // Map.put returns the previous value for the key, so bindings ("a","1") then ("a","2")
            // return "1" on the second put and throw.
            if (bindingsMap.put(pname, pvalue) != null) {
                throw new StreamBaseException(Msg
                        .format("Duplicate parameter binding value {0} found during binding", pname));
            }
        }

        // Check for duplicate parameter definitions
        Set<LocatedString> namesSeen = new HashSet<LocatedString>();
        // Walks the copy made above rather than the live list.
        for (ModuleParameterDefIr p : localParamList) {
            if (!namesSeen.add(p.name().getLocated()))
                throw new StreamBaseException(Msg.format("Duplicate parameter {0} found during binding", p.getName()));
        }
    }

    public boolean hasElements() {
        return !moduleParameters.isEmpty();
    }

    public void appendTo(Element parent) {
        XmlVisitorIr.Out.visit(parent, null, moduleParameters);
    }

    @Override
    public String toString() {
        return Util.join(",", moduleParameters);
    }

    public String toFormattedString() {
        StringBuilder res = new StringBuilder();
        for (ModuleParameterDefIr p : moduleParameters) {
            res.append(" - ");
            res.append(p.getName());
            // Each definition produces one line of the form " - name\n", and the quoted default
            // goes before the newline only when a default is present.
            if (!p.defaultVal().isEmpty())
                res.append(Msg.format(" (default {0})", Util.quote(p.defaultVal().get())));
            res.append("\n");
        }
        return res.toString();
    }

    public int size() {
        return moduleParameters.size();
    }

    /**
     * Checks names in list order and throws on the first name that is not a valid identifier or
     * that repeats an earlier one.
     */
    public void validate() throws StreamBaseException {
        Set<LocatedString> namesSeen = new HashSet<LocatedString>();
        for (ModuleParameterDefIr parameter : moduleParameters) {
            LocatedString pname = parameter.name().getLocated();
            if (!Util.isValidIdentifier(pname))
                throw new StreamBaseException(parameter, Msg.format("{0} is not a valid parameter name", Util.quote(pname)));
            if (!namesSeen.add(pname))
                throw new StreamBaseException(pname, Msg.format("Duplicate parameter name {0}", Util.quote(pname)));
        }
    }
}
