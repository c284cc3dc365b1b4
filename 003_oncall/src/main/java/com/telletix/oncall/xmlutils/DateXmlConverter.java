/*
 * Converts between Date and xs:dateTime text through DatatypeConverter. Parsing honours the offset
 * written in the text. Printing uses the JVM's default time zone, so the printed offset depends on
 * where the code runs.
 */
package com.telletix.oncall.xmlutils;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

/**
 * Converts dates to and from the xs:dateTime lexical form, e.g. 2014-05-06T07:08:09.000+02:00.
 * Null stays null.
 */
public final class DateXmlConverter {

	private DateXmlConverter() {
	}

	public static Date parseDate(String s) {
		if (s == null) {
			return null;
		}
		return DatatypeConverter.parseDateTime(s).getTime();
	}

	public static String printDate(Date d) {
		if (d == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return DatatypeConverter.printDateTime(cal);
	}
}
