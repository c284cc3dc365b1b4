/*
 * Polls the configured mail server's INBOX on one scheduled thread and turns each fetched mail
 * into an InboundMessage sent to a JMS queue. It also offers connection tests used to validate the
 * settings. startEmailProcessing schedules FetchEmail, which calls runEmailFetching again and
 * again while each batch comes back full. Each run reads the settings fresh, connects a new Store,
 * reads up to 25 messages and passes them to generateAndPublishInboundMessages. That method
 * classifies each mail as a delivery-status report, an empty-return-path bounce or a plain email.
 * Every message in the batch is then flagged deleted and expunged when the folder closes. The
 * stopRequested flag and processFuture are shared between caller threads and the poll thread.
 */
package com.telletix.oncall.email;

import static com.telletix.oncall.common.data.EmailDeliveryStatusReport.EmailDeliveryStatusType.EMPTY_RETURN_PATH;
import static com.telletix.oncall.common.data.EmailDeliveryStatusReport.EmailDeliveryStatusType.STATUS_REPORT;

import com.telletix.oncall.common.EmailPoller;
import com.telletix.oncall.common.LicenseEnforcement;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.common.data.EmailDeliveryStatusReport;
import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.InboundMessage.InboundMessageType;
import com.telletix.oncall.common.data.InboundMessage.MessagePart;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.PerformanceTracker;
import com.telletix.oncall.logic.SettingsLogic;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.collections15.map.CaseInsensitiveMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Poll email. Process the received email. See {@code Setting} enum for configuration
 * parameters.
 */
@Component
public class EmailPollerImpl implements EmailPoller {

  private static final Logger logger = LoggerFactory.getLogger(EmailPollerImpl.class);
  /**
   * Thread names come out as "EmailPoller-1", "EmailPoller-2" and so on, numbered by the
   * ThreadFactory below.
   */
  private final static String THREAD_NAME_PREFIX = "EmailPoller";
  private static final String INBOX_FOLDER_NAME = "INBOX";
  
  /**
   * Matches message ids of validation test mails; group 1 captures the dollar-delimited token that
   * testCheckAndDeleteTestMsg compares with messageIdPart, e.g. "<1.2.3.AlertCentral.$abc$.host>"
   * yields "$abc$".
   */
  private static final Pattern testMessageIdPattern = Pattern.compile("<\\d+\\.\\d+\\.\\d+\\.AlertCentral\\.(\\$[^\\$]+\\$)\\.[^>]+>");
  
  private static final boolean DEBUG_DONT_DELETE_MESSAGES = false;
  
  /**
   * Read timeout in milliseconds, set only for POP3 sessions: 5 * 60 * 1000 = 300000 ms.
   */
  private static final int POP3_READ_TIMEOUT = 5 * 60 * 1000; // 5min
  
  /**
   * Upper bound on messages read per connection; a batch of exactly this size makes
   * runEmailFetching return true, so FetchEmail reconnects at once instead of waiting for the next
   * scheduled run.
   */
  private static final int MAX_MESSAGES_AT_ONCE = 25;
  
  /**
   * Seconds between the end of one FetchEmail run and the start of the next, used as the fixed
   * delay.
   */
  private static final long FETCH_EMAIL_ATTEMPT_WAIT = 5;
  /**
   * Seconds before the first FetchEmail run after startEmailProcessing.
   */
  private static final long FETCH_EMAIL_INITIAL_WAIT = 5;

  @Autowired
  private SettingsLogic settingsLogic;

  @Autowired
  private LicenseEnforcement licenseEnforcement;

  @Autowired
  private JmsTemplate emailJmsQueue;

  @Autowired
  private PerformanceTracker performanceTracker;

  /**
   * Handle of the scheduled FetchEmail task, checked by startEmailProcessing so a second task is
   * not scheduled while one is live; volatile so callers on other threads see the latest handle.
   */
  private volatile ScheduledFuture<?> processFuture = null;
  /**
   * Set by stopEmailProcessing and read by the poll thread between batches in FetchEmail; reset to
   * false when processing is started.
   */
  private volatile boolean stopRequested = false;
  
  /**
   * Created lazily by getMailSocketFactory and reused afterwards; it stays null if creation
   * failed, which makes getEmailSettings fall back to the socketFactory.class property.
   */
  private MailSSLSocketFactory mailSocketFactory;

  /**
   * Email poller settings
   * 
   */
  private static class EmailPollerSettings {
    /**
     * Store protocol name passed to Session.getStore, with "s" appended when the secure setting is
     * on, e.g. "imap" becomes "imaps".
     */
    public String protocol;
    /**
     * Computed from the configured protocol before the "s" suffix is added, so both "pop3" and
     * "pop3s" set it.
     */
    public boolean isPop3;
    /**
     * True only when both host and user have text; runEmailFetching stops without connecting
     * otherwise.
     */
    public boolean isConfigured;
    public String host;
    public int port;
    public String user;
    public String password;
    /**
     * Session properties keyed by the final protocol name, e.g. "mail.pop3s.timeout" when secure
     * POP3 is configured.
     */
    public Properties additionalProperties = new Properties();
  }

  /**
   * One thread only, so at most one fetch runs at a time. The executor is shut down by
   * stopEmailProcessing and never rebuilt, so a later schedule call is rejected, and
   * startEmailProcessing catches and logs that.
   */
  private final ScheduledExecutorService ses = Executors.newScheduledThreadPool(1, new ThreadFactory() {
    private final AtomicInteger index = new AtomicInteger();

    public synchronized Thread newThread(Runnable r) {
      return new Thread(r, THREAD_NAME_PREFIX + "-" + index.incrementAndGet());
    }
  });
  
  /**
   * Creates the JavaMail SSL socket factory once and caches it. On GeneralSecurityException it
   * logs and returns null, and since the field stays null, the next call tries again.
   */
  private MailSSLSocketFactory getMailSocketFactory()
  {
	  if (mailSocketFactory==null)
	  {
		  try
		  {
		    mailSocketFactory = new MailSSLSocketFactory();
		  }
		  catch (GeneralSecurityException e)
		  {
		    logger.error("exception getting secure socket factory configured, attempting second method",e);
		  }

	  }
	  return mailSocketFactory;
  }

  /**
   * Reads the incoming-mail settings on every call, so a changed setting takes effect on the next
   * poll or test. Example: protocol "pop3" with secure on gives protocol "pop3s" and isPop3 true.
   * It also sets mail.pop3s.disabletop=true, mail.pop3s.timeout=300000 and a
   * mail.pop3s.socketFactory entry.
   */
  private EmailPollerSettings getEmailSettings() {
    boolean secure = settingsLogic.getBoolValue(Setting.MAIL_INCOMING_SECURE);
    String protocol = settingsLogic.getStringValue(Setting.MAIL_INCOMING_PROTOCOL);
    String host = settingsLogic.getStringValue(Setting.MAIL_INCOMING_HOST);
    int port = settingsLogic.getNumberValue(Setting.MAIL_INCOMING_PORT).intValue();
    String user = settingsLogic.getStringValue(Setting.MAIL_INCOMING_USER);
    String password = settingsLogic.getStringValue(Setting.MAIL_INCOMING_PWD);

    boolean isConfigured = StringUtils.hasText(host) && StringUtils.hasText(user);

    // Checked before the secure suffix is appended, so the prefix test sees the configured name.
    boolean isPop3 = protocol.startsWith("pop3");

    if (secure) {
      protocol += 's';
    }

    EmailPollerSettings res = new EmailPollerSettings();
    res.protocol = protocol;
    res.isPop3 = isPop3;
    res.isConfigured = isConfigured;
    res.host = host;
    res.port = port;
    res.user = user;
    res.password = password;

    if (isPop3) {
      // disabletop stops the POP3 provider from using the TOP command to fetch message headers.
      res.additionalProperties.setProperty("mail." + protocol + ".disabletop", "true");
      res.additionalProperties.put("mail." + protocol + ".timeout", POP3_READ_TIMEOUT);
    } else {
      // partialfetch false makes the IMAP provider fetch a message body in one piece rather than
      // in chunks.
      res.additionalProperties.setProperty("mail." + protocol + ".partialfetch", "false");
    }

    if (secure) {
    	// The cached factory object is preferred; if it could not be created, the class-name
    	// property lets JavaMail use the JDK's default SSLSocketFactory instead.
    	MailSSLSocketFactory socketFactory = this.getMailSocketFactory();
    	if (socketFactory != null)
    	{
        res.additionalProperties.put("mail." + protocol + ".socketFactory", socketFactory);      		
    	}
    	else
    	{
        res.additionalProperties.put("mail." + protocol + ".socketFactory.class",
                "javax.net.ssl.SSLSocketFactory");
    	}
    }

    return res;
  }

  @Override
  public void startEmailProcessing() {
    // Returns while a scheduled task is still live; once the task has been cancelled or died from
    // an exception, isDone is true and a new one is scheduled.
    if (processFuture != null && !processFuture.isDone()) {
      return;
    }

    try {
      Runnable r = new FetchEmail();
      // With a fixed delay, the next run starts 5 s after the previous one finished, so runs never
      // overlap even when a fetch takes long.
      processFuture = ses.scheduleWithFixedDelay(r, FETCH_EMAIL_INITIAL_WAIT, FETCH_EMAIL_ATTEMPT_WAIT, TimeUnit.SECONDS);
      stopRequested = false;
    } catch (Exception e) {
      logger.error("Unable to start pop email fetching with exception message: " + e.getMessage(), e);
    }
  }

  @Override
  @PreDestroy
  public boolean stopEmailProcessing() {
    // Set before shutdownNow so a FetchEmail loop between batches exits; shutdownNow also
    // interrupts the poll thread if it is inside a run.
    stopRequested = true;
    List<Runnable> nonCompletedTasks = ses.shutdownNow();
    logger.info("There are " + nonCompletedTasks.size() + " incompleted pop email fetching tasks");
    // Reports only that shutdown was initiated, not that a fetch in progress has finished.
    return ses.isShutdown();
  }
  
  /**
   * Body of the scheduled task: one run drains the mailbox in batches instead of taking one batch
   * per scheduled delay.
   */
  private class FetchEmail implements Runnable {

    @Override
    public void run() {
    	// Loops while runEmailFetching reports a full batch and no stop is requested. Example: 60
    	// waiting messages give batches of 25, 25 and 10, and the third returns false and ends the
    	// run.
    	while(true)
    	{
    		if (!runEmailFetching()) return;
        if (stopRequested) return;
    	}
    }
  }

  /**
   * Retrieve the emails from the configured mail server. If the configured mailbox contains more than allowed
   * number of emails - the rest will be processed on the subsequent scheduled execution.
   *
   * @return true if a full batch was read and more emails may be waiting
   */
  private boolean runEmailFetching() {
    // The poll switch defaults to false when unset; returning false here also ends the FetchEmail
    // loop until the next scheduled run.
    if (!settingsLogic.getBoolValue(Setting.MAIL_INCOMING_POLL, false)) {
      return false;
    }

    EmailPollerSettings conf = getEmailSettings();

    if (!conf.isConfigured) {
      logger.debug("email settings are not configured, cannot continue");
      return false;
    }

    if (licenseEnforcement.isExpired()) {
      logger.debug("license expired, email check aborted");
      return false;
    }
    // log performance data
    Exception perfException = null;
    // Performance data is recorded only for runs that pass the poll, configuration and license
    // checks above.
    long perfStartNanos = System.nanoTime();
    // Stays -1 when the run fails before the message count is known, e.g. on a connect failure; 0
    // means the mailbox was empty.
    int perfEmailCount = -1;
    try {
	    logger.debug("Fetching emails...");
	
	    // A new Store for each batch, closed by closeSafe in the finally below on every path.
	    Store store = getNewStoreAndConnect(conf);
	    
	    try {
	      Folder inboxFolder = store.getFolder(INBOX_FOLDER_NAME);
	  
	      Message[] messages = null;
	  
	      try {
	        // READ_WRITE is needed so messages can be flagged deleted and expunged when the folder
	        // closes.
	        inboxFolder.open(Folder.READ_WRITE);
	  
	        int msgCount = inboxFolder.getMessageCount();
	  
	        // Reads message numbers 1 through min(25, count); e.g. 40 waiting messages gives
	        // 1..25, and 3 gives 1..3.
	        int messagesToRead = MAX_MESSAGES_AT_ONCE;
	        if (messagesToRead > msgCount) {
	          messagesToRead = msgCount;
	        }
	  
	        if (messagesToRead > 0) {
	          messages = inboxFolder.getMessages(1, messagesToRead);
	          perfEmailCount = messages.length;
	  
	          logger.debug("Found {} messages on email server", messages.length);
	  
	          // For IMAP, envelope, content info and headers of the whole batch are prefetched in
	          // one request; POP3 fetches per message inside generateAndPublishInboundMessages.
	          if (messages.length > 0 && !conf.isPop3) {
	            // fetch only for IMAP to improve performance
	            FetchProfile fp = new FetchProfile();
	            fp.add(FetchProfile.Item.ENVELOPE);
	            fp.add(FetchProfile.Item.CONTENT_INFO);
	            fp.add(IMAPFolder.FetchProfileItem.HEADERS);
	  
	            inboxFolder.fetch(messages, fp);
	          }
	  
	          generateAndPublishInboundMessages(messages, inboxFolder, conf);
	        }
	        else
	        {
	        	perfEmailCount=0;
	        }
	  
        // True only for a full batch of 25, meaning more may be waiting; the finally blocks below
        // run after this value is computed and do not change it.
        return messages!=null && messages.length==MAX_MESSAGES_AT_ONCE;
        
	      } catch (Exception ex) {
	        // Kept here so the outer catch does not overwrite it; the outer catch only sees
	        // failures from connecting or getting the folder.
	        perfException = ex;
	        logger.error("Fetching emails failed", ex);
          return false;
	      }
	      finally {
	        // Every message read in this batch is flagged deleted whether or not processing
	        // succeeded, so a mail that failed is not read again. IMAP uses one bulk setFlags if
	        // any message still lacks the flag. POP3 flags each message in its own try, so one
	        // failure does not stop the rest.
	        if (messages != null) {
	          try {
	            if(!conf.isPop3) {
	                boolean hasNonDeleted = false;
	                for (Message m : messages) {
	                    if (!m.isSet(Flags.Flag.DELETED)) {
	                        hasNonDeleted = true;
	                        break;
	                    }
	                }
	                if (hasNonDeleted) {
	                    logger.error("Email message not set to delete, forcing delete to clear all messages in mail box.");
	                    ((IMAPFolder)inboxFolder).setFlags(messages, new Flags(Flags.Flag.DELETED), true);
	                }
	            } else {
	                for (Message m : messages) {
	                    try {
	                        if (!m.isSet(Flags.Flag.DELETED)) {
	                            logger.error("email message not set to delete, forcing delete to clear all messages in mail box");
	                            m.setFlag(Flags.Flag.DELETED, true);
	                        }
	                    } catch(Exception ex) {
	                        logger.error("Failed to mark message as deleted", ex);
	                    }
	                }
	            }
	          } catch (Exception ex) {
	            logger.error("Failed to mark messages as deleted");
	          }
	        }
	  
	        if (inboxFolder != null) {
	          try {
	            // close(true) expunges the flagged messages; for POP3 this is when the deletions
	            // take effect on the server.
	            inboxFolder.close(true);
	          } catch (Exception ex) {
	            logger.error("Failed to close the inbox folder", ex);
	          }
	        }
	      }
      } finally {
        // Closes the store even when folder operations threw, after the folder has been closed.
        closeSafe(store);
      }
    } catch (Exception ex) {
      // Keeps an exception already recorded by the inner catch and otherwise records this one.
      if (perfException == null) perfException = ex;
      logger.error("Fetching emails failed", ex);
      return false;
    }
    finally {
      // Runs on every path after the try begins, including the returns inside it; success is
      // judged only by whether an exception was recorded.
      performanceTracker.recordEmailFetching(perfException==null, System.nanoTime()-perfStartNanos, perfEmailCount, perfException);
    }
  }

  /**
   * Handles each message in its own try, so one failing mail is logged and recorded and the loop
   * moves on. Each message is parsed for a text/plain body and delivery-status data, classified,
   * converted and sent to the JMS queue. After the loop, IMAP messages are flagged deleted in
   * bulk, and a failure there is thrown to runEmailFetching, whose finally attempts the delete
   * again.
   */
  private void generateAndPublishInboundMessages(Message[] messages, Folder inboxFolder, EmailPollerSettings conf)
      throws MessagingException {
    for (int index = 0 ; index < messages.length ; index++ ) {
      // log performance data
      Exception perfException = null;
      long perfStartNanos = System.nanoTime();
      String perfContentType = null;
      InboundMessage perfInboundMsg = null;
      try {
        Message message = messages[index];
	        // POP3 had no batch prefetch, so envelope and content info are fetched here one
	        // message at a time.
	        if(conf.isPop3) {
	          FetchProfile fp = new FetchProfile();
	          fp.add(FetchProfile.Item.ENVELOPE);
	          fp.add(FetchProfile.Item.CONTENT_INFO);
	          
	          inboxFolder.fetch(new Message[] { message }, fp);
	        }
	        
	        String textPlainValue = null; 
	        boolean isDeliveryStatusReport = false;
	        InternetHeaders deliveryStatusRecipientDsn = null;
	        boolean deliveryStatusFailed = false;
	        InternetHeaders deliveryStatusOriginalHeaders = null;
	        boolean hasEmptyReturnPath = false;
	        
	        ContentType contentType = new ContentType(message.getContentType());
	        if (logger.isDebugEnabled()) {
	          logger.debug("Message[{}] content type: {}, disposition: {}, params={}",
	          										 new Object[] { index, contentType.getBaseType(), message.getDisposition(), contentType.getParameterList() });
	        }
	        // log performance data
	        perfContentType = contentType.toString();
	
	        // Walks the top-level parts and one nested multipart level, not deeper; each
	        // text/plain part found overwrites textPlainValue, so the last one wins.
	        if ("multipart".equalsIgnoreCase(contentType.getPrimaryType())) {
	          MimeMultipart multipart = (MimeMultipart)message.getContent();
	
	          int partCount = multipart.getCount();
	          
	          // Only multipart/report with report-type=delivery-status counts as a DSN; failed is
	          // assumed until an Action header says otherwise.
	          if ("report".equalsIgnoreCase(contentType.getSubType()) && 
	        		  "delivery-status".equalsIgnoreCase(contentType.getParameter("report-type"))) {
	            logger.debug("    The message is a delivery status report");
	            isDeliveryStatusReport = true;
	            // assume that failed is a default option
	            deliveryStatusFailed = true;
	          }
	
	          for (int i = 0 ; i < partCount ; i++) {
	            MimeBodyPart bodyPart = (MimeBodyPart) multipart.getBodyPart(i);
	            ContentType partContentType = new ContentType(bodyPart.getContentType());
	            if (logger.isDebugEnabled()) {
	              logger.debug("    MsgPart[{}] content type: {}, disposition: {}",
	              										 new Object[] { i, partContentType.getBaseType(), bodyPart.getDisposition() });
	            }
	            // Parts with an attachment disposition are skipped at both levels.
	            if (!"attachment".equalsIgnoreCase(bodyPart.getDisposition())) {
	              if("multipart".equalsIgnoreCase(partContentType.getPrimaryType())) {
	                MimeMultipart subMultipart = (MimeMultipart)bodyPart.getContent();
	                
	                int subMultipPartCount = subMultipart.getCount();
	                for (int ii = 0; ii < subMultipPartCount; ii++)
	                {
	                    MimeBodyPart bodySubPart = (MimeBodyPart)subMultipart.getBodyPart(ii);
	                    ContentType subPartContentType = new ContentType(bodySubPart.getContentType());
	                    if (logger.isDebugEnabled()) {
	                      logger.debug("        MsgSubPart[{}] content type: {}, disposition: {}",
	                              new Object[] { ii, subPartContentType.getBaseType(), bodySubPart.getDisposition() });
	                    }
	                    if (!"attachment".equalsIgnoreCase(bodySubPart.getDisposition())) {
	                        if ("text/plain".equalsIgnoreCase(subPartContentType.getBaseType())) {
	                            Object textPlainObject = bodySubPart.getContent();
	                            if (textPlainObject instanceof String) {
	                              textPlainValue = (String)textPlainObject;
	                            } else {
	                              logger.warn("Unexpected content class for text/plain: {}",
	                               textPlainObject == null ? null : textPlainObject.getClass().getName());
	                            }
	                          }
	                    } else {
	                      logger.debug("        attachment ignored.");
	                    }
	                  }
	                } else if ("text/plain".equalsIgnoreCase(partContentType.getBaseType())) {
	                  Object textPlainObject = bodyPart.getContent();
	                  if (textPlainObject instanceof String) {
	                    textPlainValue = (String)textPlainObject;
	                  } else {
	                    logger.warn("Unexpected content class for text/plain: {}",
	                    		     textPlainObject == null ? null : textPlainObject.getClass().getName());
	                  }
	                } else if (isDeliveryStatusReport) {
	                  String contentTypeLowerCase = partContentType.getBaseType().toLowerCase();
	                  if ("message/delivery-status".equals(contentTypeLowerCase)) {
	                    try {
	                      Object contentObj = bodyPart.getContent();
	                      if (contentObj instanceof InputStream) {
	                        InputStream is = (InputStream)contentObj;
	                        // The first header block holds per-message fields and is read only to
	                        // move the stream to the first per-recipient block; later recipient
	                        // blocks are not read.
	                        new InternetHeaders(is); // re-entrant info about server and message
	                        deliveryStatusRecipientDsn = new InternetHeaders(is);
	                        String action = deliveryStatusRecipientDsn.getHeader("Action", null);
	                        // Action "failed" gives true, and any other value, such as "delayed",
	                        // gives false; a missing Action header returns null, which also gives
	                        // false.
	                        deliveryStatusFailed = "failed".equalsIgnoreCase(action); 
	                        
	                        // get other parts
	                        // TODO: upon need
	                        // convert to map - ?
	                      } else {
	                        logger.warn("Unexpected content class for message/delivery-status: {}",
	                      		        contentObj == null ? null : contentObj.getClass().getName());
	                      }
	                    } catch (Exception ex) {
	                      logger.error("Failed to parse 'message/delivery-status' message part.");
	                    }
	                  } else if (partContentType.getBaseType().toLowerCase().startsWith("text/rfc822")) {
	                    try {
	                      // original message headers
	                      Object contentObj = bodyPart.getContent();
	                      if (contentObj instanceof InputStream) {
	                        InputStream is = (InputStream)contentObj;
	                        deliveryStatusOriginalHeaders = new InternetHeaders(is);
	                      } else {
	                        logger.warn("Unexpected content class for text/rfc822: {}",
	                        	          contentObj == null ? null : contentObj.getClass().getName());
	                      }
	                    } catch (Exception ex) {
	                      logger.error("Failed to parse 'text/rfc822' message part.");
	                    }
	                  } 
	                  else if (partContentType.getBaseType().equalsIgnoreCase("message/rfc822"))	                    
	                  {
		                    try {
		                      // original message headers
		                      Object contentObj = bodyPart.getContent();
		                      if (contentObj instanceof Message) {
		                        Message originalMsg = (Message)contentObj;
		                        deliveryStatusOriginalHeaders = new InternetHeaders();
		                        Enumeration<Header> msgHeaders = originalMsg.getAllHeaders();
		                        while (msgHeaders.hasMoreElements()) {
		                          Header header = msgHeaders.nextElement();
		                          deliveryStatusOriginalHeaders.addHeader(header.getName(), header.getValue());
		                        }
		                      } else {
		                        logger.warn("Unexpected content class for message/rfc822: {}",
		                        		        contentObj == null ? null : contentObj.getClass().getName());
		                      }
		                    } catch (Exception ex) {
		                      logger.error("Failed to parse 'message/rfc822' message part.");
		                    }		                  	
	                  }
	                }
	              } else {
	                logger.debug("    attachment ignored.");
	              }
	            }
	          } else if ("text/plain".equalsIgnoreCase(contentType.getBaseType())) {
	            Object textPlainObject = message.getContent();
	            if (textPlainObject instanceof String) {
	              textPlainValue = (String)textPlainObject;
	              // pure text does not contain delivery status
	            } else {
	              logger.warn("Unexpected content class for text/plain: {}",
	              		        textPlainObject == null ? null : textPlainObject.getClass().getName());
	            }
	          } else {
	            logger.warn("Unsupported content-type: {}", contentType);
	          }
	        
	        // The Return-Path check runs only for non-DSN mail; a DSN already takes priority
	        // below.
	        if (!isDeliveryStatusReport) {
	          Enumeration<Header> msgHeaders = message.getAllHeaders();
	          while (msgHeaders.hasMoreElements()) {
	            Header header = msgHeaders.nextElement();
	            if ("Return-Path".equalsIgnoreCase(header.getName())) {
	              String returnPath = header.getValue().trim();
	                // Both an empty value and angle brackets with only whitespace, e.g. "<>" or "<
	                // >", mark the mail as a probable bounce.
	                if (returnPath.isEmpty() || returnPath.matches("<\\s*>")) {
	                  hasEmptyReturnPath = true;
	                }
	            }
	          }
	        }
	        
	        if (logger.isTraceEnabled()) {
	          // Line breaks in the body are replaced by a literal \n so the trace entry stays on
	          // one line.
	          logger.trace("# textPlainValue = {}", textPlainValue == null ? null : textPlainValue.replaceAll("[\n\r]+", "\\\\n"));
	          logger.trace("# hasEmptyReturnPath = {}", hasEmptyReturnPath);
	          logger.trace("# isDeliveryStatusReport = {}", isDeliveryStatusReport);
	          if (this == null && isDeliveryStatusReport) {
	            logger.info("# deliveryStatusFailed = {}", deliveryStatusFailed);
	            if (deliveryStatusRecipientDsn != null) {
	              Enumeration<Header> allHeaders = deliveryStatusRecipientDsn.getAllHeaders();
	              while (allHeaders.hasMoreElements()) {
	                Header header = allHeaders.nextElement();
	                logger.trace("   # recipientDSN[{}] = {}", header.getName(), header.getValue());
	              }
	            }
	            if (deliveryStatusOriginalHeaders != null) {
	              Enumeration<Header> allHeaders = deliveryStatusOriginalHeaders.getAllHeaders();
	              while (allHeaders.hasMoreElements()) {
	                Header header = allHeaders.nextElement();
	                logger.trace("   # originalHeader[{}] = {}", header.getName(), header.getValue());
	              }
	            }
	          }
	        }
	
	        // Priority order: delivery-status report, then empty return path, then plain mail with
	        // text; mail with none of these is only logged, but is still deleted by the caller.
	        if (isDeliveryStatusReport) {
	          logger.debug("The email is a delivery-status report.");
	          EmailDeliveryStatusReport report = new EmailDeliveryStatusReport(STATUS_REPORT);
	          // FIXME: updated logic for 'failed' flag
	          report.setFailed(deliveryStatusFailed);
	          if (deliveryStatusOriginalHeaders != null) {
	            report.setOriginalHeaders(putHeadersInMap(deliveryStatusOriginalHeaders.getAllHeaders()));
	          }
	          if (deliveryStatusRecipientDsn != null) {
	            report.setRecipientDsn(putHeadersInMap(deliveryStatusRecipientDsn.getAllHeaders()));
	          }
	          // Failures go out as EMAIL_FAILURE with the report in the ERROR part; the body is
	          // added only when a text/plain part was found.
	          InboundMessage inboundMsg = convertMessage(message, InboundMessageType.EMAIL_FAILURE);
	          if (textPlainValue != null) {
	            inboundMsg.addPart(MessagePart.BODY, textPlainValue);
	          }
	          inboundMsg.addPart(MessagePart.ERROR, report);
	          
	          // Sent with the JmsTemplate's default destination and message converter.
	          emailJmsQueue.convertAndSend(inboundMsg);
	          perfInboundMsg = inboundMsg;
	        }
	        // unclear type of message, expect not real, but failed
	        // (empty return path)
	        else if (hasEmptyReturnPath) {
	          logger.debug("The email is most probably a bounce message.");
	          EmailDeliveryStatusReport report = new EmailDeliveryStatusReport(EMPTY_RETURN_PATH);
	          report.setFailed(true);
	          InboundMessage inboundMsg = convertMessage(message, InboundMessageType.EMAIL_FAILURE);
	          if (textPlainValue != null) {
	            inboundMsg.addPart(MessagePart.BODY, textPlainValue);
	          }
	          inboundMsg.addPart(MessagePart.ERROR, report);
	          
	          emailJmsQueue.convertAndSend(inboundMsg);
	          perfInboundMsg = inboundMsg;
	        } 
	        else if (textPlainValue != null) {
	          logger.debug("The email is a service mail.");
	          InboundMessage inboundMsg = convertMessage(message, InboundMessageType.EMAIL);
	          inboundMsg.addPart(MessagePart.BODY, textPlainValue);
	          
	          emailJmsQueue.convertAndSend(inboundMsg);
	          perfInboundMsg = inboundMsg;
	        } else {
	          logger.warn("Email not processed because there is no text/plain part.");
	        }
	
	        // POP3 messages are flagged here after success; messages that failed are flagged by
	        // the finally block in runEmailFetching.
	        if(conf.isPop3) {
	          message.setFlag(Flags.Flag.DELETED, true);
	        }
      } catch (Exception ex) {
        perfException = ex;
        logger.warn("Failed to process email", ex);
      }
      finally {
        // A message counts as successful only if an InboundMessage was sent for it.
        performanceTracker.recordIncomingEmail(perfInboundMsg!=null, System.nanoTime()-perfStartNanos, perfContentType, perfInboundMsg, perfException);
      }
    }

    // Flags every message of the batch once after the loop, including ones whose processing
    // failed.
    if (!conf.isPop3) {
      // mark all processed messages as deleted
      ((IMAPFolder)inboxFolder).setFlags(messages, new Flags(Flags.Flag.DELETED), true);
    }
  }

  /**
   * Used by the test methods. Debug output is on, and goes to debugOs when one is given.
   * Authentication failures become EMAIL_VALIDATION_COULD_NOT_LOGIN and any other failure becomes
   * EMAIL_VALIDATION_COULD_NOT_CONNECT. The store is closed before throwing, so no half-open
   * connection is left behind.
   */
  private Store getNewStoreAndConnectLogic(EmailPollerSettings conf, OutputStream debugOs) throws LogicException {
    try {
      Session session = Session.getInstance(conf.additionalProperties);
      if (debugOs != null) {
        session.setDebugOut(new PrintStream(debugOs));
      }
      session.setDebug(true);
      Store store = session.getStore(conf.protocol);
  
      try {
        store.connect(conf.host, conf.port, conf.user, conf.password);
      } catch (AuthenticationFailedException ex) {
        closeSafe(store);
        throw (LogicException)new LogicException("Failed to login: " + ex.getMessage(),
                LogicExceptionCause.EMAIL_VALIDATION_COULD_NOT_LOGIN).initCause(ex);
      } catch (Exception ex) {
        closeSafe(store);
        // Rethrown to the outer catch, which wraps it as a connect failure.
        throw ex;
      }
  
      return store;
    } catch (LogicException ex) {
      throw ex;
    } catch (Exception ex) {
      throw (LogicException)new LogicException("Failed to connect: " + ex.getMessage(),
      		LogicExceptionCause.EMAIL_VALIDATION_COULD_NOT_CONNECT).initCause(ex);
    }
  }
  
  /**
   * Poll-path connect without debug output; exceptions reach runEmailFetching unwrapped after the
   * store is closed.
   */
  private Store getNewStoreAndConnect(EmailPollerSettings conf) throws Exception {
    Session session = Session.getInstance(conf.additionalProperties);
    Store store = session.getStore(conf.protocol);
    
    try {
      store.connect(conf.host, conf.port, conf.user, conf.password);
    }
    catch (Exception ex) {
        closeSafe(store);
        throw ex;
      }

    return store;
  }

  /**
   * Tests connect and login to the email server specified in the configuration.
   * 
   * @param debugOs debug session print would be redirected there if not null
   * @throws LogicException with categorized errors
   */
  @Override
  public void testConnectAndLogin(OutputStream debugOs) throws LogicException {
    EmailPollerSettings conf = getEmailSettings();
    Store store = getNewStoreAndConnectLogic(conf, debugOs);

    // Only connects and logs in; the store is closed right away.
    closeSafe(store);
  }
  
  /**
   * Tests list of the subjects of the messages in the configured email server.
   * 
   * @param maxMessages to list
   * @param debugOs debug session print would be redirected there if not null
   * @throws LogicException with categorized errors
   */
  @Override
  public List<String> testListTopMessageSubjects(int maxMessages, OutputStream debugOs) throws LogicException {
    EmailPollerSettings conf = getEmailSettings();
    Store store = getNewStoreAndConnectLogic(conf, debugOs);

    try {
      Folder folder = store.getFolder(INBOX_FOLDER_NAME);
      
      // Opened read-only, so listing subjects never changes the mailbox.
      folder.open(Folder.READ_ONLY);
      
      try {
        int messageCount = folder.getMessageCount();
  
        // Limits the listing to the first maxMessages message numbers, e.g. 3 waiting with a limit
        // of 10 reads 1..3.
        if (messageCount > maxMessages) {
          messageCount = maxMessages;
        }
        
        Message[] messages = folder.getMessages(1, messageCount);
        
        if (messages.length > 0) {
          FetchProfile fp = new FetchProfile();
          fp.add(FetchProfile.Item.ENVELOPE);
  
          folder.fetch(messages, fp);
        }    
        
        List<String> subjectList = new ArrayList<String>();
        for (Message m : messages) {
          subjectList.add(m.getSubject());
        }
        
        return subjectList;
      } finally {
        try {
        // close(false) does not expunge, and a close failure is only logged so the subject list is
        // still returned.
        folder.close(false);
        } catch(Exception ex) {
          logger.warn("Failed to close inbox folder in testListTopMessageSubjects", ex);
        }
      }
    } catch (Exception ex) {
      // Read failures get their own cause; connect and login failures were already categorized,
      // since that call sits before this try.
      throw (LogicException)new LogicException(ex.getMessage(),
    		  LogicExceptionCause.EMAIL_VALIDATION_FAILED_TO_READ_MESSAGES).initCause(ex);
    } finally {
      closeSafe(store);
    }
  }
  
  /**
   * Looks for the validation test message with the given message id part and deletes it.
   * 
   * @param maxMessages to check
   * @param messageIdPart id part of the test message to look for
   * @param debugOs debug session print would be redirected there if not null
   * @return true if the test message was found and deleted
   * @throws LogicException with categorized errors
   */
  @Override
  public boolean testCheckAndDeleteTestMsg(int maxMessages, String messageIdPart, OutputStream debugOs) throws LogicException {
    EmailPollerSettings conf = getEmailSettings();
    Store store = getNewStoreAndConnectLogic(conf, debugOs);

    try {
      // Decides whether the folder close expunges; the finally runs after return true, so a
      // matched message is removed.
      boolean anyChangeDone = false;
      Folder folder = store.getFolder(INBOX_FOLDER_NAME);
      folder.open(Folder.READ_WRITE);
      
      try {
        int messageCount = folder.getMessageCount();
  
        if (messageCount > maxMessages) {
          messageCount = maxMessages;
          // TODO: add warning
        }
        
        Message[] messages = folder.getMessages(1, messageCount);
        
        // POP3 skips the prefetch and loads headers as each message is read.
        if (!conf.isPop3 && messages.length > 0) {
          // POP3 does not support envelopes and headers
          FetchProfile fp = new FetchProfile();
          fp.add(FetchProfile.Item.ENVELOPE);
          
          folder.fetch(messages, fp);
        }    
        
        String msgIdStr;
        for (Message msg : messages) {
          boolean matched = false;
          msgIdStr = ((MimeMessage)msg).getMessageID();
          // find scans every match in the id; the message matches if any captured token equals
          // messageIdPart exactly, case included.
          Matcher m = testMessageIdPattern.matcher(msgIdStr);
          while (m.find()) {
            String msgIdPart = m.group(1);
            if (messageIdPart.equals(msgIdPart)) {
              matched = true;
            }
          }
          if (matched) {
            // delete the message and save folder state
            logger.warn("Email setting validation test mail found. Deleting");
            msg.setFlag(Flags.Flag.DELETED, true);
            anyChangeDone = true;
            // Only the first matching message is deleted; later ones stay.
            return true;
          }
        }
        return false;
      } finally {
        // Expunges only when a message was flagged, otherwise closes without changes.
        folder.close(anyChangeDone);
      }
    } catch (Exception ex) {
      throw (LogicException)new LogicException(ex.getMessage(),
    		  LogicExceptionCause.EMAIL_VALIDATION_FAILED_TO_READ_MESSAGES).initCause(ex);
    } finally {
      closeSafe(store);
    }
  }

  /**
   * Builds an InboundMessage of the given type with FROM, TO, HEADER and SUBJECT parts; callers
   * add BODY and ERROR parts afterwards.
   */
  private static InboundMessage convertMessage(Message message, InboundMessageType messageType)
      throws MessagingException {
    Map<String,String> msgHeader = putHeadersInMap(message.getAllHeaders());
    // Addresses are joined into one comma-separated string.
    String msgFrom = InternetAddress.toString(message.getFrom());
    String msgTo = InternetAddress.toString(message.getRecipients(Message.RecipientType.TO));
    String msgSubject = message.getSubject();

    InboundMessage inboundMsg = new InboundMessage(messageType);
    inboundMsg.addPart(MessagePart.FROM, msgFrom);
    inboundMsg.addPart(MessagePart.TO, msgTo);
    inboundMsg.addPart(MessagePart.HEADER, msgHeader);
    inboundMsg.addPart(MessagePart.SUBJECT, msgSubject);
    
    return inboundMsg;
  }

  private static Map<String, String> putHeadersInMap(Enumeration<Header> allHeaders) {
    // Lookups ignore case; when a name repeats, such as Received, only the last value is kept.
    Map<String, String> map = new CaseInsensitiveMap<String>();
    
    while (allHeaders.hasMoreElements()) {
      Header temp = allHeaders.nextElement();
      map.put(temp.getName(), temp.getValue());
    }
    return map;
  }

  /**
   * Closes without throwing and logs failures, so it can be called from finally blocks without
   * hiding the original exception; a null store is ignored.
   */
  private void closeSafe(Store store) {
    if (store == null) return;
    
    try {
      store.close();
    } catch (Exception ex) {
      logger.error("Email poller Store close failed", ex);
    }
  }
}
