package com.brametix.entity;

/**
 * Common base of the database and index entities; each kind defines its index id.
 */
public abstract class AMEntity {

	public abstract String getDocId();

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getDocId() + "]";
	}
}
