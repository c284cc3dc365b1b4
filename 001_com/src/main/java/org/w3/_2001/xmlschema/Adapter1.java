/*
 * JAXB adapter that converts XML string values to and from java.util.Date, passing both directions
 * to DateXmlConverter.
 */
package org.w3._2001.xmlschema;

import com.telletix.oncall.xmlutils.DateXmlConverter;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter1 extends XmlAdapter<String, Date> {

	@Override
	public Date unmarshal(String value) {
		return DateXmlConverter.parseDate(value);
	}

	@Override
	public String marshal(Date value) {
		return DateXmlConverter.printDate(value);
	}

}
