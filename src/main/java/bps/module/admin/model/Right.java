/*
 * Persists a right as an entity whose only own field is its name, and toString returns that name.
 */
package bps.module.admin.model;

import bps.core.model.DBEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A named right, declared by a module (for example DMS_ADMIN).
 */
@Entity(name = "admin_Right")
@Table(name = "admin_Right")
public class Right extends DBEntity {

    /**
     * The column is unique and not null, so the table holds at most one row per right name.
     */
    @Column(unique = true, nullable = false)
    private String name;

    public Right() {
    }

    public Right(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
