/*
 * Sends outgoing mail through JavaMail and reports each attempt's outcome and duration to the
 * performance tracker. Every send and connection test builds a fresh Session from the current
 * settings, so setting changes apply to the next message. send() rejects a blank recipient or an
 * expired license, then builds a message whose Message-ID is generated when JavaMail saves it. It
 * chooses a plain, alternative or alternative-with-related body, adds extra headers and transmits.
 * The SSL socket factory is cached on the instance, while the Message-ID counter is static and
 * shared by all instances.
 */
package com.telletix.oncall.notification;

import com.telletix.oncall.common.EmailSenderInterface;
import com.telletix.oncall.common.LicenseEnforcement;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.PerformanceTracker;
import com.telletix.oncall.logic.SettingsLogic;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.OutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class EmailSender implements EmailSenderInterface {
  
  private static final Logger logger = LoggerFactory.getLogger(EmailSender.class);
  
  @Autowired
  private SettingsLogic settingsLogic;
  
  @Autowired
  private LicenseEnforcement licenseEnforcement;
  
  @Autowired
  private PerformanceTracker performanceTracker;
  
  /**
   * Created on the first secure session build; stays null if creation failed, so the next call
   * tries again.
   */
  private MailSSLSocketFactory mailSocketFactory;
  
  /**
   * Gives each generated Message-ID a number that grows across all messages sent by this class.
   */
  private static final AtomicLong msgUniqueIdGenerator = new AtomicLong();
  
  /**
   * Returns null when the factory cannot be created, and the caller then falls back to a class
   * name.
   */
  private MailSSLSocketFactory getMailSocketFactory() {
    if (mailSocketFactory == null) {
      try {
        mailSocketFactory = new MailSSLSocketFactory();
      } catch (GeneralSecurityException e) {
        logger.error("exception getting secure socket factory configured, attempting second method", e);
      }
    }
    return mailSocketFactory;
  }
  
  private Session getNewSession() throws LogicException {
    Properties props = new Properties();
    
    // MAIL_DEBUG goes in as a Boolean and every other outgoing setting as a string, each keyed by
    // its mail property name.
    for (Setting setting : Setting.allOutgoingMailSettings()) {
      String name = setting.getMailPropName();
      if (setting == Setting.MAIL_DEBUG) {
        props.put(name, settingsLogic.getBoolValue(setting));
      } else {
        props.put(name, settingsLogic.getStringValue(setting));
      }
    }
    
    final String smtpUser;
    final String smtpPassword;
    
    // Without separate outgoing credentials, the incoming mailbox user and password are reused for
    // SMTP.
    if (settingsLogic.getBoolValue(Setting.MAIL_OUTGOING_CREDENTIALS)) {
      smtpUser = settingsLogic.getStringValue(Setting.MAIL_OUTGOING_USER);
      smtpPassword = settingsLogic.getStringValue(Setting.MAIL_OUTGOING_PWD);
    } else {
      smtpUser = settingsLogic.getStringValue(Setting.MAIL_INCOMING_USER);
      smtpPassword = settingsLogic.getStringValue(Setting.MAIL_INCOMING_PWD);
    }
    
    Authenticator auth = new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(smtpUser, smtpPassword);
      }
    };
    
    // SMTP auth is on if either value has text; for example, an empty user with a password still
    // turns it on.
    boolean smtpAuthNeeded = (smtpUser != null && (!smtpUser.isEmpty())) ||
                             (smtpPassword != null && (!smtpPassword.isEmpty()));
    
    props.put("mail.smtp.auth", smtpAuthNeeded);
    
    props.put("mail.from", settingsLogic.getStringValue(Setting.MAIL_EMAIL_ADDRESS));

    if (settingsLogic.getBoolValue(Setting.MAIL_OUTGOING_SECURE, true)) {
      MailSSLSocketFactory socketFactory = getMailSocketFactory();
      // With a factory object JavaMail uses it directly; otherwise it loads the JDK's standard SSL
      // factory by class name. Both connect on the outgoing port.
      if (socketFactory != null) {
        props.put("mail.smtp.socketFactory", getMailSocketFactory());
      } else {
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      }
      props.put("mail.smtp.socketFactory.port", settingsLogic.getNumberValue(Setting.MAIL_OUTGOING_PORT));
    }
    
    return Session.getInstance(props, auth);
  }
  
  @Override
  public void send(String toEmailAddress, String subject, String body, String htmlBody, Map<String, String> extraHeaders,
      String messageIdPart, Attachment[] attachments) throws Exception {
    
    // Set in the catch so the finally block can report the failure; the Message-ID reference is
    // filled from inside the anonymous message class.
    Exception perfException = null;
    long perfStartNanos = System.nanoTime();
    AtomicReference<String> perfMessageIdRef = new AtomicReference<String>();
    
    try {
      // hasText also rejects null and whitespace-only addresses.
      if (!StringUtils.hasText(toEmailAddress)) {
        throw new IllegalArgumentException("toEmailAddress address is required.");
      }
      if (licenseEnforcement.isExpired()) {
        throw new IllegalStateException("license expired... message not sent");
      }
      
      final String msgIdPart = messageIdPart;  //must be final for anon inner class below
      MimeMessage msg = new MimeMessage(getNewSession()) {
        
        @Override
        protected void updateMessageID() throws MessagingException {
          final String fromAddress = session.getProperty("mail.from");
          StringBuffer s = new StringBuffer();
          // The hash is that of the new buffer object itself.
          s.append(s.hashCode()).append('.').append(msgUniqueIdGenerator.incrementAndGet()).append('.');
          s.append(System.currentTimeMillis()).append('.').append("AlertCentral.");
          if (msgIdPart != null) {
            s.append(msgIdPart).append('.');
          }
          s.append(fromAddress);
          
          String messageId = s.toString();
          perfMessageIdRef.set(messageId);  //for performance data
          setHeader("Message-ID", "<" + messageId + ">");
          logger.debug("MessageID = {}", messageId);
        }
      };
      
      logger.info("Sending message to: {} with subject value: {}", toEmailAddress, subject);
      logger.trace("message body of:\n{}", body);
      
      String from = settingsLogic.getStringValue(Setting.MAIL_EMAIL_ADDRESS);
      msg.setFrom(new InternetAddress(from));
      msg.addRecipients(Message.RecipientType.TO, toEmailAddress);
      msg.setSubject(subject);
      
      // No HTML gives a single plain text body. HTML without attachments gives plain and HTML
      // alternatives. HTML with attachments nests the HTML and its inline parts in a related
      // multipart.
      if (htmlBody == null) {
        msg.setText(body, "UTF-8", "plain");
        
      } else if (attachments == null || attachments.length <= 0) {
        MimeMultipart multipart = new MimeMultipart("alternative");
        MimeBodyPart htmlPart = new MimeBodyPart();
        MimeBodyPart plainPart = new MimeBodyPart();
        plainPart.setText(body, "UTF-8", "plain");
        htmlPart.setText(htmlBody, "UTF-8", "html");
        
        // Plain comes before HTML because mail clients prefer the last alternative they can show.
        multipart.addBodyPart(plainPart);
        multipart.addBodyPart(htmlPart);
        msg.setContent(multipart);
        
      } else {
        MimeMultipart alternative = new MimeMultipart("alternative");
        
        MimeBodyPart plainPart = new MimeBodyPart();
        plainPart.setText(body, "UTF-8", "plain");
        alternative.addBodyPart(plainPart);
        
        MimeMultipart related = new MimeMultipart("related");
        MimeBodyPart htmlPart = new MimeBodyPart();
        htmlPart.setText(htmlBody, "UTF-8", "html");
        related.addBodyPart(htmlPart);
        
        for (Attachment att : attachments) {
          MimeBodyPart imagePart = new MimeBodyPart();
          imagePart.setDataHandler(new DataHandler(att.dataSource));
          // The Content-ID is wrapped in angle brackets so the HTML can refer to the part as
          // cid:<contentID>.
          imagePart.addHeader("Content-ID", "<" + att.contentID + ">");
          related.addBodyPart(imagePart);
        }
        
        MimeBodyPart htmlImagePart = new MimeBodyPart();
        htmlImagePart.setContent(related);
        alternative.addBodyPart(htmlImagePart);
        
        msg.setContent(alternative);
      }
      
      if (extraHeaders != null) {
        for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
          // setHeader replaces any earlier header of that name, but Message-ID is still rewritten
          // when Transport.send saves the message.
          msg.setHeader(entry.getKey(), entry.getValue());
        }
      }
      Transport.send(msg);
      
    } catch (Exception ex) {
      // The exception is kept for reporting and rethrown unchanged.
      perfException = ex;
      throw ex;
      
    } finally {
      // Runs on success and failure; the message ID is null if the send failed before JavaMail
      // generated it.
      performanceTracker.recordEmailSending(
        perfException == null,
        System.nanoTime() - perfStartNanos,
        toEmailAddress,
        subject,
        perfMessageIdRef.get(),
        htmlBody != null,
        perfException);
    }
  }
  
  /**
   * Opens and closes a transport to check the mail settings, with debug output sent to os when
   * given and otherwise to the session's default debug stream. Connection failures become a
   * LogicException with the could-not-connect cause.
   */
  public void testConnect(OutputStream os) throws LogicException {
    Session session = getNewSession();
    if (os != null) {
      session.setDebugOut(new PrintStream(os));
    }
    session.setDebug(true);
    
    try {
      Transport transport = session.getTransport();
      transport.connect();
      transport.close();
    } catch (MessagingException e) {
      throw new LogicException(e.getMessage(), LogicExceptionCause.EMAIL_VALIDATION_COULD_NOT_CONNECT);
    }
  }
}
