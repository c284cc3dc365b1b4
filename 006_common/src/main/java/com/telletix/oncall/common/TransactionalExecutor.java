package com.telletix.oncall.common;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides a method to run code in a transaction provided by the spring transaction mechanism
 * 
 */
@Component
public class TransactionalExecutor {

    /**
     * Joins the caller's transaction if one is active, otherwise starts one for the task.
     */
    @Transactional
    public void executeInTransaction(Runnable task) {
        task.run();
    }

    /**
     * Suspends any active caller transaction, so the task commits or rolls back on its own.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void executeInNewTransaction(Runnable task) {
        task.run();
    }

}
