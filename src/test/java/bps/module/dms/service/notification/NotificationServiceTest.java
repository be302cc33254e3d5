/*
 * Checks that a responsible manager is mailed when someone opens a confidential document. The test
 * saves a document with a confidential classification, one viewing user and one responsible
 * manager, then confirms that saving sends no mail. It then opens the view page as that user and
 * expects exactly one mail. The mail goes to the manager and names the document version and the
 * viewer.
 */
package bps.module.dms.service.notification;

import bps.module.dms.ApprovalTestSupport;
import bps.module.dms.model.document.DocumentVersion;

import org.junit.Test;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

public class NotificationServiceTest extends ApprovalTestSupport {

    @Test
    public void openingAConfidentialDocumentMailsItsManagers() throws Exception {
        String name = unique("doc");
        // The classification id is sent as a request parameter string, and the user and manager
        // are passed as right lists. A redirect shows that the save was accepted.
        mvc.perform(newDocument(rootId(), false, name, category(name)).param("classification", "" + classification(true))
                .param("save", "").param("viewUsersList", right("user")).param("responsibleManagersUsers", right("manager")))
                .andExpect(status().is3xxRedirection());
        DocumentVersion version = lastVersion(name);
        // No mail is expected before the view, so the mail counted later comes from opening the
        // document and not from saving it.
        assertEquals(0, mails().length);
        mvc.perform(get("/dms/document/" + version.getDocument().getId() + "/view").param("callback", "folder")
                .with(as("user"))).andExpect(status().isOk());
        assertEquals(1, mails().length);
        // The test uses entry 0 of the read mail as its recipient and entry 1 as its text.
        String[] mail = read(mails()[0]);
        assertEquals("manager@localhost", mail[0]);
        assertThat(mail[1], containsString(version.getName()));
        assertThat(mail[1], containsString(user("user").getNameLF()));
    }
}
