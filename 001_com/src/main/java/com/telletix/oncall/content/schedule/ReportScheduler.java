/*
 * Runs two cron jobs while the production profile is active: a daily content jar update and a
 * weekly email report run. Each job logs its start and finish time. On Saturdays the update starts
 * at 23:40 and the reports at 23:50, so reports normally use content fetched shortly before.
 */
package com.telletix.oncall.content.schedule;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Outside the production profile this bean is not created, so neither job is scheduled.
 */
@Profile(value = "production")
@Service
public class ReportScheduler {
		
	private static final Logger logger = LoggerFactory
			.getLogger(ReportScheduler.class);
	
	@Autowired
	@Qualifier("reportWorker")
	private EmailReportTask reportTask;
	
	@Autowired
	@Qualifier("contentWorker")
	private ContentJarUpdateTask contentTask;
	
	@Scheduled(cron = "0 50 23 * * SAT")
	public void generateReports() {
		logger.info("Generating email reports - " + new Date(System.currentTimeMillis()));
		reportTask.run();
		logger.info("Finished generating email reports - " + new Date(System.currentTimeMillis()));
	}
	
	@Scheduled(cron = "0 40 23 * * *")
	public void updateContent() {
		logger.info("Updating content jar - " + new Date(System.currentTimeMillis()));
		contentTask.run();
		logger.info("Finished updating content jar - " + new Date(System.currentTimeMillis()));
	}
	
}
