/*
 * Builds the application's database layer: a two-pool data source, a Hibernate entity manager
 * factory that updates the schema, and a JPA transaction manager. Pool sizes come from environment
 * properties, and a missing or unparsable value falls back to a built-in default. Extra DDL runs
 * in two stages. The first stage, on the additional pool, runs when the data source is built,
 * before Hibernate's schema update. The second runs right after the entity manager factory is
 * created, and whether it takes the PostgreSQL or the H2 path depends on the configured dialect.
 * Every failure in these DDL steps is logged, and startup still continues.
 */
package com.telletix.oncall.config;

import com.google.common.collect.Maps;
import com.jolbox.bonecp.BoneCPDataSource;
import com.jolbox.bonecp.hooks.ConnectionHook;
import com.telletix.oncall.common.data.LockName;
import com.telletix.oncall.db.perf.DbPerformanceTracker;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.sql.DataSource;

import org.hibernate.ejb.HibernatePersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * This configuration class provides a source for database data to JPA.
 * 
 * <br/><br/> Please note that this configuration class is based upon
 * property being set. Taking those prefixed with database. as an example:
 * <ul>
 * <li><b>database.url:</b> The DB connection url.
 * <li><b>database.driver:</b> 
 * <li><b>database.username:</b> 
 * <li><b>database.password:</b> 
 * <li><b>database.partitionCount:</b> 
 * <li><b>database.maxConnectionsPerPartition:</b> 
 * <li><b>hibernate.dialect:</b> The JPA dialect being used. Hibernate specific.
 * </ul>
 * 
 */
@Configuration
@EnableTransactionManagement
@ImportResource("classpath:oncall-db-context.xml")
public class DataConfig {

	private static final Logger logger = LoggerFactory.getLogger(DataConfig.class);
	/**
	 * Compared by exact string equality, so any other dialect name, even another PostgreSQL one,
	 * takes the H2 path here and in isPostgreSQL.
	 */
	private static final String POSTGRESQL_DIALECT = "org.hibernate.dialect.PostgreSQLDialect";
	
	@Autowired
	private ApplicationContext applicationContext;
	
	@Autowired
	private Environment environment;

	@Autowired
	private DbPerformanceTracker performanceTracker;
	
	/**
	 * Both pools share the driver, URL and credentials. They differ only in name, partition count,
	 * maximum size and hook, and each keeps at least 5 connections per partition, growing 5 at a
	 * time.
	 */
	private BoneCPDataSource createDataSource(String name, int partitionCount, int maxConnectionsPerPartition, ConnectionHook connectionHook, boolean showStatementParams) {
		BoneCPDataSource ds = new BoneCPDataSource();
		ds.setPoolName(name);
		ds.setDriverClass(environment.getProperty("database.driver"));
		ds.setJdbcUrl(environment.getProperty("database.url"));
		ds.setUsername(environment.getProperty("database.username"));
		ds.setPassword(environment.getProperty("database.password"));
		ds.setIdleConnectionTestPeriodInMinutes(240);
		ds.setIdleMaxAgeInMinutes(60);
		ds.setMaxConnectionsPerPartition(maxConnectionsPerPartition);
		ds.setMinConnectionsPerPartition(5);
		ds.setPartitionCount(partitionCount);
		ds.setAcquireIncrement(5);
		ds.setStatementsCacheSize(200);
		ds.setReleaseHelperThreads(1);
		ds.setStatisticsEnabled(true);
		ds.setConnectionHook(connectionHook);
		ds.setLogStatementsEnabled(showStatementParams);
		return ds;
	}
	
	@Bean(destroyMethod = "close", name = "dataSource")
	public DataSource getDataSource() {
		// Defaults used when a property is absent or not a valid int. For example,
		// database.partitionCount=abc logs a warning and keeps 3.
		int mainPartitionCount = 3;
		String s = environment.getProperty("database.partitionCount");
		if (s != null) {
			try {
				mainPartitionCount = Integer.parseInt(s);
			} catch (Exception ex ) {
				logger.warn("problem reading number from database.partitionCount={}, defaulting to {}", s, mainPartitionCount);
			}
		}
		int mainMaxConnectionsPerPartition = 25;
		s = environment.getProperty("database.maxConnectionsPerPartition");
		if (s != null) {
			try {
				mainMaxConnectionsPerPartition = Integer.parseInt(s);
			} catch (Exception ex ) {
				logger.warn("problem reading number from database.maxConnectionsPerPartition={}, defaulting to {}", s, mainMaxConnectionsPerPartition);
			}
		}
		// Sets the size of the single-partition additional pool, which DoublePoolDataSource uses
		// for nested connections.
		int nestedMaxConnectionsPerPartition = 5;
		s = environment.getProperty("database.maxAdditionalConnections");
		if (s != null) {
			try {
				nestedMaxConnectionsPerPartition = Integer.parseInt(s);
			} catch (Exception ex ) {
				logger.warn("problem reading number from database.maxAdditionalConnections={}, defaulting to {}", s, nestedMaxConnectionsPerPartition);
			}
		}
		// Only a case-insensitive "true" turns statement logging on. An absent or other value
		// leaves it off.
		boolean showStatementParams = "true".equalsIgnoreCase(environment.getProperty("database.showStatementParams"));

		// Only the main pool gets OncallConnectionHook, which raises and lowers the per-thread
		// nesting count. Checkouts from the additional pool therefore leave the count unchanged,
		// so nested work keeps going to the additional pool.
		BoneCPDataSource mainDataSource = createDataSource("main", mainPartitionCount, mainMaxConnectionsPerPartition, new OncallConnectionHook(performanceTracker), showStatementParams); 
		BoneCPDataSource additionalDataSource = createDataSource("additional", 1, nestedMaxConnectionsPerPartition, new PerfTrackingConnectionHook(performanceTracker), showStatementParams);
		// Runs at data source creation, before the entity manager factory's hbm2ddl update. A
		// sentnotifications table dropped here can then be recreated by Hibernate from the current
		// mapping.
		additionalDbInitialization(additionalDataSource);
		
		return new DoublePoolDataSource(mainDataSource, additionalDataSource);
	}
	
	@Bean(name = "entityManagerFactory")
	public LocalContainerEntityManagerFactoryBean getEntityManagerFactory() {
		String dialect = environment.getProperty("hibernate.dialect");
		boolean dbIsPostgreSQL = POSTGRESQL_DIALECT.equals(dialect);
		// transform dialect from local container entity manager to the custom dialect
		if (dbIsPostgreSQL) dialect = "com.telletix.oncall.config.CustomPostgreSQLDialect";
		
		// Each anonymous subclass runs its extra DDL only after super has built the factory, which
		// is when the hbm2ddl update has already created the tables that the index, view and
		// constraints refer to.
		HibernatePersistence hibernatePersistence = dbIsPostgreSQL ?
			new CustomHibernatePersistence() {
				@Override
				public EntityManagerFactory createContainerEntityManagerFactory(
						PersistenceUnitInfo info, @SuppressWarnings("rawtypes") Map map) {
					EntityManagerFactory emf = super.createContainerEntityManagerFactory(info, map);
					postgreSQLAdditionalDbInitialization();
					return emf;
				}
						
			} : new HibernatePersistence() {
				@Override
				public EntityManagerFactory createContainerEntityManagerFactory(
						PersistenceUnitInfo info, @SuppressWarnings("rawtypes") Map map) {
					EntityManagerFactory emf = super.createContainerEntityManagerFactory(info, map);
					h2AdditionalDbInitialization();
					return emf;
				}
						
			};
		
		LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
		// In a Spring @Configuration class this call goes through the container, so it yields the
		// singleton dataSource bean rather than a second pair of pools.
		emf.setDataSource(getDataSource());
		emf.setPersistenceProvider(hibernatePersistence);

		emf.setPackagesToScan(new String[] { "com.telletix.oncall.db.entity" });
		emf.setJpaVendorAdapter(new HibernateJpaVendorAdapter());

		Map<String, String> properties = Maps.newHashMap();
		if (dialect != null) properties.put("hibernate.dialect", dialect);
		// "update" makes Hibernate add missing tables and columns at startup. The manual DDL in
		// this class handles the changes it does not make, such as drops and constraint rules.
		properties.put("hibernate.hbm2ddl.auto", "update");
		emf.setJpaPropertyMap(properties);
		return emf;
	}

	@Bean(name = "transactionManager")
	public PlatformTransactionManager getTransactionManager() {
		// getEntityManagerFactory() also resolves to the singleton bean, so the transaction
		// manager wraps the same factory the rest of the application uses.
		return new JpaTransactionManager(getEntityManagerFactory()
				.getObject());
	}
	
	private void additionalDbInitialization(DataSource dataSource) {
		try {
			logger.debug("executing additional DB initialization...");
			
			boolean locksTableExits = false;
			boolean dropSentNotifications = false;
			Connection conn = dataSource.getConnection();
			try {
				// Only tests whether a table named locks exists. The connection is closed in the
				// finally block whatever the checks throw.
				locksTableExits = conn.getMetaData().getTables(null, null, "locks", null).next(); 
				
				// an existing sentnotifications table without the 'usernotificationpref_id' column gets dropped
				if (conn.getMetaData().getTables(null, null, "sentnotifications", null).next()) {
					dropSentNotifications = !conn.getMetaData().getColumns(null, null, "sentnotifications", "usernotificationpref_id").next(); 
				}
			} finally {
				conn.close();
			}
					
			// Creates the table and seeds one row per LockName constant, with commas before every
			// value after the first. With only ALERT_SOURCE_EDIT, the SQL becomes INSERT INTO
			// locks (name) VALUES ('ALERT_SOURCE_EDIT').
			if (!locksTableExits) {
				JdbcTemplate jdbc = new JdbcTemplate(dataSource);
				jdbc.execute("CREATE TABLE locks (name varchar PRIMARY KEY)");
				StringBuilder sql = new StringBuilder("INSERT INTO locks (name) VALUES ");
				for (LockName name : LockName.values()) {
					if (name.ordinal() > 0) sql.append(",");
					sql.append("('").append(name.toString()).append("')");
				}
				jdbc.execute(sql.toString());
			}

			if (dropSentNotifications) {
				JdbcTemplate jdbc = new JdbcTemplate(dataSource);
				jdbc.execute("DROP TABLE SentNotifications");
			}
			
		} catch (Exception ex) {
			// Any failure is logged and creation of the data source still succeeds, so steps that
			// already ran stay applied.
			logger.error("additionalDbInitialization", ex);
		}
	}
	
	private void postgreSQLAdditionalDbInitialization() {
		try {
			logger.debug("executing additional PostgreSQL DB initialization...");
			// Looks up the data source bean from the context, since this runs inside the
			// persistence provider callback rather than inside a bean method.
			DataSource dataSource = applicationContext.getBean(DataSource.class); 
			JdbcTemplate jdbc = new JdbcTemplate(dataSource);

			// adding unique index on alertsources(name) when deleted = false
			if (0 == jdbc.queryForInt(
					 "SELECT count(relname) FROM pg_index JOIN pg_class ON (pg_index.indexrelid=pg_class.oid) WHERE indrelid=" +
					 "(SELECT oid FROM pg_class WHERE relname='alertsources' AND relkind='r') AND relname='alertsources_name_unique'"))
			{
				// Partial unique index: names must be unique only among rows with deleted=false,
				// so a deleted source and an active one can share a name.
				jdbc.execute("CREATE UNIQUE INDEX alertsources_name_unique ON alertsources (name) WHERE deleted=false");
			}
			
			// adding sequence for Activiti
			if (0 == jdbc.queryForInt(
					"SELECT count(relname) FROM pg_class WHERE relkind='S' AND relname='activiti_id_seq'"))
			{
				// Each block below first counts matching catalog entries and creates the object
				// only when the count is 0, so restarts do not repeat the DDL.
				jdbc.execute("CREATE SEQUENCE activiti_id_seq INCREMENT BY 1000");
			}

			// adding alertsgridview view
			if (0 == jdbc.queryForInt("SELECT count(*) FROM pg_class WHERE relname like 'alertsgridview' and relkind='v'")) {
				// Left joins keep alerts that have no matching source, user or group, with null
				// name and deleted columns. The two defaulthidden columns are true exactly when
				// the id equals -1.
				jdbc.execute("create view alertsgridview as " + 
							"SELECT A.id as \"id\", identity, lastnote, message, \"object\", severity, state, timeraised, alertsource_id, group_id, user_id, " +
								"S.name as alertsource_name, S.deleted as alertsource_deleted, A.alertsource_id=-1 as alertsource_defaulthidden, " + 
								"U.fullname as user_fullname, U.deleted as user_deleted, " +
								"G.name as group_name, G.deleted as group_deleted, A.group_id=-1 as group_defaulthidden " +
							"FROM alerts A left join alertSources S on A.alertSource_id=S.id left join users U on A.user_id=U.id left join groups G on A.group_id=G.id");
			}

			// adding photo column to users table
			if (0 == jdbc.queryForInt(
					"SELECT count(attname) FROM pg_attribute JOIN pg_type ON attrelid = typrelid " + 
							"WHERE attisdropped=false AND typname = 'users' and attname='photo'")) {
				// Matches the table through its row type in pg_type, and attisdropped=false skips
				// columns that were already dropped.
				jdbc.execute("ALTER TABLE users ADD COLUMN photo bytea");
			}
			
			// remove columns not used anymore
			dropColumnIfExistsPostgreSQL(jdbc, "summaryalertsbygroup", "averageclosedperuser");
			dropColumnIfExistsPostgreSQL(jdbc, "summaryalertsbygroup", "summaryalert_id");
			dropColumnIfExistsPostgreSQL(jdbc, "usercontactinfos", "validated");
			
			// need to convert constraints on the alerts table
			ensureFKDeleteCascadeConstraint(jdbc, "alerthistory", "alert_id", "alerts", "id");
			ensureFKDeleteCascadeConstraint(jdbc, "alertdata", "alert_id", "alerts", "id");
			
		} catch (Exception ex) {
			logger.error("postgreSQLAdditionalDbInitialization", ex);
		}
	}
	
	/**
	 * The lookup binds table and column as parameters. The ALTER statement concatenates them,
	 * because identifiers cannot be bound in SQL.
	 */
	private void dropColumnIfExistsPostgreSQL(JdbcTemplate jdbc, String tableName, String columName) {
		if (0 < jdbc.queryForInt(
				"SELECT count(attname) FROM pg_attribute JOIN pg_type ON attrelid = typrelid " + 
						"WHERE attisdropped=false AND typname=? and attname=?",
						tableName, columName)) {
			jdbc.execute("ALTER TABLE " + tableName + " DROP COLUMN " + columName);
		}
	}
	
	/**
	 * Takes the first foreign key on childTable.childColumn. A non-null
	 * position_in_unique_constraint marks a foreign-key column. If its delete rule is not CASCADE,
	 * it drops the key and re-adds it under the same name with ON DELETE CASCADE. If no key
	 * exists, it adds one and lets the database name it.
	 */
	private void ensureFKDeleteCascadeConstraint(JdbcTemplate jdbc, String childTable, String childColumn, 
			String parentTable, String parentColumn) {
		
		boolean correctConstraintPresent = false;
		String constraintName = null;

		List constraintsList = jdbc.queryForList(
				"SELECT constraint_name FROM information_schema.key_column_usage WHERE table_name = '" + childTable + "'" + 
					" AND column_name = '" + childColumn + "'" + 
				" AND position_in_unique_constraint is not null");
		
		if (constraintsList.size() > 0) {
			// need to get the current delete rule
			constraintName = ((Map)constraintsList.get(0)).values().iterator().next().toString();
			List deleteRulesList = jdbc.queryForList("select delete_rule from information_schema.referential_constraints" + 
					" where constraint_name = '" + constraintName + "'");
			
			if (deleteRulesList.size() > 0) {
				String deleteRuleName = ((Map)deleteRulesList.get(0)).values().iterator().next().toString();
				if (deleteRuleName.equals("CASCADE")) correctConstraintPresent = true;
			}
			
			if (!correctConstraintPresent) {
				jdbc.execute("ALTER TABLE " + childTable + " DROP CONSTRAINT " + constraintName);
			}
		}
		
		// Still false in two cases: when no constraint was found, or when the found one was just
		// dropped. constraintName, being null or not, chooses which ADD form runs.
		if (!correctConstraintPresent) {
			if (constraintName != null) {
				jdbc.execute("ALTER TABLE " + childTable + " ADD CONSTRAINT " + constraintName + " FOREIGN KEY (" + childColumn + ") " +
						"REFERENCES " + parentTable + " (" + parentColumn + ") " +
						"MATCH SIMPLE ON UPDATE NO ACTION ON DELETE CASCADE");	
			} else { 
				jdbc.execute("ALTER TABLE " + childTable + " ADD FOREIGN KEY (" + childColumn + ") " +
						"REFERENCES " + parentTable + " (" + parentColumn + ") " +
						"MATCH SIMPLE ON UPDATE NO ACTION ON DELETE CASCADE");
			}
		}
	}
	

	private void h2AdditionalDbInitialization() {
		try {
			logger.debug("executing additional H2 DB initialization...");
			DataSource dataSource = applicationContext.getBean(DataSource.class); 
			
			// adding photo column to users table (for H2)
			JdbcTemplate jdbc = new JdbcTemplate(dataSource);
			// Runs on every start without an existence check. If the column is already there, the
			// statement throws and the catch below logs it.
			jdbc.execute("ALTER TABLE users ADD COLUMN photo bytea");
			
		} catch (Exception ex) {
			logger.error("h2AdditionalDbInitialization", ex);
		}
	}
	
	/**
	 * Uses the same exact dialect test as getEntityManagerFactory. For example,
	 * hibernate.dialect=org.hibernate.dialect.PostgreSQL82Dialect returns false.
	 */
	public boolean isPostgreSQL() {
		String dialect = environment.getProperty("hibernate.dialect");
		boolean dbIsPostgreSQL = POSTGRESQL_DIALECT.equals(dialect);
		return dbIsPostgreSQL;
	}
}
