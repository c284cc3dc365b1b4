package com.telletix.oncall.logic.process;

/**
 * Takes Throwable, so implementations receive errors as well as exceptions.
 */
public interface BackgroundProcessExceptionHandler {
  /**
   * Handle an exception thrown during background processing.
   */
  void handleException(Throwable exception);
}
