package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper that makes each template kind a single element containing repeated template children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestAlertDataTemplateHolder", propOrder = { "templates" })
public class TestAlertDataTemplateHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    // Each entry is written as a template element even though the Java field name is plural.
    @XmlElement(name = "template")
    protected List<TestAlertDataTemplate> templates;

    /**
     * Gets the value of the templates property.
     *
     * <p> This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the templates property.
     *
     * <p> For example, to add a new item, do as follows:
     *
     * <pre>
     * getTemplates().add(newItem);
     * </pre>
     *
     *
     * <p> Objects of the following type(s) are allowed in the list {@link TestAlertDataTemplate }
     *
     *
     */
    public List<TestAlertDataTemplate> getTemplates() {
        // The list is created on first access, so an empty holder marshals with no template
        // children.
        if (templates == null) {
            templates = new ArrayList<TestAlertDataTemplate>();
        }
        return this.templates;
    }

}
