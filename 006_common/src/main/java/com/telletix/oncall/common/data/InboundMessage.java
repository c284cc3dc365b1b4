package com.telletix.oncall.common.data;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents one of potentially several types of inbound message. Contains a set of parts indicated
 * by the MessagePart enum.
 *
 */
public class InboundMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An enumeration defining the type of message sent from the user.
     */
    public enum InboundMessageType {
        EMAIL, SMS, VOICE, EMAIL_FAILURE, OTHER, UNKNOWN, WEB, ORION
    }

    /**
     * An enumeration defining the parts of a message which can be included. Not necessairly all of
     * these fields can appear in every type of message
     */
    public enum MessagePart {
        HEADER, TO, FROM, SUBJECT, BODY, ATTACHMENT, ERROR
    }

    private final InboundMessageType type;
    /**
     * EnumMap holds at most one value per part and iterates in MessagePart declaration order.
     */
    private final Map<MessagePart, Object> parts = new EnumMap<>(MessagePart.class);

    public InboundMessage(InboundMessageType type) {
        this.type = type;
    }

    public Object getPart(MessagePart key) {
        return parts.get(key);
    }

    public String getStringPart(MessagePart key) {
        Object partObj = getPart(key);
        // Returns null both when the part is absent and when it holds a non-String value.
        if (partObj instanceof String)
            return (String) partObj;
        return null;
    }

    /**
     * Get a key-value pair of map part by this part's key and an indicator whether it should be
     * initialized to empty (rather than null) value
     *
     * @param key          Part's key
     * @param defaultEmpty Indicator whether this part should be initialized with empty map
     * @return Key-value map, or an empty map or null (depending on defaultEmpty) if there is no
     *         such part
     */
    public Map<String, String> getStringMapPart(MessagePart key, boolean defaultEmpty) {
        Object partObj = getPart(key);
        // Only the Map type is checked; if its keys or values are not Strings, the
        // ClassCastException comes later, where they are read.
        if (partObj instanceof Map)
            return (Map<String, String>) partObj;
        // A fresh map on each call that is not stored, so entries put into it are not kept in the
        // message.
        return defaultEmpty ? new HashMap<>() : null;
    }

    public void addPart(MessagePart key, Object value) {
        parts.put(key, value);
    }

    public boolean removePart(MessagePart key) {
        // Also returns false when the part was present with a null value.
        return parts.remove(key) != null;
    }

    public Map<MessagePart, Object> getParts() {
        // The live map is returned, so changes to it change this message.
        return parts;
    }

    public void clearParts() {
        parts.clear();
    }

    public InboundMessageType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Shows only type and subject; the body and other parts are left out.
        return "InboundMessage[type=" + type + ", subject="
                + getPart(MessagePart.SUBJECT) + "]";
    }
}
