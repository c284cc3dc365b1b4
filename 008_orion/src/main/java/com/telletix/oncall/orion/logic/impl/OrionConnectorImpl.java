/*
 * Registers Orion instances as alert sources and removes them again. Creation stores a partial
 * alert source, then checks the Orion URL, admin rights, version and primary status, creates a
 * randomly named service account, subscribes it to alerts sent to this system's URL, and saves the
 * service credentials and subscription ids. Work that must wait for a committed transaction is
 * queued in a per-thread change set and carried out in afterCommit; afterCompletion then clears
 * that set. That work is unsubscribing a deleted source and marking a background process done.
 * Creation runs either synchronously in a transaction or as a background process that reports
 * progress through four steps.
 */
package com.telletix.oncall.orion.logic.impl;

import com.mysema.query.BooleanBuilder;
import com.telletix.oncall.common.RunnableWithException;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.AlertSourceType;
import com.telletix.oncall.db.entity.IncidentCreationOptions;
import com.telletix.oncall.db.entity.OrionAlertSource;
import com.telletix.oncall.db.entity.QAlertSource;
import com.telletix.oncall.db.entity.QOrionAlertSource;
import com.telletix.oncall.db.repository.AlertSourceRepository;
import com.telletix.oncall.db.repository.OrionAlertSourceRepository;
import com.telletix.oncall.logic.AlertSourceLogic;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.LogicExceptionCause;
import com.telletix.oncall.logic.PerformanceTracker;
import com.telletix.oncall.logic.SystemLogic;
import com.telletix.oncall.logic.process.BackgroundProcessExceptionHandler;
import com.telletix.oncall.logic.process.BackgroundProcessState;
import com.telletix.oncall.logic.process.BackgroundProcessStatusHolder;
import com.telletix.oncall.logic.process.BackgroundProcessStepState;
import com.telletix.oncall.logic.system.EntityChangeEvent;
import com.telletix.oncall.logic.system.EntityChangeManager;
import com.telletix.oncall.logic.system.EntityType;
import com.telletix.oncall.orion.data.OrionConfig;
import com.telletix.oncall.orion.logic.OrionApi;
import com.telletix.oncall.orion.logic.OrionApiFactory;
import com.telletix.oncall.orion.logic.OrionConfigProvider;
import com.telletix.oncall.orion.logic.OrionConnector;
import com.telletix.oncall.orion.swis.InvalidSwisResponse;
import com.telletix.oncall.orion.swis.JsonHttpCallException;
import com.telletix.oncall.orion.swis.SwisSubscriptionResult;
import com.telletix.oncall.orion.utils.LoginNameGenerator;
import com.telletix.oncall.orion.utils.PasswordGenerator;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.StringUtils;

@Component
public class OrionConnectorImpl extends TransactionSynchronizationAdapter implements OrionConnector {

	private static final Logger logger = LoggerFactory.getLogger(OrionConnectorImpl.class);

	@Autowired
	private EntityChangeManager changeManager;

	@Autowired
	private OrionConfigProvider orionConfigProvider;

	@Autowired
	private AlertSourceLogic alertSourceLogic;

	@Autowired
	private AlertSourceRepository alertSourceRepo;

	@Autowired
	private OrionAlertSourceRepository orionAlertSrcRepo;

	@Autowired
	private OrionApiFactory orionApiFactory;

	@Autowired
	private SystemLogic systemLogic;

	@Autowired
	private PerformanceTracker performanceTracker;

	@Autowired
	private Environment environment;

	// Step ids of the Orion initialization background process
	public static final String INITORIONSTEP_CONTACTING = "contacting";
	public static final String INITORIONSTEP_LOGGINGIN = "loggingIn";
	public static final String INITORIONSTEP_VERIFICATION = "verification";
	/**
	 * Listed in this order by createOrionAlertSourceBackground; initializeOrionInstance advances
	 * through them with goToNextStep, so a failure leaves the status on the step that was active.
	 */
	public static final String INITORIONSTEP_CREATING_CONNECTION = "creatingConnection";

	/**
	 * Deferred work for the current thread's transaction. Both lists start as null and are created
	 * on first add, so isEmpty is true only when nothing was queued.
	 */
	private static final class TransactionalChangeSet {

		public List<OrionConfig> unsubscribeList;
		public List<OrionInitFinishRequest> initRequests;

		public boolean isEmpty() {
			return unsubscribeList == null && initRequests == null;
		}

		public void addOnCommitUnsubscribeRequest(OrionConfig config) {
			if (unsubscribeList == null) {
				unsubscribeList = new ArrayList<>();
			}
			unsubscribeList.add(config);
		}

		public void addOrionInitFinishRequest(BackgroundProcessStatusHolder processStatus, BackgroundProcessState state, long alertSourceId) {

			if (initRequests == null) {
				initRequests = new ArrayList<>();
			}
			initRequests.add(new OrionInitFinishRequest(processStatus, state, alertSourceId));
		}

	}

	/**
	 * Immutable record of one background process to mark finished after commit, with the final
	 * state and the created alert source id.
	 */
	private static final class OrionInitFinishRequest {

		public final BackgroundProcessStatusHolder processStatus;
		public final BackgroundProcessState state;
		public final long alertSourceId;

		public OrionInitFinishRequest(BackgroundProcessStatusHolder processStatus, BackgroundProcessState state, long alertSourceId) {
			this.processStatus = processStatus;
			this.state = state;
			this.alertSourceId = alertSourceId;
		}

	}

	/**
	 * Runs the remote setup for an already created alert source and stores the resulting
	 * OrionAlertSource row. Every Exception is converted to a LogicException with a cause code,
	 * and loggerPhaseName tracks the last phase started for the generic log line.
	 */
	private void initializeOrionInstance(AlertSource alertSource, String adminUserName, String adminPassword, String selfUrl,
		BackgroundProcessStatusHolder bgProcStatus) throws LogicException {

		String loggerPhaseName = "---";
		OrionApi api = null;
		try {
			// This first config uses the admin credentials; it is replaced by the service account
			// credentials before subscribing.
			OrionConfig config = new OrionConfig(alertSource.getUrl(), adminUserName, adminPassword);
			try {
				api = orionApiFactory.createInstance(config);
			} catch (MalformedURLException ex) {
				logger.warn("Invalid URL: {}", ex.getMessage());
				throw new LogicException("Invalid URL: " + alertSource.getUrl(), LogicExceptionCause.ORION_INVALID_URL,
					alertSource.getUrl());
			}

			logger.info("Step1: check connection, admin credentials and whether it is an Orion instance...");
			loggerPhaseName = "checkOrionUrlUsage";
			BooleanBuilder predicate = new BooleanBuilder(QAlertSource.alertSource.type.eq(AlertSourceType.ORION));
			predicate.and(QAlertSource.alertSource.deleted.eq(false));
			predicate.and(QAlertSource.alertSource.url.eq(alertSource.getUrl()));
			long existingAlertSourceCnt = alertSourceRepo.count(predicate);

			// Only two or more matching non-deleted Orion sources fail here; a count of exactly
			// one passes.
			if (existingAlertSourceCnt > 1) {
				logger.warn("Orion instance already exits: matching URL");
				throw new LogicException("Orion instance already exits: matching URL", LogicExceptionCause.ORION_INSTANCE_ALREADY_EXISTS);
			}

			loggerPhaseName = "checkIfAccountIsAdminAndSupportedVersion";

			// Query admin rights and supported version:
			OrionApi.CheckAdminAndVersionResult checkResult;
			try {
				checkResult = api.checkIfAccountIsAdminAndSupportedVersion();
			} catch (InvalidSwisResponse ex) {
				logger.warn("Invalid SWIS response: {}", ex.getMessage());
				throw new LogicException("Not an Orion instance", LogicExceptionCause.ORION_NOT_AN_ORION);
			}

			// Reaching here means the SWIS call answered, so the contacting step is complete; the
			// admin result is then judged under the logging-in step.
			bgProcStatus.goToNextStep(INITORIONSTEP_LOGGINGIN);

			// Check for admin credentials:
			if (!checkResult.isAdmin) {
				logger.warn("Non admin credentials entered.");
				throw new LogicException("Non admin credentials entered.", LogicExceptionCause.ORION_NON_ADMIN_CREDENTIALS);
			}
			logger.trace("    Successfully connected and logged on to Orion with admin credentials.");

			bgProcStatus.goToNextStep(INITORIONSTEP_VERIFICATION);

			// Check for supported Orion version:
			loggerPhaseName = "checkSupportedVersion";
			logger.info("Step2: check Orion version (and connection)...");
			if (!checkResult.isSupportedVersion) {
				logger.warn("Orion instance is not a supported version.");
				throw new LogicException("Orion instance is not a supported version.", LogicExceptionCause.ORION_UNSUPPORTED_VERSION);
			}
			logger.trace("    Orion version is supported.");

			// Check whether Orion is the primary server:
			loggerPhaseName = "checkIfIsPrimaryServer";
			logger.info("Step3: check whether the Orion instance is the primary one...");
			AtomicReference<String> primaryUrlRef = new AtomicReference<>();
			// The primary's address is returned through primaryUrlRef and passed into the
			// exception, so the caller can be told where to point instead.
			boolean isPrimaryServer = api.checkIfIsPrimaryServer(primaryUrlRef);
			if (!isPrimaryServer) {

				logger.warn("Orion instance is not the primary instance. Primary instance address is: {}", primaryUrlRef.get());
				throw new LogicException(
					"Orion instance is not the primary instance. Primary instance address is: " + primaryUrlRef.get(),
					LogicExceptionCause.ORION_NOT_PRIMARY, primaryUrlRef.get());
			}
			logger.trace("    Orion instance is the primary one.");

			bgProcStatus.goToNextStep(INITORIONSTEP_CREATING_CONNECTION);

			// Create service account:
			loggerPhaseName = "createServiceAccount";
			logger.info("Step4: create system account...");

			String serviceUserName = null;
			String servicePassword = null;
			boolean success = false;

			// Up to 10 attempts, each with a fresh login name and 12-character password; an
			// attempt fails when createServiceAccount returns false. After ten false results the
			// IllegalStateException below is caught by the generic handler and becomes
			// ORION_INIT_FAILED, logged with phase createServiceAccount.
			for (int i = 0; i < 10; i++) {

				serviceUserName = LoginNameGenerator.generate();
				servicePassword = PasswordGenerator.Generate(12);

				// for development purposes: replace the password by a fixed one
				if (environment.acceptsProfiles("development")) {
					logger.info("   fully random credentials: '{}', '{}'", serviceUserName, servicePassword);
					servicePassword = "test";
					logger.info("   replaced by debug credentials: '{}', '{}'", serviceUserName, servicePassword);

				}

				if (api.createServiceAccount(serviceUserName, servicePassword)) {
					success = true;
					break;
				}
			}

			if (!success) {
				logger.warn("Failed to create service account.");
				throw new IllegalStateException("Failed to create service account.");
			}
			logger.trace("    Service account created: {} ", serviceUserName);

			// Subscribe to alerts:
			loggerPhaseName = "subscribeToAlerts";
			logger.info("Step5: subscribe to notifications...");
			config = new OrionConfig(alertSource.getUrl(), serviceUserName, servicePassword);
			// A new API instance bound to the service account, so the subscription belongs to that
			// account rather than to the admin.
			api = orionApiFactory.createInstance(config);

			SwisSubscriptionResult subscription = null;
			try {
				subscription = api.subscribeToAlerts(selfUrl);
			} catch (JsonHttpCallException ex) {

				// 1100: subscription already exists
				if (ex.getErrorCode() != SwisOrionApi.ERRORCODE_SUBSCRIPTION_EXISTS) {
					// Any other SWIS error is rethrown and mapped by the outer
					// JsonHttpCallException handler.
					throw ex;
				}

				logger.info("    subscription already exists - trying to delete");

				// Duplicate subscription => find existing and delete it:
				String fullSubscriptionId = api.determineExistingSubscription(selfUrl);

				// The server reported a duplicate but no matching subscription could be found, so
				// there is nothing to remove and retry.
				if (fullSubscriptionId == null) {
					throw new IllegalStateException("Cannot find existing subscription");
				}

				// First make sure Orion is not in our DB:
				if (orionAlertSrcRepo.count(QOrionAlertSource.orionAlertSource.fullSubsriptionId.eq(fullSubscriptionId)) > 0) {

					logger.warn("Orion instance already exits: matching subscriptionId");
					throw new LogicException("Orion instance already exits: matching subscriptionId",
						LogicExceptionCause.ORION_INSTANCE_ALREADY_EXISTS);
				}

				// Unsubscribe:
				api.unsubscribeToAlerts(fullSubscriptionId);
				// Only one retry follows the removal; a second failure propagates to the outer
				// handlers.
				subscription = api.subscribeToAlerts(selfUrl);
			}

			logger.trace("    Subscription ID: {} ({})", subscription.subscriptionId, subscription.fullSubscriptionId);

			// Save to database:
			logger.info("Step6: save data to DB...");
			OrionAlertSource orionAlertSrc = new OrionAlertSource();
			orionAlertSrc.setAlertSource(alertSource);
			orionAlertSrc.setUserName(serviceUserName);
			orionAlertSrc.setPassword(servicePassword);
			orionAlertSrc.setSubsriptionId(subscription.subscriptionId);
			orionAlertSrc.setFullSubsriptionId(subscription.fullSubscriptionId);
			// saveAndFlush writes the row now, so database constraint errors surface inside this
			// try and are wrapped as ORION_INIT_FAILED.
			orionAlertSrc = orionAlertSrcRepo.saveAndFlush(orionAlertSrc);

			logger.info("Orion initialization done.");

			// Mark the process as done once the transaction commits:
			changeSetTls.get().addOrionInitFinishRequest(bgProcStatus, BackgroundProcessState.DONE, alertSource.getId());
			// Registering this bean makes Spring call afterCommit and afterCompletion for the
			// current transaction. A rollback therefore never reports DONE, and afterCompletion
			// discards the queued request.
			TransactionSynchronizationManager.registerSynchronization(this);

		} catch (LogicException ex) {
			// Rethrown unchanged so the catch-all Exception handler below does not wrap it a
			// second time.
			throw ex;

		} catch (UnknownHostException ex) {
			// UnknownHostException and ConnectException are subclasses of IOException, so they
			// must be caught before the IOException handler to get their specific causes.
			throw new LogicException("Cannot resolve hostname '" + api.getUrl().getHost() + "'",
				LogicExceptionCause.ORION_INVALID_HOSTNAME, api.getUrl().getHost()).initCause(ex);

		} catch (ConnectException ex) {
			throw new LogicException(
				"Connection failed to '" + api.getUrl().getHost() + "' on port " + api.getUrl().getPort(),
				LogicExceptionCause.ORION_CONNECT_FAILED, api.getUrl().getHost(), (long) api.getUrl().getPort()).initCause(ex);

		} catch (IOException ex) {
			throw new LogicException("Communication failure: IOException", LogicExceptionCause.ORION_COMMUNICATION_ERROR).initCause(
				ex);

		} catch (InvalidSwisResponse ex) {
			throw new LogicException("Communication failure: invalid response", LogicExceptionCause.ORION_COMMUNICATION_ERROR)
				.initCause(ex);

		} catch (JsonHttpCallException ex) {
			// HTTP 403 is read as wrong admin credentials and carries no cause; the SWIS
			// access-denied error code is instead reported as an initialization failure.
			if (ex.getStatusCode() == JsonHttpCallException.HTTPSTATUS_FORBIDDEN) {
				throw new LogicException("Invalid credentials", LogicExceptionCause.ORION_INVALID_CREDENTIALS);
			} else if (ex.getErrorCode() == SwisOrionApi.ERRORCODE_ACCESS_DENIED) {
				throw new LogicException("Orion instance initialization failed: access denied", LogicExceptionCause.ORION_INIT_FAILED)
					.initCause(ex);

			} else {
				throw new LogicException("Communication failure: " + ex.getMessage(),
					LogicExceptionCause.ORION_COMMUNICATION_ERROR).initCause(ex);
			}

		} catch (Exception ex) {
			// Catches runtime failures too, such as the service account IllegalStateException, so
			// callers only ever see LogicException from this method apart from Errors.
			logger.warn("{} {}: {}", loggerPhaseName, ex.getClass().getName(), ex.getMessage());
			throw new LogicException(
				"Orion instance initialization failed: " + ex.getClass().getName() + ": " + ex.getMessage(),
				LogicExceptionCause.ORION_INIT_FAILED).initCause(ex);
		}

	}

	@Override
	public BackgroundProcessStatusHolder createOrionAlertSourceBackground(AlertSource source, String adminUserName,
		String adminPassword, BackgroundProcessStatusHolder processStatus) {

		// Registers all four steps before the process starts, so the status holder can show the
		// full sequence while the first step is running.
		processStatus.addSteps(Arrays.asList(INITORIONSTEP_CONTACTING, INITORIONSTEP_LOGGINGIN, INITORIONSTEP_VERIFICATION, INITORIONSTEP_CREATING_CONNECTION));

		// Resolved on the calling thread and captured by the background runnable as the
		// subscription callback target.
		final String selfUrl = systemLogic.determineSelfUrl();

		systemLogic.executeBackgroundProcess(processStatus, true, new RunnableWithException() {

			@Override
			public void run() throws LogicException {
				processStatus.processStarted(INITORIONSTEP_CONTACTING);
				createOrionAlertSourceImpl(source, adminUserName, adminPassword, selfUrl, processStatus);
			}

		}, new BackgroundProcessExceptionHandler() {

			@Override
			public void handleException(Throwable exception) {
				logger.error("createOrionAlertSourceBackground", exception);
				if (exception instanceof LogicException) {
					LogicException ex = (LogicException) exception;
					// A credential or not-an-Orion failure raised while still on the contacting
					// step moves the status to the logging-in step first. The FAILED mark below
					// then lands on the login step instead of on the contact step.
					if (INITORIONSTEP_CONTACTING.equals(processStatus.getProcessStatus().getCurrentStep().getId())
						&& (ex.getCauseCode() == LogicExceptionCause.ORION_INVALID_CREDENTIALS
							|| ex.getCauseCode() == LogicExceptionCause.ORION_NON_ADMIN_CREDENTIALS
							|| ex.getCauseCode() == LogicExceptionCause.ORION_NOT_AN_ORION)) {

						processStatus.goToNextStep(INITORIONSTEP_LOGGINGIN);
					}
				}

				// Every failure, whether LogicException or not, ends with the current step set to
				// FAILED with the throwable attached.
				processStatus.setCurrentStepState(BackgroundProcessStepState.FAILED, exception);
			}
		});

		return processStatus;
	}

	@Override
	@Transactional(rollbackFor = LogicException.class)
	public AlertSource createOrionAlertSource(AlertSource alertSource, String adminUserName, String adminPassword) throws LogicException {
		// Synchronous path: a nameless holder with only the first step lets the shared
		// implementation report progress. rollbackFor makes a LogicException undo the partial
		// alert source created before initialization.
		BackgroundProcessStatusHolder processStatus = new BackgroundProcessStatusHolder("");
		processStatus.addSteps(Arrays.asList(INITORIONSTEP_CONTACTING));
		String selfUrl = systemLogic.determineSelfUrl();
		return createOrionAlertSourceImpl(alertSource, adminUserName, adminPassword, selfUrl, processStatus);
	}

	private void executeWithPerfInitializeOrionInstance(AlertSource alertSource, String adminUserName, String adminPassword,
		String selfUrl, BackgroundProcessStatusHolder bgProcStatus) throws LogicException {

		// initializeOrionInstance wraps every Exception, so exception stays null only on success
		// or when an Error escapes. The duration in nanoseconds is recorded in the finally block
		// either way.
		boolean initializationSuccess = false;
		LogicException exception = null;
		long startNanos = System.nanoTime();
		try {
			
			initializeOrionInstance(alertSource, adminUserName, adminPassword, selfUrl, bgProcStatus);
			initializationSuccess = true;
			
		} catch (LogicException ex) {
			exception = ex;
			throw ex;
			
		} finally {
			performanceTracker.recordOrionInitialization(initializationSuccess, System.nanoTime() - startNanos, exception,
				alertSource);
		}
	}

	private AlertSource createOrionAlertSourceImpl(AlertSource alertSource, String adminUserName, String adminPassword,
		String selfUrl, BackgroundProcessStatusHolder bgProcStatus) throws LogicException {

		// NOTE: This method is called both from a background job and from a regular method - to not duplicate the code.

		if (adminUserName == null || adminPassword == null) {
			throw new IllegalArgumentException("null admin credentials");
		}

		if (!StringUtils.hasText(alertSource.getUrl())) {
			throw new IllegalArgumentException("alertSource.url is required");
		}

		logger.info("Creating Orion alert source... url='{}', userName={}", alertSource.getUrl(), adminUserName);

		// Type and creation options are set before the partial create, so the stored row is an
		// Orion source from the start. That lets the URL count in initializeOrionInstance match
		// it.
		alertSource.setCreationOptions(IncidentCreationOptions.NOT_DUPLICATE_ON_IDENTITY);
		alertSource.setType(AlertSourceType.ORION);
		alertSource = alertSourceLogic.createAlertSourcePartial(alertSource);

		executeWithPerfInitializeOrionInstance(alertSource, adminUserName, adminPassword, selfUrl, bgProcStatus);

		// Change events are published only after initialization returns; any LogicException skips
		// them and propagates to the caller.
		changeManager.entityCreated(EntityType.ALERT_SOURCE, alertSource);
		changeManager.publishChange(EntityType.ALERT_SOURCE, EntityChangeEvent.ALERTSRC_ORION_ADDED, alertSource.getId());
		return alertSource;
	}

	@Override
	@Transactional(rollbackFor = LogicException.class)
	public void deleteOrionAlertSource(long alertSourceId) throws LogicException {

		AlertSource sourceToDelete = alertSourceLogic.getAlertSource(alertSourceId);
		if (sourceToDelete == null) {
			throw new LogicException("AlertSource with ID=" + alertSourceId + " not found.", LogicExceptionCause.ENTITY_NOT_FOUND,
				AlertSource.class.getSimpleName(), alertSourceId);
		}

		// Non-Orion sources are rejected with an unchecked exception, not a LogicException, so
		// this case is not covered by the rollbackFor rule.
		if (sourceToDelete.getType() != AlertSourceType.ORION) {
			throw new IllegalStateException("Only Orion alertSources are supported by this method.");
		}

		logger.info("Deleting Orion alert source... id={}", alertSourceId);

		// A null config means nothing to unsubscribe; otherwise unsubscribing waits for commit, so
		// a rolled-back delete keeps the remote subscription active.
		OrionConfig config = orionConfigProvider.getOrionConfigByAlertSource(alertSourceId);
		if (config != null) {
			changeSetTls.get().addOnCommitUnsubscribeRequest(config);
			TransactionSynchronizationManager.registerSynchronization(this);
		}

		// The Orion row is physically removed while the base alert source is only flagged deleted,
		// so it no longer matches the URL count used during creation.
		OrionAlertSource orionSource = orionAlertSrcRepo.findOne(alertSourceId);
		if (orionSource != null) {
			orionAlertSrcRepo.delete(orionSource);
		}

		sourceToDelete.setDeleted(true);
		alertSourceRepo.saveAndFlush(sourceToDelete);

		changeManager.entityDeleted(EntityType.ALERT_SOURCE, alertSourceId);
		changeManager.publishChange(EntityType.ALERT_SOURCE, EntityChangeEvent.ALERTSRC_ORION_DELETED, alertSourceId);
	}

	/**
	 * Runs after commit, when the deletion can no longer be undone. Failures are therefore only
	 * logged and do not stop the remaining unsubscribe or finish requests in the same change set.
	 */
	private void tryToUnsubscribeFromOrion(OrionConfig config) {

		logger.info("Trying to unsubscribe for alertSource={}, fullSubscriptionId={}", config.getAlertSourceId(),
			config.getFullSubscriptionId());
		try {
			OrionApi api = orionApiFactory.createInstance(config);
			api.unsubscribeToAlerts(config.getFullSubscriptionId());

		} catch (Exception ex) {
			// Errors are only logged
			logger.warn("Unsubscribing failed", ex);
		}
	}

	/**
	 * The bean is a shared singleton, so each thread keeps its own change set; a new empty one is
	 * created on first access after afterCompletion removes the old one.
	 */
	private final ThreadLocal<TransactionalChangeSet> changeSetTls = new ThreadLocal<TransactionalChangeSet>() {
		@Override
		protected TransactionalChangeSet initialValue() {
			return new TransactionalChangeSet();
		}
	};

	@Override
	public void afterCommit() {

		// Runs on the committing thread, so this is the set filled by the create or delete call
		// within that transaction.
		TransactionalChangeSet changeSet = changeSetTls.get();
		if (!changeSet.isEmpty()) {

			List<OrionConfig> unsubscribeList = changeSet.unsubscribeList;
			if (unsubscribeList != null && !unsubscribeList.isEmpty()) {
				// Unsubscribe requests run before finish requests; a slow remote unsubscribe
				// delays marking any background process in the same transaction as finished.
				for (OrionConfig config : unsubscribeList) {
					tryToUnsubscribeFromOrion(config);
				}
			}

			List<OrionInitFinishRequest> initFinishRequests = changeSet.initRequests;
			if (initFinishRequests != null && !initFinishRequests.isEmpty()) {
				for (OrionInitFinishRequest req : initFinishRequests) {

					// Passes the created alert source id along with the final state, so the
					// process result identifies the new source.
					req.processStatus.markFinished(req.state, req.alertSourceId);
				}
			}
		}
	}

	@Override
	public void afterCompletion(int status) {
		// Called after both commit and rollback, so queued requests never leak into a later
		// transaction on a pooled thread; after a rollback they are dropped without running.
		changeSetTls.remove();
	}
}
