package com.telletix.oncall.common.data;

import java.io.Serializable;
import java.util.Map;

/**
 * This class reports any failure to deliver an email by the SMTP send mechanism to an appropriate
 * recipient.
 *
 */
public class EmailDeliveryStatusReport implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum EmailDeliveryStatusType {
        STATUS_REPORT, // DSN is present, may be a sucess or failure response (see 'failed' fields)
        EMPTY_RETURN_PATH, // No DSN report, the email had an empty return path and cannot be
                           // delivered
        SEND_FAILED // The SMTP send has failed for other reasons than a DSN report
    }

    /**
     * Fixed at construction; failed starts false and must be set separately.
     */
    private final EmailDeliveryStatusType type;

    private boolean failed;
    private Throwable exception;

    /**
     * Both maps stay null unless a setter is called; toString then prints "null".
     */
    private Map<String, String> recipientDsn;
    private Map<String, String> originalHeaders;

    public EmailDeliveryStatusReport(EmailDeliveryStatusType type) {
        this.type = type;
    }

    /**
     * Returns true when the delivery status report is not a successful delivery (failed or send
     * failed)
     */
    public boolean isFailed() {
        // Only returns the stored flag; it is not derived from the type, so a SEND_FAILED report
        // reads as not failed until setFailed(true) is called.
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public EmailDeliveryStatusType getType() {
        return type;
    }

    /**
     * Every problem is visible from the perspective of individual email addresses that make up the
     * complete delivery. Key-value pairs represent every DSN detail for a specific recipient.
     */
    public Map<String, String> getRecipientDsn() {
        // Null until set; the stored map itself is returned, so changes to it show up in this
        // report.
        return recipientDsn;
    }

    public void setRecipientDsn(Map<String, String> recipientDsn) {
        this.recipientDsn = recipientDsn;
    }

    public Map<String, String> getOriginalHeaders() {
        return originalHeaders;
    }

    public void setOriginalHeaders(Map<String, String> originalHeaders) {
        this.originalHeaders = originalHeaders;
    }

    @Override
    public String toString() {
        // Includes the exception and all headers, so the text can be long.
        return "EmailDeliveryStatusReport[type=" + type + ", failed=" + failed
                + ", exception=" + exception + ", recipientDsn=" + recipientDsn
                + ", originalHeaders=" + originalHeaders + "]";
    }

}
