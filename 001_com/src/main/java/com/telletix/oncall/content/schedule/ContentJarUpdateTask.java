package com.telletix.oncall.content.schedule;

import com.telletix.oncall.common.Setting;
import com.telletix.oncall.content.ContentProviderService;
import com.telletix.oncall.content.ReportService;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.logic.UserLogic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The worker task for updating the thwack content jar.
 */
@Component(value = "contentWorker")
public class ContentJarUpdateTask {

	private static final Logger logger = LoggerFactory
			.getLogger(ContentJarUpdateTask.class);

	@Autowired
	UserLogic userLogic;

	@Autowired
	ReportService reportService;

	@Autowired
	ContentProviderService contentService;

	@Autowired
	SettingsLogic settingsLogic;

	/**
	 * Updates the content jar. If that fails, the default manifest is
	 * extracted and used instead.
	 */
	private void updateContent() {
		try {
			contentService.updateContentJar();
		} catch( Throwable e ) {
			logger.warn("Content jar not updated. ", e);
			try {
				logger.info("Attempting to extract default manifest...");
				//unable to resolve latest manifest, so use default
				reportService.setManifest(contentService.extractManifest());
				String version = reportService.getManifest().getVersion();
				logger.debug("Ad content version is" + version);
				// Records the fallback manifest's version, so the stored ad content version
				// matches the manifest actually in use.
				settingsLogic.changeValue(Setting.PRODUCT_ADCONTENT_VERSION, version);
				logger.info("Default manifest successfully extracted.");
			}catch( Exception e2 ) {
				logger.warn("Unable to use default manifest.", e2);
			}
		}
	}

	/**
	 * Failures are logged inside updateContent and not rethrown, so callers carry on.
	 */
	public void run() {
		updateContent();
	}
}
