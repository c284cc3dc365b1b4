/*
 * Turns a stored user into a Spring Security principal that holds only copied values. The
 * constructor takes everything the login needs out of the entity, and the getters return those
 * copies. The directory details are the only part set after construction, through
 * setLdapUserDetails.
 */
package com.telletix.oncall.config;

import com.telletix.oncall.db.entity.AccountType;
import com.telletix.oncall.db.entity.Role;
import com.telletix.oncall.db.entity.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The logged-on principal, built from a stored User. The password is the stored hash and the
 * authorities are the names of the user's roles. A deleted user counts as disabled. AD logins also
 * carry the details read from the directory.
 */
public class JpaUserDetails implements UserDetails {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final String username;
	private final String password;
	/**
	 * Wrapped as unmodifiable, so callers of getAuthorities cannot change the granted roles.
	 */
	private final Collection<GrantedAuthority> authorities;
	private final boolean enabled;
	private final String timezoneId;
	private final AccountType accountType;
	/**
	 * The only mutable field; it stays null unless setLdapUserDetails is called.
	 */
	private UserDetails ldapUserDetails;

	/**
	 * Copies what the login needs from the user, so the principal holds no entity. The roles must
	 * be loaded.
	 */
	public JpaUserDetails(User user) {
		this.id = user.getId();
		this.username = user.getName();
		this.password = user.getPasswordHash();
		List<GrantedAuthority> roleNames = new ArrayList<GrantedAuthority>();
		// Each role name becomes an authority verbatim, with no prefix added; two roles with the
		// same name give two equal authorities.
		for (Role role : user.getRoles()) {
			roleNames.add(new SimpleGrantedAuthority(role.getName()));
		}
		this.authorities = Collections.unmodifiableList(roleNames);
		this.enabled = user.isEnabled() && !user.isDeleted();
		this.timezoneId = user.getTimeZone();
		this.accountType = user.getAccountType();
	}

	public long getId() {
		return id;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public AccountType getAccountType() {
		return accountType;
	}

	public void setLdapUserDetails(UserDetails ldapUserDetails) {
		this.ldapUserDetails = ldapUserDetails;
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return authorities;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getUsername() {
		return username;
	}

	/**
	 * Expiry, locking and credential expiry are never reported, so isEnabled is the only flag that
	 * can refuse the account.
	 */
	@Override
	public boolean isAccountNonExpired() {
		return true;
	}

	@Override
	public boolean isAccountNonLocked() {
		return true;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}
}
