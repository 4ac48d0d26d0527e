/*
 * Keeps a module, a name and constructor arguments, then whatever arrays `__setstate__` later
 * receives, returning each unchanged through the getters.
 */
package com.melnodor.sb.adapter.python.pyrolite;

/*
 * Instantiated when a Pickled object of an unknown type is found.
 */
public class GenericPythonObject {
	private String module;
	private String name;
	private Object[] newargs;
	private Object[] state;

	public GenericPythonObject(String module, String name, Object[] args) {
		this.module = module;
		this.name = name;
		this.newargs = args;
	}

	/**
	 * Replaces any earlier state with the whole argument array; `getState` returns null until this
	 * is called.
	 */
	public void __setstate__(Object... args) {
		this.state = args;
	}

	public String getModule() {
		return module;
	}

	public String getName() {
		return name;
	}

	public Object[] getNewargs() {
		return newargs;
	}

	public Object[] getState() {
		return state;
	}

}
