package com.melnodor.sb.adapter.exegy.events;

import com.melnodor.sb.adapter.exegy.ExegyUtil.EventType;

/*
This class takes the Refresh events and replaces the EventType with Snapshot.
 */
public class CommoditySnapshot extends CommodityRefresh {
  /**
   * Only the event type differs; fields and getters come from CommodityRefresh.
   */
  @Override
  public EventType getEventType() {
    return EventType.Snapshot;
  }
}
