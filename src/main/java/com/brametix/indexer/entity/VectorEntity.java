package com.brametix.indexer.entity;

import com.brametix.entity.AMEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * A face embedding of one entity (docId = the actor's name, type = "Actor").
 */
@Getter
@Setter
public class VectorEntity extends AMEntity {
	private String docId = "";
	private String type = "";
	private float[] embedding;
	private float score;

	@Override
	public String toString() {
		return "VectorEntity[" + docId + ", " + type + ", " + score + "]";
	}
}
