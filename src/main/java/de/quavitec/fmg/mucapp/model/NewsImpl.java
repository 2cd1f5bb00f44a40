/*
 * Immutable news item holding id, title, content, validity period, image URL and link, all stored
 * as passed without checks.
 */
package de.quavitec.fmg.mucapp.model;

import java.net.URL;
import java.util.Date;

public class NewsImpl implements News {

    private static final long serialVersionUID = 4818203911760457120L;
    private final String id;
    private final String title;
    private final String content;
    /**
     * Both bounds are stored as passed, so either may be null, and this class does not enforce
     * their order.
     */
    private final Date validSince;
    private final Date validUntil;
    private final URL imageUrl;
    private final String link;

    public NewsImpl(String id, String title, String content, Date validSince, Date validUntil,
                    URL imageUrl, String link) {
        super();
        this.id = id;
        this.title = title;
        this.content = content;
        this.validSince = validSince;
        this.validUntil = validUntil;
        this.imageUrl = imageUrl;
        this.link = link;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public URL getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public Date getValidSince() {
        // Returns the stored Date instance itself, so a caller that changes it also changes this
        // item's period.
        return validSince;
    }

    @Override
    public Date getValidUntil() {
        return validUntil;
    }

}
