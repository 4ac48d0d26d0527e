/*
 * Reuses every EquityRefresh accessor and field rule but reports the Snapshot event type.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.melnodor.sb.adapter.exegy.ExegyUtil;

public class EquitySnapshot extends EquityRefresh {
	public EquitySnapshot() {
	  super();
	}
	
	@Override
	public ExegyUtil.EventType getEventType() {
		return ExegyUtil.EventType.Snapshot;
	}
}
