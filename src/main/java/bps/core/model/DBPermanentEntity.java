/*
 * Adds soft deletion and a creation timestamp to DBEntity.
 */
package bps.core.model;

import java.util.Date;

import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An entity that is never removed: deleting it sets the deleted flag.
 */
@MappedSuperclass
public class DBPermanentEntity extends DBEntity {

    /**
     * Stays false until CommonRepository's delete with an executor sets it; queries then filter on
     * it.
     */
    private boolean deleted;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    @PrePersist
    protected void initCreatedDate() {
        if (createdDate == null) {
            // Runs just before the first persist; a date the caller set earlier is kept.
            createdDate = new Date();
        }
    }
}
