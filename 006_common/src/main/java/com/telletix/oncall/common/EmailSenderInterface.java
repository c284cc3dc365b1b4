/*
 * Contract for sending mail with an optional HTML body, extra headers and attachments, plus a
 * connection test that logs to a stream the caller supplies.
 */
package com.telletix.oncall.common;

import java.io.OutputStream;
import java.util.Map;

import javax.activation.DataSource;

public interface EmailSenderInterface {
    
    /**
     * Takes a plain body and an HTML body together, plus a message-id fragment and per-message
     * headers; every failure is reported as a generic Exception.
     */
    void send(String toEmailAddress, String subject, String body, String htmlBody, Map<String, String> extraHeaders, String messageIdPart, Attachment[] attachments) throws Exception;

    /**
     * Purpose is to test and validate the connection and its parameters (server, port, etc). 
     * Intended use is to collect log output (throughout this and the component calls it makes)
     * and render it to some external diagnosis tool.
     * @param logOutput OutputStream to collect the log messages printed by this method and its calls
     */
    void testConnect(OutputStream logOutput) throws Exception;

    /**
     * Immutable pair of attachment content and a content ID, which lets an HTML body refer to an
     * inline part.
     */
    public static class Attachment {
        public final DataSource dataSource;
        public final String contentID;
        
        public Attachment(DataSource dataSource, String contentID) {
            this.dataSource = dataSource;
            this.contentID = contentID;
        }
    }
    
}
