package com.valdetec.dao;

import java.util.List;

/**
 * Every method except getAll must be implemented. getAll throws an unchecked RuntimeException
 * unless a subclass overrides it, so callers are not forced to catch it.
 */
public abstract class DaoBase<T> {

	/**
	 * Get the row.
	 * 
	 * @param parameters
	 */
	public abstract T get(Object... parameters) throws Exception;

	/**
	 * Save the item.
	 * 
	 * @param objectToSave
	 */
	public abstract T save(T objectToSave) throws Exception;

	/**
	 * Save all items.
	 * <p/>
	 * Can be optimized using a trasaction.
	 * 
	 * @param objectsToSave
	 */
	public abstract List<T> saveAll(List<T> objectsToSave) throws Exception;

	/**
	 * Delete an item.
	 * 
	 * @param objectToDelete
	 */
	public abstract void delete(T objectToDelete) throws Exception;

	/**
	 * Get all the items.
	 * <p/>
	 * The return type is generic, so callers have to cast it properly. For
	 * example List<String> is different than List<MyObject>.
	 * <p/>
	 * Not supported unless overridden.
	 * 
	 * @param parameters
	 */
	public <V> V getAll(Object... parameters) {
		throw new RuntimeException("Not a supported method");
	}

}
