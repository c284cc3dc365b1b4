/*
 * Mutable holder that carries the incident details view's filter choices to the code that runs the
 * search; it is filled through setters after the no-argument constructor. Unset dates, text and
 * sort column read as null, and sortAscending reads as false. The condition array is kept by
 * reference, so later changes the caller makes to it show through getCondition.
 */
package com.telletix.oncall.logic.entities;

import java.util.Date;

/**
 * Search filter of the incident details view: time range, free text, alert conditions and the
 * sort order. The fields are kept as set; nothing is defaulted here.
 */
public class AlertDetailsSearchFilter {

	private Date from;
	private Date to;
	private String filterText;
	private String[] condition;
	private String sortColumn;
	private boolean sortAscending;

	public AlertDetailsSearchFilter() {
	}

	public Date getFrom() {
		return from;
	}

	public void setFrom(Date from) {
		this.from = from;
	}

	public Date getTo() {
		return to;
	}

	public void setTo(Date to) {
		this.to = to;
	}

	public String getFilterText() {
		return filterText;
	}

	public void setFilterText(String filterText) {
		this.filterText = filterText;
	}

	public String[] getCondition() {
		return condition;
	}

	public void setCondition(String[] condition) {
		this.condition = condition;
	}

	public String getSortColumn() {
		return sortColumn;
	}

	public void setSortColumn(String sortColumn) {
		this.sortColumn = sortColumn;
	}

	public boolean isSortAscending() {
		return sortAscending;
	}

	public void setSortAscending(boolean sortAscending) {
		this.sortAscending = sortAscending;
	}
}
