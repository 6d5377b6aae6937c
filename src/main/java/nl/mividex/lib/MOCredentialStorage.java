package nl.mividex.lib;

/**
 * Key-value store for credential strings. remove and removeAll report success as a boolean.
 */
public interface MOCredentialStorage {

	/**
	 * Stores data in the storage
	 *
	 * @param key
	 * 		   A key to store the data
	 * @param data
	 */
	void put(String key, String data);

	/**
	 * Gets a single data object with the given key
	 *
	 * @param key
	 * @return
	 */
	String get(String key);

	/**
	 * Removes the stored data with the given key
	 *
	 * @param key
	 */
	boolean remove(String key);

	/**
	 * Removes all stores data from the storage
	 */
	boolean removeAll();

	/**
	 * Whether objects exists for a given key
	 *
	 * @param key
	 * @return
	 */
	boolean exists(String key);

}
