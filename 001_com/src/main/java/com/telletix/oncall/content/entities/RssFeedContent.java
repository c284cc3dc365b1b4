/*
 * Immutable holder for one feed item as ReportServiceImpl reads it: the constructor sets the four
 * texts once and they are only read after that. Any of them is null when the item lacks that child
 * element, and pubDate stays the feed's raw, unparsed text.
 */
package com.telletix.oncall.content.entities;

import java.io.Serializable;

/**
 * One item of an RSS feed named by a ThwackContent entry of the content manifest.
 */
public class RssFeedContent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String title;
    private final String link;
    private final String description;
    private final String pubDate;

    public RssFeedContent(String title, String link, String description, String pubDate) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.pubDate = pubDate;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getPubDate() {
        return pubDate;
    }
}
