/*
 * Carries one outgoing notification: its message type, channel type string and destination address
 * are fixed at construction, and a mutable map holds named properties under names such as the
 * PROPERTY_ constants. The typed getters return null instead of throwing when a property is
 * missing or has another type, so callers must check for null. An optional numeric ID is kept as
 * its decimal string.
 */
package com.telletix.oncall.common.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * All the data associated with a notification request
 *
 */
public class NotificationData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are values for notificationType, but nothing in this class checks that
     * notificationType is one of them.
     */
    public static final String NOTIFICATIONTYPE_EMAIL = "email";
    public static final String NOTIFICATIONTYPE_UNSUPPORTED = "INVALID";
    public static final String PROPERTY_ORIGINALMSG = "originalMessage";
    public static final String PROPERTY_ALERT = "alert";
    public static final String PROPERTY_FROM_USER = "user";
    public static final String PROPERTY_DEST_USER = "destUser";
    public static final String PROPERTY_NOTIFPREF = "notifPref";
    public static final String PROPERTY_BADATTEMPTS = "badAttemptCount";
    public static final String PROPERTY_NOTIFY_ASSIGNEDTO_USER = "assignedToUser";

    private final NotificationMessageType msgType;
    private final String destinationAddress;
    /**
     * The object serializes only if every property value is itself Serializable; otherwise writing
     * it fails with NotSerializableException.
     */
    private final Map<String, Object> properties = new HashMap<>();
    private final String notificationType;
    // Identifies this notification; null when created without an ID
    private final String notificationId;

    public NotificationData(NotificationMessageType msgType, String notificationType, String destinationAddress) {
        this.msgType = msgType;
        this.notificationType = notificationType;
        this.destinationAddress = destinationAddress;
        this.notificationId = null;
    }

    /**
     * Stores the ID as text, so 42L becomes "42" and getNotificationId and toString need no
     * conversion.
     */
    public NotificationData(NotificationMessageType msgType, String notificationType, String destinationAddress,
                            long notificationId) {
        this.msgType = msgType;
        this.notificationType = notificationType;
        this.destinationAddress = destinationAddress;
        this.notificationId = Long.toString(notificationId);
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getNotificationId() {
        return notificationId;
    }

    /**
     * Returns the live map, so changes made through it affect this object.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Returns the value only when it is an instance of clazz or a subclass, so an Integer asked
     * for as Number is returned but asked for as String gives null.
     */
    public <T> T getProperty(Class<T> clazz, String name) {
        Object value = properties.get(name);
        if (value == null)
            return null;
        if (clazz.isAssignableFrom(value.getClass()))
            return (T) value;
        return null;
    }

    public String getStringProperty(String name) {
        Object value = properties.get(name);
        if (value instanceof String)
            return (String) value;
        return null;
    }

    public NotificationMessageType getMsgType() {
        return msgType;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    @Override
    public String toString() {
        // The ID appears only for objects built with the four-argument constructor.
        if (notificationId != null)
            return "NotificationData[msgType=" + msgType + ", notificationType=" + notificationType
                    + ", to=" + destinationAddress + ", notificationId=" + notificationId + "]";
        else
            return "NotificationData[msgType=" + msgType + ", notificationType=" + notificationType
                    + ", to=" + destinationAddress + "]";
    }
}
