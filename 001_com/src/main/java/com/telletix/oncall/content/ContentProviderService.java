package com.telletix.oncall.content;

import com.telletix.oncall.common.EmailSenderInterface;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface ContentProviderService {
	/**
	 * Interface fields are implicitly public, static and final, so every implementation and caller
	 * shares this one absolute path.
	 */
	public static final String CONTENT_LOCATION = "/opt/oncall/ad_content";
    public Date getLastUpdate();

    public void updateContentJar() throws Exception;

    public void updateContentJar(String path) throws Exception;

    /**
     * OncallContent is the root element type of this package.
     */
    public OncallContent extractManifest() throws JAXBException, ParserConfigurationException, SAXException, IOException;

    public OncallContent extractManifest(String path) throws JAXBException, ParserConfigurationException, SAXException, IOException;

    public EmailSenderInterface.Attachment[] getImageAttachments(String bucket, List<Long> photos);

    public byte[] getDefaultPhotoBytes() throws IOException;

    public String getAdBucket();
}
