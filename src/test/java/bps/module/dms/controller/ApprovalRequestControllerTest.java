/*
 * Drives the approval-request pages through MockMvc against documents created with approval
 * required, checking the status each document reaches, the mails sent and which logins may open
 * the request list. The first test follows one document from creation with the continue action,
 * through the request list and the forwards to its view, edit and history pages, to its deletion.
 * The second test moves a ready document to the approved status and checks the approver, the
 * approval date and the mails to the responsible managers. Status ids are compared with entries of
 * steps(true). Mail counts include the mail sent on creation, so the mail indexes depend on the
 * order of actions within each test.
 */
package bps.module.dms.controller;

import bps.core.repository.Table;
import bps.module.dms.ApprovalTestSupport;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentVersion;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

public class ApprovalRequestControllerTest extends ApprovalTestSupport {

    @Test
    public void continuedDocumentIsRequestedListedAndReachable() throws Exception {
        String name = unique("doc");
        // Creating with the continue action leaves the version at the second entry of steps(true)
        // and produces exactly one mail, addressed to the login paired with approveUsersList.
        DocumentVersion version = create(name, true, "continue", "approveUsersList", "manager", "responsibleManagersUsers", "admin");
        long id = version.getDocument().getId();
        assertEquals(steps(true).get(1), version.getStatus().getId());
        assertEquals(1, mails().length);
        // The test reads index 0 of read's result as the recipient address and index 1 as the mail
        // text, which must carry the document name and a link to its view page.
        String[] mail = read(mails()[0]);
        assertEquals("manager@localhost", mail[0]);
        assertThat(mail[1], containsString(name));
        assertThat(mail[1], containsString("/dms/document/" + id + "/view"));

        // Both the admin and manager logins must find exactly this version when the list is
        // filtered by its unique name, while the user login is refused with 403.
        for (String login : new String[] {"admin", "manager"}) {
            Table<?> table = (Table<?>) mvc.perform(post("/dms/approval-requests").param("name", name).with(as(login)))
                    .andExpect(forwardedUrl("/WEB-INF/views//dms/approval-requests/list.jsp"))
                    .andReturn().getModelAndView().getModel().get("table");
            assertEquals(1, table.getTotal());
            assertEquals(version.getId(), ((DocumentVersion) table.getItems().get(0)).getId());
        }
        mvc.perform(get("/dms/approval-requests").with(as("user"))).andExpect(status().isForbidden());

        String base = "/dms/approval-requests/" + id;
        // The request page forwards to the document pages with callback=approval-requests added,
        // so those pages can lead back here. The version parameter is passed through as given, and
        // without one, editDocument ends the URL with an empty version=.
        mvc.perform(get(base + "/viewDocument").param("version", version.getId().toString()).with(as("manager")))
                .andExpect(forwardedUrl("/dms/document/" + id + "/view?callback=approval-requests&version=" + version.getId()));
        mvc.perform(get(base + "/editDocument").with(as("admin")))
                .andExpect(forwardedUrl("/dms/document/" + id + "/edit?callback=approval-requests&version="));
        mvc.perform(get(base + "/history/view").with(as("manager")))
                .andExpect(forwardedUrl("/WEB-INF/views//dms/document/history.jsp"))
                .andExpect(model().attribute("callback", "approval-requests"));
        // Deletion only flags the document: it is still found afterwards, with isDeleted true.
        mvc.perform(post(base + "/delete").with(as("admin"))).andExpect(redirectedUrl("/dms/approval-requests"));
        assertTrue(repository.get(Document.class, id).isDeleted());
    }

    @Test
    public void approverMovesItToApprovedAndManagersAreMailed() throws Exception {
        // The two responsibleManagersUsers pairs make manager and admin the responsible managers,
        // and these are the two addresses expected in the approval mails below.
        DocumentVersion ready = create(unique("doc"), true, "continue", "approveUsersList", "manager",
                "responsibleManagersUsers", "manager", "responsibleManagersUsers", "admin");
        Long approved = steps(true).get(2);

        // The status choices for this document and version depend on the login: the approved id,
        // the third entry of steps(true), is missing for user and present for manager, compared as
        // strings.
        String choices = "/dms/master/status/master-data-with-approve.json?documentId=" + ready.getDocument().getId()
                + "&documentVersionId=" + ready.getId();
        mvc.perform(get(choices).with(as("user"))).andExpect(jsonPath("$[*].id", not(hasItem(approved.toString()))));
        mvc.perform(get(choices).with(as("manager"))).andExpect(jsonPath("$[*].id", hasItem(approved.toString())));

        // A continue edit by manager approves the document, so the new last version carries the
        // approved status, manager as approver and today's date.
        mvc.perform(edit(ready.getDocument().getId(), false, "continue").with(as("manager"))).andExpect(status().is3xxRedirection());
        DocumentVersion version = lastVersion(ready.getName());
        assertEquals(approved, version.getStatus().getId());
        assertEquals(user("manager").getId(), version.getApprover().getId());
        assertEquals(LocalDate.now(), version.getApprovalDate());
        // Three mails in total: index 0 is the request sent on creation, and indexes 1 and 2 go
        // one to each responsible manager in no fixed order, hence the set comparison.
        assertEquals(3, mails().length);
        Set<String> managers = new HashSet<>();
        for (int i = 1; i < 3; i++) {
            String[] mail = read(mails()[i]);
            managers.add(mail[0]);
            assertThat(mail[1], containsString(ready.getName()));
        }
        assertEquals(new HashSet<>(Arrays.asList("admin@localhost", "manager@localhost")), managers);

        // an edit to a new version starts from the edited version's approval
        mvc.perform(edit(ready.getDocument().getId(), false, "save", "name", "Renamed").with(as("admin")));
        // The version is looked up by number because the save has just changed the name to
        // Renamed, and the approver and date are expected to carry over unchanged.
        DocumentVersion renamed = lastVersion(ready.getNumber());
        assertEquals("Renamed", renamed.getName());
        assertEquals(user("manager").getId(), renamed.getApprover().getId());
        assertEquals(LocalDate.now(), renamed.getApprovalDate());
    }
}
