package com.telletix.oncall.logic.utils;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertDataEntry;
import com.telletix.oncall.db.entity.xml.AlertHistorySourceData;
import com.telletix.oncall.db.entity.xml.AlertHistorySourceType;
import com.telletix.oncall.db.entity.xml.AlertSourceMessage;
import com.telletix.oncall.db.entity.xml.Property;
import com.telletix.oncall.db.entity.xml.UserContactType;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Miscellaneous logic utility methods.
 * 
 */
public abstract class LogicUtils {

    // private constructor: no instantiation
    private LogicUtils() {
        // none
    }

    /** Special alert property - severity */
    public static final String ALERTPROP_SEVERITY = "severity";

    /** Special alert property - message */
    public static final String ALERTPROP_MESSAGE = "message";

    /** Special alert property - object */
    public static final String ALERTPROP_OBJECT = "object";

    // formatter used to always output milliseconds (used for formatting DateTime to String)
    public static final DateTimeFormatter dateTimeNoTzFormatter;

    static {
        // format for datetime without explicit timezone, but including milliseconds
        // date and time is separate by space instead of letter 'T'
        dateTimeNoTzFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");
    }

    // java timezone representing GMT+00:00
    private static final TimeZone javaGmtTz = TimeZone.getTimeZone("");


    /**
     * Returns a enum indicating the type of source of the inbound message.
     *
     * Since message parsing is loosely coupled to the component sending the 
     * message, we have to determine the source type based on inbound message info.
     *
     * @param inMsg Inbound Message (can be null)
     * @return alert history source type (never null)
     */
    public static AlertHistorySourceType determineAlertHistorySourceType(InboundMessage inMsg) {
        // A null message and any type not listed below both give UNKNOWN, so the result is never
        // null.
        if (inMsg != null){
            switch (inMsg.getType()) {
            case EMAIL: return AlertHistorySourceType.SERVICE_EMAIL;
            case ORION: return AlertHistorySourceType.SERVICE_ORION;
            case WEB: return AlertHistorySourceType.WEB;
            default: break; // returns below
            }
        }
        return AlertHistorySourceType.UNKNOWN;
    }

    /**
     * Returns the AlertHistorySourceData entity for the given parsed message and alert.
     * NOTE: built from ParsedMessageResult that should have been filled with 
     * original message raw properties (authenticate message ID and sender, etc.)
     * as well as with parsed properties.
     * 
     * @param msg Parsed message (cannot be null)
     * @param alert Alert object (can be null if there is no connection to alert)
     * (matches the given message - contains alert parsed properties)
     * @return AlertHistorySourceData entity (never null)
     */
    public static AlertHistorySourceData buildAlertHistorySourceDataForHistory(ParsedMessageResult msg,
            Alert alert) {
        InboundMessage inMsg = msg.getInboundMessage();
        AlertHistorySourceData histSrcData = new AlertHistorySourceData();
        // msg itself must not be null; only its inbound message is optional. Without it, no
        // message properties are added.
        if (inMsg != null){
            Map<InboundMessage.MessagePart, Object> parts = inMsg.getParts();
            for (InboundMessage.MessagePart key : parts.keySet()) {
                // Keys are stored as their toString() form. A null part value becomes the text
                // "null" through String.valueOf.
                histSrcData.getMsgProperties().add(createProperty(key.toString(),
                        String.valueOf(parts.get(key))));
            }
        }
        // add original properties
        for (Map.Entry<String, String> entry : msg.getProperties().entrySet()) {
            histSrcData.getProperties().add(createProperty(entry.getKey(),
                    entry.getValue()));
        }
        // add alert special properties
        if (alert != null) {
            // Only non-null alert fields are added, so the alert properties hold zero to three
            // entries.
            if (alert.getSeverity() != null) {
                histSrcData.getAlertProperties().add(createProperty(ALERTPROP_SEVERITY,
                        alert.getSeverity()));
            }
            if (alert.getMessage() != null) {
                histSrcData.getAlertProperties().add(createProperty(ALERTPROP_MESSAGE,
                        alert.getMessage()));
            }
            if (alert.getObject() != null) {
                histSrcData.getAlertProperties().add(createProperty(ALERTPROP_OBJECT,
                        alert.getObject()));
            }
        }
        return histSrcData;
    }

    /**
     * Returns an AlertSourceMessage entity for the given message.
     * NOTE: built from ParsedMessageResult that should have been filled with 
     * original message raw properties (authenticate message ID and sender, etc.).
     *
     * @param msg ParsedMessageResult entity
     * (contains original message raw properties) (cannot be null)
     * @return AlertSourceMessage (never null)
     */
    public static AlertSourceMessage buildAlertSourceMessage(ParsedMessageResult msg) {
        InboundMessage inMsg = msg.getInboundMessage();
        AlertSourceMessage result = new AlertSourceMessage();
        if (inMsg != null){
	        Map<InboundMessage.MessagePart, Object> parts = inMsg.getParts();
	        for (InboundMessage.MessagePart key : parts.keySet()) {
	            result.getMsgProperties().add(createProperty(key.toString(),
	                    String.valueOf(parts.get(key))));
	        }
        }
        
        return result;
    }

    /**
     * Creates a new property with the specified name and value.
     *
     * @param name Property name
     * @param value Property value
     * @return created property
     */
    public static Property createProperty(String name, String value) {
        Property prop = new Property();
        prop.setName(name);
        prop.setValue(value);
        return prop;
    }

    /**
     * Replaces the property list and the alert's data entries with the given properties, so keys
     * absent from them are dropped. Stored entries are reused by name: a new entry with the key of
     * one still in the session would clash with it.
     */
    public static void replaceProperties(Alert alert, List<Property> props, Map<String, String> properties) {
        props.clear();
        Map<String, AlertDataEntry> existingEntries = new HashMap<>();
        for (AlertDataEntry dataEntry : alert.getDataEntries()) {
            existingEntries.put(dataEntry.getName(), dataEntry);
        }
        alert.getDataEntries().clear();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            props.add(createProperty(key, value));
            AlertDataEntry dataEntry = existingEntries.get(key);
            if (dataEntry == null) {
                dataEntry = new AlertDataEntry(alert, key, value);
            } else {
                dataEntry.setValue(value);
            }
            alert.getDataEntries().add(dataEntry);
        }
    }

    /**
     * Formats the given {@link Date} object as a String in given timezone,
     * using the following format: yyyy-MM-dd HH:mm:ss.SSS
     *
     * @param date The Date object to be formatted
     * @param tz Timezone for output string (null for the default timezone)
     * @return Formatted string (null if date is null)
     */
    public static String dateToLocalString(Date date,
            DateTimeZone tz) {
        if (date == null) {
            return null;
        }
        // The output uses a space instead of 'T' and has no offset, so the zone is not recorded.
        // One instant gives different strings for different tz values, and a null tz means Joda's
        // default zone.
        return new DateTime(date, tz).toString(dateTimeNoTzFormatter);
    }
    
    /**
     * Returns a string representation of the given contact type.
     * This is the notification type used to identify the MessageSender.
     *
     * @param type UserContactType
     * @return string representation
     */
    public static String contactTypeToNotificationType(UserContactType type){
        // A null type also takes the else branch and gives "INVALID.null".
        if (type == UserContactType.EMAIL){
            return "email";
        } else {
            // not necessarily invalid (just not recognized yet) - return some tagged string
            return "INVALID."+ type;
        }
    }

    /**
     * Parse Java timezone ID and return corresponding Joda timezone. Returns {@code null} if given ID is not
     * a valid timezone ID.
     * Note: "GMT" or "UTC" are valid timezone IDs corresponding to UTC+00:00 timezone.
     *
     * @param timeZoneId Timezone ID (may be null)
     * @return parsed timezone or {@code null} for invalid timezone ID
     */
    public static DateTimeZone parseTimeZoneId(String timeZoneId) {
        try {
            // A null ID throws NullPointerException here, and the catch below turns that into a
            // null result.
            TimeZone javaTz = TimeZone.getTimeZone(timeZoneId);
            // TimeZone.getTimeZone falls back to GMT for an unrecognized ID instead of failing. A
            // GMT result is therefore accepted only when "GMT" was asked for by name, in any case.
            // "UTC" stays valid because its zone has its own ID and is not equal to the GMT zone.
            if (javaTz.equals(javaGmtTz) && !"GMT".equalsIgnoreCase(timeZoneId)){
                // invalid timezone ID
                return null;
            }
            // A failure in the Joda conversion also lands in the catch and yields null.
            return DateTimeZone.forTimeZone(javaTz);
        } catch (Exception ex) {
            return null;
        }
    }

}
