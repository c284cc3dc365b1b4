/*
 * Holds a group's id, name and color as exchanged with clients and copies them into a new Group
 * entity; nothing is validated, so a zero id or null name passes through.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.Group;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("Group")
public class GroupVO {

	@XStreamAlias("Id") @JsonProperty("Id") public long id;
	@XStreamAlias("Name") @JsonProperty("Name") public String name;
	@XStreamAlias("Color") @JsonProperty("Color") public String color;

    public Group toGroup() {
        Group res = new Group();
        res.setId(id);
        res.setName(name);
        res.setColor(color);

        return res;
    }
}
