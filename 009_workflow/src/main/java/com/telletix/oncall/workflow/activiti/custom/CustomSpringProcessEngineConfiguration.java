/*
 * Adjusts how the Activiti engine is built inside Spring by overriding the engine's init hooks. It
 * opens a custom transaction context, puts a custom interceptor at the head of the command chain,
 * and uses a database-backed id generator on PostgreSQL. It also swaps in a job executor with a
 * fixed, bounded thread pool that, on PostgreSQL, adds an index on the job table at startup. The
 * hooks read the autowired fields, so injection has to finish before the engine is built.
 */
package com.telletix.oncall.workflow.activiti.custom;

import com.telletix.oncall.config.DataConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.activiti.engine.impl.cfg.TransactionContext;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.interceptor.CommandInterceptor;
import org.activiti.engine.impl.jobexecutor.DefaultJobExecutor;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.activiti.spring.SpringTransactionContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * CustomSpringProcessEngineConfiguration introduces an implementation of {@link
 * SpringProcessEngineConfiguration} which is able to work with PostgreSQL in a proper way (mainly
 * related to Identity Generation and Direct SQL Queries).
 */
public class CustomSpringProcessEngineConfiguration extends SpringProcessEngineConfiguration {

	private static final Logger logger = LoggerFactory
			.getLogger(CustomSpringProcessEngineConfiguration.class);

	private static final String POSTGRESQL_DIALECT = "org.hibernate.dialect.PostgreSQLDialect";
	private static final long JOB_THREADPOOL_KEEPALIVE_MINUTES = 1L;
	private static final int JOB_THREADPOOL_QUEUE_SIZE = 100;
	private static final int MAX_JOB_THREADS = 25;
	private static final int MIN_JOB_THREADS = 5;
	private static final int JOB_ACQUIRE_AT_ONCE = 25;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private DataConfig dataConfig;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private Environment environment;

	@Override
	protected void initTransactionContextFactory() {
		// A factory that is already set is kept, and without a transaction manager none is created
		// here.
		if ((transactionContextFactory == null) && (transactionManager != null)) {
			transactionContextFactory = new SpringTransactionContextFactory(
					transactionManager) {

						@Override
						public TransactionContext openTransactionContext(
								CommandContext commandContext) {
							return new CustomActivitiSpringTransactionContext(
									transactionManager, commandContext);
						}

					};
		}
	}

	@Override
	protected Collection<? extends CommandInterceptor> getDefaultCommandInterceptors() {
		// The cast and the indexed reads expect the superclass to return a List of at least three
		// interceptors; a shorter list makes get(2) throw, and any entries after the third are
		// dropped.
		@SuppressWarnings("unchecked")
		final List<CommandInterceptor> temp = (List<CommandInterceptor>) super.getDefaultCommandInterceptors();
		// The first default interceptor is replaced by the custom one; the second and third are kept
		final List<CommandInterceptor> defaultInterceptors = new ArrayList<>(3);
		defaultInterceptors.add(new CustomActivitiCommandInterceptor(applicationContext));
		defaultInterceptors.add(temp.get(1));
		defaultInterceptors.add(temp.get(2));
		return defaultInterceptors;
	}

	/*
	 * On PostgreSQL a custom id generator is used; otherwise the original Activiti id generator is kept.
	 */
	@Override
	protected void initIdGenerator() {
		if (dataConfig.isPostgreSQL()) {
			// A generator that is already set is left in place.
			if (idGenerator == null) {
				this.idGenerator = new CustomIdGenerator(dataSource);
			}
		} else {
			super.initIdGenerator();
		}
	}

	@Override
	protected void initJobExecutor() {
		jobExecutor = new DefaultJobExecutor() {

			@Override
			protected void ensureInitialization() {
				super.ensureInitialization();
				final String dialect = environment.getProperty("hibernate.dialect");
				// The dialect comes from the hibernate.dialect property rather than from
				// dataConfig; a missing property gives null, which compares false, so no index
				// work is done.
				final boolean dbIsPostgreSQL = POSTGRESQL_DIALECT.equals(dialect);
				if (dbIsPostgreSQL) { // If the DB is PostgreSQL ...
					// Index the Activiti Job-Execution relation if the job table exists
					// and the index is still missing. Only done for PostgreSQL.
					final JdbcTemplate jdbc = new JdbcTemplate(dataSource);
					// The index is created only when the table exists (count 1) and the index does
					// not (count 0), so later startups do not try to create it again.
					if ((1 == jdbc
							.queryForInt("SELECT count(relname) FROM pg_class WHERE relname='act_ru_job' AND relkind='r'"))
							&& (0 == jdbc
									.queryForInt("SELECT count(relname) FROM pg_index JOIN pg_class ON (pg_index.indexrelid=pg_class.oid) WHERE indrelid=(SELECT oid FROM pg_class WHERE relname='act_ru_job' AND relkind='r') AND relname='act_idx_job_exec'"))) {
						jdbc.execute("CREATE INDEX act_idx_job_exec ON act_ru_job USING btree (execution_id_)");
					}
				}
			}

			@Override
			protected void startExecutingJobs() {
				// These fixed values replace any configured ones and must be set before the pool
				// is built below. With 5 core threads, 5 running jobs leave the next ones waiting
				// in the queue of 100. The pool grows toward 25 threads only once that queue is
				// full, so at most 125 jobs are held at once and the 126th is rejected.
				queueSize = JOB_THREADPOOL_QUEUE_SIZE;
				corePoolSize = MIN_JOB_THREADS;
				maxJobsPerAcquisition = JOB_ACQUIRE_AT_ONCE;
				if (threadPoolQueue == null) {
					threadPoolQueue = new ArrayBlockingQueue<Runnable>(queueSize);
				}
				if (threadPoolExecutor == null) {
					threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, MAX_JOB_THREADS,
							JOB_THREADPOOL_KEEPALIVE_MINUTES, TimeUnit.MINUTES, threadPoolQueue);
					// Bounded pool and queue: jobs beyond capacity are rejected instead of being started
					threadPoolExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
					threadPoolExecutor.setThreadFactory(new ThreadFactory() {

						@Override
						public Thread newThread(Runnable r) {
							// Threads are named Activiti-job-1, Activiti-job-2, and so on from the
							// shared counter.
							return new Thread(r,
									"Activiti-job-" + activitiJobThreadIndex.incrementAndGet());
						}

					});
				}
				// Acquisition starts only after the queue and pool exist, because acquired jobs
				// are handed to them.
				startJobAcquisitionThread();
			}

		};
		super.initJobExecutor();
	}

	/**
	 * The counter is static, so thread numbering continues across every executor built in the same
	 * JVM.
	 */
	private static final AtomicInteger activitiJobThreadIndex = new AtomicInteger();

}
