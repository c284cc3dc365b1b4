/*
 * Holds the content manifest and per-bucket RSS items and combines them with incident statistics
 * into weekly report HTML and emails. Building a report takes two steps in order. First a setup
 * method clears the one shared VelocityContext and fills it for one user; then getReport merges a
 * template against that same context, so a second setup before rendering replaces the first user's
 * data. getUserPhotoIds returns the ids the last setup put in, for building photo attachments
 * before emailReport sends the HTML. Readers copy the volatile manifest into a local variable
 * first, so one call sees a single manifest even if it is replaced meanwhile.
 */
package com.telletix.oncall.content.impl;

import com.telletix.oncall.common.EmailSenderInterface;
import com.telletix.oncall.content.CoolStuff;
import com.telletix.oncall.content.FeaturedResource;
import com.telletix.oncall.content.Header;
import com.telletix.oncall.content.OncallContent;
import com.telletix.oncall.content.ProductMarketingAd;
import com.telletix.oncall.content.ReportService;
import com.telletix.oncall.content.ThwackContent;
import com.telletix.oncall.content.entities.RssFeedContent;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.IncidentLogic;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.entities.Stats;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps the current content manifest and feeds, fills the shared report context for one user at
 * a time and renders and mails the weekly reports.
 */
@Service
public class ReportServiceImpl implements ReportService {

	private static final Logger logger = LoggerFactory.getLogger(ReportServiceImpl.class);

	private static final String REPORT_SUBJECT = "Weekly alert report";

	/**
	 * reportStart subtracts this many days from the end of the window.
	 */
	private static final int REPORT_DAYS = 7;

	@Autowired
	@Qualifier("ReportEngine")
	private VelocityEngine reportEngine;

	/**
	 * Singleton bean shared by every report; each setup call clears it before filling it.
	 */
	@Autowired
	private VelocityContext velocityContext;

	@Autowired
	private UserLogic userLogic;

	@Autowired
	private GroupLogic groupLogic;

	@Autowired
	private IncidentLogic incidentLogic;

	@Autowired
	private SystemLogic systemLogic;

	@Autowired
	private EmailSenderInterface emailSender;

	/**
	 * Null until setManifest is first called; until then every lookup gives an empty list or null.
	 */
	private volatile OncallContent manifest;

	private volatile Date lastUpdate;

	/**
	 * Keyed by bucket. Each update puts a new list instead of changing the old one, so a list
	 * already handed out by getFeedContent never changes.
	 */
	private final Map<String, List<RssFeedContent>> feedContent = new ConcurrentHashMap<String, List<RssFeedContent>>();

	/**
	 * Each setup assigns a new list instead of changing this one, so a list already handed out
	 * keeps the earlier report's ids.
	 */
	private volatile List<Long> userPhotoIds = new ArrayList<Long>();

	@Override
	public Date getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * Renders the template with the context set up last. The first argument is not used: the
	 * content shown is that of the default bucket, put into the context at setup.
	 */
	@Override
	public String getReport(long bucketId, ReportTemplate template) {
		StringWriter writer = new StringWriter();
		// template.resource is resolved by the ReportEngine's classpath loader.
		reportEngine.mergeTemplate(template.resource, "UTF-8", velocityContext, writer);
		return writer.toString();
	}

	@Override
	public String getReport(long bucketId, ReportTemplate template, String columns) {
		return getReport(bucketId, template, columns, false);
	}

	@Override
	public String getReport(long bucketId, ReportTemplate template, String columns, boolean useInlineCss) {
		// These keys stay in the context until the next setup clears it, so a later call with
		// fewer arguments still renders with them.
		velocityContext.put("columns", columns);
		velocityContext.put("useInlineCss", useInlineCss);
		return getReport(bucketId, template);
	}

	@Override
	public OncallContent getManifest() {
		return manifest;
	}

	@Override
	public void setManifest(OncallContent manifest) {
		this.manifest = manifest;
		// Marks manifest changes only; feed refreshes do not touch it.
		this.lastUpdate = new Date();
	}

	@Override
	public List<ProductMarketingAd> getProductAds(String bucket) {
		// Keeps the manifest order. A null bucket matches nothing, so it gives an empty list, not
		// the ads that have no bucket.
		List<ProductMarketingAd> ads = new ArrayList<ProductMarketingAd>();
		OncallContent content = manifest;
		if (content != null) {
			for (ProductMarketingAd ad : content.getProductAd()) {
				if (bucket != null && bucket.equals(ad.getBucket())) {
					ads.add(ad);
				}
			}
		}
		return ads;
	}

	@Override
	public List<RssFeedContent> getFeedContent(String targetBucket) {
		// Never null: an unknown or null bucket gives an empty immutable list.
		List<RssFeedContent> feed = targetBucket == null ? null : feedContent.get(targetBucket);
		return feed == null ? Collections.<RssFeedContent>emptyList() : feed;
	}

	/**
	 * Reads the RSS feeds of the bucket's ThwackContent items (at most postCount items each) and
	 * keeps them for the bucket. A feed that cannot be read is skipped; if none can be read, the
	 * items read before are kept.
	 */
	@Override
	public void updateFeedContent(String targetBucket) {
		OncallContent content = manifest;
		if (content == null || targetBucket == null) {
			return;
		}
		List<RssFeedContent> items = new ArrayList<RssFeedContent>();
		// Stops a total feed outage from wiping the cached items. A feed with no items still
		// counts as read, so it can replace the cache with fewer items.
		boolean anyRead = false;
		for (ThwackContent thwack : content.getThwackContent()) {
			if (!targetBucket.equals(thwack.getBucket()) || thwack.getPostRssFeed() == null) {
				continue;
			}
			try {
				// Items from several feeds are appended in manifest order; each feed is capped by
				// its own postCount.
				items.addAll(readFeed(thwack.getPostRssFeed(), thwack.getPostCount()));
				anyRead = true;
			} catch (Exception e) {
				logger.warn("Unable to read feed " + thwack.getPostRssFeed(), e);
			}
		}
		if (anyRead) {
			feedContent.put(targetBucket, items);
		}
	}

	/**
	 * Takes every element named item anywhere in the document, in document order; a null postCount
	 * takes them all.
	 */
	private List<RssFeedContent> readFeed(String feedUrl, Integer postCount) throws Exception {
		List<RssFeedContent> items = new ArrayList<RssFeedContent>();
		InputStream in = new URL(feedUrl).openStream();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keeps the parser from fetching external entities, external DTDs or XIncludes while
			// it reads a remote feed.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			Document doc = factory.newDocumentBuilder().parse(in);
			NodeList nodes = doc.getElementsByTagName("item");
			for (int i = 0; i < nodes.getLength(); i++) {
				// Checked before each add, so postCount 3 with 10 items yields exactly 3, and 0
				// yields none.
				if (postCount != null && items.size() >= postCount) {
					break;
				}
				Element item = (Element) nodes.item(i);
				items.add(new RssFeedContent(childText(item, "title"), childText(item, "link"),
						childText(item, "description"), childText(item, "pubDate")));
			}
		} finally {
			in.close();
		}
		return items;
	}

	private static String childText(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		// Text of the first descendant with that name, trimmed, or null when there is none;
		// matches nested deeper inside the item count too.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	@Override
	public List<FeaturedResource> getFeaturedResources(String targetBucket) {
		List<FeaturedResource> resources = new ArrayList<FeaturedResource>();
		OncallContent content = manifest;
		if (content != null) {
			for (FeaturedResource resource : content.getFeaturedResources()) {
				if (targetBucket != null && targetBucket.equals(resource.getBucket())) {
					resources.add(resource);
				}
			}
		}
		return resources;
	}

	@Override
	public CoolStuff getCoolStuff(String targetBucket) {
		OncallContent content = manifest;
		if (content != null) {
			for (CoolStuff coolStuff : content.getCoolStuff()) {
				// Only the first cool stuff entry for the bucket is used.
				if (targetBucket != null && targetBucket.equals(coolStuff.getBucket())) {
					return coolStuff;
				}
			}
		}
		return null;
	}

	@Override
	public String getProductMarketingHeader(String bucket) {
		OncallContent content = manifest;
		return content == null ? null : headerTitle(content.getProductAdHeader(), bucket);
	}

	@Override
	public String getFeaturedResourceHeader(String bucket) {
		OncallContent content = manifest;
		return content == null ? null : headerTitle(content.getFeaturedHeader(), bucket);
	}

	@Override
	public String getCoolStuffHeader(String bucket) {
		OncallContent content = manifest;
		return content == null ? null : headerTitle(content.getCoolStuffHeader(), bucket);
	}

	/**
	 * A null bucket or no match gives null, which putIfSet then keeps out of the context.
	 */
	private static String headerTitle(List<Header> headers, String bucket) {
		for (Header header : headers) {
			if (bucket != null && bucket.equals(header.getBucket())) {
				return header.getTitle();
			}
		}
		return null;
	}

	/**
	 * The caller hands the rendered report HTML as the second argument; the mail gets a fixed
	 * subject, the HTML as its HTML body and the HTML without tags as its plain body.
	 */
	@Override
	public boolean emailReport(String to, String report, EmailSenderInterface.Attachment[] attachments) {
		// Tags are stripped, then each run of three or more line breaks (with blanks between them)
		// becomes one blank line. For example, "<p>Hi</p>\n\n\n<p>Bye</p>" becomes "Hi\n\nBye".
		// Entities such as &nbsp; stay as written.
		String plainText = report.replaceAll("<[^>]*>", "").replaceAll("(\\s*\\n){3,}", "\n\n").trim();
		try {
			emailSender.send(to, REPORT_SUBJECT, plainText, report, null, null, attachments);
			return true;
		} catch (Exception e) {
			logger.warn("Unable to send report to " + to, e);
			return false;
		}
	}

	/**
	 * The first bucket the manifest includes, or null while there is no manifest.
	 */
	@Override
	public String getDefaultBucket() {
		OncallContent content = manifest;
		// An empty included-bucket list also gives null, and then every bucket lookup comes back
		// empty or null.
		if (content == null || content.getIncludedBucket().isEmpty()) {
			return null;
		}
		return content.getIncludedBucket().get(0).getValue();
	}

	@Override
	public String convertToNBSP(String text) {
		// Only plain spaces are replaced, so "On call" becomes "On&nbsp;call" and cannot wrap in
		// HTML; tabs and other whitespace stay.
		return text == null ? null : text.replace(" ", "&nbsp;");
	}

	/**
	 * Ids of the users whose photos the report set up last shows.
	 */
	@Override
	public List<Long> getUserPhotoIds() {
		return userPhotoIds;
	}

	/**
	 * A change against the previous week as signed text, e.g. "+3", "-2", "0".
	 */
	@Override
	public String convertChangeThisWeek(long changeId, long objectId, boolean isParent) {
		return changeId > 0 ? "+" + changeId : Long.toString(changeId);
	}

	@Override
	public void setupAdminReportContext(long adminUserId) {
		User user = userLogic.getUser(adminUserId);
		if (user == null) {
			// Checked before the context is cleared, so a bad id leaves the previous setup's
			// context intact.
			throw new IllegalArgumentException("No user with id=" + adminUserId);
		}
		Date end = reportEnd();
		Date start = reportStart(end);
		Stats stats = incidentLogic.getSummaryStats(start, end);
		Stats previous = incidentLogic.getPreviousWeekStats(start, end);
		fillContext(user, start, end, stats, Stats.compareStats(previous, stats));
	}

	@Override
	public void setupGroupReportContext(long adminUserId, long groupId) {
		User user = userLogic.getUser(adminUserId);
		if (user == null) {
			throw new IllegalArgumentException("No user with id=" + adminUserId);
		}
		Group group = groupLogic.getGroup(groupId);
		if (group == null) {
			throw new IllegalArgumentException("No group with id=" + groupId);
		}
		Date end = reportEnd();
		Date start = reportStart(end);
		Stats stats = incidentLogic.getGroupStats(groupId, start, end);
		Stats previous = incidentLogic.getPreviousWeekGroupStats(groupId, start, end);
		fillContext(user, start, end, stats, Stats.compareStats(previous, stats));
		// Put after fillContext, because fillContext removes every key first.
		velocityContext.put("group", group);
	}

	/**
	 * The report week ends at the start of tomorrow, so every report of one run covers the same
	 * days and today's alerts count.
	 */
	private static Date reportEnd() {
		// Uses the default time zone. A run at 15:00 on a Wednesday gives an end of Thursday
		// 00:00, and reportStart then gives the previous Thursday 00:00: seven whole days, today
		// included.
		return new LocalDate().plusDays(1).toDateTimeAtStartOfDay().toDate();
	}

	private static Date reportStart(Date end) {
		return new Date(end.getTime() - (long) REPORT_DAYS * MILLIS_DAY);
	}

	private void fillContext(User user, Date start, Date end, Stats stats, Stats change) {
		// Removes everything the previous setup or getReport left, including columns, useInlineCss
		// and group.
		for (Object key : velocityContext.getKeys()) {
			velocityContext.remove(key);
		}
		// names of the users the stats list (top and worst closers)
		Map<Long, String> userNames = new LinkedHashMap<Long, String>();
		// A user id that no longer resolves is shown by its number instead of a name.
		for (Long id : stats.getImageUserIds()) {
			User u = userLogic.getUser(id);
			userNames.put(id, u == null ? String.valueOf(id) : u.getFullName());
		}
		// Keeps the stats' order with repeated ids merged, so the photos match exactly the users
		// this report names.
		userPhotoIds = new ArrayList<Long>(userNames.keySet());

		// Every report uses the manifest's first included bucket, whatever user or group it is
		// for.
		String bucket = getDefaultBucket();
		velocityContext.put("user", user);
		velocityContext.put("startDate", start);
		velocityContext.put("endDate", end);
		velocityContext.put("stats", stats);
		// The change key is left out entirely when compareStats gives null.
		if (change != null) {
			velocityContext.put("change", change);
		}
		velocityContext.put("userNames", userNames);
		velocityContext.put("selfUrl", getSelfUrl());
		// Headers and cool stuff are put only when found, while the lists are always put, possibly
		// empty.
		putIfSet("productAdHeader", getProductMarketingHeader(bucket));
		velocityContext.put("productAds", getProductAds(bucket));
		putIfSet("featuredHeader", getFeaturedResourceHeader(bucket));
		velocityContext.put("featuredResources", getFeaturedResources(bucket));
		putIfSet("coolStuffHeader", getCoolStuffHeader(bucket));
		putIfSet("coolStuff", getCoolStuff(bucket));
		velocityContext.put("feed", getFeedContent(bucket));
	}

	private void putIfSet(String key, Object value) {
		if (value != null) {
			velocityContext.put(key, value);
		}
	}

	@Override
	public String getSelfUrl() {
		try {
			// Any failure gives an empty string, so the report still renders without a base
			// address.
			return systemLogic.determineSelfUrl();
		} catch (Exception e) {
			logger.warn("Failed to get selfUrl");
			return "";
		}
	}
}
