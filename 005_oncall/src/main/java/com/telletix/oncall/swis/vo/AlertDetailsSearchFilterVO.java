/*
 * Carries alert-detail search criteria received from the client and converts them into the
 * logic-layer AlertDetailsSearchFilter through newEntity, which builds a new filter on each call
 * by copying the six fields across one to one.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.logic.entities.AlertDetailsSearchFilter;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias("AlertDetailsSearchFilter")
public class AlertDetailsSearchFilterVO {
	public Date From;
	public Date To;
	public String FilterText;
	public String[] Condition;
	public String SortColumn;
	public boolean SortAscending;

    public AlertDetailsSearchFilter newEntity() {
        AlertDetailsSearchFilter f = new AlertDetailsSearchFilter();
        f.setFrom(From);
        f.setTo(To);
        f.setFilterText(FilterText);
        f.setCondition(Condition);
        f.setSortColumn(SortColumn);
        f.setSortAscending(SortAscending);
        return f;
    }
}
