/*
 * Contract for a component that polls a mailbox for incoming mail, plus diagnostic probes that
 * exercise the connection step by step. startEmailProcessing and stopEmailProcessing bracket
 * normal operation. Each test method writes its log output to a stream the caller supplies, so the
 * output can be shown outside the normal log.
 */
package com.telletix.oncall.common;

import java.io.OutputStream;
import java.util.List;

public interface EmailPoller {
    
    /**
     * Start returns nothing while stop returns a boolean, so a caller can learn only whether
     * stopping succeeded; failures of the probes arrive as a generic Exception.
     */
    public void startEmailProcessing();
    public boolean stopEmailProcessing();
    
    /**
     * Purpose is to test and validate the connection and its parameters (server, port, etc). 
     * Intended use is to collect log output (throughout this and the component calls it makes)
     * and render it to some external diagnosis tool.
     * @param logOutput OutputStream to collect the log messages printed by this method and its calls
     */
    public void testConnectAndLogin(OutputStream logOutput) throws Exception;
    
    
    /**
     * Purpose is to test and validate the client's ability to examine existing messages
     * in the server's mailbox.
     * Intended use is to collect log output (throughout this and the component calls it makes)
     * and render it to some external diagnosis tool.
     * @param maxMessagesToList The maximum number of readable messages to "display"
     * @param logOutput OutputStream to collect the log messages printed by this method and its calls
     */
    public List<String> testListTopMessageSubjects(int maxMessagesToList, OutputStream logOutput) throws Exception;
    
    /**
     * Purpose is to test and validate the client's ability to read and delete a 
     * particular message in the server's mailbox where the message must be 
     * correctly identified by its subject and its index in the mailbox.
     * 
     * If the message with the given subject is found at the given index, the 
     * message is deleted.
     * 
     * Intended use is to collect log output (throughout this and the component calls it makes)
     * and render it to some external diagnosis tool.
     * 
     * @return true if message was confirmed and deleted; false otherwise
     */
    public boolean testCheckAndDeleteTestMsg(int index, String mustHaveSuject, OutputStream logOutput) throws Exception;
    
}
