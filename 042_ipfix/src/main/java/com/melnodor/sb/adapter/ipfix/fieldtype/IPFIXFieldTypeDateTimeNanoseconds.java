/*
 * Decodes nanosecond timestamps exactly as the microsecond type does, under the name
 * dateTimeNanoseconds.
 */
package com.melnodor.sb.adapter.ipfix.fieldtype;

public class IPFIXFieldTypeDateTimeNanoseconds extends IPFIXFieldTypeDateTimeMicroseconds {

	public IPFIXFieldTypeDateTimeNanoseconds() {
		super("dateTimeNanoseconds");
	}

}
