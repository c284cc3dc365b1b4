/*
 * Kinds of rule, listed as five named constants.
 */
package com.telletix.oncall.db.entity;

public enum RuleType {
    SourceMatching,
    CaptureMessage,
    CaptureObject,
    CaptureSeverity,
    RouteSourceToGroup;
}
