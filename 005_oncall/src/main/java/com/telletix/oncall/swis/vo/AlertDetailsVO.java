/*
 * Flattens an Alert into a serializable detail view, including the previous and next alert ids
 * supplied by the caller and the alert's history as AlertHistoryVO rows. The constructor does all
 * the work, so the view reflects the alert as it was when the view was built.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertHistory;
import com.telletix.oncall.db.entity.AlertHistoryType;
import com.telletix.oncall.db.entity.AlertState;
import com.telletix.oncall.db.entity.User;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

@XStreamAlias("AlertDetail")
public class AlertDetailsVO {
	/**
	 * This is a non-static inner class, so an instance exists only with an enclosing
	 * AlertDetailsVO, as when the constructor creates it.
	 */
	@XStreamAlias("UserDetail")
	public class UserDetailVO {
		public long ID;
        public String FullName;
		
		public UserDetailVO(User user) {
			ID = user.getId();
            FullName = user.getFullName();
		}
	}

	public long id;
	public long prevId;
	public long nextId;
	public Map<String, String> Properties;
	public String Message;
	public String Object;
	public String Severity;
	public AlertState State;
	public String LastNote;
	public Date TimeRaised;
	public UserDetailVO User;
	public AlertHistoryVO[] AlertHistory;
	
	public AlertDetailsVO(Alert alert, long prevId, long nextId) {
		this.id = alert.getId();
		this.prevId = prevId;
		this.nextId = nextId;
		this.Message = alert.getMessage();
		this.Object = alert.getObject();
		this.Severity = alert.getSeverity();
		this.State = alert.getState();
		this.LastNote = alert.getLastNote();
		this.TimeRaised = alert.getTimeRaised();
		this.Properties = alert.getProperties();
		
		// An alert without a user leaves User null.
		if (alert.getUser() != null) {
			this.User = new UserDetailVO(alert.getUser());
		}

		List<AlertHistoryVO> l = new ArrayList<AlertHistoryVO>();
		for (AlertHistory h : alert.getHistory()) {
			l.add(new AlertHistoryVO(h));
			// A non-NOTE entry that carries note text is followed by a NOTE copy with Data
			// cleared, so the note shows as its own row. For example, history [X with note "on
			// it", NOTE "done"], where X is any non-NOTE type, becomes three rows: X, NOTE "on
			// it", NOTE "done". The copy keeps the original's Id and TimeCreated.
			if (h.getType() != AlertHistoryType.NOTE && StringUtils.hasText(h.getNote())) {
				AlertHistoryVO note = new AlertHistoryVO(h);
				note.Type = AlertHistoryType.NOTE;
				note.Data = null;
				l.add(note);
			}
		}
		
		AlertHistory = l.toArray(new AlertHistoryVO[l.size()]);
	}
}
