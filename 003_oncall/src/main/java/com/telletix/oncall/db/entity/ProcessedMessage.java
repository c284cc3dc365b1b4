/*
 * Records one incoming message: its optional alert source, creation time, processing state, the
 * raw and parsed XML, and any failure detail. Most fields are write-only here; only id and state
 * have getters. Callers therefore fill the record through setters and read back just its state.
 * toString leaves out the XML and failure text.
 */
package com.telletix.oncall.db.entity;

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
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An incoming message as received, with the result of parsing it and what became of it. The
 * message texts hold whole mail bodies, so their columns are unbounded text.
 */
@Entity
@Table(name = "ProcessedMessages")
public class ProcessedMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Optional and lazy. There is no getter for it here, so the source can only be reached through
	 * queries.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AlertSource alertSource;

	/**
	 * Stored as date plus time. Nothing in this class fills it; a caller must call setCreationDate
	 * or the column stays null.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate;

	// Stored by ordinal, as ProcessedMessageState's declaration order fixes.
	@Enumerated(EnumType.ORDINAL)
	private ProcessedMessageState state;

	/**
	 * columnDefinition overrides the generated column type, so the DDL uses the database's text
	 * type instead of a length-limited varchar.
	 */
	@Column(columnDefinition = "text")
	private String incomingMsgXml;

	@Column(columnDefinition = "text")
	private String parsedMsgResultXml;

	/**
	 * Set only through setFailureInfo. Nothing here ties it to the state value, so keeping the two
	 * consistent is up to the caller.
	 */
	@Column(columnDefinition = "text")
	private String failureInfo;

	public ProcessedMessage() {
	}

	public long getId() {
		return id;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public ProcessedMessageState getState() {
		return state;
	}

	public void setState(ProcessedMessageState state) {
		this.state = state;
	}

	public void setIncomingMsgXml(String incomingMsgXml) {
		this.incomingMsgXml = incomingMsgXml;
	}

	public void setParsedMsgResultXml(String parsedMsgResultXml) {
		this.parsedMsgResultXml = parsedMsgResultXml;
	}

	public void setFailureInfo(String failureInfo) {
		this.failureInfo = failureInfo;
	}

	// The id is 0 until the entity is persisted, so all unsaved messages hash and compare equal.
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
		ProcessedMessage other = (ProcessedMessage) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(ProcessedMessage.class.getSimpleName()).append("[id=").append(id);
		// creationDate is appended through Date.toString, which renders it in the JVM's default
		// time zone.
		builder.append(", creationDate=").append(creationDate).append(", state=").append(state).append("]");
		return builder.toString();
	}
}
