/*
 * Contract for views that run a text search and supply the search-box hint.
 */
package com.alrilix.pigeon;

public interface ISearchable {
	void doSearch(String filter);

	/**
	 * 获取查找框里的提示文
	 */
	String getHint();
}
