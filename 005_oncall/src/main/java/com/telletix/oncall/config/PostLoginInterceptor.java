/*
 * Runs before every handler it is mapped to. It first passes the request's server name, port,
 * context path and secure flag to a static method of SystemLogicImpl, then calls the
 * password-expiry check. It always returns true, so the handler always runs after it.
 */
package com.telletix.oncall.config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.impl.SystemLogicImpl;

/**
 * Runs the steps that follow a login on each authenticated request: it keeps the request's
 * address for work done outside a request, and enforces the password expiry (which also clears
 * the failed-login count).
 */
public class PostLoginInterceptor extends HandlerInterceptorAdapter {

	@Autowired
	private UserLogic userLogic;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		SystemLogicImpl.storeHttpRequestInfo(request.getServerName(), request.getServerPort(), request.getContextPath(), request.isSecure());
		userLogic.getAndEnforcePasswordExpireDays();
		return true;
	}
}
