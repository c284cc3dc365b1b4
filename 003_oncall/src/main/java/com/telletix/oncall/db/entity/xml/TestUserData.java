package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Sample user attributes held as separate value lists. All five are optional, written in propOrder
 * sequence, and not created on access, so each getter may return null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestUserData", propOrder = { "firstNames", "lastNames", "locations", "timeZones", "domains" })
public class TestUserData implements Serializable {

    private static final long serialVersionUID = 1L;
    // The lists are independent and nothing here keeps their sizes aligned, so the first first
    // name need not pair with the first last name.
    protected TestValueList firstNames;
    protected TestValueList lastNames;
    protected TestValueList locations;
    // Time zones are held as plain values; nothing here parses them.
    protected TestValueList timeZones;
    protected TestValueList domains;

    /**
     * Gets the value of the firstNames property.
     *
     * @return possible object is {@link TestValueList }
     *
     */
    public TestValueList getFirstNames() {
        // Null when the element was absent or never set.
        return firstNames;
    }

    /**
     * Sets the value of the firstNames property.
     *
     * @param value
     *            allowed object is {@link TestValueList }
     *
     */
    public void setFirstNames(TestValueList value) {
        // Passing null removes the element from the marshalled output.
        this.firstNames = value;
    }

    /**
     * Gets the value of the lastNames property.
     *
     * @return possible object is {@link TestValueList }
     *
     */
    public TestValueList getLastNames() {
        return lastNames;
    }

    /**
     * Sets the value of the lastNames property.
     *
     * @param value
     *            allowed object is {@link TestValueList }
     *
     */
    public void setLastNames(TestValueList value) {
        this.lastNames = value;
    }

    /**
     * Gets the value of the locations property.
     *
     * @return possible object is {@link TestValueList }
     *
     */
    public TestValueList getLocations() {
        return locations;
    }

    /**
     * Sets the value of the locations property.
     *
     * @param value
     *            allowed object is {@link TestValueList }
     *
     */
    public void setLocations(TestValueList value) {
        this.locations = value;
    }

    /**
     * Gets the value of the timeZones property.
     *
     * @return possible object is {@link TestValueList }
     *
     */
    public TestValueList getTimeZones() {
        return timeZones;
    }

    /**
     * Sets the value of the timeZones property.
     *
     * @param value
     *            allowed object is {@link TestValueList }
     *
     */
    public void setTimeZones(TestValueList value) {
        this.timeZones = value;
    }

    /**
     * Gets the value of the domains property.
     *
     * @return possible object is {@link TestValueList }
     *
     */
    public TestValueList getDomains() {
        return domains;
    }

    /**
     * Sets the value of the domains property.
     *
     * @param value
     *            allowed object is {@link TestValueList }
     *
     */
    public void setDomains(TestValueList value) {
        this.domains = value;
    }

}
