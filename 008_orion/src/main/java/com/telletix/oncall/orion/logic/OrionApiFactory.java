/*
 * Builds an OrionApi client for a given config. Each call creates a new SwisOrionApi and passes it
 * the Spring application context, so callers never share an instance.
 */
package com.telletix.oncall.orion.logic;

import com.telletix.oncall.orion.data.OrionConfig;
import com.telletix.oncall.orion.logic.impl.SwisOrionApi;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class OrionApiFactory {

	@Autowired
	private ApplicationContext applicationContext;

	public OrionApi createInstance(OrionConfig config) throws Exception {
		return new SwisOrionApi(config, applicationContext);
	}

}
