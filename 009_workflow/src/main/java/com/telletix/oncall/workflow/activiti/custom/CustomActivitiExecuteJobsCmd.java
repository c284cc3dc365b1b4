/*
 * Runs one Activiti job, looked up by id inside the current command context. The handler name is
 * published to CustomActivitiCommandInterceptor before the job runs, so it is in place for the
 * whole execution. The job is marked as current on the job-executor context when one is bound, and
 * that mark is always cleared afterwards. A failure schedules a FailedJobListener for rollback and
 * is rethrown wrapped.
 */
package com.telletix.oncall.workflow.activiti.custom;

import java.io.Serializable;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.ActivitiIllegalArgumentException;
import org.activiti.engine.JobNotFoundException;
import org.activiti.engine.impl.cfg.TransactionState;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.jobexecutor.FailedJobListener;
import org.activiti.engine.impl.jobexecutor.JobExecutorContext;
import org.activiti.engine.impl.persistence.entity.JobEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one Activiti job in place of Activiti's ExecuteJobsCmd (CustomActivitiCommandInterceptor
 * swaps the two). It does the same work and also hands the job's name to the interceptor through
 * CustomActivitiCommandInterceptor.setCurrentJobName, so the execution can be recorded under it.
 * The name is the job handler type, followed by ":" and the handler configuration when there is
 * one, e.g. "timer-transition:escStepTimer".
 */
public class CustomActivitiExecuteJobsCmd implements Command<Object>, Serializable
{
    private static final long serialVersionUID = 1L;

    private static final Logger logger = 
        LoggerFactory.getLogger(CustomActivitiExecuteJobsCmd.class);

    /**
     * Final and set only by the constructor, so a serialized command still names the same job.
     */
    protected final String jobId;

    public CustomActivitiExecuteJobsCmd(String jobId)
    {
        this.jobId = jobId;
    }

    public String getJobId()
    {
        return jobId;
    }

    /**
     * Returns null on success; any Throwable from the job leaves as an ActivitiException.
     */
    @Override
    public Object execute(CommandContext commandContext)
    {
        // Fails fast, before any database lookup.
        if(jobId == null)
            throw new ActivitiIllegalArgumentException("jobId is null");

        if(logger.isDebugEnabled())
            logger.debug("Executing job {}", jobId);

        JobEntity job = commandContext.getJobEntityManager().findJobById(jobId);
        if(job == null)
            throw new JobNotFoundException(jobId);

        // A null handler configuration gives the handler type alone, with no trailing colon.
        String jobName = job.getJobHandlerType();
        if(job.getJobHandlerConfiguration() != null)
            jobName = jobName + ":" + job.getJobHandlerConfiguration();
        CustomActivitiCommandInterceptor.setCurrentJobName(jobName);

        // Null when no job executor context is bound to this thread; the current-job marking is
        // then skipped.
        JobExecutorContext jobExecutorContext = Context.getJobExecutorContext();
        if(jobExecutorContext != null)
            jobExecutorContext.setCurrentJob(job);

        try
        {
            job.execute(commandContext);
        }
        catch(Throwable ex)
        {
            // Decrements the job's retries once this transaction has been rolled back.
            commandContext.getTransactionContext().addTransactionListener(
                    TransactionState.ROLLED_BACK,
                    new FailedJobListener(
                            Context.getProcessEngineConfiguration().getCommandExecutor(), 
                            jobId, ex));
            // The listener is registered only for ROLLED_BACK, so this exception must propagate
            // out of the command for the retry decrement to happen.
            throw new ActivitiException("Job " + jobId + " failed", ex);
        }
        finally
        {
            // Cleared in finally so that a failed job does not stay marked as current on the
            // context.
            if(jobExecutorContext != null)
                jobExecutorContext.setCurrentJob(null);
        }
        return null;
    }
}
