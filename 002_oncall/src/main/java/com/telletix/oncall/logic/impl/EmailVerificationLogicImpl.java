/*
 * Runs an e-mail settings check in the background and lets callers poll its progress by id.
 * startVerification registers a VerificationProcess in a shared map and hands it to a thread pool,
 * and getStatus reads that process's status until it expires. The process walks fixed steps in
 * order: connect and log in to the mail server, confirm the mailbox shows no messages, connect to
 * SMTP, then send a test message to the configured address and wait until it is found and deleted.
 * The first failure ends the run and is recorded with its step, its exception and the debug output
 * written during that step.
 */
package com.telletix.oncall.logic.impl;

import com.telletix.oncall.common.EmailPoller;
import com.telletix.oncall.common.EmailSenderInterface;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.common.data.EmailVerificationStatus;
import com.telletix.oncall.common.data.EmailVerificationStatus.Step;
import com.telletix.oncall.common.data.EmailVerificationStatus.Step.Type;
import com.telletix.oncall.logic.EmailVerificationLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.SettingsLogic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailVerificationLogicImpl implements EmailVerificationLogic {

    /**
     * Sets how many times the loop in run checks for the test message, with a pause between
     * checks.
     */
    private static long DELETE_MESSAGE_RETRY_COUNT = 10;
    /**
     * Caps how many existing subjects are listed; MAX_MESSAGES_TO_CHECK caps how many messages are
     * scanned for the test message.
     */
    private static int MAX_SUBJECTS_TO_SHOW = 10;
    private static int MAX_MESSAGES_TO_CHECK = 25;

    private static long DELETE_MESSAGE_RETRY_PAUSE_MILLIS = 1000L;
    /**
     * Processes older than one hour are dropped from processMap when a later run starts, after
     * which getStatus reports them as not found.
     */
    private static long STATUS_EXPIRE_MILLIS = 60 * 60 * 1000L;

    @Autowired
    private SettingsLogic settingsLogic;
    @Autowired
    private EmailPoller emailPoller;
    @Autowired
    private EmailSenderInterface emailSender;

    /**
     * Shared between request threads and worker threads, hence the concurrent map. Ids come from
     * idSource, starting at 1.
     */
    private ConcurrentHashMap<Long, VerificationProcess> processMap = new ConcurrentHashMap<Long, VerificationProcess>();
    private AtomicLong idSource = new AtomicLong();
    ExecutorService service = Executors.newCachedThreadPool();

    @Override
    public EmailVerificationStatus getStatus(long id) throws LogicException {
        VerificationProcess process = processMap.get(id);
        // Unknown or expired ids raise ENTITY_NOT_FOUND.
        if (process == null) {
            throw new LogicException(LogicExceptionCause.ENTITY_NOT_FOUND);
        }
        return process.getStatus();
    }

    @Override
    public long startVerification() {

        // Stored before it is submitted, so the returned id can be polled at once.
        final VerificationProcess process = new VerificationProcess(idSource.incrementAndGet());
        processMap.put(process.id, process);
        service.execute(process);
        return process.id;
    }

    /**
     * One run of the check. Status is filled in step by step and marked finished in the finally
     * block on every path.
     */
    private class VerificationProcess implements Runnable {

        final long id;
        final long startedTS = System.currentTimeMillis();
        private final EmailVerificationStatus status = new EmailVerificationStatus();

        public VerificationProcess(long id) {
            this.id = id;
        }

        @Override
        public void run() {
            // Names the step in progress, so the catch block can record which step failed.
            Type currentStep = Type.CONTACT_MAIL_SERVER;
            ByteArrayOutputStream debugOs = new ByteArrayOutputStream();
            try {
                long nowTS = System.currentTimeMillis();

                // Lazy cleanup of expired processes. Removing through the iterator is allowed on a
                // ConcurrentHashMap view while other threads use the map.
                Iterator<VerificationProcess> i = processMap.values().iterator();
                while (i.hasNext()) {
                    VerificationProcess p = i.next();
                    if ((nowTS - p.startedTS) >= STATUS_EXPIRE_MILLIS) {
                        i.remove();
                    }
                }

                // test connect and login to the mail server
                try {
                    emailPoller.testConnectAndLogin(debugOs);
                    status.addStep(new Step(currentStep, true));
                    currentStep = Type.LOGIN_MAIL_SERVER;
                    status.addStep(new Step(currentStep, true));
                } catch (LogicException ex) {
                    // A login failure means the server was reached, so the contact step is
                    // recorded as passed and the failure is charged to LOGIN_MAIL_SERVER. Any
                    // other cause leaves the failure on the contact step.
                    if (ex.getCauseCode() == LogicExceptionCause.EMAIL_VALIDATION_COULD_NOT_LOGIN) {
                        status.addStep(new Step(currentStep, true));
                        currentStep = Type.LOGIN_MAIL_SERVER;
                    }
                    throw ex;
                }

                // check for top messages
                currentStep = Type.CHECK_EXISTING_MAIL;
                // Each step gets a fresh debug stream, so the response kept on failure holds only
                // that step's output.
                debugOs = new ByteArrayOutputStream();
                List<String> existingMsgSubjects = emailPoller.testListTopMessageSubjects(MAX_SUBJECTS_TO_SHOW, debugOs);
                // The mailbox must be empty. Up to ten subjects found are joined with newlines
                // into the failure message.
                if (existingMsgSubjects.size() > 0) {
                    StringBuilder resultMsg = new StringBuilder();
                    for (String msgSubject : existingMsgSubjects) {
                        resultMsg.append(msgSubject).append('\n');
                    }
                    throw new LogicException(resultMsg.toString(),
                            LogicExceptionCause.EMAIL_VALIDATION_EXISTING_MESSAGES_FOUND);
                } else {
                    status.addStep(new Step(currentStep, true));
                }

                // connect to SMTP
                currentStep = Type.CONTACT_SMTP_SERVER;
                debugOs = new ByteArrayOutputStream();
                emailSender.testConnect(debugOs);
                status.addStep(new Step(currentStep, true));

                // test send message
                currentStep = Type.TEST_SEND_MESSAGE;
                String testString = "test" + id;
                String emailAddress = settingsLogic.getStringValue(Setting.MAIL_EMAIL_ADDRESS);
                // The id makes the marker unique per run, so the poller can tell this test message
                // from any other.
                String testMessageIdPart = "$emailSettingsTest." + id + "$";
                emailSender.send(emailAddress, testString, testString, null, null,
                        testMessageIdPart, null);

                // wait for the message to appear and delete it
                debugOs = new ByteArrayOutputStream();
                int tryCount = 0;
                boolean foundMail = false;
                // tryCount++ <= 10 allows eleven checks. Every miss, the last included, sleeps one
                // second, so a missing message fails after about eleven seconds of waiting.
                while (!foundMail && tryCount++ <= DELETE_MESSAGE_RETRY_COUNT) {
                    if (emailPoller.testCheckAndDeleteTestMsg(MAX_MESSAGES_TO_CHECK, testMessageIdPart, debugOs)) {
                        foundMail = true;
                        break;
                    } else {
                        Thread.sleep(DELETE_MESSAGE_RETRY_PAUSE_MILLIS);
                    }
                }
                if (!foundMail) {
                    throw new LogicException(LogicExceptionCause.EMAIL_VALIDATION_TEST_MESSAGE_NOT_FOUND);
                }
                status.addStep(new Step(currentStep, true));
                return;
            } catch (Exception e) {
                // Holds the process's monitor, which getStatus also takes, while the failure
                // details are recorded.
                synchronized (this) {
                    status.addStep(new Step(currentStep, false));
                    status.setException(e);
                    try {
                        debugOs.flush();
                        status.setResponse(debugOs.toString());
                        debugOs.close();
                    } catch (IOException e1) {
                    }
                }
            } finally {
                // Runs on success and failure alike, so the finished flag is set on every path.
                status.setFinished();
            }
        }

        protected synchronized EmailVerificationStatus getStatus() {
            return status;
        }

    }
}
