package bps.module.dms;

import bps.WebTestBase;
import bps.core.repository.common.Filter;
import bps.module.dms.model.document.DocumentLifeCycle;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.notification.NotificationTemplate;
import bps.module.dms.model.notification.NotificationType;
import bps.module.dms.service.folder.IFolderService;
import bps.module.dms.service.lifecycle.ILifeCycleService;
import bps.module.dms.service.notificationtemplate.INotificationTemplateService;

import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Rule;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import static bps.core.repository.common.Condition.equal;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Documents made through the document form as a user makes them, the four notification templates, and
 * GreenMail as the SMTP peer.
 */
public abstract class ApprovalTestSupport extends WebTestBase {

    @Rule
    public final GreenMailRule mail = new GreenMailRule(ServerSetupTest.SMTP);

    @Autowired
    private INotificationTemplateService templateService;

    @Autowired
    private IFolderService folderService;

    @Autowired
    protected ILifeCycleService lifeCycleService;

    @Before
    public void templates() throws Exception {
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

    protected long category(int months) {
        Category category = new Category();
        category.getTitles().put("EN", "cat" + System.nanoTime());
        category.setValidityPeriod(months);
        return repository.save(category).getId();
    }

    protected long classification(boolean notifyIfAccess) {
        Classification classification = new Classification();
        classification.getTitles().put("EN", "cls" + System.nanoTime());
        classification.setNotifyIfAccess(notifyIfAccess);
        return repository.save(classification).getId();
    }

    /** A unique document name, also used as its number. */
    protected static String name() {
        return "doc" + System.nanoTime();
    }

    /**
     * Posts the new-document form (submit "save" or "continue") as admin with one uploaded file; rights
     * are pairs of list name and login, e.g. "approveUsersList", "manager".
     */
    protected DocumentVersion create(String name, boolean approval, long category, long classification, String submit,
                                     String... rights) throws Exception {
        MockMultipartHttpServletRequestBuilder post = fileUpload("/dms/document/new")
                .file(new MockMultipartFile("files[0]", "a.txt", "text/plain", "text".getBytes()));
        post.param("folderId", folderService.getRootFolder().get().getId().toString()).param("version", "1");
        mvc.perform(form(post, name, approval, category, classification, submit, rights).with(as("admin")))
                .andExpect(status().is3xxRedirection());
        return last(name);
    }

    /** Posts the edit form of the document (its file kept) as the given user. */
    protected DocumentVersion edit(String login, DocumentVersion version, long category, long classification,
                                   String submit, String... rights) throws Exception {
        MockMultipartHttpServletRequestBuilder post = fileUpload("/dms/document/" + version.getDocument().getId() + "/edit");
        post.param("id", version.getDocument().getId().toString())
                .param("folderId", version.getDocument().getFolder().getId().toString())
                .param("version", String.valueOf(version.getVersion()))
                .param("files[0]", version.getFiles().iterator().next().getGuid());
        mvc.perform(form(post, version.getName(), version.getApprovalRequired(), category, classification, submit, rights)
                .with(as(login))).andExpect(status().is3xxRedirection());
        return last(version.getName());
    }

    private MockHttpServletRequestBuilder form(MockMultipartHttpServletRequestBuilder post, String name, boolean approval,
                                               long category, long classification, String submit, String... rights) {
        post.param("isWiki", "false").param("name", name).param("number", name).param("author", "x")
                .param("approvalRequired", String.valueOf(approval)).param("category", String.valueOf(category))
                .param("classification", String.valueOf(classification)).param(submit, "")
                .param("viewUsersList", right("admin")).param("editUsersList", right("admin"));
        for (int i = 0; i < rights.length; i += 2) {
            post.param(rights[i], right(rights[i + 1]));
        }
        return post;
    }

    /** The latest version of the document with this number, its files loaded. */
    protected DocumentVersion last(String number) {
        return repository.find(DocumentVersion.class, new Filter().where(equal("number", number)), "id", false, "files");
    }

    /** The status ids of the lifecycle's steps in order. */
    protected List<Long> steps(boolean approval) {
        DocumentLifeCycle lifeCycle = repository.getStateful(DocumentLifeCycle.class,
                lifeCycleService.byRequireApproveFlag(approval).getId(), "steps");
        return Arrays.asList(lifeCycle.getSteps().stream().sorted((a, b) -> a.getOrderNumber() - b.getOrderNumber())
                .map(s -> s.getStatus().getId()).toArray(Long[]::new));
    }

    protected MimeMessage[] mails() {
        return mail.getReceivedMessages();
    }

    /** The recipient and the decoded HTML of a received mail. */
    protected static String[] read(MimeMessage message) throws Exception {
        return new String[] {message.getAllRecipients()[0].toString(), (String) message.getContent()};
    }
}
