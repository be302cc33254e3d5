/*
 * Entity for one step of a document life cycle: the Status it moves to, whether it runs on its
 * own, and its position in the sequence. No life cycle is referenced from this side, so the
 * grouping of steps lives elsewhere.
 */
package bps.module.dms.model.lifecycle;

import bps.core.model.DBEntity;
import bps.module.dms.model.master.Status;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "dms_LifeCycleStep")
public class LifeCycleStep extends DBEntity {
    /**
     * Persisting a step also persists a not-yet-saved Status assigned here.
     */
    @ManyToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "statusId")
    private Status status;
    /**
     * A Boolean wrapper, so null is possible and distinct from false.
     */
    private Boolean autoStep;

    /**
     * Primitive int, so a step built with the no-argument constructor has position 0 until set.
     */
    private int orderNumber;

    public Status getStatus() {
        return status;
    }

    public Boolean getAutoStep() {
        return autoStep;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setAutoStep(Boolean autoStep) {
        this.autoStep = autoStep;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public LifeCycleStep(Status status, Boolean autoStep, int orderNumber) {
        this.status = status;
        this.autoStep = autoStep;
        this.orderNumber = orderNumber;
    }

    public LifeCycleStep() {
    }
}
