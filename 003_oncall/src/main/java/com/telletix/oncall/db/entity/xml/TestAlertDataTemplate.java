package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One template: required text followed by optional repeated param elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestAlertDataTemplate", propOrder = { "text", "params" })
public class TestAlertDataTemplate implements Serializable {

    private static final long serialVersionUID = 1L;
    // required only shapes the schema. A missing text element unmarshals as null, so readers
    // should not assume it is set.
    @XmlElement(required = true)
    protected String text;
    @XmlElement(name = "param")
    protected List<TestAlertDataTemplateParam> params;

    /**
     * Gets the value of the text property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the value of the text property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setText(String value) {
        this.text = value;
    }

    /**
     * Gets the value of the params property.
     *
     * <p> This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the params property.
     *
     * <p> For example, to add a new item, do as follows:
     *
     * <pre>
     * getParams().add(newItem);
     * </pre>
     *
     *
     * <p> Objects of the following type(s) are allowed in the list {@link TestAlertDataTemplateParam }
     *
     *
     */
    public List<TestAlertDataTemplateParam> getParams() {
        // An absent param list reads back as empty, never null.
        if (params == null) {
            params = new ArrayList<TestAlertDataTemplateParam>();
        }
        return this.params;
    }

}
