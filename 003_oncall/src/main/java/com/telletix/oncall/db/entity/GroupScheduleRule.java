/*
 * Persists one schedule rule of a group schedule: its recurrence type, begin and optional end
 * timestamps with their timezone, an assigned user, an all-day flag, an optional related rule id
 * and a configuration stored as XML text. The configuration is exposed as a
 * GroupScheduleRuleConfig object, and setConfiguration serializes it into configurationStr. After
 * the entity is loaded or persisted, the JPA callback clears wasParsed, so the next
 * getConfiguration parses the stored XML once and caches the result. Equality and hashing use the
 * id alone.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.entity.xml.GroupScheduleRuleConfig;
import com.telletix.oncall.db.utils.DbEntityUtils;
import com.telletix.oncall.xmlutils.EntityXmlUtils;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.JAXBException;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.Index;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This entity contains information about date and time schedule for specific group. One group can have many schedule
 * rules. One rule belongs to exactly one group schedule.
 * 
 * GroupSchedule field is backreference to GroupSchedule. beginDate and endDate are starting and ending date+time of the
 * group rule. There is timezone field to determine what timezone dates and times are in.
 */
@Entity
@Table(name = GroupScheduleRule.TABLE_NAME)
@org.hibernate.annotations.Table(appliesTo = GroupScheduleRule.TABLE_NAME, // 
	indexes = {
			@Index(name = "idx_groupschedulerules_groupschedule_id", columnNames = GroupScheduleRule.GROUPSCHEDULE_ID_COL), //
			@Index(name = "idx_groupschedulerules_begindate", columnNames = GroupScheduleRule.BEGINDATE_COL), //
			@Index(name = "idx_groupschedulerules_enddate", columnNames = GroupScheduleRule.ENDDATE_COL) })
public class GroupScheduleRule implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(GroupScheduleRule.class);
	static final String TABLE_NAME = "GroupScheduleRules";

	// These column-name constants are shared with the index declarations on the class, so the
	// indexes follow these columns.
	static final String GROUPSCHEDULE_ID_COL = "groupschedule_id";
	static final String BEGINDATE_COL = "begindate";
	static final String ENDDATE_COL = "enddate";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private GroupSchedule groupSchedule;
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private GroupScheduleRuleType type;
	@Column(nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date beginDate;
	// Unlike beginDate, endDate has no not-null constraint, so it may be absent.
	@Temporal(TemporalType.TIMESTAMP)
	private Date endDate;
	@Column(nullable = false)
	private String timezone;
	// Stored as a plain id column rather than a mapped relation, so no related entity is loaded or
	// checked through it.
	@Column(name = "relatedRule_id")
	private Long relatedRuleId;
	// Holds the XML form of configuration; the serialized text must fit the 10000-character column
	// length.
	@Column(name = "configuration", nullable = false, length = 10000)
	private String configurationStr;
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private User user;
	private boolean allDay;

	// The flag starts true, so a newly constructed rule never tries to parse its unset
	// configurationStr. Only the load and persist callback sets it false.
	@Transient
	private boolean wasParsed = true; // attribute bound to @PostLoad event
	@Transient
	private GroupScheduleRuleConfig configuration;

	public GroupScheduleRule() {
	}

	public GroupScheduleRule(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long readGroupScheduleId() {
		return DbEntityUtils.getLongFK(groupSchedule);
	}

	public long readUserId() {
		return DbEntityUtils.getLongFK(user);
	}

	@JsonIgnore
	public GroupSchedule getGroupSchedule() {
		return groupSchedule;
	}

	public void setGroupSchedule(GroupSchedule groupSchedule) {
		this.groupSchedule = groupSchedule;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public GroupScheduleRuleType getType() {
		return type;
	}

	public void setType(GroupScheduleRuleType type) {
		this.type = type;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public Long getRelatedRuleId() {
		return this.relatedRuleId;
	}

	public void setRelatedRuleId(Long relatedRuleId) {
		this.relatedRuleId = relatedRuleId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean value) {
		this.allDay = value;
	}

	/**
	 * Use getConfiguration() (returns POJO object). Do not use this.
	 */
	@JsonIgnore
	@Deprecated
	public String getConfigurationStr() {
		return configurationStr;
	}

	/**
	 * Use setConfiguration(). Do not use this.
	 */
	@Deprecated
	public void setConfigurationStr(String configurationStr) {
		this.configurationStr = configurationStr;
	}

	public GroupScheduleRuleConfig getConfiguration() {
		// Parsing happens only while the flag is false, that is on the first call after load or
		// persist. Later calls return the cached object, which is null if parsing failed.
		if (!wasParsed) {
			initDataFromXml();
		}
		return configuration;
	}

	public void setConfiguration(GroupScheduleRuleConfig configuration) {
		if (configuration == null) {
			throw new IllegalArgumentException("configuration cannot be null");
		}
		// The object is cached and marked parsed first, and then its XML is written to
		// configurationStr. A JAXBException during conversion surfaces as
		// IllegalArgumentException.
		this.configuration = configuration;
		this.wasParsed = true;
		try {
			this.configurationStr = EntityXmlUtils.object2xml(configuration);
		} catch (JAXBException ex) {
			throw new IllegalArgumentException("Cannot convert parameter to XML", ex);
		}
	}

	private void initDataFromXml() {
		// The flag is set before parsing, so a failed parse is not retried on later calls;
		// configuration stays null until setConfiguration is called.
		wasParsed = true;
		try {
			configuration = EntityXmlUtils.xml2object(GroupScheduleRuleConfig.class, configurationStr);
		} catch (Exception ex) {
			// Only the rule id and the exception class name are logged, not the exception message
			// or the XML.
			logger.warn("Cannot convert XML to object (id=" + id + "): " + ex.getClass().getName());
			configuration = null;
		}
	}

	/**
	 * Called after entity is persisted or loaded.
	 */
	@PostPersist
	@PostLoad
	protected void afterPersistOrLoad() {
		// Because the flag is also cleared after persist, the next getConfiguration rebuilds the
		// object from the stored XML. That replaces the instance passed to setConfiguration.
		wasParsed = false;
	}

	@Override
	public int hashCode() {
		// Uses the same folding of the 64-bit id as the other entities: id 7 hashes to 7.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		GroupScheduleRule other = (GroupScheduleRule) obj;
		// Equality is by id alone, so rules not yet assigned an id (still 0) all compare equal.
		if (id != other.id) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(GroupScheduleRule.class.getSimpleName());
		builder.append("[id=").append(id);
		builder.append(", type=").append(type);
		// User and schedule are shown by their foreign-key ids through DbEntityUtils.getLongFK
		// rather than by their own toString.
		builder.append(", user=").append(DbEntityUtils.getLongFK(user));
		builder.append(", groupScheduleId=").append(DbEntityUtils.getLongFK(groupSchedule));
		builder.append(", startDate=").append(beginDate);
		builder.append(", endDate=").append(endDate).append("]");
		return builder.toString();
	}
}
