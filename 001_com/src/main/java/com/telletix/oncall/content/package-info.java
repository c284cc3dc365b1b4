/**
 * Qualified form puts every element, nested ones included, in this namespace.
 */
@XmlSchema(namespace = "www.telletix.com/entities/1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.telletix.oncall.content;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
