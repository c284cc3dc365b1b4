package com.telletix.oncall.content;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This program uses JAXB object factory to create an instance that represents schema derived Java contents.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create
     * java representation for XML content.
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link OncallContent }.
     *
     */
    public OncallContent createOncallContent() {
        // @XmlRegistry marks this as the factory JAXB looks for when a context is built from the
        // package name; each create method also makes its return type known to that context.
        return new OncallContent();
    }

    /**
     * Create an instance of {@link Bucket }.
     *
     */
    public Bucket createBucket() {
        return new Bucket();
    }

    /**
     * Create an instance of {@link Header }.
     *
     */
    public Header createHeader() {
        return new Header();
    }

    /**
     * Create an instance of {@link ProductMarketingAd }.
     *
     */
    public ProductMarketingAd createProductMarketingAd() {
        return new ProductMarketingAd();
    }

    /**
     * Create an instance of {@link FeaturedResource }.
     *
     */
    public FeaturedResource createFeaturedResource() {
        return new FeaturedResource();
    }

    /**
     * Create an instance of {@link ThwackContent }.
     *
     */
    public ThwackContent createThwackContent() {
        return new ThwackContent();
    }

    /**
     * Create an instance of {@link CoolStuff }.
     *
     */
    public CoolStuff createCoolStuff() {
        return new CoolStuff();
    }

    /**
     * Create an instance of {@link Link }.
     *
     */
    public Link createLink() {
        return new Link();
    }

    /**
     * Create an instance of {@link Content }.
     *
     */
    public Content createContent() {
        // Content is concrete, so it can be created and written directly, not only through its
        // four subclasses.
        return new Content();
    }

}
