/*
 * Exposes role-guarded utility calls through Spring Security method annotations: time zones, an
 * admin email-server verification test, background process polling, and the EULA. The email test
 * takes two calls in order. startEmailTest launches a verification and returns its id plus
 * localized step names. The client then polls getEmailTestStatus with that id, reading
 * TestCompleted to learn when the run has finished. getProcessStatus is likewise a lookup by
 * process id against SystemLogic, and all localized text comes from the injected MessageSource in
 * the locale of the current thread.
 */
package com.telletix.oncall.swis.verbs;

import com.google.common.base.Throwables;
import com.telletix.oncall.common.data.EmailVerificationStatus;
import com.telletix.oncall.db.entity.xml.Eula;
import com.telletix.oncall.logic.EmailVerificationLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.process.BackgroundProcessPostprocessor;
import com.telletix.oncall.logic.process.BackgroundProcessStatusHolder;
import com.telletix.oncall.swis.vo.EmailStartTestVO;
import com.telletix.oncall.swis.vo.EmailTestStatusVO;
import com.telletix.oncall.swis.vo.EmailVerificationStepVO;
import com.telletix.oncall.swis.vo.EulaVO;
import com.telletix.oncall.swis.vo.ProcessStatusVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class UtilityService {

	@Autowired private UserLogic userLogic;
	@Autowired private EmailVerificationLogic emailLogic;
	@Autowired private MessageSource messages;
	@Autowired private SystemLogic systemLogic;

	@PreAuthorize("isAuthenticated()")
	public Map<String, String> getTimeZones() throws Exception {
		return systemLogic.getLoggedOnUserTimeZones();
	}

	@PreAuthorize("hasRole('ROLE_ADMIN')")
	public EmailStartTestVO startEmailTest() {
		EmailStartTestVO vo = new EmailStartTestVO();
		// The id returned by startVerification is the key the client must pass back to
		// getEmailTestStatus.
		vo.Id = emailLogic.startVerification();

		Locale locale = LocaleContextHolder.getLocale();

		String step1 = messages.getMessage("email_verification_step.contact_mail_server", null, locale);
		String step2 = messages.getMessage("email_verification_step.login_mail_server", null, locale);
		String step3 = messages.getMessage("email_verification_step.check_existing_mail", null, locale);
		String step4 = messages.getMessage("email_verification_step.contact_smtp_server", null, locale);
		String step5 = messages.getMessage("email_verification_step.test_send_message", null, locale);

		// The five names go out in this fixed order and are resolved once at start, so the client
		// can list the steps before any status is polled.
		vo.StepNames = new String[] { step1, step2, step3, step4, step5 };
		return vo;
	}

	@PreAuthorize("hasRole('ROLE_ADMIN')")
	public EmailTestStatusVO getEmailTestStatus(long id) throws LogicException {
		EmailVerificationStatus status = emailLogic.getStatus(id);
		// An unknown id yields ENTITY_NOT_FOUND instead of an empty status object.
		if (status == null)
			throw new LogicException(LogicExceptionCause.ENTITY_NOT_FOUND);
		
		EmailTestStatusVO vo = new EmailTestStatusVO();
		// TestCompleted keeps its false default unless the status reports finished, so a status
		// that carries an exception but is not finished still reports false.
		if (status.isFinished())
			vo.TestCompleted = true;

		Locale locale = LocaleContextHolder.getLocale();
		
		if (status.hasException()) {
			Exception e = status.getException();

			// The title defaults to the raw exception message. The two recognised cause codes
			// replace it with localized text, and only the existing-messages case moves the raw
			// message into the detail.
			String errorTitle = e.getMessage();
			String errorDetail = null;
			if (e instanceof LogicException) {
				LogicExceptionCause cause = ((LogicException) e).getCauseCode();
				if (cause == LogicExceptionCause.EMAIL_VALIDATION_EXISTING_MESSAGES_FOUND) {
					errorTitle = messages.getMessage("email_verification_error.existing_messages_found", null, locale);
					errorDetail = e.getMessage();
				}
				else if (cause == LogicExceptionCause.EMAIL_VALIDATION_TEST_MESSAGE_NOT_FOUND) {
					errorTitle = messages.getMessage("email_verification_error.test_message_not_found", null, locale);
				}
			}

			// The detail falls back in order: the explicit detail, then the server response
			// recorded in the status, then the full stack trace. When an exception exists,
			// ErrorDetails therefore always ends up with text.
			if (!StringUtils.hasText(errorDetail))
				errorDetail = status.getResponse();
			if (!StringUtils.hasText(errorDetail))
				errorDetail = Throwables.getStackTraceAsString(e);

			vo.ErrorDetails = errorDetail;
			vo.ErrorTitle = errorTitle;
		}

		List<EmailVerificationStepVO> stepVOs = new ArrayList<EmailVerificationStepVO>();

		// The array holds only the steps recorded in the status, in its order, each named through
		// its type's message key in the request locale.
		for (EmailVerificationStatus.Step step : status.getSteps()) {
			String messageKey = step.getType().getMessageKey();
			EmailVerificationStepVO stepVO = new EmailVerificationStepVO();
			stepVO.StepName = messages.getMessage(messageKey, null, locale);
			stepVO.StepPassed = step.didPass();

			stepVOs.add(stepVO);
		}

		vo.EmailVerificationSteps = stepVOs.toArray(new EmailVerificationStepVO[stepVOs.size()]);
		return vo;
	}

	@PreAuthorize("isAuthenticated()")
        public ProcessStatusVO getProcessStatus(String processId) {
		// A null id and an unknown process both return null instead of throwing, so callers must
		// treat null as no such process.
		if (processId == null)
			return null;
		
		BackgroundProcessStatusHolder processStatus = systemLogic.getBackgroundProcessStatus(processId);
		if (processStatus == null)
			return null;

		BackgroundProcessPostprocessor postprocessor = null;
		Object postprocessorObj = processStatus.getPostprocessor();
		// A postprocessor object of any other type is passed on as null.
		if (postprocessorObj instanceof BackgroundProcessPostprocessor)
			postprocessor = (BackgroundProcessPostprocessor) postprocessorObj;

		return new ProcessStatusVO(processStatus.getProcessStatus(), postprocessor);
        }
	
	@PreAuthorize("isAuthenticated()")
	public EulaVO getCurrentEula() { 
	    Eula e = systemLogic.getCurrentEula();
	    return new EulaVO(e);
        }
	
	@PreAuthorize("isAuthenticated()")
	public void acceptEulaVersion(String version) { 
	    // The version string is passed through unchanged; this method does not compare it with
	    // getCurrentEula.
	    userLogic.setAcceptedEulaVersion(version);
        }
}
