package com.telletix.oncall.content;

import com.telletix.oncall.common.EmailSenderInterface;
import com.telletix.oncall.content.entities.RssFeedContent;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface ReportService {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000. As an int, multiplying by 25 or more days overflows (25 *
     * 86,400,000 = 2,160,000,000 > Integer.MAX_VALUE); widen to long first.
     */
    public static final int MILLIS_DAY = 86400000;

    public enum ReportTemplate {
        ADMIN("adminreport.vm"),
        GROUP("groupreport.vm");

        /**
         * Each constant fixes its resource name at construction; the field is public and final, so
         * it cannot be changed later.
         */
        public final String resource;

        ReportTemplate(String resource) {
            this.resource = resource;
        }
    }

    Date getLastUpdate();

    String getReport(long bucketId, ReportTemplate template);

    String getReport(long bucketId, ReportTemplate template, String columns);

    String getReport(long bucketId, ReportTemplate template, String columns, boolean useInlineCss);

    OncallContent getManifest();

    void setManifest(OncallContent manifest);

    List<ProductMarketingAd> getProductAds(String bucket);

    List<RssFeedContent> getFeedContent(String targetBucket);

    void updateFeedContent(String targetBucket);

    List<FeaturedResource> getFeaturedResources(String targetBucket);

    CoolStuff getCoolStuff(String targetBucket);

    String getProductMarketingHeader(String bucket);

    String getFeaturedResourceHeader(String bucket);

    String getCoolStuffHeader(String bucket);

    boolean emailReport(String to, String report, EmailSenderInterface.Attachment[] attachments);

    String getDefaultBucket();

    String convertToNBSP(String text) throws IOException;

    List<Long> getUserPhotoIds();

    String convertChangeThisWeek(long changeId, long objectId, boolean isParent);

    void setupAdminReportContext(long adminUserId);

    void setupGroupReportContext(long adminUserId, long groupId);

    String getSelfUrl();
}
