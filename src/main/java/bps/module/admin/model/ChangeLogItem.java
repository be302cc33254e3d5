/*
 * Stores one field's old and new value for a change log record; both go through cut, so neither
 * exceeds the column length, and ChangeLogRecord uses the same cut for its description.
 */
package bps.module.admin.model;

import bps.core.model.DBEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One changed field of a {@link ChangeLogRecord}.
 */
@Entity
@Table(name = "admin_ChangeLogItem")
@Getter
@Setter
public class ChangeLogItem extends DBEntity {

    /** Column length of the values; longer values are cut to it. */
    public static final int MAX_VALUE_LENGTH = 4000;

    private String fieldName;
    @Column(length = MAX_VALUE_LENGTH)
    @Setter(AccessLevel.NONE)
    private String oldValue;
    @Column(length = MAX_VALUE_LENGTH)
    @Setter(AccessLevel.NONE)
    private String newValue;

    /**
     * Needed by JPA, since the other constructors remove the implicit no-argument one.
     */
    public ChangeLogItem() {
    }

    public ChangeLogItem(String fieldName, String newValue) {
        this(fieldName, null, newValue);
    }

    public ChangeLogItem(String fieldName, String oldValue, String newValue) {
        this.fieldName = fieldName;
        setOldValue(oldValue);
        setNewValue(newValue);
    }

    public void setOldValue(String oldValue) {
        this.oldValue = cut(oldValue);
    }

    public void setNewValue(String newValue) {
        this.newValue = cut(newValue);
    }

    /**
     * A 4500-character value keeps its first 4000 characters; null and shorter values pass through
     * unchanged, with length counted in UTF-16 chars.
     */
    static String cut(String value) {
        return value != null && value.length() > MAX_VALUE_LENGTH ? value.substring(0, MAX_VALUE_LENGTH) : value;
    }
}
