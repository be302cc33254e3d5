package bps.module.admin.model;

import bps.core.model.DBPermanentEntity;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A platform user. Rights are loaded eagerly because every request checks them.
 */
@Entity(name = "admin_User")
@Table(name = "admin_User")
@Getter
@Setter
public class User extends DBPermanentEntity {

    @Column(unique = true, nullable = false)
    private String login;
    private String password;
    private String firstName;
    private String lastName;
    private String acronym;
    private String email;
    /**
     * Language code such as "en"; empty means the platform default.
     */
    private String language;
    /**
     * Read by the document module's user lookups; the platform's admin module sets it.
     */
    private boolean disabled;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "admin_UserRight",
            joinColumns = @JoinColumn(name = "userId"),
            inverseJoinColumns = @JoinColumn(name = "rightId"))
    private Set<Right> rights = new HashSet<>();

    public User() {
    }

    /**
     * True when the user holds a right with the given name.
     */
    public boolean hasRight(String name) {
        if (name == null || rights == null) {
            return false;
        }
        return rights.stream().anyMatch(r -> name.equals(r.getName()));
    }

    /**
     * "Firstname Lastname"; a missing part is left out.
     */
    public String getFullName() {
        return join(firstName, lastName);
    }

    /**
     * "Lastname Firstname"; a missing part is left out.
     */
    public String getNameLF() {
        return join(lastName, firstName);
    }

    private static String join(String first, String second) {
        if (first == null || first.isEmpty()) {
            return second == null ? "" : second;
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        return first + " " + second;
    }

    @Override
    public String toString() {
        return login;
    }
}
