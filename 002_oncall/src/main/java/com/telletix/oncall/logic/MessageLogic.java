package com.telletix.oncall.logic;

/**
 * interface of the message parsing & determination logic, the role of the interface is to provide support methods
 */
public interface MessageLogic {

	/**
	 * get number of messages present in the trash folder (useful to determine messages waiting to be processed)
	 * @return the number of message in the trash
	 */
	public long getTrashedMessageCount();

}
