/*
 * JPA entity for one alert. It references its source, its group, an optional user and its latest
 * history entry, and carries a state plus free-form text columns. Name/value properties are stored
 * as separate AlertDataEntry rows owned through an orphan-removing set. A structured AlertData
 * payload is kept as XML in the data column and parsed lazily. setData serializes the payload at
 * once. After a load or persist, the lifecycle callback marks the payload unparsed, so the next
 * getData rebuilds it from the stored XML. Equality and hashing use only the database id.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.entity.xml.AlertData;
import com.telletix.oncall.db.entity.xml.Property;
import com.telletix.oncall.db.utils.DbEntityUtils;
import com.telletix.oncall.xmlutils.EntityXmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.JAXBException;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "Alerts")
@org.hibernate.annotations.Table(appliesTo = "Alerts", indexes = {
		@Index(name = "time_index", columnNames = "timeRaised"),
		@Index(name = "idx_alerts_state", columnNames = "state"),
})
public class Alert implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(Alert.class);
    
    // States in which an alert still needs handling; the not-acknowledged set below is this set
    // minus ACKNOWLEDGED.
    public static final EnumSet<AlertState> ALERT_STATES_ACTIVE = EnumSet.of(AlertState.TRIGGERED, AlertState.NOTIFIED, AlertState.ACKNOWLEDGED);
    public static final EnumSet<AlertState> ALERT_STATES_NOT_ACKNOWLEDGED = EnumSet.of(AlertState.TRIGGERED, AlertState.NOTIFIED);
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@NotNull
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	private AlertSource alertSource;

	@OneToOne(fetch=FetchType.LAZY, cascade=CascadeType.ALL)
	private AlertHistory lastHistory;
	
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private AlertState state;

	@Column(nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date timeRaised;

	@Column(length = 10000)
	private String severity;

	@ManyToOne(fetch = FetchType.LAZY)
	private User user;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private Group group;

	@Column(length = 10000)
	private String message;

	@Column(length = 10000)
	private String object;

	@Column(length = 10000)
	private String identity;
	
	@Column(length = 10000)
	private String lastNote;
	
	// orphanRemoval means that removing an entry from this set deletes its row, which is how
	// removeProperty takes effect in the database.
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "pk.alert", orphanRemoval = true)
	@OnDelete(action = OnDeleteAction.CASCADE)
	private Set<AlertDataEntry> dataEntries;
	
	// XML form of the payload. It is written only by setData, and reading it back is done by
	// initDataFromXml.
	@Column(name="data", nullable = false, length = 10000)
	private String dataStr;

	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "alert")
	@OnDelete(action = OnDeleteAction.CASCADE)
	@OrderBy(value = "timeCreated")
	private List<AlertHistory> history;

	// transients
	
	/** no need to reload instance after persisting */
	@Transient
	private boolean wasParsed = true;

	// Cached parse of dataStr. It is valid only while wasParsed is true and is null if the last
	// parse failed.
	@Transient
	private AlertData data;

	public Alert() {
	}

	public Alert(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long readAlertSourceId() {
		return DbEntityUtils.getLongFK(alertSource);
	}

	public long readGroupId() {
		return DbEntityUtils.getLongFK(group);
	}

	public long readUserId() {
		return DbEntityUtils.getLongFK(user);
	}

	public AlertSource getAlertSource() {
		return alertSource;
	}

	public void setAlertSource(AlertSource alertSource) {
		this.alertSource = alertSource;
	}

	public AlertState getState() {
		return state;
	}

	public void setState(AlertState state) {
		this.state = state;
	}

	public boolean isActiveState() {
		return ALERT_STATES_ACTIVE.contains(state);
	}
	
	public boolean isNotAcknowledgedYet() {
		return ALERT_STATES_NOT_ACKNOWLEDGED.contains(state);
	}
	
	/** negates {@link Alert#isNotAcknowledgedYet()} */
	public boolean isAlreadyAcknowledged() {
		return !isNotAcknowledgedYet();
	}

	public Date getTimeRaised() {
		return timeRaised;
	}

	public void setTimeRaised(Date timeRaised) {
		this.timeRaised = timeRaised;
	}

	// Creates an empty list on first access, so callers can add entries without a null check.
	public List<AlertHistory> getHistory() {
		if (history == null) {
			history = new ArrayList<>();
		}
		return history;
	}

	public void setHistory(List<AlertHistory> history) {
		this.history = history;
	}

	public String getLastNote() {
		return lastNote;
	}

	public void setLastNote(String lastNote) {
		this.lastNote = lastNote;
	}

	public AlertHistory getLastHistory() {
		return lastHistory;
	}

	public void setLastHistory(AlertHistory lastHistory) {
		this.lastHistory = lastHistory;
	}

	@JsonIgnore
	public Set<AlertDataEntry> getDataEntries() {
		if (dataEntries == null) {
			dataEntries = new HashSet<>();
		}
		return dataEntries;
	}
	
	// A null value deletes the property. Otherwise a probe entry is built; because entry equality
	// ignores the value, a probe for an existing name matches that entry, and the existing object
	// is updated in place instead of being replaced. For example, "host"="a" followed by
	// setProperty("host","b") changes the same entry's value to "b".
	public void setProperty(String name, String value)  {
		if (value == null) {
			removeProperty(name);
			return;
		}
		
		Set<AlertDataEntry> dataEntries = getDataEntries();
		AlertDataEntry entry = new AlertDataEntry(this, name, value);
		if (dataEntries.contains(entry)) {
			for (AlertDataEntry de : dataEntries) {
				if (entry.equals(de)) {
					de.setValue(value);
					return;
				}
			}
			// Reached only if contains reports a match but iteration finds no equal element.
			throw new IllegalStateException("Internal error");
		}
		else {
			dataEntries.add(entry);
		}
	}
	
	public boolean removeProperty(String name)  {
		// The empty string only satisfies the constructor's non-null check; value plays no part in
		// equality, so this removes the entry with this name.
		AlertDataEntry key = new AlertDataEntry(this, name, "");
		return getDataEntries().remove(key);
	}

	@JsonIgnore
	public Map<String, String> getProperties() {
		Set<AlertDataEntry> dataEntries = getDataEntries();
		Map<String, String> map = new HashMap<>(dataEntries.size());
		for (AlertDataEntry e : dataEntries) {
			map.put(e.getName(), e.getValue());
		}
		
		return map;
	}

	@JsonIgnore
	public Map<String, String> getSystemProperties() {
		AlertData data = getData();
		Map<String, String> map = new HashMap<>(data.getSystemProperties().size());
		for (Property prop : data.getSystemProperties()) {
			map.put(prop.getName(), prop.getValue());
		}
		
		return map;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@JsonIgnore
	@Deprecated
	public String getDataStr() {
		return dataStr;
	}

	public AlertData getData() {
		// Parses at most once after each load or persist; later calls return the cached object.
		if (!wasParsed) {
			initDataFromXml();
		}
		return data;
	}

	// Serializes immediately so that dataStr always matches the object being persisted. wasParsed
	// is set so that getData does not re-parse the old XML.
	public void setData(AlertData data) {
		if (data == null) {
			throw new IllegalArgumentException("data cannot be null");
		}
		this.data = data;
		this.wasParsed = true;
		try {
			dataStr = EntityXmlUtils.object2xml(data);
		} catch (JAXBException ex) {
			throw new IllegalArgumentException("Cannot convert parameter to XML", ex);
		}
	}
	
	private void initDataFromXml() {
		// Set before parsing, so a failed parse is not retried on every getData call; data simply
		// stays null.
		wasParsed = true;
		
		try {
			data = EntityXmlUtils.xml2object(AlertData.class, dataStr);
		}
		catch (Exception ex) {
			logger.warn("Cannot convert XML to object (id=" + id + "): " + ex.getClass().getName());
			data = null;
		}
	}
	
	// Runs after insert and after load. Clearing the flag makes the next getData rebuild the
	// payload from dataStr.
	@PostPersist
	@PostLoad
	protected void afterPersistOrLoad() {
		wasParsed = false;
	}

	
	// record methods

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR of its high and low halves, for example id 5
		// gives 5. This is consistent with equals, which also compares only id.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals an Alert with the same
		// id.
		if (getClass() != obj.getClass())
			return false;
		Alert other = (Alert) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Alert[id=" +  id + ", alertSource=" + DbEntityUtils.getValueOrFKDebug(alertSource, "name") + ", state=" + state + ", timeRaised=" + timeRaised
				+ "]";
	}
}
