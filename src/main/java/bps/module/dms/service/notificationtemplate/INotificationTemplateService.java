package bps.module.dms.service.notificationtemplate;

import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dms.model.notification.NotificationTemplate;
import bps.module.dms.model.notification.NotificationType;

/**
 * Интерфейс сервиса шаблонов для оповещений.
 *
 */
public interface INotificationTemplateService {

    /**
     * Возвращает шаблон сообщения определенного типа.
     *
     * @param type тип шаблона.
     * @return шаблон сообщения.
     */
    NotificationTemplate getForType(NotificationType type);

    /**
     * Возвращает шаблон соощения уведомления.
     *
     * @param id идентификатор сообщения, которое будет возвращено.
     *
     * @return сообщение, идентификатор которого соответствует id.
     */
    NotificationTemplate get(long id);

    /**
     * Сохраняет шаблон сообщения в базу данных.
     *
     * @param template шаблон сообщения.
     * @param executor пользователь, производящий данную операцию.
     *
     * @throws BPException сообщение об ошибке в случае неудачи.
     */
    void save(NotificationTemplate template, User executor) throws BPException;

    /**
     * Изменяет поле Deleted.
     *
     * @param id идентификатор шаблона, который подлежит удалению.
     * @param executor пользователь, производящий данную операцию.
     *
     * @throws BPException сообщение об ошибке в случае неудачи.
     */
    void delete(long id, User executor) throws BPException;
}
