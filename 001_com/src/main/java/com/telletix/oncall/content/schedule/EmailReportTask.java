package com.telletix.oncall.content.schedule;

import com.telletix.oncall.common.EmailSenderInterface;
import com.telletix.oncall.content.ContentProviderService;
import com.telletix.oncall.content.ReportService;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.UserContactType;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.UserLogic;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This worker is responsible for generating reports and sending notifications. If the content has never been updated
 * the content jar will be updated before generating notifications.
 */
@Component(value = "reportWorker")
public class EmailReportTask {

	private static final Logger logger = LoggerFactory
			.getLogger(EmailReportTask.class);

	@Autowired
	UserLogic userLogic;

	@Autowired
	GroupLogic groupLogic;

	@Autowired
	ReportService reportService;

	@Autowired
	ContentProviderService contentService;

	@Autowired
	@Qualifier("contentWorker")
	private ContentJarUpdateTask contentTask;

	/**
	 * Content is refreshed before any report is rendered. Admin reports go out before group
	 * reports.
	 */
	public void run() {
		updateContent();
		sendAdminReports();
		sendGroupReports();
	}

	/**
	 * Updates the report service with the latest thwack feed content.
	 */
	private void updateContent() {
		//content has never been updated, so fetch it first
		if (reportService.getLastUpdate() == null) {
			// Failures here are swallowed, so the feed update and report sending below still run.
			contentTask.run();
		}

		logger.debug("Updating thwack feed content.");
		// Runs on every call, whether or not the content jar was just fetched.
		reportService.updateFeedContent(reportService.getDefaultBucket());
	}

	/**
	 * Sends the weekly reports to all qualifying administrators.
	 */
	private void sendAdminReports()  {
		int msgCount = 0;
		for (User user : userLogic.getAllAdmins()) {
			try {
				// Sets up this user's context immediately before rendering, so the report is built
				// from this user's data.
				reportService.setupAdminReportContext(user.getId());
				String report = reportService.getReport(user.getId(),
						ReportService.ReportTemplate.ADMIN);

				if (sendReport(user, report)) {
					msgCount++;
				}
			} catch (IllegalArgumentException e) {
				logger.warn("Unable to send weekly admin report to user=" + user.getId() + " name="+user.getFullName()+e); 
				logger.debug("", e);
			}catch (Exception e) {
				logger.warn("Unable to send weekly admin report to user=" + user.getId() + " name="+user.getFullName(), e);
			}
		}
		logger.info("Sent " + msgCount + " admin emails.");
	}

	/**
	 * Sends the weekly reports to all qualifying group users.
	 */
	private void sendGroupReports() {
		int msgCount = 0;
		for (Group group : groupLogic.listAll()) {
			// A user in several groups receives one report per group.
			for (User user : group.getUsers()) {
				// Null members and deleted users are skipped here. The admin loop has no such
				// filter.
				if ((user == null) || user.isDeleted()) {
					continue;
				}
				try {
					reportService.setupGroupReportContext(user.getId(), group.getId());
					String report = reportService.getReport(user.getId(), ReportService.ReportTemplate.GROUP);
					
					if (sendReport(user, report)) {
						msgCount++;
					}
				} catch (Exception e) {
					logger.warn("Unable to send weekly group report to user=" + user.getId() + " name="+user.getFullName(), e);
				}
			}
		}
		logger.info("Sent " + msgCount + " group user emails.");
	}

	/**
	 * Sends the given HTML report to the first validated email of the given user that accepts it.
	 * 
	 * @param user Target user
	 * @param report HTML report
	 * @return True if successful, otherwise false.
	 * @throws LogicException Error resolving user's notification preferences.
	 */
	private boolean sendReport(User user, String report) throws LogicException {
		List<UserNotificationPref> notificationPreferences = userLogic.getNotificationPrefs(user.getId());
		// Only validated EMAIL preferences are tried, in list order. The first accepted send ends
		// the loop.
		for (UserNotificationPref notificationPref : notificationPreferences) {
			if (!UserContactType.EMAIL.equals(notificationPref.getType())
					|| !notificationPref.isValidated()) {
				continue;
			}

			String email = notificationPref.getValue();
			try {
				logger.debug("Attaching images to email for user=" + user.getFullName() + " email="+email);
				// Attachments are rebuilt for every address tried.
				EmailSenderInterface.Attachment[] images = contentService.getImageAttachments(reportService.getDefaultBucket(), reportService.getUserPhotoIds());
				if (reportService.emailReport(email, report, images)) {
					return true;
				}
			} catch (Exception e) {
				logger.warn("Failed to send an email to user="+user.getFullName()+" id="+user.getId()+" using email="+email,e);
			}
		}
		// Also returned when the user has no validated email, so msgCount counts only delivered
		// reports.
		return false;
	}
}
