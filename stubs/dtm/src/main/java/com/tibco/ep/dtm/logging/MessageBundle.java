// Stand-in for the host platform's message bundles: initializeMessages sets the public static
// String fields of a bundle class from the properties resource of the same name beside it; a
// field the resource lacks keeps the text it was declared with, or else its own name.
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

public abstract class MessageBundle {
	protected MessageBundle() {
	}

	public static void initializeMessages(Class<?> bundle) {
		Properties messages = new Properties();
		try (InputStream in = bundle.getResourceAsStream(bundle.getSimpleName() + ".properties")) {
			if (in != null) {
				messages.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read messages of " + bundle.getName(), e);
		}
		for (Field f : bundle.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == String.class) {
				try {
					f.setAccessible(true);
					Object declared = f.get(null);
					f.set(null, messages.getProperty(f.getName(), declared != null ? (String) declared : f.getName()));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
