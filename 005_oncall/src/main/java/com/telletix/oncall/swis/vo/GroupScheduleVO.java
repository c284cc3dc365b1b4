/*
 * Converts a group schedule's id, name and description between the GroupSchedule entity and the
 * XML/JSON form, in both directions.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.GroupSchedule;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("GroupSchedule")
public class GroupScheduleVO {

	@XStreamAlias("Id") @JsonProperty("Id") public long id;
	@XStreamAlias("Name") @JsonProperty("Name") public String name;
	@XStreamAlias("Description") @JsonProperty("Description") public String description;

    /**
     * Declaring the copying constructor removes Java's default one, so this explicit no-argument
     * form is what lets serializers and callers build an empty instance.
     */
    public GroupScheduleVO() {}

	public GroupScheduleVO(GroupSchedule grpSchedule) {
        // Fails fast on null rather than producing an empty schedule.
        if (grpSchedule == null) {
            throw new IllegalArgumentException("grpSchedule cannot be null");
        }

		this.id = grpSchedule.getId();
		this.name = grpSchedule.getName();
		this.description = grpSchedule.getDescription();
	}

    public GroupSchedule toGroupSchedule() {
        GroupSchedule grpSchedule = new GroupSchedule();
        grpSchedule.setId(id);
        grpSchedule.setName(name);
        grpSchedule.setDescription(description);

        return  grpSchedule;
    }
}
