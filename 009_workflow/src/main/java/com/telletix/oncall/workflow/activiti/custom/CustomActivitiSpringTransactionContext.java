/*
 * Runs Activiti transaction listeners as Spring transaction synchronizations on the current
 * thread's transaction. Each TransactionState maps to a callback: COMMITTING to beforeCommit,
 * COMMITTED to afterCommit, ROLLINGBACK to beforeCompletion, and ROLLED_BACK to afterCompletion
 * with a rolled-back status. Registration requires active transaction synchronization on the
 * thread. For ROLLED_BACK, failures of a FailedJobListener are contained rather than thrown.
 */
package com.telletix.oncall.workflow.activiti.custom;

import org.activiti.engine.impl.cfg.TransactionListener;
import org.activiti.engine.impl.cfg.TransactionState;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.jobexecutor.FailedJobListener;
import org.activiti.spring.SpringTransactionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/** Modified version of SpringTransactionContext,
 * registers transaction listeners as Spring transaction synchronizations
 * and tolerates failures of FailedJobListener after rollback.
 */
public class CustomActivitiSpringTransactionContext extends SpringTransactionContext 
{
    private static final Logger logger = 
            LoggerFactory.getLogger(CustomActivitiSpringTransactionContext.class); 

    public CustomActivitiSpringTransactionContext(
            PlatformTransactionManager transactionManager, CommandContext commandContext) 
    {
        super(transactionManager, commandContext);
    }
    
    @Override
    public void addTransactionListener(final TransactionState transactionState, 
            final TransactionListener transactionListener) 
    {
      if (transactionState.equals(TransactionState.COMMITTING)) 
      {
        TransactionSynchronizationManager.registerSynchronization(
            new TransactionSynchronizationAdapter() 
            {
              @Override
              public void beforeCommit(boolean readOnly) {
                transactionListener.execute(commandContext);
              }
            }
        );
      } 
      else if (transactionState.equals(TransactionState.COMMITTED)) 
      {
        TransactionSynchronizationManager.registerSynchronization(
            new TransactionSynchronizationAdapter() 
            {
              @Override
              public void afterCommit() {
                transactionListener.execute(commandContext);
              }
            }
        );
      } 
      else if (transactionState.equals(TransactionState.ROLLINGBACK)) 
      {
        TransactionSynchronizationManager.registerSynchronization(
            new TransactionSynchronizationAdapter() 
            {
              @Override
              public void beforeCompletion() {
                transactionListener.execute(commandContext);
              }
            }
        );
      } 
      else if (transactionState.equals(TransactionState.ROLLED_BACK)) 
      {
        TransactionSynchronizationManager.registerSynchronization(
            new TransactionSynchronizationAdapter() 
            {
              @Override
              public void afterCompletion(int status) {
                // Only a rolled-back status runs the listener; a committed or unknown status skips
                // it.
                if (status == STATUS_ROLLED_BACK) 
                {
                    try
                    {
                        transactionListener.execute(commandContext);
                    }
                    catch(RuntimeException ex)
                    {
                        // Failures of any other listener propagate unchanged.
                        if(!(transactionListener instanceof FailedJobListener))
                            throw ex;
                        
                        // A NullPointerException is dropped silently; other RuntimeExceptions are
                        // logged as a warning without a stack trace, and neither leaves
                        // afterCompletion.
                        if(!(ex instanceof NullPointerException)) 
                        {
                            // NPEs are ignored, other failures of the
                            // FailedJobListener are only logged as a warning
                            logger.warn("Transaction rollback listener for FailedJobListener failed: {}: {}",
                                    ex.getClass().getName(), ex.getMessage());
                        }
                    }
                }
              }
            }
        );
      }
    }
}
