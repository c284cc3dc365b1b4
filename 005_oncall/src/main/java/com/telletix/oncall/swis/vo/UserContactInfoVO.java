/*
 * Holds a user contact entry as sent by clients and builds a new UserContactInfo from it, passing
 * Id to the constructor and copying name, type and value through setters.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.UserContactInfo;
import com.telletix.oncall.db.entity.xml.UserContactType;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("UserContactInfo")
public class UserContactInfoVO  {

	public long Id; 
	public String Name; 
	public String Value; 
	public UserContactType Type; 
	
	public UserContactInfo newEntity () {
		UserContactInfo retVal = new UserContactInfo(Id); 
		retVal.setName(Name);
		retVal.setType(Type);
		retVal.setValue(Value);
		return retVal; 
	}
}
