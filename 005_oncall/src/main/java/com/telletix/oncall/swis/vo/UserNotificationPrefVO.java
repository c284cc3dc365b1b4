/*
 * Holds one notification preference as exchanged with clients. newEntity builds a fresh
 * UserNotificationPref, passing Id to its constructor and setting enabled, order, timeout, type,
 * value and message format through setters.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.common.data.UserNotificationMessageFormat;
import com.telletix.oncall.db.entity.UserNotificationPref;
import com.telletix.oncall.db.entity.xml.UserContactType;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("UserNotificationPref")
public class UserNotificationPrefVO {

	public long Id; 
	public String Value; 
	public boolean Enabled; 
	public boolean Validated;
	public UserContactType Type; 
	public int Order; 
	public int Timeout; 
	public UserNotificationMessageFormat MessageFormat;
	
	/**
	 * Each call returns a new entity and leaves this VO unchanged.
	 */
	public UserNotificationPref newEntity () {
		UserNotificationPref retVal = new UserNotificationPref(Id); 
		retVal.setEnabled(Enabled);
		retVal.setOrder(Order);
		retVal.setTimeout(Timeout);
		retVal.setType(Type);
		retVal.setValue(Value);
		retVal.setMessageFormat(MessageFormat);
		return retVal; 
	}
}
