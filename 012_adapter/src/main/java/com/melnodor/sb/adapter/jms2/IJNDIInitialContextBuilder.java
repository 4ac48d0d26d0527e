/*
 * Builds a JNDI InitialContext from JNDISettings; DefaultJNDIInitialContextBuilder is one
 * implementation.
 */
package com.melnodor.sb.adapter.jms2;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public interface IJNDIInitialContextBuilder {
	InitialContext createInitialContext(JNDISettings jndiSettings) throws NamingException;
}
