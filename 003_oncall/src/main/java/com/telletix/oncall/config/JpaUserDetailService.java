/*
 * Resolves a login name to a JpaUserDetails principal through UserRepository.findByName, raising
 * UsernameNotFoundException with the given name when no user matches.
 */
package com.telletix.oncall.config;

import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.repository.UserRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loads the login principal of a user by its exact login name. Deleted and disabled users are
 * found too; their principal reports them as disabled.
 */
@Service("jpaUserDetailService")
public class JpaUserDetailService implements UserDetailsService {

	@Autowired
	private UserRepository userRepository;

	/**
	 * The read-only transaction keeps the persistence context open while JpaUserDetails reads the
	 * user's roles, which its constructor needs loaded.
	 */
	@Override
	@Transactional(readOnly = true)
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		User user = userRepository.findByName(username);
		// Spring Security expects an exception here rather than a null principal.
		if (user == null) {
			throw new UsernameNotFoundException(username);
		}
		return new JpaUserDetails(user);
	}
}
