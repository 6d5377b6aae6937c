package nl.mividex.lib.ui;

/**
 * Gives the section title for items of a list.
 *
 * @param <T> type of the items
 */
public interface Sectionizer<T> {

	/**
	 * @param object
	 *            Template object, ex: A Transaction
	 * @return A string representing the Section, ex: ISO Date
	 */
	String getSectionTitleForItem(T object);

}
