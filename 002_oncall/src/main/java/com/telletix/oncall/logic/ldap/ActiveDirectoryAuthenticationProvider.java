/*
 * Wraps Spring Security's Active Directory provider so it can be used wherever an
 * AuthenticationProvider is expected and configured through setters. authenticate and supports
 * hand straight to the wrapped provider, and the two setters pass their settings on to it, so they
 * must be called before the first login to take effect.
 */
package com.telletix.oncall.logic.ldap;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * Checks a login against Active Directory. The bind and the user search are done by Spring
 * Security's ActiveDirectoryLdapAuthenticationProvider, which binds as name@domain; the mapper
 * given here turns the found entry into the principal.
 */
public class ActiveDirectoryAuthenticationProvider implements AuthenticationProvider {

	private final ActiveDirectoryLdapAuthenticationProvider provider;

	public ActiveDirectoryAuthenticationProvider(String domain, String url) {
		this.provider = new ActiveDirectoryLdapAuthenticationProvider(domain, url);
	}

	/**
	 * Turns a typed login into the account name users are stored under (the sAMAccountName): a
	 * leading "DOMAIN\" and a trailing "@domain" are cut off, so "CORP\jdoe", "jdoe@corp.example"
	 * and "jdoe" all give "jdoe". Null stays null.
	 */
	public static String formatSamAccoutnName(String name) {
		if (name == null) {
			return null;
		}

		String result = name;
		// Only the text after the first backslash is kept, so "A\B\jdoe" gives "B\jdoe".
		int backslash = result.indexOf('\\');
		if (backslash >= 0) {
			result = result.substring(backslash + 1);
		}
		// Runs after the backslash cut and uses the last @, so "j@doe@corp" gives "j@doe".
		int at = result.lastIndexOf('@');
		if (at >= 0) {
			result = result.substring(0, at);
		}
		return result;
	}

	/**
	 * When true, the wrapped provider turns Active Directory sub-error codes from a failed bind
	 * into specific exceptions instead of a generic bad-credentials failure.
	 */
	public void setConvertSubErrorCodesToExceptions(boolean convertSubErrorCodesToExceptions) {
		this.provider.setConvertSubErrorCodesToExceptions(convertSubErrorCodesToExceptions);
	}

	public void setUserDetailsContextMapper(UserDetailsContextMapper userDetailsContextMapper) {
		this.provider.setUserDetailsContextMapper(userDetailsContextMapper);
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		return this.provider.authenticate(authentication);
	}

	@Override
	public boolean supports(Class<?> authentication) {
		return this.provider.supports(authentication);
	}
}
