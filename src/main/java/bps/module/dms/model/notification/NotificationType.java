/*
 * Kinds of notification a template can serve. Each kind builds its display name from the message
 * key "dms.notification.type." plus its postfix, for example ACCESS_TO_CONFIDENTIAL resolves
 * "dms.notification.type.access.to.confidential" through MessageUtils.
 */
package bps.module.dms.model.notification;

import bps.core.util.MessageUtils;

public enum NotificationType {
    BEFORE_CHANGE_STATUS("before.change.status"),
    ACCESS_TO_CONFIDENTIAL("access.to.confidential"),
    APPROVAL_REQUEST("approval.request"),
    DOCUMENT_APPROVAL("document.approval");

    private static final String RESOURCE_PREFIX = "dms.notification.type.";

    final private String postfix;

    /**
     * Returns the constant itself, letting callers read the type as a property.
     */
    public NotificationType getType() {
        return this;
    }

    public String getTranslatedName() {
        return MessageUtils.getMessage(RESOURCE_PREFIX + postfix);
    }

    NotificationType(String postfix) {
        this.postfix = postfix;
    }
}
