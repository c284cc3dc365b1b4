/*
 * Collects named key-value parts that together identify an alert and renders them as one string of
 * the form key=value|key=value.
 */
package com.telletix.oncall.common.data;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * JavaBean to hold identifying information about an alert.
 *
 */
public class AlertIdentity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A TreeMap keeps keys in natural order, so toString lists parts the same way whatever the
     * insertion order, and a null key is rejected.
     */
    private final Map<String, String> parts = new TreeMap<>();

    public void addPart(String key, String value) {
        parts.put(key, value);
    }

    public boolean removePart(String key) {
        // Returns false both when the key was absent and when it mapped to a null value.
        return parts.remove(key) != null;
    }

    public void clearParts() {
        parts.clear();
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        if (parts.isEmpty()) {
            // An identity with no parts prints as "???" rather than as an empty string.
            return "???";
        }

        for (String key : parts.keySet()) {
            if (str.length() > 0)
                str.append("|");
            String part = parts.get(key);
            str.append(key).append("=").append(part);
        }
        return str.toString();
    }
}
