package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.News;

import java.util.List;

public interface NewsProvider {

	/**
	 * Retrieve a news item by given id.
	 * 
	 * @param id the unique id of the news item.
	 * @return An instance of news, null otherwise.
	 */
	News getNewsById(String id);
	
	/**
	 * Retrieve a list of all news.
	 * 
	 * @return A list of news.
	 */
	List<News> getNews();

	/**
	 * Retrieve a list of news which are marked for MyMuc.
	 * 
	 * @return A list of news which are marked for MyMuc.
	 */
	List<News> getMyMucNews();

	/**
	 * Change MyMuc status for a single object. True for add, false for remove.
	 * 
	 * @param id Id of object to change.
	 * @param myMuc Value of MyMuc addition status.
	 * @return True if successful, false otherwise.
	 */
	boolean changeMyMuc(String id, boolean myMuc);

	/**
	 * Query for MyMuc addition status of object with given id.
	 * 
	 * @param id Id of object to query.
	 * @return True if object is added to MyMuc, false otherwise.
	 */
	boolean isAddedToMyMuc(String id);

	/**
	 * Apply new sort order for MyMuc objects.
	 * 
	 * @param newIds List of new sorted ids.
	 * @return True if successful, false otherwise.
	 */
	boolean reorderMyMuc(List<String> newIds);

}
