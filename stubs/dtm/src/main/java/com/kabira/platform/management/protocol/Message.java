// Stand-in for the host platform's administration protocol message: the status a command reports.
package com.kabira.platform.management.protocol;

public final class Message {
	public enum Status { SUCCESS, INFORMATION, WARNING, ERROR }

	private Message() {
	}
}
