package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Group and schedule name samples. Both lists are optional, and groupNames is written before
 * scheduleNames.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestGroupData", propOrder = { "groupNames", "scheduleNames" })
public class TestGroupData implements Serializable {

    private static final long serialVersionUID = 1L;
    // Null when absent. These getters do not create an empty TestValueList the way the list
    // getters elsewhere do.
    protected TestValueList groupNames;
    protected TestValueList scheduleNames;

    /**
     * Gets the value of the groupNames property.
     *
     * @return possible object is {@link TestValueList }
     *
     */
    public TestValueList getGroupNames() {
        return groupNames;
    }

    /**
     * Sets the value of the groupNames property.
     *
     * @param value
     *            allowed object is {@link TestValueList }
     *
     */
    public void setGroupNames(TestValueList value) {
        this.groupNames = value;
    }

    /**
     * Gets the value of the scheduleNames property.
     *
     * @return possible object is {@link TestValueList }
     *
     */
    public TestValueList getScheduleNames() {
        return scheduleNames;
    }

    /**
     * Sets the value of the scheduleNames property.
     *
     * @param value
     *            allowed object is {@link TestValueList }
     *
     */
    public void setScheduleNames(TestValueList value) {
        this.scheduleNames = value;
    }

}
