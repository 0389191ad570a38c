package com.brametix.model.listener;

import com.brametix.entity.AMEntity;

/**
 * A change to one entity: Insert, Update and UpdateExceptImage write it, DeleteToIndex removes it
 * from the indexes, Delete removes its row.
 */
public class AMModelEvent {
	public enum EventType {
		Insert, Update, Delete, DeleteToIndex, UpdateExceptImage
	}

	private final EventType eventType;
	private final AMEntity entity;

	public AMModelEvent(EventType eventType, AMEntity entity) {
		this.eventType = eventType;
		this.entity = entity;
	}

	public EventType getEventType() {
		return eventType;
	}

	public AMEntity getEntity() {
		return entity;
	}
}
