/*
 * Persists a typed rule whose payload is a RuleData object serialised to XML. setData converts
 * eagerly and stores the string in the data column. getData parses the string back lazily, at most
 * once after each load or persist, guarded by the transient wasParsed flag that the lifecycle
 * callback clears. A parse failure is logged and leaves data null instead of throwing, while a
 * serialisation failure in setData throws.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.entity.xml.RuleData;
import com.telletix.oncall.xmlutils.EntityXmlUtils;

import java.io.Serializable;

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
import javax.persistence.Transient;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A matching, capture or routing rule. Its content is kept as XML in the data column; alert
 * sources reach their rules through AlertSourceToRule.
 */
@Entity
@Table(name = "Rules")
public class Rule implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(Rule.class);

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Stored as the constant name of RuleType.
	 */
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private RuleType type;

	// XML form of data, written only by setData. The column is not nullable, so setData must be
	// called before the first persist.
	@Column(name = "data", nullable = false, length = 10000)
	private String dataStr;

	/** no need to reload instance after persisting */
	@Transient
	private boolean wasParsed = true;

	// Parsed form of dataStr; null when the stored XML cannot be parsed.
	@Transient
	private RuleData data;

	/**
	 * A new rule starts with wasParsed true and data null, so getData returns null until setData
	 * is called.
	 */
	public Rule() {
	}

	public long getId() {
		return id;
	}

	public RuleType getType() {
		return type;
	}

	public void setType(RuleType type) {
		this.type = type;
	}

	// Parses dataStr lazily, once after each load or persist. A failed parse is not retried and
	// yields null.
	public RuleData getData() {
		if (!wasParsed) {
			initDataFromXml();
		}
		return data;
	}

	// Null is rejected. The XML is written immediately, so a managed rule is updated by this call
	// alone. A JAXB failure becomes IllegalArgumentException.
	public void setData(RuleData data) {
		if (data == null) {
			throw new IllegalArgumentException("data cannot be null");
		}
		// The object is kept as given. Later changes to it do not reach dataStr until setData is
		// called again.
		this.data = data;
		this.wasParsed = true;
		try {
			dataStr = EntityXmlUtils.object2xml(data);
		} catch (JAXBException ex) {
			throw new IllegalArgumentException("Cannot convert parameter to XML", ex);
		}
	}

	private void initDataFromXml() {
		// Set before parsing so a failing parse is not repeated on every getData call.
		wasParsed = true;

		try {
			// Any exception, runtime ones included, is caught below; the caller only ever sees a
			// null result.
			data = EntityXmlUtils.xml2object(RuleData.class, dataStr);
		} catch (Exception ex) {
			// Only the exception class is logged, not the XML content.
			logger.warn("Cannot convert XML to object (id=" + id + "): " + ex.getClass().getName());
			data = null;
		}
	}

	/**
	 * Runs after insert as well as after each load. A rule that has just been saved therefore
	 * reparses its own XML on the next getData call, replacing the object passed to setData with a
	 * freshly parsed copy.
	 */
	@PostPersist
	@PostLoad
	protected void afterPersistOrLoad() {
		// After load or persist, dataStr is the source of truth, so the next getData re-parses it.
		wasParsed = false;
	}

	// Identity is the id alone; unsaved rules all have id 0 and compare equal.
	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Rule other = (Rule) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Rule[id=" + id + ", type=" + type + "]";
	}
}
