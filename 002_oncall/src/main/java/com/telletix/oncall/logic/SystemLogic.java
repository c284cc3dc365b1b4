package com.telletix.oncall.logic;

import com.telletix.oncall.common.RunnableWithException;
import com.telletix.oncall.common.data.LockName;
import com.telletix.oncall.db.entity.xml.Eula;
import com.telletix.oncall.logic.process.BackgroundProcessExceptionHandler;
import com.telletix.oncall.logic.process.BackgroundProcessStatusHolder;

import java.util.Map;

import org.joda.time.DateTimeZone;

/**
 * Interface of the core system methods
 */
public interface SystemLogic {

	/**
	 * Returns URL of this OnCall server.
	 * @return URL of this instance of OnCall
	 */
	public String determineSelfUrl();

	/**
	 * get the logged on user id, the user should be logged on
	 * @return id of the logged on user
	 */
	public long getLoggedOnUserId();

	/**
	 * get the time zone of the logged on user
	 * @return the time zone of the logged on user, null if such time zone doesn't exists or error occured
	 */
	public DateTimeZone getLoggedOnUserTimeZone();

	/**
	 * get mapping of java timezone names to readable names for all supported JODA time zones
	 * @return the timezone mapping
	 */
	public Map<String, String> getLoggedOnUserTimeZones();

	/**
	 * the loggedon user time zone, for unknown or invalid time zones the default system time zone is returned
	 */
	public DateTimeZone getLoggedOnUserTimeZoneSafe();

	/**
	 * allocate new process id (unique for whole server session)
	 * @return the allocated process id
	 */
	String allocateBackgroundProcessId();

	/**
	 * get status of currently running or last run instance of the background process
	 * @param processId the id of the background process for which the status should be returned
	 * @return the status of the instance or null if process doesn't exists or execution didn't start yet
	 */
	public BackgroundProcessStatusHolder getBackgroundProcessStatus(String processId);

	/**
	 * execute new background process (only single instance per processId), please note that caller is responsible
	 * to keep the process id unique and notify the End User (GUI) about the processId
	 * @param statusHolder the status holder of the process (its id can be allocated using {@link #allocateBackgroundProcessId()})
	 * @param inTransaction true if the task should run in a transaction; it runs on the background pool either way
	 * @param task the target operation to execute, caution: runnable shouldn't use the statusHolder
	 * @param exceptionHandler the instance of the exception handler of given operation
	 * @return the result of starting or finishing the background process
	 */
	public String executeBackgroundProcess(BackgroundProcessStatusHolder statusHolder, boolean inTransaction, RunnableWithException task, BackgroundProcessExceptionHandler exceptionHandler);

	/**
	 * gets the current EULA and check if the logged on user has accepted it
	 * @return EULA
	 */
	public Eula getCurrentEula();

	/**
	 * try to lock objects of given type to this session, it uses application layer locking which fully works for
	 * single web server multiple user scenarios but can be used (with thinking) for other scenarios
	 * the method is blocking, so it waits until it acquires the lock(s)
	 * @param locks IDs of locks to lock
	 */
	public void lock(LockName... locks);

	/**
	 * gets the system version
	 */
	public String getVersion();

	/**
	 * loads the version from resources.
	 */
	public String loadVersion();

}
