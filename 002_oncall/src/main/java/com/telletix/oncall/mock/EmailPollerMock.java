/*
 * Implements EmailPoller with methods that do no work. Start and the connection test return at
 * once without writing to the stream. Stop and the message check report false, and listing
 * subjects yields null.
 */
package com.telletix.oncall.mock;

import com.telletix.oncall.common.EmailPoller;

import java.io.OutputStream;
import java.util.List;

/**
 * Mock entity.
 */
public class EmailPollerMock implements EmailPoller {

    public void startEmailProcessing() {}

    public boolean stopEmailProcessing() {
        return false;
    }

    @Override
    public void testConnectAndLogin(OutputStream debugOs) throws Exception {
        
    }

    @Override
    public List<String> testListTopMessageSubjects(int maxMessages, OutputStream os) throws Exception {
        // Callers get null, not an empty list, so iterating the result directly would throw.
        return null;
    }

    @Override
    public boolean testCheckAndDeleteTestMsg(int maxMessages, String messageIdPart, OutputStream os) throws Exception {
        return false;
    }

}
