/*
 * Like Runnable, except that run may throw any checked exception, so callers must catch or
 * propagate Exception.
 */
package com.telletix.oncall.common;

public interface RunnableWithException {
	void run() throws Exception;
}
