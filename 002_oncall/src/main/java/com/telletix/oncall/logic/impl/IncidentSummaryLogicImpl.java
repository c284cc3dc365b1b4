/*
 * Turns computed alert statistics into stored summary rows and reads them back. Each create method
 * copies a Stats, GroupStats or UserStats value onto a new entity and writes it at once. Group and
 * user rows first look up their owner by id through GroupLogic or UserLogic. The delete methods
 * empty a whole summary table. The list methods fetch one row whose begin and end dates both fall
 * inside a requested range and wrap it back into the matching stats type.
 */
package com.telletix.oncall.logic.impl;

import com.mysema.query.types.Predicate;
import com.telletix.oncall.db.entity.QSummaryAlert;
import com.telletix.oncall.db.entity.QSummaryAlertByGroup;
import com.telletix.oncall.db.entity.QSummaryAlertByUser;
import com.telletix.oncall.db.entity.SummaryAlert;
import com.telletix.oncall.db.entity.SummaryAlertByGroup;
import com.telletix.oncall.db.entity.SummaryAlertByUser;
import com.telletix.oncall.db.entity.SummaryUserAvgTimeClosed;
import com.telletix.oncall.db.repository.SummaryAlertByGroupRepository;
import com.telletix.oncall.db.repository.SummaryAlertByUserRepository;
import com.telletix.oncall.db.repository.SummaryAlertRepository;
import com.telletix.oncall.db.repository.SummaryUserAvgTimeClosedRepository;
import com.telletix.oncall.db.repository.SummaryUserCountClosedRepository;
import com.telletix.oncall.logic.GroupLogic;
import com.telletix.oncall.logic.IncidentSummaryLogic;
import com.telletix.oncall.logic.UserLogic;
import com.telletix.oncall.logic.entities.GroupStats;
import com.telletix.oncall.logic.entities.Stats;
import com.telletix.oncall.logic.entities.UserStats;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose repositories and logic collaborators are injected by field; every public
 * method runs in a transaction.
 */
@Service
public class IncidentSummaryLogicImpl implements IncidentSummaryLogic {
    @Autowired
    SummaryAlertRepository summaryAlertRepo;

    @Autowired
    SummaryAlertByGroupRepository summaryAlertByGroupRepo;

    @Autowired
    SummaryAlertByUserRepository summaryAlertByUserRepo;

    @Autowired
    SummaryUserAvgTimeClosedRepository summaryAlertByAvgTimeClosedRepo;

    @Autowired
    SummaryUserCountClosedRepository summaryAlertCountRepo;

    @Autowired
    GroupLogic groupLogic;

    @Autowired
    UserLogic userLogic;

    @Override
    @Transactional
    public SummaryAlert createSummaryAlert(Stats stats) {
        // Copies the stats field by field. Only this overall summary records the average number
        // closed per user; the group and user summaries do not set it.
        SummaryAlert alert = new SummaryAlert();
        alert.setAverageClosedPerUser(stats.getNum_alerts_closed_per_user());
        alert.setAverageToAck(stats.getTime_to_ack());
        alert.setAverageToClose(stats.getTime_to_close());
        alert.setBeginDate(stats.getStartDate());
        alert.setClosedCount(stats.getClosed_alerts());
        alert.setEndDate(stats.getEndDate());
        alert.setNewCount(stats.getNew_alerts());
        alert.setOpenCount(stats.getTotal_open());

        // saveAndFlush writes the row immediately rather than at commit, so the returned entity
        // carries its generated id and database errors surface from this call.
        return summaryAlertRepo.saveAndFlush(alert);
    }

    @Override
    @Transactional
    public SummaryAlertByGroup createSummaryAlertByGroup(GroupStats stats) {
        SummaryAlertByGroup alertByGroup = new SummaryAlertByGroup();
        // The owning group is resolved by id through GroupLogic, and whatever it returns is stored
        // as the summary's group.
        alertByGroup.setGroup(groupLogic.getGroup(stats.getGroupId()));
        alertByGroup.setAverageToAck(stats.getTime_to_ack());
        alertByGroup.setAverageToClose(stats.getTime_to_close());
        alertByGroup.setBeginDate(stats.getStartDate());
        alertByGroup.setClosedCount(stats.getClosed_alerts());
        alertByGroup.setEndDate(stats.getEndDate());
        alertByGroup.setNewCount(stats.getNew_alerts());
        alertByGroup.setOpenCount(stats.getTotal_open());

        return summaryAlertByGroupRepo.saveAndFlush(alertByGroup);
    }

    @Override
    @Transactional
    public SummaryAlertByUser createSummaryAlertByUser(UserStats stats) {
        SummaryAlertByUser alertByUser = new SummaryAlertByUser();
        // Same as the group variant, but the owner is the user found through UserLogic by the
        // stats' user id.
        alertByUser.setUser(userLogic.getUser(stats.getUserId()));
        alertByUser.setAverageToAck(stats.getTime_to_ack());
        alertByUser.setAverageToClose(stats.getTime_to_close());
        alertByUser.setBeginDate(stats.getStartDate());
        alertByUser.setClosedCount(stats.getClosed_alerts());
        alertByUser.setEndDate(stats.getEndDate());
        alertByUser.setNewCount(stats.getNew_alerts());
        alertByUser.setOpenCount(stats.getTotal_open());

        return summaryAlertByUserRepo.saveAndFlush(alertByUser);
    }

    @Override
    @Transactional
    public void deleteSummaryStats() {
        // Removes every overall summary row, whatever its date range; the group and user tables
        // are cleared by their own methods.
        summaryAlertRepo.deleteAll();
    }

    @Override
    @Transactional
    public void deleteSummaryGroupStats() {
        summaryAlertByGroupRepo.deleteAll();
    }

    @Override
    @Transactional
    public void deleteSummaryUserStats() {
        summaryAlertByUserRepo.deleteAll();
    }


    @Transactional
    public SummaryUserAvgTimeClosed createSummaryUserAvgTimeClosed(long userId, long avgTimeClosed) {
        SummaryUserAvgTimeClosed summary = new SummaryUserAvgTimeClosed();
        summary.setClosedAvgTime(avgTimeClosed);
        return summary;
    }

    @Override
    @Transactional(readOnly = true)
    public Stats list(Date startDate, Date endDate) {
        // Both the summary's begin and end must lie inside the range, bounds included. With a
        // range from day 1 to day 31, a summary for days 5–12 matches, but one for days 0–3 does
        // not because it begins before day 1.
        Predicate predicate = QSummaryAlert.summaryAlert.beginDate.between(startDate, endDate).and(QSummaryAlert.summaryAlert.endDate.between(startDate, endDate));

        // The range is expected to pick out at most one summary row.
        SummaryAlert sa = summaryAlertRepo.findOne(predicate);
        // A missing row and a row without a positive id both give null, meaning no summary exists
        // for this range.
        if ((sa == null) || (sa.getId() <= 0)) {
            return null;
        }

        return new Stats(sa);
    }

    @Override
    @Transactional(readOnly = true)
    public GroupStats listGroup(long groupId, Date startDate, Date endDate) {
        // Same date rule as list, narrowed further to summaries owned by the given group id.
        Predicate predicate = QSummaryAlertByGroup.summaryAlertByGroup.beginDate.between(startDate, endDate).and(QSummaryAlertByGroup.summaryAlertByGroup.endDate.between(startDate, endDate))
                .and(QSummaryAlertByGroup.summaryAlertByGroup.group.id.eq(groupId));

        SummaryAlertByGroup sa = summaryAlertByGroupRepo.findOne(predicate);
        if ((sa == null) || (sa.getId() <= 0)) {
            return null;
        }

        return new GroupStats(sa);
    }

    @Override
    @Transactional(readOnly = true)
    public UserStats listUser(long userId, Date startDate, Date endDate) {
        // Same date rule as list, narrowed further to summaries owned by the given user id.
        Predicate predicate = QSummaryAlertByUser.summaryAlertByUser.beginDate.between(startDate, endDate).and(QSummaryAlertByUser.summaryAlertByUser.endDate.between(startDate, endDate))
                .and(QSummaryAlertByUser.summaryAlertByUser.user.id.eq(userId));

        SummaryAlertByUser sa = summaryAlertByUserRepo.findOne(predicate);
        if ((sa == null) || (sa.getId() <= 0)) {
            return null;
        }

        return new UserStats(sa);
    }

}
