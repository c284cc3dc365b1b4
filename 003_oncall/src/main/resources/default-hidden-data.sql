-- The default hidden escalation policy, group and alert source (id -1, WorkflowController.DEFAULT_HIDDEN_*):
-- a message that no alert source matches becomes an alert of the hidden source in the hidden group.
INSERT INTO escalationpolicies (id, deleted, finishmode, name, repeatcount) SELECT -1, true, 'CLOSE', 'Default hidden', 0 WHERE NOT EXISTS (SELECT 1 FROM escalationpolicies WHERE id = -1);
INSERT INTO groups (id, accounttype, color, deleted, name, escalationpolicy_id) SELECT -1, 'LOCAL', '#000000', true, 'Default hidden', -1 WHERE NOT EXISTS (SELECT 1 FROM groups WHERE id = -1);
INSERT INTO alertsources (id, creationoptions, deleted, enabled, evalorder, name, type) SELECT -1, 'FOR_EACH_ALERT', true, true, 0, 'Default hidden', 'EMAIL' WHERE NOT EXISTS (SELECT 1 FROM alertsources WHERE id = -1);
