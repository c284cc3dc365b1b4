/*
 * Sets up a Velocity engine that loads templates from the classpath and reads them as UTF-8. The
 * no-argument init() supplies these properties itself, so calling init() is all the bean needs.
 */
package com.telletix.oncall.content.impl;

import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;

/**
 * The "ReportEngine": a Velocity engine that loads the report templates (adminreport.vm,
 * groupreport.vm) from the classpath. Spring calls init once the bean is built.
 */
public class VelocityEngineInit extends VelocityEngine {

	@Override
	public void init() {
		Properties p = new Properties();
		p.setProperty("resource.loader", "class");
		p.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		p.setProperty("input.encoding", "UTF-8");
		// Every property has to be in place before the engine initialises.
		super.init(p);
	}
}
