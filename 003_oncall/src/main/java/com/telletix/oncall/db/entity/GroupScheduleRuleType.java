package com.telletix.oncall.db.entity;

public enum GroupScheduleRuleType {
	SINGLE, EXCEPTION, DAY, WEEK, MONTH;
}
