package com.telletix.oncall.logic.db;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Schedule database related tasks.
 */
@Service
public class DatabaseScheduler 
{
	private static final Logger logger = LoggerFactory.getLogger(DatabaseScheduler.class);
	
	@Autowired
	@Qualifier("expirationWorker")
	private DataExpirationTask dataExpirationTask; 
	
	/**
	 * Runs the data expiration task at 10pm daily. The time can be changed by changing the cron expression.
	 */
	@Scheduled(cron="0 0 22 * * *")
	public void doSchedule()
	{
		logger.info("Expiring data via scheduled cron");
		
		dataExpirationTask.run();
	}
}
