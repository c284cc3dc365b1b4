package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element testEntityData with an anonymous type, so it appears only as a document root, never
 * as a named schema type. Its three sections are optional and written in the order user, group,
 * alert.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "userData", "groupData", "alertData" })
@XmlRootElement(name = "testEntityData")
public class TestEntityData implements Serializable {

    private static final long serialVersionUID = 1L;

    // Each section is null when its element was absent, so callers must check before descending.
    protected TestUserData userData;
    protected TestGroupData groupData;
    protected TestAlertData alertData;

    /**
     * Gets the value of the userData property.
     *
     * @return
     *     possible object is
     *     {@link TestUserData }
     *
     */
    public TestUserData getUserData() {
        return userData;
    }

    /**
     * Sets the value of the userData property.
     *
     * @param value
     *     allowed object is
     *     {@link TestUserData }
     *
     */
    public void setUserData(TestUserData value) {
        this.userData = value;
    }

    /**
     * Gets the value of the groupData property.
     *
     * @return
     *     possible object is
     *     {@link TestGroupData }
     *
     */
    public TestGroupData getGroupData() {
        return groupData;
    }

    /**
     * Sets the value of the groupData property.
     *
     * @param value
     *     allowed object is
     *     {@link TestGroupData }
     *
     */
    public void setGroupData(TestGroupData value) {
        this.groupData = value;
    }

    /**
     * Gets the value of the alertData property.
     *
     * @return
     *     possible object is
     *     {@link TestAlertData }
     *
     */
    public TestAlertData getAlertData() {
        return alertData;
    }

    /**
     * Sets the value of the alertData property.
     *
     * @param value
     *     allowed object is
     *     {@link TestAlertData }
     *
     */
    public void setAlertData(TestAlertData value) {
        this.alertData = value;
    }

}
