package com.telletix.oncall.logic;

import com.telletix.oncall.common.RunnableWithException;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * base for execution bulks of Logic methods into transaction
 */
@Component
public class LogicTransactionalExecutor {

	/** constructor of the executor base */
	public LogicTransactionalExecutor() {
	}

	/**
	 * execute given runnable in transaction
	 * @param task task to execute transactionally
	 */
	@Transactional(rollbackFor = LogicException.class)
	public void executeInTransaction(Runnable task) {
		// LogicException is checked, and Spring rolls back only on unchecked exceptions by
		// default, so rollbackFor is needed. The annotation applies only when the call comes
		// through the Spring proxy, not from inside this class.
		task.run();
	}

	/**
	 * execute given runnable in NEW transaction
	 * @param task task to execute transactionally
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = LogicException.class)
	public void executeInNewTransaction(Runnable task) {
		// REQUIRES_NEW suspends the caller's transaction. This work commits or rolls back on its
		// own, even if the outer transaction later fails.
		task.run();
	}

	/**
	 * execute given runnable in transaction
	 * @param task task to execute transactionally
	 */
	@Transactional(rollbackFor = LogicException.class)
	public void executeInTransaction(RunnableWithException task) throws Exception {
		// Checked exceptions other than LogicException still reach the caller, but the transaction
		// commits.
		task.run();
	}

	/**
	 * execute given runnable in NEW transaction
	 * @param task task to execute transactionally
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = LogicException.class)
	public void executeInNewTransaction(RunnableWithException task) throws Exception {
		task.run();
	}

}
