/*
 * Listens to every application event and acts on two of them. A refresh of the root context runs
 * the default-data setup and then starts email polling. Each bad-credentials login failure passes
 * the name that was entered to the fail counter. Every other event falls through with no effect.
 */
package com.telletix.oncall.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.stereotype.Component;

import com.telletix.oncall.common.EmailPoller;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.UserLogic;

/**
 * Runs the start-up steps once the root context is up, and counts failed logins for the
 * account lockout.
 */
@Component
public class OncallStartup implements ApplicationListener<ApplicationEvent> {

	@Autowired
	private UserLogic userLogic;
	@Autowired
	private GroupLogic groupLogic;
	@Autowired
	private SettingsLogic settingsLogic;
	@Autowired
	private SystemLogic systemLogic;
	@Autowired
	private EmailPoller emailPoller;

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof ContextRefreshedEvent) {
			// the servlet context's refresh reaches this root listener too
			if (((ContextRefreshedEvent) event).getApplicationContext().getParent() != null) return;
			// These steps run in this order on every refresh of the root context. Email polling
			// starts only after the defaults and the version calls have returned.
			userLogic.createDefaultRoles();
			userLogic.createDefaultUsers();
			groupLogic.createDefaultGroups();
			settingsLogic.storeDefaults();
			systemLogic.loadVersion();
			emailPoller.startEmailProcessing();
		} else if (event instanceof AuthenticationFailureBadCredentialsEvent) {
			// getName is the login name as it was typed, which need not belong to an existing
			// user.
			userLogic.incrementFailCount(((AuthenticationFailureBadCredentialsEvent) event).getAuthentication().getName());
		}
	}
}
