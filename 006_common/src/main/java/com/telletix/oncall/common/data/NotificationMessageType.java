/*
 * Lists the kinds of notification that can be sent, each tied to the base name of its message
 * template file.
 */
package com.telletix.oncall.common.data;

/**
 * Defines the known notification types. The filename for the corresponding message
 * template format is included here.
 *
 */
public enum NotificationMessageType {
    ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS("AccountLocked"),
    CONTACT_VALIDATION_REQUEST("ValidateEmailAddress"),
    CONTACT_VALIDATION_RESPONSE("ValidateResponse"),
    /**
     * Several types share the NotifyUserAlert template, so getFilename alone cannot tell them
     * apart and the constant itself must be passed along.
     */
    USER_NOTIFICATION("NotifyUserAlert"),
    REASSIGNED_TO_USER("NotifyUserAlert"),
    UNHANDLED_ALERT_ASSIGNED("NotifyUserAlert"),
    UNHANDLED_ALERT_NOTIFY("NotifyUserAlert"),
    WF_REPLY_INVALID("InvalidUserResponse"),
    WF_REPLY_ALREADY_ACKED("NotifyUserAlert"),
    WF_REPLY_CANT_DECLINE("NotifyUserAlert"),
    WF_REPLY_REASSIGN_INVALID_USER("NotifyUserAlert"),
    WF_REPLY_REASSIGN_INVALID_GROUP("NotifyUserAlert"),
    PASSWORD_EXPIRED("PasswordExpired"),
    WF_NOTE("NotifyUserAlert"),
    WF_CLOSED("NotifyUserAlert"),
    WF_REASSIGNED("NotifyUserAlert");
    /**
     * Holds only the base name; no extension is added here.
     */
    private final String filename;

    NotificationMessageType(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
