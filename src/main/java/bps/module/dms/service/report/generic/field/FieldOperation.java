/*
 * Lists the comparison operators a report filter can apply, each with a translated label. It
 * groups them into package-visible sets that FieldType uses to declare which operators a value
 * type accepts.
 */
package bps.module.dms.service.report.generic.field;

import bps.core.util.MessageUtils;

import java.util.EnumSet;
import java.util.Set;

public enum FieldOperation {
    EQUAL("equal"),
    NOT_EQUAL("equal.not"),
    LESS("less"),
    LESS_OR_EQUAL("less.equal"),
    GREATER("greater"),
    GREATER_OR_EQUAL("greater.equal"),
    CONTAINS("contains"),
    NOT_CONTAINS("contains.not");

    /**
     * Ordering comparisons plus equality, used by numeric and date types; the CONTAINS forms are
     * left out.
     */
    static final Set<FieldOperation> ARITHMETIC = EnumSet
            .of(EQUAL, NOT_EQUAL, LESS, LESS_OR_EQUAL, GREATER, GREATER_OR_EQUAL);

    static final Set<FieldOperation> EQUALITY = EnumSet.of(EQUAL, NOT_EQUAL);

    static final Set<FieldOperation> COLLECTION_EQUALITY = EnumSet.of(CONTAINS, NOT_CONTAINS);

    private static final String RESOURCE_PREFIX = "dms.report.generic.field.operation.";

    private final String postfix;

    FieldOperation(String initPostfix) {
        this.postfix = initPostfix;
    }

    public FieldOperation getOperation() {
        return this;
    }

    /**
     * The label key is the prefix plus the suffix, so NOT_EQUAL resolves
     * dms.report.generic.field.operation.equal.not.
     */
    public String getTranslatedName() {
        return MessageUtils.getMessage(RESOURCE_PREFIX + this.postfix);
    }
}
