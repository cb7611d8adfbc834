/*
 * Plain mutable holder whose fields stay null until set; ItemListAdapter puts them in a row's
 * title and description views.
 */
package com.zalderix.systemmonitor.model;

/**
 * A row of a details list: a title and its value.
 */
public class Item {

	private String title;
	private String description;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
