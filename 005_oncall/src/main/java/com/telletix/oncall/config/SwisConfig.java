/*
 * Spring configuration that exposes a single InformationService bean over a QueryProcessor. The
 * processor's EndpointInfo maps provider names to two data providers: a metadata provider and a
 * PostgreSQL provider that uses the injected DataSource. It also carries a list of schema resource
 * paths. The processor and endpoint info come from private helper methods rather than beans, so
 * informationService is the only place they are built. The application context, captured through
 * ApplicationContextAware, is handed on to EndpointInfo.
 */
package com.telletix.oncall.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import telletix.data.query.IDataProvider;
import telletix.data.query.processor.EndpointInfo;
import telletix.data.query.processor.QueryProcessor;
import telletix.informationservice.providers.metadata.MetadataProvider;
import telletix.informationservice.providers.postgresql.PostgreSqlDataProvider;
import telletix.informationservice.service.InformationService;

@Configuration
public class SwisConfig implements ApplicationContextAware {
	@Autowired
	private DataSource dataSource;
	
	/**
	 * endpointInfo passes this field along, so it relies on Spring having called
	 * setApplicationContext before informationService runs.
	 */
	private ApplicationContext applicationContext;
	
	@Bean
	public InformationService informationService() {
		InformationService service = new InformationService(queryProcessor());
		return service;
	}

	private QueryProcessor queryProcessor() {
		QueryProcessor processor = new QueryProcessor(endpointInfo());
		return processor;
	}

	private EndpointInfo endpointInfo() {
		Map<String, IDataProvider> providers = new HashMap<String, IDataProvider>();
		MetadataProvider metadataProvider = new MetadataProvider();
		// Providers are registered under fixed names, and renaming a key changes the name
		// EndpointInfo receives for that provider.
		providers.put("metadata", metadataProvider);
		PostgreSqlDataProvider sqlProvider = new PostgreSqlDataProvider();
		// The PostgreSQL provider gets the container's DataSource here; if this line were dropped,
		// it would have no DataSource set.
		sqlProvider.setDataSource(dataSource);
		providers.put("ocam", sqlProvider);
		EndpointInfo info = new EndpointInfo(providers, 
				schemaDirectories(), systemSchemas());
		info.setApplicationContext(applicationContext);
		return info;
	}

	/**
	 * Returns an empty list, so no extra schema directories are passed and only the paths from
	 * systemSchemas are given.
	 */
	private List<String> schemaDirectories() {
		List<String> directories = new ArrayList<String>();
		return directories;
	}

	/**
	 * Schema resource paths handed to EndpointInfo in this order: System, Metadata, then
	 * AlertManager.
	 */
	private List<String> systemSchemas() {
		List<String> schemas = new ArrayList<String>();
		schemas.add("/schemas/System.xml");
		schemas.add("/schemas/Metadata.xml");
		schemas.add("/schemas/AlertManager.xml");
		return schemas;
	}


	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

}
