package com.telletix.oncall.logic.db;

import com.telletix.oncall.common.Setting;
import com.telletix.oncall.logic.SettingsLogic;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.sql.DataSource;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component("expirationWorker")
/**
 * Deletes records from the database in order to try to meet the configured max database size or max age of the records.
 * This is done by:
 *   * deleting the records older than the configured number of days
 *   * deleting the records with the smallest primary keys for alerts, messages and sent notifications
 *   * stats are not handled here.
 */
public class DataExpirationTask 
{
	private static final Logger logger = LoggerFactory.getLogger(DataExpirationTask.class);
	
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private SettingsLogic settingsLogic;
	
	private static final int MAX_RECOVERY_PERCENT = 80; // upper limit of expiring alerts/messages
	
	/**
	 * Checks and expires records based on the configured settings.
	 * Settings--if set, the following are the maximum values:
	 * - Size of the database
	 * - Days of alerts which are kept in the database.
	 * - Reserve percentage of the database
	 * 
	 * If none of the above mentioned settings are set then this method does nothing.
	 * If the "Days of alerts" setting is set, then the following tables are affected...
	 * - "alerts" table - based on the column "timeraised".
	 * - "processedmessages" table - based on the column "creationdate".
	 * - "sentnotifications" table - based on the column "timecreated".
	 * If the database exceeds the size in the configured setting, then rows will be deleted from 
	 * "alerts", "processedmessages" and "sentnotifications" tables so that the desired size can be met.
	 */
	public void run()
	{
		// Zero means no day-based expiry; the value is only read when its enabled flag is set.
		long expireDays = 0;
		if (settingsLogic.getBoolValue(Setting.GLOBAL_DB_EXPIRE_DAYS_ENABLED))
			expireDays = settingsLogic.getNumberValue(Setting.GLOBAL_DB_EXPIRE_DAYS);
		long expireSize = 0;
		// Zero means no size limit; the value is only read when its enabled flag is set.
		if (settingsLogic.getBoolValue(Setting.GLOBAL_DB_EXPIRE_SIZE_ENABLED)) 
		{
			expireSize = settingsLogic.getNumberValue(Setting.GLOBAL_DB_EXPIRE_SIZE);
			// The setting is in GB, so 5 becomes 5 * 1073741824 = 5368709120 bytes. The long
			// literals keep the product from overflowing int.
			expireSize = expireSize * 1024l * 1024l * 1024l; // convert GB to bytes
		}
		// Read without an enabled flag; zero turns the reserve check off.
		long expireReservePct = settingsLogic.getNumberValue(Setting.GLOBAL_DB_EXPIRE_RESERVE_PCT);
		
		logger.info("Data expiration task: expireDays=" + expireDays + " expireSize=" + expireSize + " expireReservePct=" + expireReservePct);
		
		// With nothing configured, no DataSource is looked up and no query runs.
		if (expireDays == 0 && expireSize == 0 && expireReservePct == 0)
			return;

		
		DataSource dataSource = applicationContext.getBean(DataSource.class);
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		
		long dbsize;
		// A failure here logs every chained message and rethrows unchecked, so neither the
		// day-based nor the size-based deletes run.
		try 
		{
			dbsize = getDatabaseSize(jdbc);
		} 
			catch (SQLException sqle) 
		{
			logger.error(buildSQLExceptionMessage(sqle));
			throw new RuntimeException(sqle);
		}
		
		// The size is measured once, before the day-based deletes, so the size pass below works
		// from this earlier figure.
		logger.info("DatabaseSize=" + dbsize);
		
		if (expireReservePct > 0) // expiring based on % available is enabled
		{
			long maxSizeForReserve = getMaxSizeForReserve(jdbc, expireReservePct);

			// if both % available and expiring based on size is enabled, then choose the smaller size from the two
			if (expireSize == 0 || maxSizeForReserve < expireSize) 
				expireSize = maxSizeForReserve;
		}
		
		if (expireDays > 0)
		{
			// The cutoff is local midnight expireDays before today. With expireDays=30, rows dated
			// before midnight 30 days ago go. The int cast limits the day count to the int range.
			long cutoffDateByDay = new LocalDateTime().toLocalDate().plus(Period.days((int)(-1L * expireDays))).toDate().getTime();
			Timestamp cutoffTimestamp = new Timestamp(cutoffDateByDay);
			expireByTime("alerts", "timeraised", cutoffTimestamp, jdbc);
			expireByTime("processedmessages", "creationdate", cutoffTimestamp, jdbc);
			expireByTime("sentnotifications", "timecreated", cutoffTimestamp, jdbc);
		}
		
		// Deletes only when the database is over the limit. The amount to recover is the excess in
		// bytes.
		if (expireSize > 0 && expireSize < dbsize)
		{
			expireBySize(dbsize - expireSize, jdbc);
		}
	}
	
	/**
	 * Deletes from the specified table those records which has a date field which has a value earlier than the cutoff date.
	 * Does not return anything (does not check for errors)
	 * @param tableName
	 * @param dateColumnName
	 * @param cutoff
	 * @param jdbc
	 */
	private void expireByTime(String tableName, String dateColumnName, Timestamp cutoff, JdbcTemplate jdbc)
	{
		// The Timestamp is embedded in its text form "yyyy-mm-dd hh:mm:ss.fffffffff" as a quoted
		// literal.
		String sql = "DELETE FROM " + tableName + " WHERE " + dateColumnName + " < '" + cutoff + "'";
		logger.info(sql);
		jdbc.execute(sql);
	}
	
	/**
	 * Deletes records from alerts, processedmessages and sentnotifications based on the lowest PK so that roughly the specified amount is recovered.
	 * Does not return anything (does not check for errors)
	 * Notes: The amount deleted from each table is limited to a maximum percentage.
	 * @param recoverAmount in bytes
	 * @param jdbc
	 */
	private void expireBySize(long recoverAmount, JdbcTemplate jdbc)
	{
		// alertdata and alerthistory count toward the size but are never deleted from here.
		long expirableTablesSize = getTotalSizeOfTables(new String[]{"alerts", "alertdata", "alerthistory", "processedmessages", "sentnotifications"}, jdbc);
		
		// The excess as a percentage of the expirable tables, truncated. Recovering 2 GB of 10 GB
		// gives 20.
		long recoverPercentOnExpirableTables = recoverAmount * 100 / expirableTablesSize;
		logger.info("ExpirableTablesSize= " + expirableTablesSize + " RecoverPercent=" + recoverPercentOnExpirableTables);
		
		// Delete at most 80% of the records based on the lowPK.
		if(recoverPercentOnExpirableTables > MAX_RECOVERY_PERCENT) 
			recoverPercentOnExpirableTables = MAX_RECOVERY_PERCENT;

		// The same percentage is applied to each table separately.
		expireData("alerts", "id", recoverPercentOnExpirableTables, jdbc);
		expireData("processedmessages", "id", recoverPercentOnExpirableTables, jdbc);
		expireData("sentnotifications", "id", recoverPercentOnExpirableTables, jdbc);
	}
	
	/**
	 * Deletes records from the given table based on the lowest PK value.
	 * @param tableName
	 * @param pkName
	 * @param recoverPct
	 * @param jdbc
	 */
	private void expireData(String tableName, String pkName, long recoverPct, JdbcTemplate jdbc)
	{
		// PostgreSQL statistics counters. They are estimates, so the percentages below are
		// approximate.
		long liveTupleCount = jdbc.queryForLong("SELECT * from pg_stat_get_live_tuples('" + tableName + "'::regclass)");
		long deadTupleCount = jdbc.queryForLong("SELECT * from pg_stat_get_dead_tuples('" + tableName + "'::regclass)");
		long totalTupleCount = liveTupleCount + deadTupleCount;
		
		if (totalTupleCount == 0)
			return;

		// Dead tuples count as space already reclaimable by vacuum.
		int currentDeadPct = (int)(deadTupleCount * 100 / totalTupleCount);
		if (recoverPct <= currentDeadPct) // there are enough dead tuples eligible for vacuuming
			return;
		
		// Live 900 and dead 100 give a dead percentage of 10. With recoverPct 25, 15 more percent
		// is deleted.
		long expirePct = recoverPct - currentDeadPct; // because dead tuples are ready to vacuum, roughly the cutoff pct should be matched by removing the current dead tuple pct
		
		long lowPk = jdbc.queryForLong("SELECT MIN(" + pkName  + ") FROM " + tableName);
		if (lowPk <= 0) // nothing to delete anyway
			return;
		
		// Treats ids as running on from lowPk. With lowPk 5000, 1000 tuples and 15 percent,
		// cutoffPk = 5000 + 150 = 5150.
		long cutoffPk = lowPk + (expirePct * totalTupleCount / 100);
		logger.info(tableName + ": LiveTuples=" + liveTupleCount + " DeadTuples=" + deadTupleCount + " CurrentDeadPct=" + currentDeadPct + 
				" ExpirePct=" + expirePct);
		logger.info(tableName + ": LowPK=" + lowPk + " cutoffPk=" + cutoffPk);

		// Deletes the lowest ids up to and including the cutoff.
		jdbc.execute("DELETE FROM " + tableName + " WHERE " + pkName + " <= " + cutoffPk);
	}
	
	/**
	 * Returns the maximum size for the database.
	 * No limit is applied; always returns Long.MAX_VALUE.
	 * @param jdbc
	 * @param expireReservePct
	 * @return
	 */
	private long getMaxSizeForReserve(JdbcTemplate jdbc, long expireReservePct)
	{
		return Long.MAX_VALUE;
	}

	/**
	 * Returns the size of the database as reported by the database.
	 * Throws an exception if the size cannot be retrieved for any reason.
	 * @param jdbc
	 * @return
	 * @throws SQLException
	 */
	private long getDatabaseSize(JdbcTemplate jdbc) throws SQLException
	{
		// The connection's catalog is taken as the database name for pg_database_size.
		String dbName;
		try (Connection connection = jdbc.getDataSource().getConnection())
		{
			dbName = connection.getCatalog();
		}
		return jdbc.queryForLong("select pg_database_size('" + dbName + "')");		
	}
	
	private long getTotalSizeOfTables(String[] tables, JdbcTemplate jdbc)
	{
		long retval = 0;
		
		for (String tableName : tables)
			retval += jdbc.queryForLong("SELECT pg_relation_size('" + tableName + "'::regclass)");
		
		return retval;
	}
	
	private String buildSQLExceptionMessage(SQLException sqle)
	{
		StringBuilder retval = new StringBuilder();
		
		// Joins the chained exceptions in order, separated by "; ". Two chained messages "a" and
		// "b" give "a; b".
		while(sqle != null)
		{
			retval.append(sqle.getMessage());
			sqle = sqle.getNextException();
			if(sqle != null)
				retval.append("; ");
		}
		
		return retval.toString();
	}

}
