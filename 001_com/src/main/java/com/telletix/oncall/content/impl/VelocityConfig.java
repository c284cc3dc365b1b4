/*
 * Spring configuration that registers two beans: a VelocityEngine named ReportEngine, created as a
 * VelocityEngineInit, and a new VelocityContext.
 */
package com.telletix.oncall.content.impl;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VelocityConfig {
	/**
	 * Spring calls init on the created engine before handing it to dependents.
	 */
	@Bean (initMethod = "init", name = "ReportEngine")
	public VelocityEngine velocity() {
		return new VelocityEngineInit();
	}

	@Bean
	public VelocityContext velocityContext() {
		return new VelocityContext();
	}
}
