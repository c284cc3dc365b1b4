/*
 * Runs DatabaseScheduler.doSchedule against the shared test database. One test turns on day-based
 * expiry and checks that only alerts older than the limit, with their history, are removed. The
 * other grows the database past a 1 GB size limit and checks that the lowest alert ids go first.
 * Fixtures come from ReportJobsTest's static helpers, which read its static ctx. restoreDefaults
 * puts the three settings back and drops the filler table, so later tests start from the defaults.
 */
package com.telletix.oncall.logic.db;

import static com.telletix.oncall.content.ReportJobsTest.alert;
import static com.telletix.oncall.content.ReportJobsTest.group;
import static com.telletix.oncall.content.ReportJobsTest.history;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.telletix.oncall.common.Setting;
import com.telletix.oncall.content.ReportJobsTest;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertState;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.logic.SettingsLogic;
import com.telletix.oncall.test.TestServer;

/**
 * The nightly data expiration, run as DatabaseScheduler runs it, on PostgreSQL.
 */
public class DataExpirationJobTest {

	SettingsLogic settings;
	JdbcTemplate jdbc;

	@Before
	public void setUp() throws Exception {
		// The imported helpers alert, group and history read this static field, so it must be set
		// before any of them runs.
		ReportJobsTest.ctx = TestServer.context();
		settings = ReportJobsTest.ctx.getBean(SettingsLogic.class);
		jdbc = new JdbcTemplate(ReportJobsTest.ctx.getBean("dataSource", DataSource.class));
	}

	@After
	public void restoreDefaults() {
		settings.changeValue(Setting.GLOBAL_DB_EXPIRE_DAYS_ENABLED, false);
		settings.changeValue(Setting.GLOBAL_DB_EXPIRE_SIZE_ENABLED, true);
		settings.changeValue(Setting.GLOBAL_DB_EXPIRE_SIZE, 30);
		jdbc.execute("drop table if exists expiration_filler");
	}

	@Test
	public void alertsOlderThanSetDaysAreRemoved() throws Exception {
		Group g = group("expiration days group");
		// 40 days at 86400000 ms each is 3456000000 ms, more than an int holds; the long literal
		// keeps the product from overflowing.
		Alert old = alert(g, "expiration old", new Date(System.currentTimeMillis() - 40L * 86400000), AlertState.TRIGGERED);
		long oldHistory = history(old, "TRIGGERED", null);
		Alert recent = alert(g, "expiration recent", new Date(System.currentTimeMillis() - 86400000), AlertState.TRIGGERED);
		DatabaseScheduler scheduler = ReportJobsTest.ctx.getBean(DatabaseScheduler.class);
		scheduler.doSchedule(); // defaults: no day limit, database under the size limit
		// The first run proves the old alert survives while the defaults are in force.
		assertEquals(1, count("alerts where id = ?", old.getId()));
		settings.changeValue(Setting.GLOBAL_DB_EXPIRE_DAYS_ENABLED, true);
		// With a 30-day limit, the 40-day-old alert expires and the 1-day-old one stays.
		settings.changeValue(Setting.GLOBAL_DB_EXPIRE_DAYS, 30);
		settings.changeValue(Setting.GLOBAL_DB_EXPIRE_SIZE_ENABLED, false);

		scheduler.doSchedule();

		assertEquals(0, count("alerts where id = ?", old.getId()));
		assertEquals(0, count("alerthistory where id = ?", oldHistory));
		assertEquals(1, count("alerts where id = ?", recent.getId()));
	}

	@Test
	public void lowestAlertsAreRemovedWhenDatabasePastSizeLimit() throws Exception {
		Group g = group("expiration size group");
		List<Alert> alerts = new ArrayList<Alert>();
		for (int i = 0; i < 10; i++) {
			alerts.add(alert(g, "expiration size " + i));
		}
		// the limit is set in whole GB: grow the test database past 1 GB
		jdbc.execute("create unlogged table expiration_filler (c char(900)) with (fillfactor = 10)");
		jdbc.execute("insert into expiration_filler select 'x' from generate_series(1, 140000)");
		assertTrue(jdbc.queryForLong("select pg_database_size(current_database())") > 1L << 30);
		// the task reads PostgreSQL's tuple counts, which the server publishes with a delay
		long alertCount = count("alerts");
		// Polls at most 150 times at 200 ms, about 30 seconds, and then goes on whether or not the
		// counts have caught up.
		for (int i = 0; i < 150 && jdbc.queryForLong("select pg_stat_get_live_tuples('alerts'::regclass)") < alertCount; i++) {
			Thread.sleep(200);
		}
		// A 1 GB limit now sits below the inflated database size, so the size rule applies.
		settings.changeValue(Setting.GLOBAL_DB_EXPIRE_SIZE, 1);
		long lowest = jdbc.queryForLong("select min(id) from alerts");

		ReportJobsTest.ctx.getBean(DatabaseScheduler.class).doSchedule();

		assertTrue(count("alerts") < alertCount);
		assertEquals(0, count("alerts where id = ?", lowest));
		// The tenth alert created, the newest of the batch, is still present.
		assertEquals(1, count("alerts where id = ?", alerts.get(9).getId()));
	}

	/**
	 * The from text is pasted into the SQL, while args are bound as parameters.
	 */
	long count(String from, Object... args) {
		return jdbc.queryForLong("select count(*) from " + from, args);
	}
}
