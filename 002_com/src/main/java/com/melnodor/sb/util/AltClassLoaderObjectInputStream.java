package com.melnodor.sb.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/** ObjectInputStream that falls back to a non-standard class loader when the
 *  standard class lookup fails.
 */
public class AltClassLoaderObjectInputStream extends ObjectInputStream {
	final ClassLoader _altClassLoader;

	/** Create a new ObjectInputStream which is like Java's standard object
	 *  input stream except it uses the given non-standard class loader when
	 *  a class cannot be found by the standard lookup during deserialization.
	 */
	public AltClassLoaderObjectInputStream(InputStream in, ClassLoader altClassLoader) throws IOException {
		super(in);
		_altClassLoader = altClassLoader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		try {
		    return super.resolveClass(desc);
		} catch (ClassNotFoundException e) {
            Msg.debug2("Could not find class \"{0}\" in standard class loader using alternate", desc.getName());
		    return Class.forName(desc.getName(), true, _altClassLoader);
		}
	}
}
