/*
 * Keeps a registry of plugin function declarations, each parsed from an XML element into a
 * PluginSignature with its return type. It finds the declaration that matches a call's name and
 * exact argument types. Declarations are stored in order, and a second one with the same name and
 * argument list is rejected. A separate sorted set of names lets lookups tell an unknown name
 * apart from a known name with no matching argument list.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class PluginFunctionRegistry {
    /**
     * Pairs a signature with its declared return type. The CType form of that return type is
     * computed once, at construction.
     */
    public static class Entry {
        public final PluginSignature sig;
        public final CompleteDataType ret;
        public final CType retCType;

        private Entry(PluginSignature sig, CompleteDataType ret) {
            this.sig = sig;
            this.ret = ret;
            this.retCType = CUtil.toCType(ret);
        }
        
        @Override
        public String toString() {
            return ret.toString() + ' ' + sig;
        }
    };

    /**
     * A LinkedHashMap in order to maintain the order in which declarations
     * are found.
     */
    private final LinkedHashMap<PluginSignature, Entry> entries = new LinkedHashMap<PluginSignature, Entry>();
    /**
     * Holds every declared name, so find can report "Undefined" before scanning the entries.
     */
    private final TreeSet<String> functionNames = new TreeSet<String>();
    /**
     * Label inserted into error messages and toString to name the kind of thing being registered.
     */
    private final String what;

    public PluginFunctionRegistry(String what) {
        this.what = what;
    }
    
    /**
     * Parses the element into a signature and rejects it if the same name with an equal argument
     * list already exists. Otherwise it records both the entry and the name and returns the
     * signature.
     */
    public PluginSignature add(Element element) throws StreamBaseException {
        PluginSignature sig = new PluginSignature(element, true);
        if (isDeclared(sig)) {
            throw new StreamBaseException(Msg.format("Multiple declarations of {0} \"{1}\" with arguments {2}", new Object[] {what, sig.getName(), Arrays.asList(sig.getArgList())}));
        }
        Entry entry = new Entry(sig, sig.getRetType());
        entries.put(sig, entry);
        functionNames.add(sig.getName());
        return sig;
    }

    /**
     * Scans all entries linearly, matching by name and argument list rather than by map key.
     */
    private boolean isDeclared(PluginSignature sig) {
        for (PluginSignature existing : entries.keySet()) {
            if (existing.getName().equals(sig.getName()) && Arrays.equals(existing.getArgList(), sig.getArgList())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the call's argument expressions to complete data types and delegates to the private
     * lookup.
     */
    public Entry find(Location loc, String name, CExpr[] args) throws ExprException {
        DataType[] types = new DataType[args.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = args[i].getType().getDataType();
        }
        return find(loc, name, CUtil.toCompleteDataTypes(args));
    }

    /**
     * Matching needs exact equality of argument types, with no coercion, and the first match in
     * declaration order wins. An unknown name and a known name with non-matching arguments produce
     * different error messages.
     */
    private Entry find(Location loc, String name, CompleteDataType[] argList) throws ExprException {
        if (!functionNames.contains(name)) {
            throw new ExprException(loc, Msg.format("Undefined {0} \"{1}\"", what, name));
        }
        for (Map.Entry<PluginSignature, Entry> sigAndEntry : entries.entrySet()) {
            Entry entry = sigAndEntry.getValue();
            if (entry.sig.getName().equals(name) && Arrays.equals(entry.sig.getArgList(), argList)) {
                return entry;
            }
        }
        throw new ExprException(loc, Msg.format("{0} \"{1}\" cannot accept argument types {2}", new Object[] {what, name, Arrays.asList(argList)}));
    }

    @Override
    public String toString() {
        return "PluginFunctionRegistry[" + what + ": " + entries + "]";
    }

}
