/*
 * Enumerates the document attributes a generic report can filter on. Each constant pairs a
 * message-key suffix for its display label with a FieldType, which decides the comparisons and the
 * printer that apply. It also carries the property path used when the report query is built from
 * the field.
 */
package bps.module.dms.service.report.generic.field;

import bps.core.util.MessageUtils;

public enum Field {
    APPROVAL_REQUIRED("document.approvalRequired", FieldType.BOOLEAN, "dv.approvalRequired"),
    NAME("document.name", FieldType.STRING, "dv.name"),
    NUMBER("document.number", FieldType.STRING, "dv.number"),
    VERSION("document.version", FieldType.INTEGER, "dv.version"),
    AUTHOR("document.author", FieldType.AUTHOR, "dv.author"),
    STATUS("document.status", FieldType.STATUS, "dv.status"),
    CATEGORY("document.category", FieldType.CATEGORY, "dv.category"),
    CLASSIFICATION("document.classification", FieldType.CLASSIFICATION, "dv.classification"),
    TAG("document.tag", FieldType.TAG, "dv.tags"),
    VALIDITY_DATE("document.validityDate", FieldType.DATE, "dv.validityDate"),
    ID("document.id", FieldType.INTEGER, "dv.id"),;

    private static final String RESOURCE_PREFIX = "dms.report.generic.field.";

    private final String postfix;

    private final FieldType type;

    private final String queryParam;

    Field(String bpsPostfix, FieldType fieldType, String param) {
        this.postfix = bpsPostfix;
        this.type = fieldType;
        this.queryParam = param;
    }

    public Field getField() {
        return this;
    }

    /**
     * The label key is the shared prefix plus the constant's suffix, so ID resolves
     * dms.report.generic.field.document.id.
     */
    public String getTranslatedName() {
        return MessageUtils.getMessage(RESOURCE_PREFIX + this.postfix);
    }

    public FieldType getType() {
        return type;
    }

    public String getQueryParam() {
        return queryParam;
    }
}
