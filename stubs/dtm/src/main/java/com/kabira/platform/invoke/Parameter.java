// Stand-in for the host platform's dispatch parameter: the value passed to, and returned by, a
// dispatched target.
package com.kabira.platform.invoke;

public abstract class Parameter implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
