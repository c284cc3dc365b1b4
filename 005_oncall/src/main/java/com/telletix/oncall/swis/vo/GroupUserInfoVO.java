/*
 * Holds a group member's id and admin flag as sent by clients, and copies both into
 * GroupLogic.GroupUserInfo for the group logic.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.logic.GroupLogic;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("GroupUserInfo")
public class GroupUserInfoVO implements Serializable {
    /**
     * Fixed at 1; changing it stops earlier serialized instances from being read back.
     */
    private static final long serialVersionUID = 1L;
	@XStreamAlias("Id") @JsonProperty("Id") public long id;
    @XStreamAlias("IsAdmin") @JsonProperty("IsAdmin") public boolean isAdmin;

    public GroupLogic.GroupUserInfo toGroupUserInfo() {
        GroupLogic.GroupUserInfo res = new GroupLogic.GroupUserInfo();
        res.setId(id);
        res.setAdmin(isAdmin);

        return res;
    }
}
