/*
 * Classifies report field values and fixes, for each class, the set of FieldOperation values a
 * filter on that field may use. FieldTypePrinter keys its formatters on these same constants.
 */
package bps.module.dms.service.report.generic.field;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum FieldType {
    AUTHOR(FieldOperation.EQUALITY),
    STATUS(FieldOperation.EQUALITY),
    CLASSIFICATION(FieldOperation.EQUALITY),
    CATEGORY(FieldOperation.EQUALITY),
    TAG(FieldOperation.COLLECTION_EQUALITY),
    BOOLEAN(FieldOperation.EQUALITY),
    INTEGER(FieldOperation.ARITHMETIC),
    DECIMAL(FieldOperation.ARITHMETIC),
    DATE(FieldOperation.ARITHMETIC),
    /**
     * Strings accept CONTAINS but not NOT_CONTAINS.
     */
    STRING(EnumSet.of(FieldOperation.EQUAL,
            FieldOperation.NOT_EQUAL,
            FieldOperation.CONTAINS)),;

    /**
     * Types whose values are entity objects rather than plain values; FieldTypePrinter expects
     * User, Status, Classification, Category and Tag instances for them.
     */
    public static final Set<FieldType> DB_ENTITY_DATA = EnumSet.of(AUTHOR, STATUS, CLASSIFICATION, CATEGORY, TAG);

    private final Set<FieldOperation> supportedOperations;

    FieldType(Set<FieldOperation> operations) {
        supportedOperations = Collections.unmodifiableSet(operations);
    }

    public FieldType getType() {
        return this;
    }

    public Set<FieldOperation> getSupportedOperations() {
        return supportedOperations;
    }
}
