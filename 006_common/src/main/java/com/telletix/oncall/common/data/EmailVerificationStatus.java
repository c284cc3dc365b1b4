/*
 * Tracks the progress of one email verification run. A step is appended as each check passes or
 * fails, and the run is then marked finished, optionally with an exception and a response text.
 */
package com.telletix.oncall.common.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmailVerificationStatus {

    /**
     * Immutable outcome of one check, pairing its Type, which carries a message key string, with
     * whether it passed.
     */
    public static class Step {
        public enum Type {
            CONTACT_MAIL_SERVER("email_verification_step.contact_mail_server"),
            LOGIN_MAIL_SERVER("email_verification_step.login_mail_server"),
            CHECK_EXISTING_MAIL("email_verification_step.check_existing_mail"),
            CONTACT_SMTP_SERVER("email_verification_step.contact_smtp_server"),
            TEST_SEND_MESSAGE("email_verification_step.test_send_message");

            final public String messageKey;

            Type(String messageKey) {
                this.messageKey = messageKey;
            }

            public String getMessageKey() {
                return messageKey;
            }
        }

        final Type type;
        final boolean passed;

        public Type getType() {
            return type;
        }

        public boolean didPass() {
            return passed;
        }

        public Step(Type type, boolean passed) {
            this.type = type;
            this.passed = passed;
        }
    }

    /**
     * This flag only ever goes from false to true, and nothing here resets it.
     */
    private boolean finished;
    private Exception exception = null;
    private final List<Step> steps = new ArrayList<>();
    private String response = null;

    public boolean isFinished() {
        return finished;
    }

    public void setFinished() {
        this.finished = true;
    }

    public boolean hasException() {
        return exception != null;
    }

    public void setException(Exception value) {
        exception = value;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Returns a read-only view backed by the list rather than a copy, so steps added later appear
     * in it.
     */
    synchronized public List<Step> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    /**
     * Steps keep the order in which they were added, and this method shares its lock with
     * getSteps.
     */
    synchronized public void addStep(Step step) {
        steps.add(step);
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
