package com.brametix.indexer.type;

/**
 * Kinds of indexed entities.
 */
public enum IndexEntityType {
	MovieFile, Actor, Category, NationGroup, MyGroup, Timeline, Lire, Vector
}
