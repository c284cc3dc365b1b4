/*
 * Persists the Orion-specific settings of an alert source in a one-to-one row that shares the
 * alert source's primary key. The settings are a user name, a password, a subscription id and a
 * full subscription id, all required. Hibernate's foreign generator produces the id from the
 * alertSource property. Equality, hashing and toString all work from the alert source's id, read
 * through DbEntityUtils.getLongFK, rather than from the id field.
 */
package com.telletix.oncall.db.entity;

import com.telletix.oncall.db.utils.DbEntityUtils;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = OrionAlertSource.TABLE_NAME)
@GenericGenerator(name = OrionAlertSource.ID_GENERATOR_NAME, strategy = "foreign", parameters = @Parameter(name = "property", value = "alertSource"))
public class OrionAlertSource implements Serializable {
	private static final long serialVersionUID = 1L;
	static final String TABLE_NAME = "OrionAlertSources";
	static final String ID_GENERATOR_NAME = "OrionAlertSource-pk";

	/**
	 * The foreign generator copies the id of the associated AlertSource, so alertSource must be
	 * set before the entity is persisted.
	 */
	@Id
	@Column(name = "alertSource_id")
	@GeneratedValue(generator = ID_GENERATOR_NAME)
	private Long id;
	/**
	 * PrimaryKeyJoinColumn joins on this table's primary key itself rather than on a separate
	 * foreign-key column.
	 */
	@OneToOne(optional = false)
	@PrimaryKeyJoinColumn
	private AlertSource alertSource;
	@Column(nullable = false)
	private String userName;
	@Column(nullable = false)
	private String password;
	@Column(nullable = false)
	private String subsriptionId;
	@Column(nullable = false)
	private String fullSubsriptionId;

	public OrionAlertSource() {
	}

	public AlertSource getAlertSource() {
		return alertSource;
	}

	public void setAlertSource(AlertSource alertSource) {
		this.alertSource = alertSource;
	}

	public long getAlertSourceId() {
		return DbEntityUtils.getLongFK(alertSource);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSubsriptionId() {
		return subsriptionId;
	}

	public void setSubsriptionId(String subsriptionId) {
		this.subsriptionId = subsriptionId;
	}

	public String getFullSubsriptionId() {
		return fullSubsriptionId;
	}

	public void setFullSubsriptionId(String fullSubsriptionId) {
		this.fullSubsriptionId = fullSubsriptionId;
	}

	@Override
	public int hashCode() {
		// Hashes the alert source id rather than the id field, so the value is available as soon
		// as alertSource is set. For example, alert source id 12 hashes to 12.
		long id = getAlertSourceId();
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof rather than a class comparison, so subclasses of this type compare equal
		// when they point at the same alert source id.
		if (!(obj instanceof OrionAlertSource))
			return false;
		OrionAlertSource other = (OrionAlertSource) obj;
		if (getAlertSourceId() != other.getAlertSourceId()) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(OrionAlertSource.class.getSimpleName()).append("[alertSourceId=").append(getAlertSourceId());
		builder.append(", userName=").append(userName).append(", state=").append(subsriptionId).append("]");
		return builder.toString();
	}
}
