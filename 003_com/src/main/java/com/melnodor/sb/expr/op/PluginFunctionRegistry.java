/*
 * Holds declared plugin functions, keyed by signature, and resolves a call by its name and
 * argument types. add parses an XML declaration element, rejects a duplicate name-and-argument
 * pair, and records both the entry and its name. find first checks the name set, so an unknown
 * function can be told apart from one whose arguments do not match, and then scans the entries for
 * an exact argument-type match. The what label only fills error messages and toString.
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

/**
 * Keeps track of functions and their signatures.
 */
public class PluginFunctionRegistry {
	public static class Entry {
		private Entry(PluginSignature sig, CompleteDataType ret) {
			this.sig = sig;
			this.ret = ret;
			// The code-generation type of the return value is converted once here, so each lookup
			// can reuse it.
			this.retCType = CUtil.toCType(ret);
		}

		public final PluginSignature sig;
		public final CompleteDataType ret;
		public final CType retCType;

		@Override
		public String toString(){
			return ret.toString() + ' ' + sig;
		}
	}

	public PluginFunctionRegistry(String what) {
		this.what = what;
	}

	/**
	 * Parses one declaration element and registers it. A second declaration with the same name
	 * and argument types is rejected, whatever its return type, so each call maps to one entry.
	 */
	public PluginSignature add(Element element) throws StreamBaseException {
		PluginSignature sig = new PluginSignature(element, true);
		if(isDeclared(sig))
			throw new StreamBaseException(Msg.format(
					"Multiple declarations of {0} \"{1}\" with arguments {2}",
					what, sig.getName(), Arrays.asList(sig.getArgList())));
		Entry entry = new Entry(sig, sig.getRetType());
		entries.put(sig, entry);
		functionNames.add(sig.getName());
		return sig;
	}

	private boolean isDeclared(PluginSignature sig) {
		// A linear scan that compares the name and the argument arrays element by element; the
		// return type takes no part, so int f(int) and double f(int) collide.
		for (PluginSignature existing : entries.keySet()) {
			if (existing.getName().equals(sig.getName()) && Arrays.equals(existing.getArgList(), sig.getArgList()))
				return true;
		}
		return false;
	}

	/**
	 * Find an signature matching the given definition, throwing a run
	 * time error exception if no such signature was defined.
	 */
	public Entry find(Location loc, String name, CExpr[] args)
			throws ExprException {
		DataType[] types = new DataType[args.length];
		for (int i = 0; i < types.length; i++)
			types[i] = args[i].getType().getDataType();
		// Types are matched exactly, with no coercion: after declaring f(int), a call f(1.0) fails
		// with the cannot-accept message, while a call g(1) fails as undefined.
		return find(loc, name, CUtil.toCompleteDataTypes(args));
	}

	private Entry find(Location loc, String name, CompleteDataType[] argList)
			throws ExprException {
		if(!functionNames.contains(name))
			throw new ExprException(loc, Msg.format("Undefined {0} \"{1}\"",
					what, name));
		for(Map.Entry<PluginSignature, Entry> sigAndEntry : entries.entrySet()) {
			Entry entry = sigAndEntry.getValue();
			if(entry.sig.getName().equals(name) &&
					Arrays.equals(entry.sig.getArgList(), argList))
				return entry;
		}
		throw new ExprException(loc, Msg.format(
				"{0} \"{1}\" cannot accept argument types {2}", what, name,
				Arrays.asList(argList)));
	}

	@Override
	public String toString() {
		return "PluginFunctionRegistry[" + what + ": " + entries + "]";
	}

	/**
	 * Insertion order is kept, so a lookup scans the entries in declaration order.
	 */
	private final LinkedHashMap<PluginSignature, Entry> entries =
		new LinkedHashMap<PluginSignature, Entry>();
	private final TreeSet<String> functionNames = new TreeSet<String>();

	private final String what;
}
