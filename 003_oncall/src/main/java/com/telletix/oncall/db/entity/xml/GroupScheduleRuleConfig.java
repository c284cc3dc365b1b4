package com.telletix.oncall.db.entity.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.w3._2001.xmlschema.Adapter1;

/**
 * Root element "groupScheduleRuleConfig". Every property is an optional child element written in
 * propOrder order, and nothing here checks that the fields fit together.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "computationStart",
    "interval",
    "fromTime",
    "toTime",
    "weekDays",
    "dayIndex",
    "daySelector"
})
@XmlRootElement(name = "groupScheduleRuleConfig")
public class GroupScheduleRuleConfig
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Bound as a String and converted by Adapter1, so the text format and any time zone handling
    // live in that adapter. The schema type is dateTime.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "dateTime")
    protected Date computationStart;
    // Wrapper type: an absent element leaves null, not 0.
    protected Integer interval;
    // fromTime and toTime are kept as plain strings; their format is not parsed or checked in this
    // class.
    protected String fromTime;
    protected String toTime;
    // Each entry is written as its own weekDays element with no wrapper. An absent list and an
    // empty list produce the same XML.
    protected List<WeekDay> weekDays;
    protected Integer dayIndex;
    protected DaySelector daySelector;

    /**
     * Gets the value of the computationStart property.
     * 
     * @return
     *     possible object is
     *     {@link Date }
     *     
     */
    public Date getComputationStart() {
        return computationStart;
    }

    /**
     * Sets the value of the computationStart property.
     * 
     * @param value
     *     allowed object is
     *     {@link Date }
     *     
     */
    public void setComputationStart(Date value) {
        this.computationStart = value;
    }

    /**
     * Gets the value of the interval property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getInterval() {
        return interval;
    }

    /**
     * Sets the value of the interval property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setInterval(Integer value) {
        this.interval = value;
    }

    /**
     * Gets the value of the fromTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFromTime() {
        return fromTime;
    }

    /**
     * Sets the value of the fromTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFromTime(String value) {
        this.fromTime = value;
    }

    /**
     * Gets the value of the toTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getToTime() {
        return toTime;
    }

    /**
     * Sets the value of the toTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setToTime(String value) {
        this.toTime = value;
    }

    /**
     * Gets the value of the weekDays property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the weekDays property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getWeekDays().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WeekDay }
     * 
     * 
     */
    public List<WeekDay> getWeekDays() {
        // Creates the list on first access, so this getter never returns null, even when the
        // document had no weekDays elements.
        if (weekDays == null) {
            weekDays = new ArrayList<WeekDay>();
        }
        return this.weekDays;
    }

    /**
     * Gets the value of the dayIndex property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getDayIndex() {
        return dayIndex;
    }

    /**
     * Sets the value of the dayIndex property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setDayIndex(Integer value) {
        this.dayIndex = value;
    }

    /**
     * Gets the value of the daySelector property.
     * 
     * @return
     *     possible object is
     *     {@link DaySelector }
     *     
     */
    public DaySelector getDaySelector() {
        return daySelector;
    }

    /**
     * Sets the value of the daySelector property.
     * 
     * @param value
     *     allowed object is
     *     {@link DaySelector }
     *     
     */
    public void setDaySelector(DaySelector value) {
        this.daySelector = value;
    }

}
