package com.telletix.oncall.db.entity;

public enum IncidentCreationOptions {
	FOR_EACH_ALERT, NO_ACTIVE_ALERTS, NOT_DUPLICATE_ON_SUBJECT, NOT_DUPLICATE_ON_IDENTITY;
}
