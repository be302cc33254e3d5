/*
 * Tests the notification template pages under BASE: adding, listing with a filter kept in the
 * session, editing, deleting, the rule of one live template per type, change-log records, a
 * missing id and refusal by role. Before each test, pickFreeType reads the types the add form
 * offers. If none is offered, it deletes the live template of the first NotificationType through
 * the service. It then keeps the first free type and a title made from System.nanoTime(). add,
 * save and form post the full bilingual form. add finds the new template's id by asking the
 * repository for the non-deleted template of that type.
 */
package bps.module.dms.controller;

import bps.WebTestBase;
import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.ChangeLogItem;
import bps.module.admin.model.ChangeLogRecord;
import bps.module.dms.filter.NotificationTemplateFilter;
import bps.module.dms.model.notification.NotificationTemplate;
import bps.module.dms.model.notification.NotificationType;
import bps.module.dms.service.notificationtemplate.INotificationTemplateService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.validation.BindingResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

public class NotificationTemplateControllerTest extends WebTestBase {

    private static final String BASE = "/dms/notification/notification-template";

    @Autowired
    private INotificationTemplateService service;

    /**
     * Type and title are chosen anew before each test.
     */
    private NotificationType type;
    private String title;

    /** The tests share one database, so they use a type no live template holds yet. */
    @Before
    public void pickFreeType() throws Exception {
        // The "types" list in the add form's model is read as the free types; the refusal test
        // shows a type in use drops out of it.
        List<NotificationType> free = types(mvc.perform(get(BASE + "/add").with(as("admin"))).andReturn().getModelAndView().getModel());
        if (free.isEmpty()) { // other test classes made all four: free one type for these tests
            // With nothing free, the live template of the first type is deleted, and the form is
            // read again to get the list that now holds it.
            service.delete(service.getForType(NotificationType.values()[0]).getId(),
                    user("admin"));
            free = types(mvc.perform(get(BASE + "/add").with(as("admin"))).andReturn().getModelAndView().getModel());
        }
        type = free.get(0);
        title = "nt-" + System.nanoTime();
    }

    @Test
    public void adminAddsListsFiltersEditsAndDeletesATemplate() throws Exception {
        // The chosen type is free, so the service finds no template for it yet.
        assertNull(service.getForType(type));
        long id = add("Please approve");
        assertEquals("a new template is read at once", "Please approve", service.getForType(type).getSubject(Locale.ENGLISH));
        MockHttpSession session = new MockHttpSession();

        // The title is sent in upper case and the type exactly, and exactly one row matches.
        Table<?> table = list(session, get(BASE + "/list").param("title", title.toUpperCase()).param("type", type.name()));
        assertEquals(1, table.getTotal());
        assertEquals(title, ((NotificationTemplate) table.getItems().get(0)).getTitle());
        // The same title with the next type finds nothing, so both criteria apply together.
        assertEquals(0, list(session, get(BASE + "/list").param("title", title).param("type", other(type).name())).getTotal());
        // Reset redirects to the list; the next GET in the session shows a filter without a title.
        mvc.perform(get(BASE + "/list").param("reset", "").session(session).with(as("admin"))).andExpect(redirectedUrl(BASE + "/list"));
        assertNull(((NotificationTemplateFilter) mvc.perform(get(BASE + "/list").session(session).with(as("admin")))
                .andReturn().getModelAndView().getModel().get("DMS_NOTIFICATION_TEMPLATE_FILTER")).getTitle());

        mvc.perform(get(BASE + "/" + id + "/edit").with(as("admin")))
                .andExpect(forwardedUrl("/WEB-INF/views/dms/notification/notification-template/edit.jsp"));
        // Changes only the EN subject; the service must then return the new text.
        save(id, "Please approve now");
        assertEquals("the cached template is evicted", "Please approve now", service.getForType(type).getSubject(Locale.ENGLISH));

        // Deleting redirects to the list with a message naming the title.
        mvc.perform(post(BASE + "/" + id + "/delete").with(as("admin")))
                .andExpect(redirectedUrl(BASE + "/list")).andExpect(flash().attribute("flashmessage",
                        "Notification template " + title + " has been deleted."));
        // After the delete, the add form offers the type again.
        assertTrue(types(mvc.perform(get(BASE + "/add").with(as("admin"))).andReturn().getModelAndView().getModel()).contains(type));
    }

    @Test
    public void aSecondLiveTemplateOfATypeIsRefused() throws Exception {
        long id = add("First");
        // A second post with the same type returns the add view instead of redirecting.
        Map<String, Object> model = mvc.perform(form(post(BASE + "/add"), "Second"))
                .andExpect(forwardedUrl("/WEB-INF/views/dms/notification/notification-template/add.jsp"))
                .andReturn().getModelAndView().getModel();
        // The errors sit under Spring's BindingResult prefix plus "template", with one global
        // error carrying the "exist" code.
        BindingResult errors = (BindingResult) model.get(BindingResult.MODEL_KEY_PREFIX + "template");
        assertEquals("dms.error.notification_template.exist", errors.getGlobalError().getCode());
        assertFalse("the type is no longer offered", types(model).contains(type));
        // Deletes the first template so the type is free again; the result is not checked.
        mvc.perform(post(BASE + "/" + id + "/delete").with(as("admin")));
    }

    @Test
    public void theChangeLogHoldsOneItemPerChangedLanguageValue() throws Exception {
        long id = add("Subject EN");
        save(id, "Subject EN new");
        // Selects the records of this entity by name and id, then sorts by id so creation comes
        // first.
        List<ChangeLogRecord> records = repository.all(ChangeLogRecord.class, new Filter().where(
                Condition.equal("entityName", "NotificationTemplate"), Condition.equal("entityId", id)));
        records.sort(Comparator.comparing(ChangeLogRecord::getId));
        assertEquals(2, records.size());
        assertEquals("C", records.get(0).getType());
        // The create record holds six items, which matches the title, subject and text the form
        // posts in both EN and DE.
        assertEquals(6, items(records.get(0)).size());
        ChangeLogRecord update = records.get(1);
        assertEquals("U", update.getType());
        assertEquals("admin", update.getUser().getLogin());
        List<ChangeLogItem> items = items(update);
        // Only subjects[EN] changed, so the update holds a single "dms.subject" item with the old
        // and new text.
        assertEquals(1, items.size());
        assertEquals("dms.subject", items.get(0).getFieldName());
        assertEquals("Subject EN", items.get(0).getOldValue());
        assertEquals("Subject EN new", items.get(0).getNewValue());
        // Saving the same subject again adds no record. The final list is C, U, D, with the
        // delete's record last.
        save(id, "Subject EN new");
        mvc.perform(post(BASE + "/" + id + "/delete").with(as("admin")));
        records = repository.all(ChangeLogRecord.class, new Filter().where(
                Condition.equal("entityName", "NotificationTemplate"), Condition.equal("entityId", id)));
        assertEquals(Arrays.asList("C", "U", "D"), records.stream().sorted(Comparator.comparing(ChangeLogRecord::getId))
                .map(ChangeLogRecord::getType).collect(Collectors.toList()));
    }

    @Test
    public void aMissingTemplateIsNotFoundAndManagersAreKeptOut() throws Exception {
        // An unknown id answers 404 through the common error view.
        mvc.perform(get(BASE + "/987654321/edit").with(as("admin"))).andExpect(status().isNotFound())
                .andExpect(forwardedUrl("/WEB-INF/views/common/error.jsp"));
        // as("manager") is refused with 403 on both the list and the add form.
        mvc.perform(get(BASE + "/list").with(as("manager"))).andExpect(status().isForbidden());
        mvc.perform(get(BASE + "/add").with(as("manager"))).andExpect(status().isForbidden());
    }

    private long add(String subject) throws Exception {
        // A successful add redirects to the list with a creation message naming the title.
        mvc.perform(form(post(BASE + "/add"), subject)).andExpect(redirectedUrl(BASE + "/list"))
                .andExpect(flash().attribute("flashmessage", "Notification template " + title + " has been created."));
        // Relies on the type having one non-deleted template, the one just created.
        return repository.find(NotificationTemplate.class, new Filter().where(Condition.equal("deleted", false),
                Condition.equal("type", type))).getId();
    }

    private void save(long id, String subject) throws Exception {
        // An accepted edit redirects to the list; a refused edit would fail this expectation.
        mvc.perform(form(post(BASE + "/" + id + "/edit"), subject)).andExpect(redirectedUrl(BASE + "/list"));
    }

    /** The form as the page posts it: the type, and title, subject and text per language. */
    private MockHttpServletRequestBuilder form(MockHttpServletRequestBuilder request, String subjectEn) {
        // Only the EN subject varies between calls, so a save changes at most that one value.
        return request.with(as("admin")).param("save", "save").param("type", type.name())
                .param("titles[EN]", title).param("titles[DE]", title + " de")
                .param("subjects[EN]", subjectEn).param("subjects[DE]", "Betreff")
                .param("texts[EN]", "Hello %user%").param("texts[DE]", "Hallo %user%");
    }

    private Table<?> list(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
        // Checks the list view is forwarded to and returns its "table" model object.
        return (Table<?>) mvc.perform(request.session(session).with(as("admin")))
                .andExpect(forwardedUrl("/WEB-INF/views/dms/notification/notification-template/list.jsp"))
                .andReturn().getModelAndView().getModel().get("table");
    }

    private List<ChangeLogItem> items(ChangeLogRecord record) {
        // Looks the record up again by id with "items" passed to find, and returns that result's
        // items.
        return repository.find(ChangeLogRecord.class, new Filter().where(Condition.equal("id", record.getId())), "items")
                .getItems();
    }

    @SuppressWarnings("unchecked")
    private static List<NotificationType> types(Map<String, Object> model) {
        return (List<NotificationType>) model.get("types");
    }

    private static NotificationType other(NotificationType type) {
        // Steps to the next type by ordinal and wraps around, so with four types ordinal 3 gives
        // 0.
        return NotificationType.values()[(type.ordinal() + 1) % NotificationType.values().length];
    }
}
