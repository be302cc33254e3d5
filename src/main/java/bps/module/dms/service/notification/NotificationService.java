/*
 * Sends e-mail notifications about a document to the users who hold a given operation right on it.
 * Each public method picks a notification type and an operation and calls notify. notify loads the
 * template for that type and gathers recipients from direct user rights and from the users holding
 * the positions named in role rights. sendNotifications builds one shared table of document
 * details, groups recipients by language and renders the template once per language. It then sends
 * one message per recipient, and a missing template or a failed send is logged rather than thrown.
 */
package bps.module.dms.service.notification;

import bps.core.util.BPException;
import bps.core.util.EMailNotificationRow;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.core.util.UserUtils;
import bps.module.admin.model.EMail;
import bps.module.admin.model.User;
import bps.module.admin.service.EMailService;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentOperation;
import bps.module.dms.model.notification.NotificationTemplate;
import bps.module.dms.model.notification.NotificationType;
import bps.module.dms.service.notificationtemplate.INotificationTemplateService;
import bps.module.org.service.PositionsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Реализация сервиса оповещения пользователей об определенном уведовлении.
 *
 */
@Service
public class NotificationService implements INotificationService {


    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationService.class);

    /**
     * Set once in the constructor and only read afterwards.
     */
    private INotificationTemplateService templateService;
    private EMailService eMailService;
    private PositionsService positionsService;


    /**
     * Конструктор.
     *
     * @param bpsTemplateService сервис работы с шаблонами оповещений.
     * @param bpsEmailService    сервис работы с почтой.
     * @param bpsPositionService сервис работы со штатными единицами.
     */
    @Autowired
    public NotificationService(INotificationTemplateService bpsTemplateService, EMailService bpsEmailService, PositionsService bpsPositionService) {
        this.templateService = bpsTemplateService;
        this.eMailService = bpsEmailService;
        this.positionsService = bpsPositionService;
    }

    /**
     * Производит оповещение об готовности к утверждению.
     *
     * @param document документ, который готов к утверждению.
     */
    @Override
    public void notifyReadyToApprove(Document document) {
        // Approval requests go to holders of the APPROVE right, while the other notifications go
        // to MANAGE holders.
        notify(document, NotificationType.APPROVAL_REQUEST, DocumentOperation.APPROVE, null);
    }

    /**
     * Производит оповещение об утверждении документа.
     *
     * @param document утвержденный документ.
     */
    @Override
    public void notifyDocumentApproval(Document document) {
        notify(document, NotificationType.DOCUMENT_APPROVAL, DocumentOperation.MANAGE, null);
    }

    /**
     * Производит оповещение об доступе пользователей.
     *
     * @param document документ.
     * @param user     пользователь, имеющий доступ к документу.
     */
    @Override
    public void notifyAboutAccessToConfidential(Document document, User user) {
        notify(document, NotificationType.ACCESS_TO_CONFIDENTIAL, DocumentOperation.MANAGE, user);
    }

    /**
     * Оповещает пользователей по email.
     *
     * @param document свойства документа
     * @param type     тип оповещения
     * @param operation  операция
     * @param user       доп пользователь
     */
    private void notify(Document document, NotificationType type, DocumentOperation operation, User user) {
        // A null document ends the call silently, with no warning logged.
        if (document == null) return;

        NotificationTemplate template = templateService.getForType(type);
        // Without a template for the type nothing is sent and only a warning is logged.
        if (template == null) {
            LOGGER.warn("[NotificationService][NotifyBeforeAutoStep] No template found for type " + type);
            return;
        }

        // The LinkedHashSet keeps discovery order, so direct right holders come before position
        // holders. It drops a User added twice, while repeated e-mail addresses are dropped later
        // in sendNotifications.
        Set<User> recipients = new LinkedHashSet<>();
        document.getUserRightList().forEach(x -> {
            if (x.getOperation() == operation)
                recipients.add(x.getUser());
        });

        document.getRoleRightList().forEach(x -> {
            if (x.getOperation() == operation) {
                // Each matching role right makes its own lookup of the position's users, and a
                // null result is skipped.
                List<User> users = positionsService.getUsersWithPosition(x.getPosition().getId());
                if (users != null) recipients.addAll(users);
            }
        });
        // Zero means that no recipient had an address or that every send failed.
        int notifiedAmount = sendNotifications(document, template, recipients, user);
        if (notifiedAmount == 0)
            LOGGER.warn("[NotificationService][NotifyApproval] No one was notified about document #" + document.getId());
    }

    /**
     * Производит оповещение об автоматической смене статуса.
     *
     * @param document документ, статус которого будет автоматически изменен.
     */
    @Override
    public void notifyBeforeAutoStep(Document document) {
        notify(document, NotificationType.BEFORE_CHANGE_STATUS, DocumentOperation.MANAGE, null);
    }


    /**
     * Отправка уведомлений на E-Mail
     *
     * @return кол-во отправленных писем
     */
    private int sendNotifications(Document document, NotificationTemplate template, Collection<User> recipients, User accessUser) {

        Map<String, List<User>> languageEMails = new HashMap<>();
        // The link is relative and built from the id: document 42 gives
        // "/dms/document/42/view?callback=folder".
        String link = "/dms/document/" + document.getId() + "/view?callback=folder";

        List<EMailNotificationRow> rows = new ArrayList<>();
        // Without a last version the rows stay empty and the message carries no detail table. The
        // same rows go to every recipient, and the access-user row appears only when accessUser is
        // given.
        document.getLastVersion().ifPresent(x -> {
            rows.add(new EMailNotificationRow(MessageUtils.getMessage("dms.column.title"), x.getName()));
            rows.add(new EMailNotificationRow(MessageUtils.getMessage("dms.pages.document.field.number"), x.getNumber()));
            if (x.getValidityDate() != null)
                rows.add(new EMailNotificationRow(MessageUtils.getMessage("dms.document.validity_date"), x.getValidityDate().toString()));
            rows.add(new EMailNotificationRow(MessageUtils.getMessage("dms.pages.document.field.author"), document.getAuthor().getFullName()));
            if (accessUser != null)
                rows.add(new EMailNotificationRow(MessageUtils.getMessage("dms.notification.access.user"), accessUser.getNameLF()));
        });

        // The first recipient seen with an address wins, so if two users share one address only
        // the earlier one in recipient order is mailed.
        Set<String> used = new HashSet<>();
        for (User recipient : recipients) {
            if (!StringUtils.isEmpty(recipient.getEmail()) && !used.contains(recipient.getEmail())) {
                languageEMails.computeIfAbsent(UserUtils.getLanguage(recipient), lang -> new ArrayList<>()).add(recipient);
                used.add(recipient.getEmail());
            }
        }

        // Returning early skips template rendering when nobody can be reached.
        if (languageEMails.isEmpty())
            return 0;

        int sentCounter = 0;
        for (Map.Entry<String, List<User>> entry : languageEMails.entrySet()) {

            String language = entry.getKey();
            // The user's language string becomes the locale used to pick the subject and text from
            // the template.
            Locale locale = new Locale(language);

            String subject = template.getSubject(locale);
            String text = template.getText(locale);
            // Line breaks become <br> once per language, before personalisation. "\r\n" is tried
            // first, so a CRLF pair yields one <br>, not two.
            text =  text.replaceAll("(\\r\\n|\\r|\\n)", "<br>");

            for (User recipient : entry.getValue()) {

                // %user% is matched in any letter case. quoteReplacement keeps a $ or \ in a full
                // name from being read as a group reference.
                String rSubject = subject.replaceAll("(?i)%user%", Matcher.quoteReplacement(recipient.getFullName()));
                String rText = text.replaceAll("(?i)%user%", Matcher.quoteReplacement(recipient.getFullName()));
                EMail eMail = new EMail(recipient.getEmail(), rSubject, rText);
                eMail.setHeader(MessageUtils.getMessage("dms.notification.email.header"));
                eMail.setTableAfterText(true);

                try {
                    // The counter rises only after a send that returns normally. A BPException is
                    // logged and the loop moves on to the next recipient.
                    eMailService.sendNotification(eMail, rows, link, language, false);
                    sentCounter++;
                } catch (BPException e) {
                    LOGGER.error("[NotificationService] Unable to send notification to " + recipient + ":" + e.getMessage());
                }
            }
        }

        return sentCounter;
    }

}
