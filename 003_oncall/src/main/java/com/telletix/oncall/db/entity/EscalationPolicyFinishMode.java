/*
 * Two ways an escalation policy can finish: close or assign.
 */
package com.telletix.oncall.db.entity;

public enum EscalationPolicyFinishMode {
	CLOSE, ASSIGN;
}
