package com.brametix.model.listener;

/**
 * Told of each change the database layer makes to an entity.
 */
public interface IModelChangeListener {
	void changedModel(AMModelEvent event);
}
