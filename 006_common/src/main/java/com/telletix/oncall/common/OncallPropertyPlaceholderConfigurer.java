/*
 * Spring placeholder configurer that reads its properties from the location in the OCAM_CONFIG
 * system property, or from a classpath default when that is unset. It then copies every loaded
 * property into the JVM system properties.
 */
package com.telletix.oncall.common;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import org.apache.activemq.spring.Utils;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OncallPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer  
{
	@Override
	protected void loadProperties(final Properties props) throws IOException
	{
		String propertiesFileLocation = System.getProperty("OCAM_CONFIG");
		if (propertiesFileLocation == null)
			propertiesFileLocation = "classpath:default.properties";
		try {
			// The location string becomes a Spring resource; a malformed URL is rethrown
			// unchecked, which fails context startup.
			setLocation(Utils.resourceFromString(propertiesFileLocation));
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
		super.loadProperties(props);
		// Copying exposes file values to System.getProperty callers, for example
		// oncall.certstorage.file, which CertStorage reads only if it is initialized after this
		// runs. System properties with the same key are overwritten.
		System.getProperties().putAll(props);
	}
}
