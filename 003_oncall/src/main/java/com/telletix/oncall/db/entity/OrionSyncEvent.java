/*
 * Persists a sync event row whose key/value properties are kept as one XML text column and read
 * through a lazily built map. getProperties parses dataXml on first use and caches the result.
 * setProperties and the single-key helpers write the whole map back to dataXml on every change.
 * The JPA callbacks drop the cache after a load or insert, so the next read reparses the stored
 * text, and equality and hashing rest only on the id.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.xmlutils.XmlUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "OrionSyncEvents")
public class OrionSyncEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(OrionSyncEvent.class);

	/**
	 * Filled in by the database on insert (IDENTITY), so it stays 0 on a new object until then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * The column is required, but nothing in this class assigns it, so callers must set it before
	 * persisting.
	 */
	@Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
	private Date createdOn;

	private long orionId;

	/**
	 * Stored by constant name, so renaming an OrionSyncEventType constant breaks rows already
	 * saved.
	 */
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private OrionSyncEventType type;

	/**
	 * Starts as an empty properties document, so a new event parses to an empty map.
	 */
	@Column(nullable = false, name = "data", length = 100000)
	private String dataXml = "<properties/>";

	private int failureCount;

	@Transient
	private Map<String, String> properties;


	public OrionSyncEvent() {
	}

	public OrionSyncEvent(final long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public OrionSyncEventType getType() {
		return type;
	}

	public void setType(final OrionSyncEventType type) {
		this.type = type;
	}

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

	public long getOrionId() {
		return orionId;
	}

	public void setOrionId(final long orionId) {
		this.orionId = orionId;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public void setFailureCount(final int failureCount) {
		this.failureCount = failureCount;
	}


	/**
	 * Provides the XML string representation of Map with current event properties.
	 *
	 * @return XML string representation.
	 */
	@Deprecated
	public String getDataXml() {
		return dataXml;
	}

	/**
	 * Used when loading/persisting bean to sort of reset copy of properties Map stored as temporary structure. It will
	 * get reinitialized on getter call.
	 */
	@PostPersist
	@PostLoad
	protected void afterPersistOrLoad() {
		properties = null;
	}

	/**
	 * Provides the properties Map with properties of current event.
	 *
	 * @return Map with properties.
	 */
	public Map<String, String> getProperties() {
		if (properties == null) {
			try {
				properties = XmlUtils.convertXmlToMap(dataXml);
			} catch (Exception ex) {
				// A parse failure logs only the exception class and leaves an empty map cached,
				// while dataXml keeps its text until a setter overwrites it.
				logger.error("Failed to convert XML to Map: " + ex.getClass());
				properties = new HashMap<>();
			}
		}
		return properties;
	}

	/**
	 * Allows to set properties Map.
	 *
	 * @param properties
	 *            properties to set.
	 */
	public void setProperties(final Map<String, String> properties) {
		if (properties == null) {
			throw new IllegalArgumentException("null properties specified");
		}

		// The map is kept by reference and assigned before conversion, so if conversion throws,
		// the cache holds the new map while dataXml keeps the old text.
		this.properties = properties;
		try {
			dataXml = XmlUtils.convertMapToXml(properties);
		} catch (Exception ex) {
			throw new RuntimeException("Map to XML conversion failed: " + ex.getClass());
		}
	}

	public String getProperty(final String name) {
        return getProperties().get(name);
    }

	/**
	 * A null value removes the key; any other value is stored as its toString (Integer 3 becomes
	 * "3"), and the whole map is reserialized.
	 */
	public void setProperty(final String name, final Object value) {
		if (value == null) {
			removeProperty(name);
			return;
		}

		final Map<String, String> props = getProperties();
		props.put(name, value.toString());
		setProperties(props);
	}

	public void removeProperty(final String name) {
		final Map<String, String> props = getProperties();
        props.remove(name);
		setProperties(props);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id by XOR of its two halves: id 5 gives 5, and id 4294967297 (2^32+1)
		// has 1 in each half, so the low bits XOR to 0 and the result is 0.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof OrionSyncEvent))
			return false;
		final OrionSyncEvent other = (OrionSyncEvent) obj;
		// Only the id is compared, so two events not yet persisted (both id 0) are equal whatever
		// their content.
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "OrionSyncEvent[id=" + id + ", orionId=" + orionId + ", type=" + type + "]";
	}

}
