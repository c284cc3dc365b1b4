/*
 * JAXB consults this registry when it builds a context for this package. Each factory method
 * returns a new instance made with that class's no-argument constructor, with no fields set. The
 * factory holds no state, so callers can use it and plain constructors interchangeably.
 */
package com.telletix.oncall.db.entity.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    public ObjectFactory() {
    }

    /**
     * A fresh CaptureRule has null startMatch, stopMatch, messagePart and stopMode, and useAllText
     * is false. messagePart and useAllText are required attributes, so callers must fill them.
     */
    public CaptureRule createCaptureRule() {
        return new CaptureRule();
    }

    /**
     * startAtLine is an Integer and stays null until it is set, while the three boolean attributes
     * start false.
     */
    public CaptureRuleStartEndMatch createCaptureRuleStartEndMatch() {
        return new CaptureRuleStartEndMatch();
    }

    /**
     * The weekDays list is not created here; getWeekDays creates it on its first call. The Integer
     * fields interval and dayIndex start null.
     */
    public GroupScheduleRuleConfig createGroupScheduleRuleConfig() {
        return new GroupScheduleRuleConfig();
    }

    public AlertHistoryClosed createAlertHistoryClosed() {
        return new AlertHistoryClosed();
    }

    public RulesImportExport createRulesImportExport() {
        return new RulesImportExport();
    }

    /**
     * It has the same fields as CaptureRule but maps to the named type CaptureExportRule with no
     * root element, so it appears nested inside another element.
     */
    public CaptureExportRule createCaptureExportRule() {
        return new CaptureExportRule();
    }

    /**
     * defaultGroupId starts at 0, and the rule list stays null until getRule first creates it.
     */
    public RouteToGroupExportRules createRouteToGroupExportRules() {
        return new RouteToGroupExportRules();
    }

    public RuleDataList createRuleDataList() {
        return new RuleDataList();
    }

    public OrRuleContainer createOrRuleContainer() {
        return new OrRuleContainer();
    }

    public AlertHistoryUserNotifyFailed createAlertHistoryUserNotifyFailed() {
        return new AlertHistoryUserNotifyFailed();
    }

    public AlertHistoryAssigned createAlertHistoryAssigned() {
        return new AlertHistoryAssigned();
    }

    public AlertHistoryNacked createAlertHistoryNacked() {
        return new AlertHistoryNacked();
    }

    public AlertHistoryDeclined createAlertHistoryDeclined() {
        return new AlertHistoryDeclined();
    }

    /**
     * This returns the class bound to root element "and"; createOrRuleContainer returns its "or"
     * counterpart.
     */
    public AndRuleContainer createAndRuleContainer() {
        return new AndRuleContainer();
    }

    public Eula createEula() {
        return new Eula();
    }

    public AlertHistoryUpdated createAlertHistoryUpdated() {
        return new AlertHistoryUpdated();
    }

    public AlertHistorySourceData createAlertHistorySourceData() {
        return new AlertHistorySourceData();
    }

    public AlertData createAlertData() {
        return new AlertData();
    }

    public AlertSourceMessage createAlertSourceMessage() {
        return new AlertSourceMessage();
    }

    public Property createProperty() {
        return new Property();
    }

    public AlertHistoryUserResponse createAlertHistoryUserResponse() {
        return new AlertHistoryUserResponse();
    }

    public AlertHistoryResponseMsg createAlertHistoryResponseMsg() {
        return new AlertHistoryResponseMsg();
    }

    public AlertHistoryReassigned createAlertHistoryReassigned() {
        return new AlertHistoryReassigned();
    }

    public TestEntityData createTestEntityData() {
        return new TestEntityData();
    }

    public TestUserData createTestUserData() {
        return new TestUserData();
    }

    public TestGroupData createTestGroupData() {
        return new TestGroupData();
    }

    public TestAlertData createTestAlertData() {
        return new TestAlertData();
    }

    public AlertHistoryNote createAlertHistoryNote() {
        return new AlertHistoryNote();
    }

    public AlertHistoryAcknowledged createAlertHistoryAcknowledged() {
        return new AlertHistoryAcknowledged();
    }

    public AlertHistoryEscalating createAlertHistoryEscalating() {
        return new AlertHistoryEscalating();
    }

    /**
     * This is the root-element twin of MatchingExportRule: it has the same six attributes and is
     * bound to the element matchingRule.
     */
    public MatchingRule createMatchingRule() {
        return new MatchingRule();
    }

    public AlertHistoryUserNotified createAlertHistoryUserNotified() {
        return new AlertHistoryUserNotified();
    }

    public AlertHistoryError createAlertHistoryError() {
        return new AlertHistoryError();
    }

    public AlertHistoryTriggered createAlertHistoryTriggered() {
        return new AlertHistoryTriggered();
    }

    public TestValueList createTestValueList() {
        return new TestValueList();
    }

    public TestAlertDataTemplateHolder createTestAlertDataTemplateHolder() {
        return new TestAlertDataTemplateHolder();
    }

    public MatchingExportRule createMatchingExportRule() {
        return new MatchingExportRule();
    }

    public TestAlertDataVariableValues createTestAlertDataVariableValues() {
        return new TestAlertDataVariableValues();
    }

    public TestAlertDataTemplateParam createTestAlertDataTemplateParam() {
        return new TestAlertDataTemplateParam();
    }

    /**
     * The returned object is also a MatchingExportRule, so it can go wherever that type is
     * expected.
     */
    public RouteToGroupExportRule createRouteToGroupExportRule() {
        return new RouteToGroupExportRule();
    }

    /**
     * RuleContainerBase is instantiated directly here, so it is a concrete class and not only a
     * base for the and/or containers.
     */
    public RuleContainerBase createRuleContainerBase() {
        return new RuleContainerBase();
    }

    public TestAlertDataTemplate createTestAlertDataTemplate() {
        return new TestAlertDataTemplate();
    }

}
