/*
 * Named persistent life cycle made of a list of steps, with a database unique constraint on name.
 */
package bps.module.dms.model.document;

import bps.core.model.DBEntity;
import bps.module.dms.model.lifecycle.LifeCycleStep;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity(name = "dms_DocumentLifeCycle")
@Table(uniqueConstraints = @UniqueConstraint(name = "dms_DocumentLifeCycleName", columnNames = "name"))
public class DocumentLifeCycle extends DBEntity {

    /**
     * Linked through a lifecycleId column on the step table; only persist is cascaded, so merges
     * and deletes of the life cycle do not reach its steps.
     */
    @OneToMany(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "lifecycleId")
    private List<LifeCycleStep> steps = new ArrayList<>();

    private String name;

    public List<LifeCycleStep> getSteps() {
		return steps;
	}

	public String getName() {
		return name;
	}

	public void setSteps(List<LifeCycleStep> steps) {
		this.steps = steps;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Keeps the given list itself as the steps instead of filling the default empty list.
	 */
	public DocumentLifeCycle(List<LifeCycleStep> steps, String name) {
		super();
		this.steps = steps;
		this.name = name;
	}

	public DocumentLifeCycle() {
		super();
	}
}
