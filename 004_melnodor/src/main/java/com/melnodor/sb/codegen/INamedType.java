package com.melnodor.sb.codegen;

import java.util.Optional;

/**
 * A generated type with a package and name that can hand out unique identifiers.
 */
public interface INamedType {
	/**
	 * Separator between the package name and the simple name.
	 */
	public final static String NAME_SEPARATOR = ".";

	Optional<String> getPackageName();
	String getCanonicalName();
	String getSimpleName();
	String getNextUniqueIdentifier(Optional<String> packageName);
}
