/*
 * Admin-only operations on alert sources that send each call to AlertSourceLogic or, for the ORION
 * type, to OrionConnector. Creation can be synchronous and return the new ID. It can also be
 * started as a background process: createOrionAlertSource validates the input, gets a process ID
 * from SystemLogic and returns a ProcessStatusVO. The inner postprocessor fills that VO with
 * localized step names and messages. Deletion walks the given IDs in one transaction and lets
 * AlertSourceLogic report which sources need Orion-side cleanup. Each of the service's own methods
 * requires ROLE_ADMIN through @PreAuthorize.
 */
package com.telletix.oncall.swis.verbs;

import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertSourceType;
import com.telletix.oncall.logic.AlertSourceLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.process.BackgroundProcessPostprocessor;
import com.telletix.oncall.logic.process.BackgroundProcessStatus;
import com.telletix.oncall.logic.process.BackgroundProcessStatusHolder;
import com.telletix.oncall.logic.process.BackgroundProcessStep;
import com.telletix.oncall.logic.process.BackgroundProcessStepState;
import com.telletix.oncall.orion.logic.OrionConnector;
import com.telletix.oncall.swis.vo.AlertSourceVO;
import com.telletix.oncall.swis.vo.ProcessStatusVO;
import com.telletix.oncall.swis.vo.ProcessStepStatusVO;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class AlertSourceService {
	@Autowired
	private AlertSourceLogic alertSourceLogic;
	@Autowired
	private OrionConnector orionConnector;
	@Autowired
	private SystemLogic systemLogic;
	@Autowired
	private MessageSource messageSource;

	/** Returns ID of created alert source */
	@PreAuthorize("hasRole('ROLE_ADMIN')")
	public long create(AlertSourceVO alertSource) throws LogicException {
		if (alertSource == null)
			throw new IllegalArgumentException("alertSource cannot be null");
		if (alertSource.type == null)
			throw new IllegalArgumentException("alertSource.type cannot be null");
		// ORION sources are created through OrionConnector with the admin credentials from the VO;
		// every other type is created directly, and its credentials are ignored.
		if (alertSource.type == AlertSourceType.ORION) {
			AlertSource result = orionConnector.createOrionAlertSource(
					alertSource.toAlertSource(), alertSource.adminUserName, alertSource.adminPassword);
			return result.getId();
		} else {
			AlertSource result = alertSourceLogic.createAlertSource(alertSource.toAlertSource());
			return result.getId();
		}
	}

	@PreAuthorize("hasRole('ROLE_ADMIN')")
	public boolean update(AlertSourceVO alertSource) throws LogicException {
		if (alertSource == null)
			throw new IllegalArgumentException("alertSource cannot be null");
		// Returns true on every normal return; failures come out as LogicException or other
		// exceptions.
		alertSourceLogic.updateAlertSource(alertSource.toAlertSource());
		return true;
	}

	/**
	 * Rolls back on LogicException as well as on the default unchecked exceptions, so a failure on
	 * any ID undoes the deletions of earlier IDs in the same call.
	 */
	@PreAuthorize("hasRole('ROLE_ADMIN')")
	@Transactional(rollbackFor=LogicException.class)
	public boolean delete(long[] ids, boolean deleteAlerts) throws LogicException {
		// A null array counts as nothing to delete and still reports success; an empty array gets
		// the same result through the empty loop.
		if (ids == null)
			return true;
		for (long id : ids) {
			AlertSourceType specialType =
				alertSourceLogic.deleteAlertSource(id, deleteAlerts);
			// A non-null type means extra cleanup is needed. ORION is the only such type handled;
			// any other type throws IllegalStateException, which also rolls back the transaction.
			if (specialType != null) {
				if (specialType == AlertSourceType.ORION) {
					orionConnector.deleteOrionAlertSource(id);
				} else {
					throw new IllegalStateException("Internal error: invalid specialType: " + specialType);
				}
			}
		}
		return true;
	}
	
	@PreAuthorize("hasRole('ROLE_ADMIN')")
	public ProcessStatusVO createOrionAlertSource(AlertSourceVO alertSource) throws LogicException
	{
		if (alertSource == null)
			throw new IllegalArgumentException("alertSource cannot be null");

		String adminUserName = alertSource.adminUserName;
		String adminPassword = alertSource.adminPassword;
		AlertSource alertSrc = alertSource.toAlertSource();
		
		// Both credentials must be non-null; otherwise the else branch rejects the call before any
		// URL or name checks or any process ID is allocated.
		if (adminUserName != null && adminPassword != null) {
			// hasText fails on null, empty and whitespace-only strings.
			if (!StringUtils.hasText(alertSrc.getUrl())) {
				throw new IllegalArgumentException("alertSource.url is required");
			}
			if (!StringUtils.hasText(alertSrc.getName())) {
				throw new IllegalArgumentException("alertSource.name is required");
			}			
			
			// The same postprocessor instance is attached to the status holder and passed to the
			// returned VO.
			BackgroundProcessPostprocessor postprocessor = 
				new OrionAlertSrcBgProcessPostprocessor();
			String processId = systemLogic.allocateBackgroundProcessId();
			BackgroundProcessStatusHolder processStatus = new BackgroundProcessStatusHolder(processId);
			processStatus.setPostprocessor(postprocessor);
			
			// The VO is built from processStatus right after this call, so it reflects whatever
			// status the connector has set by then.
			orionConnector.createOrionAlertSourceBackground(
					alertSrc, adminUserName, adminPassword, processStatus);
			return new ProcessStatusVO(processStatus.getProcessStatus(), postprocessor);
		} else {
			throw new IllegalArgumentException("null admin credentials");
		}
	}
	
	/**
	 * Localizes each step of the background Orion setup. The step name, and the success message
	 * when a step is OK, come from keys that end with the step ID. A failed step gets a message
	 * chosen by its failure cause.
	 */
	protected class OrionAlertSrcBgProcessPostprocessor extends BackgroundProcessPostprocessor {
		/**
		 * Process-level status is left exactly as the VO was built.
		 */
		@Override
		public void postprocessProcessStatus(BackgroundProcessStatus status,
				ProcessStatusVO vo) {
		}

		@Override
		public void postprocessStepStatus(BackgroundProcessStep step,
				ProcessStepStatusVO vo, BackgroundProcessStatus status,
				ProcessStatusVO processStatusVO) {
			Locale locale = LocaleContextHolder.getLocale();
			// Keys are built by appending the step ID, so a step with ID X uses
			// orionAlertSrcInit.step.name.X and orionAlertSrcInit.step.successMsg.X.
			vo.name = messageSource.getMessage("orionAlertSrcInit.step.name."+step.getId(), null, locale);
			if (vo.state == BackgroundProcessStepState.OK)
				vo.message = messageSource.getMessage("orionAlertSrcInit.step.successMsg."+step.getId(), null, locale);
			if (vo.state == BackgroundProcessStepState.FAILED) {
				String message = null;
				Throwable stepException = null;
				// For a LogicException with a known code, only its cause, if any, becomes the
				// attached detail; the default case attaches the LogicException itself.
				if (step.getException() instanceof LogicException) {
					LogicException ex = (LogicException) step.getException(); 
					if (ex.getCause() != null) {
						stepException = ex.getCause();
					}
					
					switch (ex.getCauseCode()) {
					case ALERTSRC_NAME_NOT_UNIQUE:
						message = messageSource.getMessage("orionAlertSrcInit.error.nameNotUnique", new Object[]{ex.getStrParam()}, locale);
						break;
					case ORION_COMMUNICATION_ERROR:
						message = messageSource.getMessage("orionAlertSrcInit.error.ioError", null, locale);
						break;
					case ORION_INSTANCE_ALREADY_EXISTS:
						message = messageSource.getMessage("orionAlertSrcInit.error.alreadyConfigured", null, locale);
						break;
					case ORION_INVALID_URL:
						message = messageSource.getMessage("orionAlertSrcInit.error.invalidUrl", new Object[]{ex.getStrParam()}, locale);
						break;
					case ORION_INVALID_HOSTNAME:
						message = messageSource.getMessage("orionAlertSrcInit.error.invalidHostname", new Object[]{ex.getStrParam()}, locale);
						break;
					case ORION_CONNECT_FAILED:
						// This message takes two arguments: the exception's string parameter
						// followed by its long parameter.
						message = messageSource.getMessage("orionAlertSrcInit.error.connectFailed", new Object[]{ex.getStrParam(), ex.getLongParam()}, locale);
						break;
					case ORION_INVALID_CREDENTIALS:
						message = messageSource.getMessage("orionAlertSrcInit.error.invalidCredentials", null, locale);
						break;
					case ORION_NON_ADMIN_CREDENTIALS:
						message = messageSource.getMessage("orionAlertSrcInit.error.nonAdminCredentials", null, locale);
						break;
					case ORION_NOT_AN_ORION:
						message = messageSource.getMessage("orionAlertSrcInit.error.notAnOrion", null, locale);
						break;
					case ORION_UNSUPPORTED_VERSION:
						message = messageSource.getMessage("orionAlertSrcInit.error.unsupportedVersion", null, locale);
						break;
					// The variant that includes an address is used only when the exception carries
					// one.
					case ORION_NOT_PRIMARY: {
							String primaryInstanceAddress = ex.getStrParam();
							if (primaryInstanceAddress == null) {
								message = messageSource.getMessage("orionAlertSrcInit.error.notPrimary", null, locale);
							} else {
								message = messageSource.getMessage("orionAlertSrcInit.error.notPrimaryAddr", new Object[]{primaryInstanceAddress}, locale);
							}
							break;
						}
					// Shows the same text as unknown codes but, unlike the default case, does not
					// attach the LogicException itself.
					case ORION_INIT_FAILED:
						message = messageSource.getMessage("orionAlertSrcInit.error.unexpectedError", null, locale);
						break;
					default:
						message = messageSource.getMessage("orionAlertSrcInit.error.unexpectedError", null, locale);
						stepException = ex;
					}					
				} else {
					// A failure that is not a LogicException gets the generic message, plus the
					// exception as detail when the step has one.
					message = messageSource.getMessage("orionAlertSrcInit.error.unexpectedError", null, locale);
					stepException = step.getException();					
				}
				vo.message = message;
				// Detail text is set only when an exception was chosen; otherwise vo.exception is
				// left unchanged.
				if (stepException != null) {
					vo.exception = exceptionToString(stepException);
				}
			}
		}
	}
	
	@PreAuthorize("hasRole('ROLE_ADMIN')")
    public void moveAfter(long id, long topId) throws LogicException {
        // Delegates the reordering without checking id or topId here.
        alertSourceLogic.moveAfter(id, topId);
    }
}
