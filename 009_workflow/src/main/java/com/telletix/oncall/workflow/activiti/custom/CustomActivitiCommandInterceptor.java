/*
 * Wraps Activiti command execution to time and contain job runs. For ExecuteJobsCmd it reads the
 * private jobId by reflection and replaces the command with CustomActivitiExecuteJobsCmd. It runs
 * the rest of the chain, logs any runtime failure and returns null, and reports outcome, duration,
 * job name and id to PerformanceTracker in every case. The job name comes from a thread-local that
 * setCurrentJobName fills during the run and that is cleared afterwards. AcquireJobsCmd is only
 * timed for trace logging, and other commands pass straight through.
 */
package com.telletix.oncall.workflow.activiti.custom;

import com.telletix.oncall.logic.PerformanceTracker;

import java.lang.reflect.Field;

import org.activiti.engine.impl.cmd.AcquireJobsCmd;
import org.activiti.engine.impl.cmd.ExecuteJobsCmd;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.AbstractCommandInterceptor;
import org.activiti.engine.impl.interceptor.CommandConfig;
import org.activiti.engine.impl.jobexecutor.AcquiredJobs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/** Captures exceptions from execution of activiti jobs */
public class CustomActivitiCommandInterceptor extends AbstractCommandInterceptor 
{
    private static final Logger logger = 
        LoggerFactory.getLogger(CustomActivitiCommandInterceptor.class);

    @Autowired
    private PerformanceTracker performanceTracker;
    
    /**
     * Per thread because job executor threads run jobs concurrently; removed in the finally block
     * so a pooled thread does not report a previous job's name.
     */
    private static final ThreadLocal<String> currentJobNameTls = new ThreadLocal<String>();
    
    /**
     * Autowires itself from the given context, so performanceTracker is filled even though the
     * object is built by a plain constructor call.
     */
    public CustomActivitiCommandInterceptor(ApplicationContext applicationContext)
    {
        AutowireCapableBeanFactory beanFactory = 
                applicationContext.getAutowireCapableBeanFactory();
        beanFactory.autowireBean(this);
    }
    
    @Override
    public <T> T execute(CommandConfig config, Command<T> command) 
    {
        if(command instanceof ExecuteJobsCmd)
        {
            long perfStartNanos = System.nanoTime();
            Exception perfException = null;
            String jobId = null;

            try
            {
                try
                {
                    // workaround to get a job id: read the private field via reflection
                    final Field f = command.getClass().getDeclaredField("jobId");
                    // The field is private, so access must be enabled before reading it.
                    if(!f.isAccessible())
                        f.setAccessible(true);
                    jobId = (String) f.get(command);

                    @SuppressWarnings("unchecked")
                    Command<T> customCommand = (Command<T>) 
                            new CustomActivitiExecuteJobsCmd(jobId);
                    command = customCommand;
                }
                catch(Exception ex)
                {
                    // If translation fails, the original command still runs below, but the
                    // execution is recorded as failed.
                    perfException = ex;
                    logger.error("Cannot translate ExecuteJobsCmd", ex);
                }

                // No exception is propagated up
                try
                {
                    // Runtime failures are caught here, so a failed job returns null to the caller
                    // instead of throwing.
                    return next.execute(config, command);
                }
                catch(RuntimeException ex)
                {
                    perfException = ex;
                    logger.error("ExecuteJobsCmd(jobId={}, name={}) failed",
                            jobId, currentJobNameTls.get(), ex);
                    return null;
                }
            }
            finally
            {
                performanceTracker.recordWorkflowJobExecution(
                        perfException == null, 
                        System.nanoTime() - perfStartNanos, 
                        currentJobNameTls.get(), 
                        jobId, 
                        perfException);
                currentJobNameTls.remove();
            }
        }
        else if(command instanceof AcquireJobsCmd)
        {
            long perfStartTime = System.nanoTime();
            int perfJobBatchCount = 0;
            try
            {
                AcquiredJobs res = (AcquiredJobs) next.execute(config, command);
                @SuppressWarnings("unchecked")
                T resT = (T) res;
                // Batch count taken from the result; it stays 0 if execution threw.
                perfJobBatchCount = res.getJobIdBatches().size();        
                return resT;
            }
            finally
            {
                // Milliseconds with the integer division done first, e.g. 2,500,700 ns / 1000 =
                // 2500, then / 1000.0 = 2.5 ms.
                if(logger.isTraceEnabled())
                    logger.trace("AcquireJobsCmd executed in {} ms (acquired {} jobs)", 
                        (System.nanoTime() - perfStartTime) / 1000 / 1000.0,
                        perfJobBatchCount);
            }
        }
        else
        {
            return next.execute(config, command);
        }
    }
    
    /**
     * Must be called on the thread running the job, before execute finishes, for the name to reach
     * the tracker.
     */
    public static void setCurrentJobName(String jobName)
    {
        currentJobNameTls.set(jobName);
    }
}
