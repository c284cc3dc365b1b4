package com.telletix.oncall.notification.plugins;

import com.telletix.oncall.common.EmailSenderInterface;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.common.data.EmailDeliveryStatusReport;
import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.NotificationData;
import com.telletix.oncall.common.data.NotificationMessageType;
import com.telletix.oncall.common.data.UserNotificationMessageFormat;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.AlertSourceMessage;
import com.telletix.oncall.db.entity.xml.Property;
import com.telletix.oncall.email.EmailBodyGenerator;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.logic.SystemLogic;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.activation.URLDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.jms.core.JmsTemplate;

/**
 * An email notificationplugin. Supports different types of emails.
 * In case of failure an error is written back to the email queue.
 */
public class EmailNotificationPlugin implements NotificationPlugin {

    /**
     * The slf4j logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(EmailNotificationPlugin.class);
    /**
     * Type of the plugin.
     */
    private static final String TYPE = "email";
    /**
     * Prefix of the special marker we use to identify email and queue it to the right Alert.
     */
    private static final String NID_PREFIX = "${ACNID:";
    /**
     * Postfix of the special marker we use to identify email and queue it to the right Alert.
     */
    private static final String NID_POSTFIX = "}";
    /**
     * Interface to the e-mail sender.
     */
    @Autowired
    private EmailSenderInterface emailSender;

    /**
     * failed email go to this queue to notice main server and trigger further actions.
     */
    @Autowired
    private JmsTemplate emailJmsQueue;
    /**
     * Message source for internationalization.
     */
    @Autowired
    private MessageSource messages;
    /**
     * The generator of email content.
     */
    @Autowired
    private EmailBodyGenerator emailGenerator;
    /**
     * The logic for loading settings.
     */
    @Autowired
    private SettingsLogic settingsLogic;
    /**
     * The logic for loading system information.
     */
    @Autowired
    private SystemLogic systemLogic;
    /**
     * Helper methods for email generation and sending.
     */
    @Autowired
    EmailNotificationPluginHelper helper;

    //types of messages we send of various classes
    private static java.util.EnumSet<NotificationMessageType> ASSIGN_TYPES = java.util.EnumSet.of(
            NotificationMessageType.REASSIGNED_TO_USER,
            NotificationMessageType.UNHANDLED_ALERT_ASSIGNED);
    private static java.util.EnumSet<NotificationMessageType> NOTIFY_TYPES = java.util.EnumSet.of(
            NotificationMessageType.USER_NOTIFICATION,
            NotificationMessageType.UNHANDLED_ALERT_NOTIFY);
    /**
     * Of these, only WF_NOTE, WF_CLOSED and WF_REASSIGNED reach the subject tagging, because the
     * WF_REPLY types are sent by the reply generator.
     */
    private static java.util.EnumSet<NotificationMessageType> ACTIVITY_TYPES = java.util.EnumSet.of(
            NotificationMessageType.WF_REPLY_ALREADY_ACKED,
            NotificationMessageType.WF_REPLY_CANT_DECLINE,
            NotificationMessageType.WF_REPLY_INVALID,
            NotificationMessageType.WF_REPLY_REASSIGN_INVALID_GROUP,
            NotificationMessageType.WF_REPLY_REASSIGN_INVALID_USER,
            NotificationMessageType.WF_NOTE,
            NotificationMessageType.WF_CLOSED,
            NotificationMessageType.WF_REASSIGNED);

    /**
     * Constructor, it autowires the parameters.
     * @param applicationContext the context to autowire with
     */
    public EmailNotificationPlugin(ApplicationContext applicationContext) {
        // The plugin is built with new rather than by the container. The @Autowired fields stay
        // null until this call fills them, so nothing may use them before it.
        AutowireCapableBeanFactory beanFactory = applicationContext.getAutowireCapableBeanFactory();
        beanFactory.autowireBean(this);
    }

    /**
     * Return the type of notification this plugin can process.
     * @return the type
     */
    @Override
    public String getNotificationType() {
        // This string is what callers compare against to route notifications to this plugin.
        return EmailNotificationPlugin.TYPE;
    }

    /**
     * Initiate the notification and handle all variants of mail sending.
     * Including regeneration of error msg from exceptions.
     * Parameters are given as a NotificationData object.
     * @param data the given parameters
     * @param exceptionRef the reference to write the exception to
     * @return false on error
     */
    @Override
    public boolean notify(NotificationData data, AtomicReference<Exception> exceptionRef) {
        //instantiate the mail data, add a few basic values
        EmailNotificationPluginHelper.EmailData email =
                new EmailNotificationPluginHelper.EmailData(data.getDestinationAddress());
        // This is set before the switch so every template, including ones for failed generation,
        // sees the message type.
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.MSG_TYPE, data.getMsgType().name());
        try {
            logger.info("EmailNotification: {}", data);
            switch (data.getMsgType()) {
                //send an email to user that due to too many wrong login attempts
                // his account has been locked
                case ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS:
                    generateAccountLockedTooManyLoginAttemptsEmail(email, data);
                    break;
                //send a contact validation request to user
                case CONTACT_VALIDATION_REQUEST:
                    generateContactValidationRequestEmail(email, data);
                    break;
                //send validation successful message to user
                case CONTACT_VALIDATION_RESPONSE:
                    generateContactValidationResponseEmail(email, data);
                    break;
                //actually notify user of an alert or workflow change related to an alert,
                // see the NotificationMessageType values in this switch
                case USER_NOTIFICATION:
                case UNHANDLED_ALERT_ASSIGNED:
                case UNHANDLED_ALERT_NOTIFY:
                case REASSIGNED_TO_USER:
                case WF_CLOSED:
                case WF_NOTE:
                case WF_REASSIGNED:
                    generateUserNotificationEmail(email, data);
                    break;
                //The following messages are all send as a reply to an email from user
                //notify user that current alert is already acked/declined
                case WF_REPLY_ALREADY_ACKED:
                //notify that current alert cannot be declined
                case WF_REPLY_CANT_DECLINE:
                //notify that reply email was invalid
                case WF_REPLY_INVALID:
                //notify that reassign to user failed
                case WF_REPLY_REASSIGN_INVALID_USER:
                //notify that reassign to group failed
                case WF_REPLY_REASSIGN_INVALID_GROUP:
                    generateWorkflowReplyEmail(email, data);
                    break;
                default:
                    // This exception is caught by the handler below, so an unknown type still
                    // produces a queued failure report, with the subject still null.
                    throw new IllegalStateException("Internal error: invalid message type: " + data.getMsgType());
            }
            //send the email
            emailSender.send(email.to, email.subject, email.plainTextBody, email.htmlBody,
                    email.extraHeaders, email.messageIdPart, email.attachments);
            // True is returned only after the sender call completes without an exception. Any
            // failure while building or sending the mail lands in the handler below.
            return true;
        } catch (Exception ex) {
            // Subject and recipient may still be null here if generation failed before setting
            // them.
            logger.error("email sender failed to send: {} to {} ", email.subject, email.to, ex);
            // exceptionRef is optional; callers passing null still get the false return and the
            // queued report.
            if (exceptionRef != null) {
                exceptionRef.set(ex);
            }
            //it didn't work for some reason. Notify the main server to trigger further steps
            EmailDeliveryStatusReport report =
                    new EmailDeliveryStatusReport(EmailDeliveryStatusReport.EmailDeliveryStatusType.SEND_FAILED);
            report.setFailed(true);
            report.setException(ex);
            //generate a fake mailer deamon msgId this email is a reply to, to let main server recognize a source alert
            StringBuilder msgId = new StringBuilder("<");
            msgId.append(System.nanoTime() & Integer.MAX_VALUE).append(".").append(System.currentTimeMillis()).append(".1.AlertCentral.");
            // Only user notification and validation request mails set messageIdPart. For the other
            // types the fake id carries no NID/AID part, so the failure cannot be tied back to a
            // notification or alert.
            if (email.messageIdPart != null) {
                msgId.append(email.messageIdPart).append(".");
            }
            msgId.append("mailer-deamon@local.local>");
            String messageId = msgId.toString();
            //fill the header
            Map<String, String> headers = new HashMap<>();
            // The fake id goes into In-Reply-To so the failure report looks like a bounce of the
            // original mail, and the embedded NID/AID can be matched like any reply.
            headers.put("In-Reply-To", messageId);
            InboundMessage errorInMsg = new InboundMessage(InboundMessage.InboundMessageType.EMAIL_FAILURE);
            errorInMsg.addPart(InboundMessage.MessagePart.SUBJECT, email.subject);
            errorInMsg.addPart(InboundMessage.MessagePart.ERROR, report);
            errorInMsg.addPart(InboundMessage.MessagePart.HEADER, headers);
            //write the error to the email jms queue
            emailJmsQueue.convertAndSend(errorInMsg);
            return false;
        }
    }

    /**
     * Generate an user notification email.
     * Assign token values and generate body and possibly an html body of the given message type.
     * @param email the email object to write parameters to
     * @param data the given parameters of the notification.
     */
    private void generateUserNotificationEmail(EmailNotificationPluginHelper.EmailData email, NotificationData data) {
        String notificationId = data.getNotificationId();
        Alert alert = data.getProperty(Alert.class, "alert");
        UserNotificationPref notifPref = data.getProperty(UserNotificationPref.class, "notifPref");
        // notifPref is used without a null check here, so user notifications need a "notifPref"
        // property.
        UserNotificationMessageFormat messageFormat = notifPref.getMessageFormat();
        // This gives, for example, "NID$42.AID$7", which the failure path embeds in its fake
        // message id.
        email.messageIdPart = "NID$" + notificationId + ".AID$" + alert.getId();
        //get the original message from the alert and the inbound message to show it to user
        AlertSourceMessage originalMessage = alert.getData().getSourceMessage();
        String originalBody = "";
        if (originalMessage != null) {
            // If several BODY properties exist, the last one wins. Without a source message the
            // body stays "".
            for (Property prop : originalMessage.getMsgProperties()) {
                if (prop.getName().equals(InboundMessage.MessagePart.BODY.toString())) {
                    originalBody = prop.getValue();
                }
            }
        }
        //build the subject by appending the notifcationId
        //notification of type assign and notify get it with a prefix kind of type
        String message = alert.getMessage() == null ? "" : alert.getMessage();
        // The ${ACNID:id} marker stays at the end because tags are only ever prepended. For
        // message "Disk full" and id 42 this gives "Disk full ${ACNID:42}", and for
        // REASSIGNED_TO_USER it becomes "[AC-Assign] Disk full ${ACNID:42}". A type in none of the
        // three sets gets no tag.
        email.subject = "" + message + " " + NID_PREFIX + notificationId + NID_POSTFIX;
        if (ASSIGN_TYPES.contains(data.getMsgType())) {
            email.subject = "[AC-Assign] " + email.subject;
        } else if (NOTIFY_TYPES.contains(data.getMsgType())) {
            email.subject = "[AC-Notify] " + email.subject;
        } else if (ACTIVITY_TYPES.contains(data.getMsgType())) {
            email.subject = "[AC-Activity] " + email.subject;
        }
        //add tokens of alert and oncall information
        helper.addAlertTokens(email, alert, notifPref);
        helper.addOncallTokens(email);
        Locale locale = helper.determineLocale(notifPref);
        //add extra token values
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.fromUser, data.getProperty("user"));
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.ORIGINAL_EMAIL, originalBody);
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.EMAIL_ADDRESS,
                settingsLogic.getStringValue(Setting.MAIL_EMAIL_ADDRESS));
        // This must come after the tag is prepended so the reply subject keeps both the tag and
        // the marker.
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.REPLY_SUBJECT, "RE: " + email.subject);
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.NOTIFICATION_ID, NID_PREFIX + notificationId + NID_POSTFIX);
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.BAD_USER, data.getProperty("reassignDestUserName"));
        // The assigned-to user is only supplied for UNHANDLED_ALERT_NOTIFY. Other templates must
        // not rely on it.
        if (data.getMsgType() == NotificationMessageType.UNHANDLED_ALERT_NOTIFY) {
            email.tokenMap.put(EmailBodyGenerator.TemplateObject.notifyAssignedTo,
                    data.getProperty("assignedToUser"));
        }
        //generate the email body in requested format
        //for text add plain text
        email.plainTextBody = emailGenerator.getEmailBody(locale, data.getMsgType(),
                plainTextFormat(messageFormat), email.tokenMap);
        //if html add html
        if (isHtml(messageFormat)) {
            email.htmlBody = emailGenerator.getEmailBody(locale, data.getMsgType(),
                    messageFormat, email.tokenMap);
        }
    }

    /**
     * Generate a message that is send out as mail as a reply to a reply and identified by its inbound message.
     * @param email the email object to write parameters to
     * @param data the given parameters of the notification.
     */
    private void generateWorkflowReplyEmail(EmailNotificationPluginHelper.EmailData email, NotificationData data) {
        Alert alert = data.getProperty(Alert.class, "alert");
        InboundMessage originalMsg = data.getProperty(InboundMessage.class, "originalMessage");
        UserNotificationPref notifPref = data.getProperty(UserNotificationPref.class, "notifPref");
        Map<String, String> headers = originalMsg.getStringMapPart(InboundMessage.MessagePart.HEADER, true);
        //if user has no notification pref for some reason use default html
        UserNotificationMessageFormat messageFormat = (notifPref == null) ? UserNotificationMessageFormat.RICH_HTML
            : notifPref.getMessageFormat();
        // Replies use the JVM default locale, not one derived from the user's preference.
        Locale locale = Locale.getDefault();
        //get the original message body
        String originalMessage = (String) originalMsg.getPart(InboundMessage.MessagePart.BODY);
        if (originalMessage == null) {
            originalMessage = "";
        }
        //if there is an alert this message refers to, add it and the alert source data
        if (alert != null) {
            helper.addAlertTokens(email, alert, notifPref);
        }
        helper.addOncallTokens(email);
        //attach original data
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.ORIGINAL_EMAIL, originalMessage);
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.EMAIL_ADDRESS,
                settingsLogic.getStringValue(Setting.MAIL_EMAIL_ADDRESS));
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.REPLY_SUBJECT,
                "RE: " + originalMsg.getPart(InboundMessage.MessagePart.SUBJECT));
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.ORIGINAL_EMAIL, originalMessage);
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.BAD_USER, data.getProperty("reassignDestUserName"));
        // The marker token is added only when the reply carries a notification id. Templates may
        // find it absent.
        if (data.getNotificationId() != null) {
            email.tokenMap.put(EmailBodyGenerator.TemplateObject.NOTIFICATION_ID,
                    NID_PREFIX + data.getNotificationId() + NID_POSTFIX);
        }
        //mark subject as reply
        email.subject = "Re: " + originalMsg.getPart(InboundMessage.MessagePart.SUBJECT);
        //generate the email in plain text and optionally html
        email.plainTextBody = emailGenerator.getEmailBody(locale, data.getMsgType(),
                plainTextFormat(messageFormat), email.tokenMap);
        if (isHtml(messageFormat)) {
            email.htmlBody = emailGenerator.getEmailBody(locale, data.getMsgType(),
                    messageFormat, email.tokenMap);
        }
        //some debug info
        if (logger.isTraceEnabled()) {
            logger.trace("Reply message");
            logger.trace("    originalMsg: {}", originalMsg);
            for (Map.Entry<String, String> e : headers.entrySet()) {
                logger.trace("    header[{}] = {}", e.getKey(), e.getValue());
            }
        }
        //add and process headers of the original message to guarantee a suited reference
        String messageId = headers.get("message-id");
        // Threading headers are only added when the original mail had a message-id. Without one,
        // the reply goes out with no In-Reply-To or References.
        if (messageId != null) {
            String inReplyToHeader = headers.get("In-Reply-To");
            String referencesHeader = headers.get("References");
            logger.trace("    original messageId: {}", messageId);
            logger.trace("    original inReplyToHeader: {}", inReplyToHeader);
            logger.trace("    original references: {}", referencesHeader);
            String newReferencesHeader;
            //there is no references header in original message, build one
            if (referencesHeader == null) {
                //If one was present just add message id of original message to lsit
                if (inReplyToHeader != null) {
                    newReferencesHeader = inReplyToHeader + " " + messageId;
                //if none was present as well just use message-id of original message
                } else {
                    newReferencesHeader = messageId;
                }
            //if one is present add to it misge-id of original header
            } else {
                newReferencesHeader = referencesHeader + " " + messageId;
            }
            //add both headers in
            email.extraHeaders.put("In-Reply-To", messageId);
            email.extraHeaders.put("References", newReferencesHeader);
        }
    }

    /**
     * Notify a user that his account is locked due to too many failed login attempts.
     * @param email the email object to write parameters to
     * @param data the given parameters of the notification.
     */
    private void generateAccountLockedTooManyLoginAttemptsEmail(EmailNotificationPluginHelper.EmailData email,
                                                                NotificationData data) {
        UserNotificationPref notifPref = data.getProperty(UserNotificationPref.class, "notifPref");
        notifPref.getUser();
        UserNotificationMessageFormat messageFormat = notifPref.getMessageFormat();
        //add a few image attachments to our notification email
        try {
            // A missing image only logs a warning. The mail is still generated and sent with
            // whatever attachments EmailData already held.
            email.attachments = new EmailSenderInterface.Attachment[]{
                    new EmailSenderInterface.Attachment(new URLDataSource(
                            com.google.common.io.Resources.getResource("images/locked_logo.png")),
                            "locked_logo.png"),
                    new EmailSenderInterface.Attachment(new URLDataSource(
                            com.google.common.io.Resources.getResource("images/locked_padlock.png")),
                            "locked_padlock.png")
            };
        } catch (Exception ex) {
            logger.warn("Failed to load images", ex);
        }
        Locale locale = helper.determineLocale(notifPref);
        // This subject has no ${ACNID:} marker and messageIdPart stays unset, so replies and
        // failures cannot be traced to a notification.
        email.subject = messages.getMessage("email_subject_account_lockout", null, locale);
        //generate body and optionally html
        email.plainTextBody = emailGenerator.getEmailBody(locale, data.getMsgType(), plainTextFormat(messageFormat),
                email.tokenMap);
        if (isHtml(messageFormat)) {
            email.htmlBody = emailGenerator.getEmailBody(locale, data.getMsgType(), messageFormat,
                    email.tokenMap);
        }
    }

    /**
     * Notify an user about a new contact that is selected as notification endpoint and requires validation.
     * @param email the email object to write parameters to
     * @param data the given parameters of the notification.
     */
    private void generateContactValidationRequestEmail(EmailNotificationPluginHelper.EmailData email,
                                                       NotificationData data) {
        UserNotificationPref notifPref = data.getProperty(UserNotificationPref.class, "notifPref");
        String notificationId = data.getNotificationId();
        notifPref.getUser();
        UserNotificationMessageFormat messageFormat = notifPref.getMessageFormat();
        notifPref.getId();
        String url = "";
        //build url that is included in validation email
        try {
            // If the self URL cannot be determined, url stays "" and the template receives an
            // empty link.
            url = systemLogic.determineSelfUrl();
        } catch (Exception ex) {
            logger.warn("Failed to get selfUrl");
        }
        // Validation mails concern no alert, so the alert part is fixed at 0, giving for example
        // "NID$42.AID$0".
        email.messageIdPart = "NID$" + notificationId + ".AID$" + 0;
        Locale locale = helper.determineLocale(notifPref);
        email.subject = messages.getMessage("email_subject_validation", null, locale)
                + " " + NID_PREFIX + notificationId + NID_POSTFIX;
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.URL, url);
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.NOTIFICATION_ID, NID_PREFIX + notificationId + NID_POSTFIX);
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.EMAIL_ADDRESS,
                settingsLogic.getStringValue(Setting.MAIL_EMAIL_ADDRESS));
        // This is set after the subject is built so the reply subject includes the ${ACNID:}
        // marker.
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.REPLY_SUBJECT, "RE: " + email.subject);
        //generate images for attachment
        try {
            email.attachments = new EmailSenderInterface.Attachment[]{
                    new EmailSenderInterface.Attachment(new URLDataSource(
                            com.google.common.io.Resources.getResource("images/validate_check.png")),
                            "validate_check.png"),
                    new EmailSenderInterface.Attachment(new URLDataSource(
                            com.google.common.io.Resources.getResource("images/validate_logo.png")),
                            "validate_logo.png"),
                    new EmailSenderInterface.Attachment(new URLDataSource(
                            com.google.common.io.Resources.getResource("images/validate_mail.png")),
                            "validate_mail.png")
            };
        } catch (Exception ex) {
            logger.warn("Failed to load images", ex);
        }
        //generate body and optionally html
        email.plainTextBody = emailGenerator.getEmailBody(locale, data.getMsgType(),
                plainTextFormat(messageFormat), email.tokenMap);
        if (isHtml(messageFormat)) {
            email.htmlBody = emailGenerator.getEmailBody(locale, data.getMsgType(),
                    messageFormat, email.tokenMap);
        }
    }

    /**
     * Notify a user that the validation of a contact was successful.
     * @param email the email object to write parameters to
     * @param data the given parameters of the notification.
     */
    private void generateContactValidationResponseEmail(EmailNotificationPluginHelper.EmailData email,
                                                        NotificationData data) {
        //get data for mail
        UserNotificationPref notifPref = data.getProperty(UserNotificationPref.class, "notifPref");
        User user = notifPref.getUser();
        UserNotificationMessageFormat messageFormat = notifPref.getMessageFormat();
        String url = "";
        //generate url that is atteched in email
        try {
            url = systemLogic.determineSelfUrl();
        } catch (Exception ex) {
            logger.warn("Failed to get selfUrl");
        }
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.URL, url);
        // The whole User entity is passed to the template, not just a name.
        email.tokenMap.put(EmailBodyGenerator.TemplateObject.notifiedUser, user);
        //these images are attached
        try {
            email.attachments = new EmailSenderInterface.Attachment[]{
                    new EmailSenderInterface.Attachment(new URLDataSource(
                            com.google.common.io.Resources.getResource("images/validate_notified.png")),
                            "validate_notified.png"),
                    new EmailSenderInterface.Attachment(new URLDataSource(
                            com.google.common.io.Resources.getResource("images/validate_acked.png")),
                            "validate_acked.png"),
                    new EmailSenderInterface.Attachment(new URLDataSource(
                            com.google.common.io.Resources.getResource("images/validate_closed.png")),
                            "validate_closed.png"),
                    new EmailSenderInterface.Attachment(new URLDataSource(
                            com.google.common.io.Resources.getResource("images/validate_logo.png")),
                            "validate_logo.png"),
                    new EmailSenderInterface.Attachment(new URLDataSource(
                            com.google.common.io.Resources.getResource("images/validate_mail.png")),
                            "validate_mail.png")
            };
        } catch (Exception ex) {
            logger.warn("Failed to load images", ex);
        }
        Locale locale = helper.determineLocale(notifPref);
        email.subject = messages.getMessage("email_subject_validation_success", null, locale);
        email.plainTextBody = emailGenerator.getEmailBody(locale, data.getMsgType(),
                plainTextFormat(messageFormat), email.tokenMap);
        if (isHtml(messageFormat)) {
            email.htmlBody = emailGenerator.getEmailBody(locale, data.getMsgType(),
                    messageFormat, email.tokenMap);
        }
    }

    /**
     * The plain body is always generated. RICH_HTML maps to PLAIN_TEXT, and any other format is
     * passed through unchanged.
     */
    private UserNotificationMessageFormat plainTextFormat(UserNotificationMessageFormat format) {
        return format == UserNotificationMessageFormat.RICH_HTML ? UserNotificationMessageFormat.PLAIN_TEXT : format;
    }

    /**
     * Only RICH_HTML produces a second, html body. Every other format sends plain text alone.
     */
    private boolean isHtml(UserNotificationMessageFormat format) {
        return format == UserNotificationMessageFormat.RICH_HTML;
    }
}
