/*
 * States a process step can hold, INITIAL before it starts.
 */
package com.telletix.oncall.logic.process;

public enum BackgroundProcessStepState {
  INITIAL,
  RUNNING,
  OK,
  FAILED,
  WARNING
}
