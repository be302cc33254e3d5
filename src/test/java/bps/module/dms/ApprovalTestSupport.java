/*
 * Adds what the approval and notification tests need on top of the document test base. It provides
 * a GreenMail SMTP server as a JUnit rule, one notification template per NotificationType (created
 * before each test if none is stored yet), and helpers that make classifications, read lifecycle
 * steps and return received mail.
 */
package bps.module.dms;

import bps.module.dms.model.document.DocumentLifeCycle;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.notification.NotificationTemplate;
import bps.module.dms.model.notification.NotificationType;
import bps.module.dms.service.lifecycle.ILifeCycleService;
import bps.module.dms.service.notificationtemplate.INotificationTemplateService;

import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Rule;
import org.springframework.beans.factory.annotation.Autowired;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The four notification templates, the lifecycles' steps, and GreenMail as the SMTP peer.
 */
public abstract class ApprovalTestSupport extends DocumentTestBase {

    /**
     * ServerSetupTest.SMTP listens on port 3025, the port WebTestBase gives spring.mail, so the
     * program's outgoing mail reaches this server, which the rule runs around each test.
     */
    @Rule
    public final GreenMailRule mail = new GreenMailRule(ServerSetupTest.SMTP);

    @Autowired
    private INotificationTemplateService templateService;

    @Autowired
    protected ILifeCycleService lifeCycleService;

    @Before
    public void templates() throws Exception {
        // Templates persist in the shared database, so the getForType check stops later tests from
        // adding a second template of the same type.
        for (NotificationType type : NotificationType.values()) {
            if (templateService.getForType(type) == null) {
                NotificationTemplate template = new NotificationTemplate();
                template.setType(type);
                template.getTitles().put("EN", type.name());
                template.getSubjects().put("EN", type.name() + " for %user%");
                template.getTexts().put("EN", "Dear %user%");
                templateService.save(template, user("admin"));
            }
        }
    }

    protected long classification(boolean notifyIfAccess) {
        Classification classification = new Classification();
        // nanoTime keeps titles distinct between tests sharing the database.
        classification.getTitles().put("EN", "cls" + System.nanoTime());
        classification.setNotifyIfAccess(notifyIfAccess);
        return repository.save(classification).getId();
    }

    /** The status ids of the lifecycle's steps in order. */
    protected List<Long> steps(boolean approval) {
        // "steps" is loaded together with the lifecycle so the steps can be read here.
        DocumentLifeCycle lifeCycle = repository.getStateful(DocumentLifeCycle.class,
                lifeCycleService.byRequireApproveFlag(approval).getId(), "steps");
        // The comparator subtracts order numbers, so the result runs from the lowest orderNumber
        // up, and index 0 is the first step's status.
        return Arrays.asList(lifeCycle.getSteps().stream().sorted((a, b) -> a.getOrderNumber() - b.getOrderNumber())
                .map(s -> s.getStatus().getId()).toArray(Long[]::new));
    }

    protected MimeMessage[] mails() {
        return mail.getReceivedMessages();
    }

    /** The recipient and the decoded HTML of a received mail. */
    protected static String[] read(MimeMessage message) throws Exception {
        // Returns only the first recipient; the cast assumes getContent gives back a single String
        // body.
        return new String[] {message.getAllRecipients()[0].toString(), (String) message.getContent()};
    }
}
