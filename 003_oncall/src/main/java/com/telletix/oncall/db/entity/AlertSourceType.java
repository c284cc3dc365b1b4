/*
 * Kinds of alert source: email, Orion and web service.
 */
package com.telletix.oncall.db.entity;

public enum AlertSourceType {
	EMAIL, ORION, WEBSERVICE;
}
