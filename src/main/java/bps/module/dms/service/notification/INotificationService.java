package bps.module.dms.service.notification;

import bps.module.admin.model.User;
import bps.module.dms.model.document.Document;

/**
 * Сервис оповещения пользователей об определенном уведовлении.
 *
 */
public interface INotificationService {

    /**
     * Производит оповещение об автоматической смене статуса.
     *
     * @param document документ, статус которого будет автоматически изменен.
     */
    void notifyBeforeAutoStep(Document document);

    /**
     * Производит оповещение об готовности к утверждению.
     *
     * @param document документ, который готов к утверждению.
     */
    void notifyReadyToApprove(Document document);

    /**
     * Производит оповещение об утверждении документа.
     *
     * @param document утвержденный документ.
     */
    void notifyDocumentApproval(Document document);

    /**
     * Производит оповещение об доступе пользователей.
     *
     * @param document документ.
     * @param user     пользователь, имеющий доступ к документу.
     */
    void notifyAboutAccessToConfidential(Document document, User user);

}
