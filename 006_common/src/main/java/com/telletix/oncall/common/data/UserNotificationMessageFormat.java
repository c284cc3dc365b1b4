package com.telletix.oncall.common.data;

/**
 * Defines the known user notification format and the corresponding file extension
 *
 */
public enum UserNotificationMessageFormat {
    SHORT_SMS("sms"),
    PLAIN_TEXT("txt"),
    RICH_HTML("html");

    /**
     * Given without a leading dot, e.g. "txt".
     */
    private final String fileextention;

    UserNotificationMessageFormat(String fileextention) {
        this.fileextention = fileextention;

    }

    public String getFileExtention() {
        return fileextention;
    }
}
