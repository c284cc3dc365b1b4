package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Sample values for test alerts. Each template holder is optional and null when its element is
 * absent; only variableValues is created on access. Elements are written in propOrder sequence, so
 * reordering that list changes the XML layout.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestAlertData", propOrder = { "subjectTemplates", "bodyTemplates", "fromTemplates", "toTemplates", "objectTemplates", "messageTemplates", "severities", "variableValues" })
public class TestAlertData implements Serializable {

    private static final long serialVersionUID = 1L;
    // No XmlElement annotation renames these six holders, so their element names match the field
    // names.
    protected TestAlertDataTemplateHolder subjectTemplates;
    protected TestAlertDataTemplateHolder bodyTemplates;
    protected TestAlertDataTemplateHolder fromTemplates;
    protected TestAlertDataTemplateHolder toTemplates;
    protected TestAlertDataTemplateHolder objectTemplates;
    protected TestAlertDataTemplateHolder messageTemplates;
    // Severities are plain values rather than templates.
    protected TestValueList severities;
    // Unlike TestAlertDataTemplate.params, no annotation renames this list, so each entry is
    // written as a repeated variableValues element.
    protected List<TestAlertDataVariableValues> variableValues;

    /**
     * Gets the value of the subjectTemplates property.
     *
     * @return possible object is {@link TestAlertDataTemplateHolder }
     *
     */
    public TestAlertDataTemplateHolder getSubjectTemplates() {
        // Returns null if subject templates were never set or read.
        return subjectTemplates;
    }

    /**
     * Sets the value of the subjectTemplates property.
     *
     * @param value
     *            allowed object is {@link TestAlertDataTemplateHolder }
     *
     */
    public void setSubjectTemplates(TestAlertDataTemplateHolder value) {
        // Null clears the field, so the element is left out on marshal.
        this.subjectTemplates = value;
    }

    /**
     * Gets the value of the bodyTemplates property.
     *
     * @return possible object is {@link TestAlertDataTemplateHolder }
     *
     */
    public TestAlertDataTemplateHolder getBodyTemplates() {
        return bodyTemplates;
    }

    /**
     * Sets the value of the bodyTemplates property.
     *
     * @param value
     *            allowed object is {@link TestAlertDataTemplateHolder }
     *
     */
    public void setBodyTemplates(TestAlertDataTemplateHolder value) {
        this.bodyTemplates = value;
    }

    /**
     * Gets the value of the fromTemplates property.
     *
     * @return possible object is {@link TestAlertDataTemplateHolder }
     *
     */
    public TestAlertDataTemplateHolder getFromTemplates() {
        return fromTemplates;
    }

    /**
     * Sets the value of the fromTemplates property.
     *
     * @param value
     *            allowed object is {@link TestAlertDataTemplateHolder }
     *
     */
    public void setFromTemplates(TestAlertDataTemplateHolder value) {
        this.fromTemplates = value;
    }

    /**
     * Gets the value of the toTemplates property.
     *
     * @return possible object is {@link TestAlertDataTemplateHolder }
     *
     */
    public TestAlertDataTemplateHolder getToTemplates() {
        return toTemplates;
    }

    /**
     * Sets the value of the toTemplates property.
     *
     * @param value
     *            allowed object is {@link TestAlertDataTemplateHolder }
     *
     */
    public void setToTemplates(TestAlertDataTemplateHolder value) {
        this.toTemplates = value;
    }

    /**
     * Gets the value of the objectTemplates property.
     *
     * @return possible object is {@link TestAlertDataTemplateHolder }
     *
     */
    public TestAlertDataTemplateHolder getObjectTemplates() {
        return objectTemplates;
    }

    /**
     * Sets the value of the objectTemplates property.
     *
     * @param value
     *            allowed object is {@link TestAlertDataTemplateHolder }
     *
     */
    public void setObjectTemplates(TestAlertDataTemplateHolder value) {
        this.objectTemplates = value;
    }

    /**
     * Gets the value of the messageTemplates property.
     *
     * @return possible object is {@link TestAlertDataTemplateHolder }
     *
     */
    public TestAlertDataTemplateHolder getMessageTemplates() {
        return messageTemplates;
    }

    /**
     * Sets the value of the messageTemplates property.
     *
     * @param value
     *            allowed object is {@link TestAlertDataTemplateHolder }
     *
     */
    public void setMessageTemplates(TestAlertDataTemplateHolder value) {
        this.messageTemplates = value;
    }

    /**
     * Gets the value of the severities property.
     *
     * @return possible object is {@link TestValueList }
     *
     */
    public TestValueList getSeverities() {
        return severities;
    }

    /**
     * Sets the value of the severities property.
     *
     * @param value
     *            allowed object is {@link TestValueList }
     *
     */
    public void setSeverities(TestValueList value) {
        // Null leaves severities out of the marshalled output.
        this.severities = value;
    }

    /**
     * Gets the value of the variableValues property.
     *
     * <p> This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the variableValues property.
     *
     * <p> For example, to add a new item, do as follows:
     *
     * <pre>
     * getVariableValues().add(newItem);
     * </pre>
     *
     *
     * <p> Objects of the following type(s) are allowed in the list {@link TestAlertDataVariableValues }
     *
     *
     */
    public List<TestAlertDataVariableValues> getVariableValues() {
        // An absent element never surfaces as null here. The returned list is the stored one, so
        // edits change what is marshalled.
        if (variableValues == null) {
            variableValues = new ArrayList<TestAlertDataVariableValues>();
        }
        return this.variableValues;
    }

}
