/*
 * Holds string constants used as message keys, grouped by feature area into nested classes that
 * serve only as namespaces. Each value is an identifier, not display text. The groups use
 * different naming styles, underscores in some and dotted paths with a shared prefix in others, so
 * a new key should follow the style of its group.
 */
package com.telletix.oncall.common;

public class MessageKeys {
    
    /**
     * Keys for the three ways a login can be refused: a disabled account, an unknown account and
     * wrong credentials.
     */
    public static final class Auth
    {
        public static final String ACCOUNT_DISABLED = "auth_account_disabled";
        public static final String ACCOUNT_NOT_FOUND = "auth_account_not_found";
        public static final String BAD_CREDENTIALS = "auth_bad_credentials";        
    }

    /**
     * Keys for setting up an alert source. The errors cover input validation (name uniqueness,
     * URL, hostname), connectivity and I/O, credentials and admin rights, the kind and version of
     * the target, and primary-server checks.
     */
    public static final class CreateOrionAlertSource
    {
        /**
         * The two PREFIX values end in a dot and are incomplete on their own: a step identifier is
         * appended to form the full key, e.g. STEP_NAME_PREFIX plus x gives the prefix followed by
         * x.
         */
        public static final String STEP_NAME_PREFIX = "orionAlertSrcInit.step.name.";
        public static final String STEP_SUCCESSMSG_PREFIX = "orionAlertSrcInit.step.successMsg.";
        public static final String ERROR_UNEXPECTED_ERROR = "orionAlertSrcInit.error.unexpectedError";
        public static final String ERROR_NAME_NOT_UNIQUE = "orionAlertSrcInit.error.nameNotUnique"; 
        public static final String ERROR_IO_ERROR = "orionAlertSrcInit.error.ioError";
        public static final String ERROR_ALREADY_CONFIGURED = "orionAlertSrcInit.error.alreadyConfigured";
        public static final String ERROR_INVALID_URL = "orionAlertSrcInit.error.invalidUrl";
        public static final String ERROR_INVALID_HOSTNAME = "orionAlertSrcInit.error.invalidHostname";
        public static final String ERROR_CONNECT_FAILED = "orionAlertSrcInit.error.connectFailed";
        public static final String ERROR_INVALID_CREDENTIALS = "orionAlertSrcInit.error.invalidCredentials";
        public static final String ERROR_NON_ADMIN_CREDENTIALS = "orionAlertSrcInit.error.nonAdminCredentials";
        public static final String ERROR_NOT_AN_ORION = "orionAlertSrcInit.error.notAnOrion";
        public static final String ERROR_UNSUPPORTED_VERSION = "orionAlertSrcInit.error.unsupportedVersion";
        public static final String ERROR_NOT_PRIMARY_WITH_ADDR = "orionAlertSrcInit.error.notPrimaryAddr";
        public static final String ERROR_NOT_PRIMARY = "orionAlertSrcInit.error.notPrimary";
    }
    
    /**
     * Keys for the email verification steps: contacting and logging into the incoming server,
     * checking existing mail, contacting the SMTP server and sending a test message.
     */
    public static class EmailVerification {
        public static final String STEP_CONTACT_MAIL_SERVER = "email_verification_step.contact_mail_server";
        public static final String STEP_LOGIN_MAIL_SERVER = "email_verification_step.login_mail_server";
        public static final String STEP_CHECK_EXISTING_MAIL = "email_verification_step.check_existing_mail";        
        public static final String STEP_CONTACT_SMTP_SERVER = "email_verification_step.contact_smtp_server";
        public static final String STEP_TEST_SEND_MESSAGE = "email_verification_step.test_send_message";
        
        /**
         * Both error keys are about mailbox contents: messages already present, or the test
         * message not found.
         */
        public static final String ERROR_EXISTING_MESSAGES_FOUND = "email_verification_error.existing_messages_found";
        public static final String ERROR_TEST_MESSAGE_NOT_FOUND = "email_verification_error.test_message_not_found";
    }
    
    
    /**
     * Keys for the subjects of mail the application sends about account lockout and about
     * validation.
     */
    public static class EmailSubject {
        public static final String ACCOUNT_LOCKOUT = "email_subject_account_lockout";
        public static final String VALIDATION = "email_subject_validation";
        public static final String VALIDATION_SUCCESS = "email_subject_validation_success";
    }
    
    /**
     * Success and failure keys for each stage of a rule test: matching, capturing the object,
     * message and severity, and routing to a group or to trash. Every SUCCESS_X has a FAIL_X for
     * the same stage.
     */
    public static class RuleTest {
        public static final String SUCCESS_MATCH = "rule_test_match_success";
        public static final String SUCCESS_CAPTURE_OBJECT = "rule_test_capture_object_success";
        public static final String SUCCESS_CAPTURE_MESSAGE = "rule_test_capture_message_success";
        public static final String SUCCESS_CAPTURE_SEVERITY = "rule_test_capture_severity_success";
        public static final String SUCCESS_ROUTE_GROUP = "rule_test_route_group_success";
        public static final String SUCCESS_ROUTE_GROUP_TRASH = "rule_test_route_group_trash_success";
        public static final String FAIL_MATCH = "rule_test_match_fail";
        public static final String FAIL_CAPTURE_OBJECT = "rule_test_capture_object_fail";
        public static final String FAIL_CAPTURE_MESSAGE = "rule_test_capture_message_fail";
        public static final String FAIL_CAPTURE_SEVERITY = "rule_test_capture_severity_fail";
        public static final String FAIL_ROUTE_GROUP = "rule_test_route_group_fail";
        public static final String FAIL_ROUTE_GROUP_TRASH = "rule_test_route_group_trash_fail";
    }

}
