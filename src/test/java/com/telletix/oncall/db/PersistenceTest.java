/*
 * Checks the persistence layer on the shared TestServer's PostgreSQL database. Startup must have
 * created specific schema objects, verified by counting matching rows in the system catalogs.
 * Spring Data repositories must save entities and find them again through Querydsl predicates.
 */
package com.telletix.oncall.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.google.common.collect.Lists;
import com.telletix.oncall.db.entity.AccountType;
import com.telletix.oncall.db.entity.EscalationPolicy;
import com.telletix.oncall.db.entity.EscalationPolicyFinishMode;
import com.telletix.oncall.db.entity.Group;
import com.telletix.oncall.db.entity.GroupSchedule;
import com.telletix.oncall.db.entity.QGroupSchedule;
import com.telletix.oncall.db.entity.QUser;
import com.telletix.oncall.db.entity.User;
import com.telletix.oncall.db.repository.EscalationPolicyRepository;
import com.telletix.oncall.db.repository.GroupRepository;
import com.telletix.oncall.db.repository.GroupScheduleRepository;
import com.telletix.oncall.db.repository.UserRepository;
import com.telletix.oncall.test.TestServer;

public class PersistenceTest {

	@Test
	public void postgresStartupObjectsExist() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(TestServer.context().getBean("dataSource", DataSource.class));
		// Each count must be exactly 1. pg_tables, pg_views and pg_indexes cover the table, view
		// and index; pg_class is used for the sequence; information_schema covers the single
		// column.
		assertEquals(1, jdbc.queryForInt("select count(*) from pg_tables where tablename='locks'"));
		assertEquals(1, jdbc.queryForInt("select count(*) from pg_views where viewname='alertsgridview'"));
		assertEquals(1, jdbc.queryForInt("select count(*) from pg_indexes where indexname='alertsources_name_unique'"));
		assertEquals(1, jdbc.queryForInt("select count(*) from pg_class where relname='activiti_id_seq'"));
		assertEquals(1, jdbc.queryForInt("select count(*) from information_schema.columns"
				+ " where table_name='sentnotifications' and column_name='usernotificationpref_id'"));
		// Selecting from the view proves it still runs against the current tables, not just that
		// it exists; any SQL error fails the test.
		jdbc.queryForList("select * from alertsgridview");
	}

	@Test
	public void repositoriesSaveAndQueryByPredicate() throws Exception {
		ApplicationContext ctx = TestServer.context();
		UserRepository users = ctx.getBean(UserRepository.class);
		User u = new User();
		u.setName("persisted");
		u.setFullName("Persisted User");
		u.setPasswordHash("");
		u.setAccountType(AccountType.LOCAL);
		u.setEnabled(true);
		u.setCreateDate(new Date());
		u.setLastPwdSet(new Date());
		// The returned instance carries the generated id, so u is reassigned before its id is
		// checked.
		u = users.saveAndFlush(u);
		assertTrue(u.getId() > 0);
		assertEquals(u.getId(), users.findOne(QUser.user.name.eq("persisted")).getId());

		Group g = new Group();
		g.setName("persisted group");
		g.setAccountType(AccountType.LOCAL);
		g.setColor("#000000");
		EscalationPolicy policy = new EscalationPolicy();
		policy.setName("persisted policy");
		policy.setFinishMode(EscalationPolicyFinishMode.CLOSE);
		// The policy is saved before the group, which refers to it.
		g.setEscalationPolicy(ctx.getBean(EscalationPolicyRepository.class).saveAndFlush(policy));
		g = ctx.getBean(GroupRepository.class).saveAndFlush(g);
		GroupScheduleRepository schedules = ctx.getBean(GroupScheduleRepository.class);
		GroupSchedule s = new GroupSchedule();
		s.setName("week");
		s.setGroup(g);
		schedules.saveAndFlush(s);
		// Filters by this new group's id and a false deleted flag, so exactly the one schedule
		// saved above must match.
		assertEquals(1, Lists.newArrayList(schedules.findAll(
				QGroupSchedule.groupSchedule.group.id.eq(g.getId()).and(QGroupSchedule.groupSchedule.deleted.isFalse()))).size());
	}
}
