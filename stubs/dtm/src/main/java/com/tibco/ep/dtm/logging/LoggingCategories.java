// Stand-in for the host platform's logger categories.
package com.tibco.ep.dtm.logging;

public final class LoggingCategories {
	private LoggingCategories() {
	}

	/** Categories of the node's own components; a category's logger name is "dtm.<name>". */
	public enum DTM {
		Security, HighAvailability, Configuration, Management;

		@Override
		public String toString() {
			return "dtm." + name().toLowerCase();
		}
	}
}
