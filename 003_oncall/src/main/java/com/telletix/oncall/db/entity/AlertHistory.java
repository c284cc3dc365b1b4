/*
 * JPA entity for one entry in an alert's history. It records when the entry was made, its type, an
 * optional note, and optional links to acting and affected users, a group and a group schedule. An
 * AlertHistoryData payload is kept as XML in the data column. Unlike Alert, this entity parses the
 * payload eagerly in a lifecycle callback after every load and persist. setData serializes the
 * payload at once, so the column and the object agree before saving. Equality and hashing use only
 * the id.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.entity.xml.AlertHistoryData;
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

@Entity
@Table(name = "AlertHistory")
@org.hibernate.annotations.Table(appliesTo = "AlertHistory", indexes = @Index(name = "alert_index", columnNames = "alert_id"))
public class AlertHistory implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(AlertHistory.class);

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Each entry belongs to exactly one alert; Alert maps its ordered history list back through
	 * this field.
	 */
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	private Alert alert;

	@Column(nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date timeCreated;

	@Enumerated(EnumType.STRING)
	private AlertHistoryType type;

	@Column(length = 10000)
	private String note;

	// principals

	@ManyToOne(fetch = FetchType.LAZY)
	private User user;

	@ManyToOne(fetch = FetchType.LAZY)
	private User affectedUser;

	@ManyToOne(fetch = FetchType.LAZY)
	private Group group;

	@ManyToOne(fetch = FetchType.LAZY)
	private GroupSchedule groupSchedule;
	
	/**
	 * Cannot be null in the database, so setData or setDataStr must be called before the entity is
	 * persisted.
	 */
	@Column(name="data", nullable = false, length = 10000)
	private String dataStr;

	/**
	 * Filled by setData or by the load/persist callback; it is null after a failed parse.
	 */
	@Transient
	private AlertHistoryData data;

	// constructors, conversions

	public AlertHistory() {
	}

	public AlertHistory(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return DbEntityUtils.getLongFK(user);
	}

	public long getAffectedUserId() {
		return DbEntityUtils.getLongFK(affectedUser);
	}

	public long getGroupScheduleId() {
		return DbEntityUtils.getLongFK(groupSchedule);
	}

	public long getAlertId() {
		return DbEntityUtils.getLongFK(alert);
	}

	public long readGroupId() {
		return DbEntityUtils.getLongFK(group);
	}

	@JsonIgnore
	public Alert getAlert() {
		return alert;
	}

	public void setAlert(Alert alert) {
		this.alert = alert;
	}

	public Date getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}

	public AlertHistoryType getType() {
		return type;
	}

	public void setType(AlertHistoryType type) {
		this.type = type;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public User getAffectedUser() {
		return affectedUser;
	}

	public void setAffectedUser(User affectedUser) {
		this.affectedUser = affectedUser;
	}

	public GroupSchedule getGroupSchedule() {
		return groupSchedule;
	}

	public void setGroupSchedule(GroupSchedule groupSchedule) {
		this.groupSchedule = groupSchedule;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@JsonIgnore
	@Deprecated
	public String getDataStr() {
		return dataStr;
	}

	/**
	 * Replaces the raw XML without touching data. The cached object no longer matches until the
	 * next load or persist callback re-parses it.
	 */
	@Deprecated
	public void setDataStr(String dataStr) {
		this.dataStr = dataStr;
	}

	public AlertHistoryData getData() {
		return data;
	}

	/**
	 * Rejects null and serializes immediately; a JAXB failure is rethrown as
	 * IllegalArgumentException and leaves dataStr unchanged.
	 */
	public void setData(AlertHistoryData data) {
		if (data == null) {
			throw new IllegalArgumentException("data cannot be null");
		}
		this.data = data;
		try {
			dataStr = EntityXmlUtils.object2xml(data);
		} catch (JAXBException ex) {
			throw new IllegalArgumentException("Cannot convert parameter to XML", ex);
		}
	}

	/**
	 * Also runs after persist, replacing the in-memory payload with a copy parsed from the stored
	 * XML. On any parse error, only the exception class is logged and data is left null.
	 */
	@PostPersist
	@PostLoad
	protected void initDataFromXml() {
		try {
			data = EntityXmlUtils.xml2object(AlertHistoryData.class, dataStr);
		} catch (Exception ex) {
			logger.warn("Cannot convert XML to object (id=" + id + "): " + ex.getClass().getName());
			data = null;
		}
	}

	// record methods

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With result starting at 1, the hash is 31 plus the folded id, for example id 7 gives 38.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so only two AlertHistory instances of the same class with equal
		// ids are equal.
		if (getClass() != obj.getClass())
			return false;
		AlertHistory other = (AlertHistory) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints "---" instead of an alert id when no alert is attached.
		return "AlertHistory[id=" + id + ", alertId=" + (alert == null ? "---" : alert.getId())
				+ ", timeCreated=" + timeCreated + ", type=" + type + "]";
	}
}
