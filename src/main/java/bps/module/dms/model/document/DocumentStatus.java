/*
 * Enum with no constants, so a field of this type can only hold null.
 */
package bps.module.dms.model.document;

public enum DocumentStatus {;
}
