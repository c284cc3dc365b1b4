/*
 * Authenticates a login by first loading the local user record, then checking the password either
 * against Active Directory for AD accounts or against the locally stored encoded password. During
 * authenticate, the loaded JpaUserDetails is parked in a thread-local. The inner
 * DaoAuthenticationProvider's user lookup and the AD context mapper both return that same object
 * rather than looking the user up again. init must have run before authenticate or supports, since
 * both use the DAO provider it builds.
 */
package com.telletix.oncall.logic.ldap;

import com.telletix.oncall.common.Setting;
import com.telletix.oncall.config.JpaUserDetails;
import com.telletix.oncall.db.entity.AccountType;
import com.telletix.oncall.logic.SettingsLogic;

import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.StandardPasswordEncoder;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;
import org.springframework.stereotype.Component;

@Component
public class OncallAuthenticationProviderWrapper implements AuthenticationProvider {
	
	private static final Logger logger = LoggerFactory.getLogger(OncallAuthenticationProviderWrapper.class);
	
	@Autowired
	private SettingsLogic settingLogic;
	/**
	 * Real lookup of the local user; its result is cast to JpaUserDetails, so it must return that
	 * type.
	 */
	@Autowired
	private UserDetailsService jpaUserDetailService;

	private DaoAuthenticationProvider dap;
	
	/**
	 * Holds the user loaded in authenticate for the current thread only, so concurrent logins on
	 * different threads do not see each other's user.
	 */
	private final ThreadLocal<JpaUserDetails> tlsJpaUserDetails = new ThreadLocal<JpaUserDetails>();
	
	/**
	 * Ignores the requested username and hands back the user already loaded by authenticate;
	 * outside that call it finds nothing and throws UsernameNotFoundException.
	 */
	private UserDetailsService threadLocalUserDetailService = new UserDetailsService() {

		@Override
		public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
			JpaUserDetails userDetails = tlsJpaUserDetails.get();
			
			if (userDetails == null) {
				throw new UsernameNotFoundException(username);
			}
			
			return userDetails;
		}
		
	};
	
	/**
	 * Returns the local JpaUserDetails as the principal after attaching whatever LDAP details
	 * could be mapped, so AD logins end up with the same user object as DAO logins.
	 */
	private final UserDetailsContextMapper threadLocalUserDetailsContextMapper = new UserDetailsContextMapper() {
		private final UserDetailsContextMapper ldapUserDetailsMapper = new LdapUserDetailsMapper();

		@Override
		public UserDetails mapUserFromContext(DirContextOperations ctx, String username,
				Collection<? extends GrantedAuthority> authorities) {
			UserDetails ldapUserDetails = null;
			
			try {
				ldapUserDetails = ldapUserDetailsMapper.mapUserFromContext(ctx, username, authorities);
			} catch (Exception ignore) {
				// mapping errors are ignored; the user is then returned without LDAP details
			}
			
			JpaUserDetails userDetails = tlsJpaUserDetails.get();
			userDetails.setLdapUserDetails(ldapUserDetails);
			return userDetails;
		}

		@Override
		public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
			throw new UnsupportedOperationException("Not supported.");
		}		
	};
	
	public OncallAuthenticationProviderWrapper() {}
	
	/**
	 * Logs and returns false instead of throwing when the DAO provider fails its property check.
	 */
	@PostConstruct
	public boolean init() {
		StandardPasswordEncoder encoder = new StandardPasswordEncoder();
		
		dap = new DaoAuthenticationProvider();
		dap.setUserDetailsService(this.threadLocalUserDetailService);
		dap.setPasswordEncoder(encoder);
		
		try {
			dap.afterPropertiesSet();
		} catch (Exception e) {
			logger.error("Exception setting up DAO authenticator provider with message: " + e.getMessage(), e);
			return false;
		}
		
		return true;
	}
	
	@PreDestroy
	public void disconnect() {
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		// The formatted name drives the JPA lookup and the AD bind; the DAO path below passes the
		// original token unchanged, which works because the thread-local service ignores the name.
		String userName = ActiveDirectoryAuthenticationProvider.formatSamAccoutnName(authentication.getName());
		JpaUserDetails userDetails = (JpaUserDetails)jpaUserDetailService.loadUserByUsername(userName);
		
		try {
			tlsJpaUserDetails.set(userDetails);
			
			if (userDetails.getAccountType() == AccountType.AD) {
				String domain = this.settingLogic.getStringValue(Setting.AD_DOMAIN);
				String url = (this.settingLogic.getBoolValue(Setting.AD_SERVER_SECURE) ? "ldaps://" : "ldap://")
						+ this.settingLogic.getStringValue(Setting.AD_SERVER) + ":" + this.settingLogic.getStringValue(Setting.AD_SERVER_PORT);
				
				ActiveDirectoryAuthenticationProvider adProvider = new ActiveDirectoryAuthenticationProvider(domain, url);
				adProvider.setConvertSubErrorCodesToExceptions(true);
				adProvider.setUserDetailsContextMapper(threadLocalUserDetailsContextMapper);
				// The bind uses the cut name too, so "CORP\jdoe" binds as jdoe@domain.
				Authentication result = adProvider.authenticate(
						new UsernamePasswordAuthenticationToken(userName, authentication.getCredentials()));
				return result;
			} else {
				return dap.authenticate(authentication);
			}
		} finally {
			// Cleared in finally so a pooled thread does not carry this user into a later request,
			// also when authentication throws.
			tlsJpaUserDetails.remove();
		}
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Relies on init having set dap; otherwise a throwaway AD provider built from the current
		// settings is asked.
		if (this.dap.supports(authentication)) return true;
		
		String domain = this.settingLogic.getStringValue(Setting.AD_DOMAIN);
		String url = "ldap://" + this.settingLogic.getStringValue(Setting.AD_SERVER);
		ActiveDirectoryAuthenticationProvider adProvider = new ActiveDirectoryAuthenticationProvider(domain, url);
		if (adProvider.supports(authentication)) return true;
		
		return false;
	}
	
	
}
