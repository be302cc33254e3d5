package bps.module.dms.filter;

import bps.module.dms.model.notification.NotificationType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Title and type filter of the notification template list, kept in the HTTP session.
 */
@Getter
@Setter
public class NotificationTemplateFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private NotificationType type;
}
