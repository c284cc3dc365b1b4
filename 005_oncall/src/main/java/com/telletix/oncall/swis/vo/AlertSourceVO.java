/*
 * Maps both ways between the AlertSource entity and its serialized form, giving each field the
 * same capitalized name in XML and JSON. The no-argument constructor serves deserialization. The
 * entity constructor rejects null and copies values outward. toAlertSource builds a new entity
 * from the VO's fields.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertSourceType;
import com.telletix.oncall.db.entity.IncidentCreationOptions;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("AlertSource")
public class AlertSourceVO {
	@XStreamAlias("Id")
	@JsonProperty("Id")
	public long id;

	@XStreamAlias("Name")
	@JsonProperty("Name")
	public String name;

	@XStreamAlias("Description")
	@JsonProperty("Description")
	public String description;
	
	@XStreamAlias("Type")
	@JsonProperty("Type")
	public AlertSourceType type;

	@XStreamAlias("Enabled")
	@JsonProperty("Enabled")
	public boolean enabled = true;
	
	@XStreamAlias("CreationOptions")
	@JsonProperty("CreationOptions")
	public IncidentCreationOptions creationOptions;
	
	@XStreamAlias("Url")
	@JsonProperty("Url")
	public String url;
	
	@XStreamAlias("AdminUserName")
	@JsonProperty("AdminUserName")
	public String adminUserName;
	
	@XStreamAlias("AdminPassword")
	@JsonProperty("AdminPassword")
	public String adminPassword;
	
	@XStreamAlias("EvalOrder")
	@JsonProperty("EvalOrder")
	public int evalOrder;

	public AlertSourceVO() {
	}

	/**
	 * Rejecting null up front makes the failure name the argument, instead of surfacing as a
	 * NullPointerException at the first getter.
	 */
	public AlertSourceVO(AlertSource alertSource) {
		if (alertSource == null) {
			throw new IllegalArgumentException("alertSource cannot be null");
		}

		this.id = alertSource.getId();
		this.name = alertSource.getName();
		this.description = alertSource.getDescription();
		this.type = alertSource.getType();
		this.enabled = alertSource.isEnabled();
		this.creationOptions = alertSource.getCreationOptions();
		this.url = alertSource.getUrl();
		this.evalOrder = alertSource.getEvalOrder();
	}

	public AlertSource toAlertSource() {
		AlertSource alertSource = new AlertSource();
		// The id is copied as given, so a VO deserialized without Id yields an entity with id 0.
		alertSource.setId(this.id);
		alertSource.setName(this.name);
		alertSource.setDescription(this.description);
		alertSource.setType(this.type);
		alertSource.setEnabled(this.enabled);
		alertSource.setCreationOptions(this.creationOptions);
		alertSource.setUrl(this.url);
		alertSource.setEvalOrder(evalOrder);
		return alertSource;
	}
}
