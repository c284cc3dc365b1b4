/*
 * Lifecycle states of a background process, starting at SCHEDULED.
 */
package com.telletix.oncall.logic.process;

public enum BackgroundProcessState {
  SCHEDULED,
  RUNNING,
  DONE,
  DONE_FAILED
}
