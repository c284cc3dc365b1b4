/*
 * A small serializable reference to a user by id, by name or by both, where either part may be
 * absent and hasId and hasName tell which ones are set.
 */
package com.telletix.oncall.logic.entities;

import com.telletix.oncall.db.entity.User;

import java.io.Serializable;

public class UserRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    public UserRef(long id, String name) {
        super();
        this.id = id;
        this.name = name;
    }

    /**
     * Only the id is copied, so name stays null and hasName returns false.
     */
    public UserRef(User user) {
        super();
        this.id = user.getId();
    }

    public UserRef(long id) {
        super();
        this.id = id;
    }

    public UserRef(String name) {
        super();
        this.name = name;
    }

    public boolean hasId() {
        // A zero id counts as absent, the same as null, and getId returns 0 for a null id, so 0
        // stands for no id.
        return id != null && id != 0L;
    }

    public long getId() {
        return id == null ? 0 : id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean hasName() {
        return name != null && !name.isEmpty();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
