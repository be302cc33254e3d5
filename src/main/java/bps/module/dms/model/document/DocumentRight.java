/*
 * Base mapping for document rights: subclasses inherit a required operation that is stored by
 * constant name, so reordering DocumentOperation constants does not change saved rows.
 */
package bps.module.dms.model.document;

import bps.core.model.DBEntity;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

@MappedSuperclass
public class DocumentRight extends DBEntity {

  @NotNull
  @Enumerated(EnumType.STRING)
  private DocumentOperation operation;

	public DocumentOperation getOperation() {
		return operation;
	}
	public void setOperation(DocumentOperation operation) {
		this.operation = operation;
	}
}
