/*
 * Downloads a content jar from a configured server, installs it in a local content directory and
 * pulls images out of it for report emails. updateContentJar() posts a JSON request built from
 * settings and usage stats, saves the reply to a temporary file and passes that path to
 * updateContentJar(path). That method parses the manifest, copies the jar into place and hands the
 * manifest to the report service. getImageAttachments later reopens the stored jar and picks out
 * only the images that the report service's current manifest names for a bucket, so a jar must be
 * installed before any images are found.
 */
package com.telletix.oncall.content.impl;

import com.telletix.oncall.common.EmailSenderInterface;
import com.telletix.oncall.common.Setting;
import com.telletix.oncall.content.ContentProviderService;
import com.telletix.oncall.content.CoolStuff;
import com.telletix.oncall.content.FeaturedResource;
import com.telletix.oncall.content.OncallContent;
import com.telletix.oncall.content.ProductMarketingAd;
import com.telletix.oncall.content.ReportService;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.entities.UsageStats;
import com.telletix.oncall.xmlutils.EntityXmlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.mail.util.ByteArrayDataSource;
import javax.xml.bind.JAXBException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

/**
 * Fetches the content jar from the content server (setting content.server.url), keeps it in the
 * content directory and hands its manifest to the report service.
 *
 * Protocol: an HTTP POST of the JSON request (product, instance, versions, language, usage
 * stats); the answer 200 carries the content jar. The jar holds the manifest as the entry
 * oncallContent.xml and the images the manifest names (ad icons, featured resource icons, cool
 * stuff images) as entries of those names.
 */
@Service
public class ContentProviderServiceImpl implements ContentProviderService {

	private static final Logger logger = LoggerFactory.getLogger(ContentProviderServiceImpl.class);

	/**
	 * Name of the manifest entry inside a content jar.
	 */
	public static final String MANIFEST_ENTRY = "oncallContent.xml";

	/**
	 * Name of the stored content jar inside the content directory.
	 */
	public static final String CONTENT_JAR = "content.jar";

	/**
	 * System property that moves the content directory away from CONTENT_LOCATION.
	 */
	public static final String CONTENT_LOCATION_PROPERTY = "oncall.content.location";

	private static final String DEFAULT_MANIFEST = "content/oncallContent.xml";

	private static final String DEFAULT_PHOTO = "content/default_photo.png";

	@Autowired
	private SettingsLogic settingsLogic;

	@Autowired
	private ReportService reportService;

	@Autowired
	private UserLogic userLogic;

	@Autowired
	private UsageStats usageStats;

	/**
	 * Set only at the end of a successful install and null until the first one in this process;
	 * volatile, so a reader on another thread sees the newest time.
	 */
	private volatile Date lastUpdate;

	@Override
	public Date getLastUpdate() {
		return lastUpdate;
	}

	@Override
	public void updateContentJar() throws Exception {
		String url = settingsLogic.getStringValue(Setting.CONTENT_SERVER_URL);
		// The bucket comes from the report service's current manifest, so it is null while no
		// manifest has been set.
		SWContentPostRequest request = new SWContentPostRequest(usageStats.retrieveStats(getAdBucket()));
		request.setProductname(settingsLogic.getStringValue(Setting.PRODUCT_NAME));
		request.setInstanceid(settingsLogic.getStringValue(Setting.PRODUCT_GUID));
		request.setProductinstanceversion(settingsLogic.getStringValue(Setting.PRODUCT_VERSION));
		// Reports the content version installed now; each install overwrites this setting with the
		// new manifest's version, so the next request reports that one.
		request.setCurrentinstancecontentversion(settingsLogic.getStringValue(Setting.PRODUCT_ADCONTENT_VERSION));
		request.setSupportedlanguage(settingsLogic.getStringValue(Setting.PRODUCT_LANGUAGE));

		logger.info("Requesting content from " + url);
		PostMethod post = new PostMethod(url);
		try {
			post.setRequestEntity(new StringRequestEntity(new ObjectMapper().writeValueAsString(request),
					"application/json", "UTF-8"));
			int status = new HttpClient().executeMethod(post);
			// Any status other than 200 aborts before a temporary file is made, leaving the
			// installed jar, manifest and version untouched.
			if (status != HttpStatus.SC_OK) {
				throw new IOException("Content server " + url + " answered " + status);
			}
			// The body goes to a temporary file first, so the installed jar is replaced only after
			// the whole download has arrived and its manifest has parsed.
			File download = File.createTempFile("content", ".jar");
			try {
				InputStream in = post.getResponseBodyAsStream();
				try {
					Files.copy(in, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
				updateContentJar(download.getPath());
			} finally {
				// Runs whether the install worked or threw; by then a good jar has already been
				// copied into the content directory.
				download.delete();
			}
		} finally {
			// Returns the connection even when the status check, the download or the install
			// throws.
			post.releaseConnection();
		}
	}

	/**
	 * Installs the content jar at the given path: reads its manifest, stores the jar in the
	 * content directory and makes the manifest the current one.
	 */
	@Override
	public void updateContentJar(String path) throws Exception {
		// Parsed before anything changes: a jar without a readable manifest throws here, leaving
		// the stored jar, the report manifest and the version setting as they were.
		OncallContent manifest = extractManifest(path);
		File dir = getContentDirectory();
		// An existing directory passes the isDirectory() test; otherwise mkdirs() also creates any
		// missing parents.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create content directory " + dir);
		}
		// Overwrites any earlier content.jar; getImageAttachments reads from this copy, never from
		// the given path.
		Files.copy(new File(path).toPath(), new File(dir, CONTENT_JAR).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The manifest switches only after the copy succeeded, so the image names it lists match
		// the jar now stored.
		reportService.setManifest(manifest);
		settingsLogic.changeValue(Setting.PRODUCT_ADCONTENT_VERSION, manifest.getVersion());
		// Set last, so a failure in any earlier step leaves the previous time in place.
		lastUpdate = new Date();
		logger.info("Content version " + manifest.getVersion() + " installed.");
	}

	/**
	 * The default manifest shipped with the program.
	 */
	@Override
	public OncallContent extractManifest() throws JAXBException, IOException {
		// Always the manifest packaged on the classpath, whatever jar is installed.
		InputStream in = new ClassPathResource(DEFAULT_MANIFEST).getInputStream();
		try {
			return EntityXmlUtils.xml2object(OncallContent.class, in);
		} finally {
			in.close();
		}
	}

	/**
	 * The manifest of the content jar at the given path.
	 */
	@Override
	public OncallContent extractManifest(String path) throws JAXBException, IOException {
		JarFile jar = new JarFile(path);
		try {
			// Looked up by exact name at the jar's root; a jar lacking it is rejected before any
			// state changes.
			ZipEntry entry = jar.getEntry(MANIFEST_ENTRY);
			if (entry == null) {
				throw new IOException("No " + MANIFEST_ENTRY + " in " + path);
			}
			InputStream in = jar.getInputStream(entry);
			try {
				return EntityXmlUtils.xml2object(OncallContent.class, in);
			} finally {
				in.close();
			}
		} finally {
			jar.close();
		}
	}

	/**
	 * The user photos (Content-ID "photo_&lt;id&gt;", the default photo for users without one)
	 * and the images the bucket's content names that the stored content jar holds (Content-ID =
	 * the name).
	 */
	@Override
	public EmailSenderInterface.Attachment[] getImageAttachments(String bucket, List<Long> photos) {
		List<EmailSenderInterface.Attachment> attachments = new ArrayList<EmailSenderInterface.Attachment>();
		if (photos != null) {
			// The LinkedHashSet drops repeated ids but keeps the caller's order, so [4, 7, 4]
			// yields one attachment each for 4 and 7, in that order.
			for (Long id : new LinkedHashSet<Long>(photos)) {
				byte[] bytes = null;
				// A LogicException is treated like a missing photo: it is logged at debug level
				// and the default photo is used below.
				try {
					bytes = userLogic.getUserPhoto(id);
				} catch (LogicException e) {
					logger.debug("No photo for user " + id, e);
				}
				try {
					if (bytes == null) {
						bytes = getDefaultPhotoBytes();
					}
					attachments.add(new EmailSenderInterface.Attachment(
							new ByteArrayDataSource(bytes, contentType(bytes)), "photo_" + id));
				} catch (IOException e) {
					// A photo that cannot be read skips only this user; the loop goes on with the
					// rest.
					logger.warn("Unable to attach photo of user " + id, e);
				}
			}
		}

		File jarFile = new File(getContentDirectory(), CONTENT_JAR);
		// With no installed jar, only the photos are returned.
		if (jarFile.isFile()) {
			try {
				JarFile jar = new JarFile(jarFile);
				try {
					// Names the manifest lists but the jar lacks are skipped without any log
					// entry.
					for (String name : imageNames(bucket)) {
						ZipEntry entry = jar.getEntry(name);
						if (entry == null) {
							continue;
						}
						InputStream in = jar.getInputStream(entry);
						try {
							byte[] bytes = FileCopyUtils.copyToByteArray(in);
							attachments.add(new EmailSenderInterface.Attachment(
									new ByteArrayDataSource(bytes, contentType(bytes)), name));
						} finally {
							in.close();
						}
					}
				} finally {
					jar.close();
				}
			} catch (IOException e) {
				// One read error stops the remaining jar images but keeps the photos and the
				// images already added.
				logger.warn("Unable to read images from " + jarFile, e);
			}
		}
		// Never null: with no photos and no jar, the array is empty.
		return attachments.toArray(new EmailSenderInterface.Attachment[attachments.size()]);
	}

	/**
	 * Ad icons come first, then every featured resource's whole icon list, then the bucket's
	 * single cool stuff image; the set merges repeated names. A null bucket makes the report
	 * service return no items, so the result is empty.
	 */
	private Set<String> imageNames(String bucket) {
		Set<String> names = new LinkedHashSet<String>();
		for (ProductMarketingAd ad : reportService.getProductAds(bucket)) {
			if (ad.getIcon() != null) {
				names.add(ad.getIcon());
			}
		}
		for (FeaturedResource resource : reportService.getFeaturedResources(bucket)) {
			names.addAll(resource.getIcon());
		}
		CoolStuff coolStuff = reportService.getCoolStuff(bucket);
		if (coolStuff != null && coolStuff.getImage() != null) {
			names.add(coolStuff.getImage());
		}
		return names;
	}

	private static String contentType(byte[] bytes) throws IOException {
		// The type is guessed from the leading bytes, so stored photos need no recorded type;
		// bytes matching no known signature fall back to application/octet-stream.
		String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
		return type == null ? "application/octet-stream" : type;
	}

	@Override
	public byte[] getDefaultPhotoBytes() throws IOException {
		InputStream in = new ClassPathResource(DEFAULT_PHOTO).getInputStream();
		try {
			return FileCopyUtils.copyToByteArray(in);
		} finally {
			in.close();
		}
	}

	@Override
	public String getAdBucket() {
		return reportService.getDefaultBucket();
	}

	private static File getContentDirectory() {
		// The property is read on every call, so changing it at runtime moves where later installs
		// write and where later image lookups read.
		return new File(System.getProperty(CONTENT_LOCATION_PROPERTY, CONTENT_LOCATION));
	}
}
