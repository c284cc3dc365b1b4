/*
 * Unchecked exception whose message is looked up in a Spring MessageSource by key when it is
 * built, using either the thread's current locale from LocaleContextHolder or a locale the caller
 * passes, with optional format arguments.
 */
package com.telletix.oncall;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The lookup happens here, so a missing key makes getMessage throw NoSuchMessageException
	 * instead of this exception.
	 */
	public ServiceException(MessageSource messageSource, String messageKey) {
		super(messageSource.getMessage(messageKey, null, LocaleContextHolder.getLocale()));
	}

	public ServiceException(MessageSource messageSource, String messageKey, Object... args) {
		super(messageSource.getMessage(messageKey, args, LocaleContextHolder.getLocale()));
	}

	public ServiceException(MessageSource messageSource, Locale locale, String messageKey) {
		super(messageSource.getMessage(messageKey, null, locale));
	}

	public ServiceException(MessageSource messageSource, Locale locale, String messageKey, Object... args) {
		super(messageSource.getMessage(messageKey, args, locale));
	}
}
