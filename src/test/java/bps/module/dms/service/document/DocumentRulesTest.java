/*
 * Checks document rules against the running application: rights given to positions, saves with and
 * without changes, a document stored without any version, and number uniqueness once a document is
 * deleted. Documents are created through MockMvc posts or the repository, then read back through
 * services and inherited helpers.
 */
package bps.module.dms.service.document;

import bps.module.admin.model.User;
import bps.module.dms.DocumentTestBase;
import bps.module.dms.model.document.Document;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/** The rules documents rest on: rights by position, versions and the number. */
public class DocumentRulesTest extends DocumentTestBase {

    @Autowired
    private IAccessService access;

    @Test
    public void rightsByPositionReachTheHoldersOfThePosition() throws Exception {
        String number = unique("P");
        // View goes to the Clerk position and edit to Head of department; the assertions expect
        // user to view only and manager to view and edit.
        mvc.perform(newDocument(rootId(), false, number, category(number)).param("save", "")
                .param("viewRolesList", position("Clerk")).param("editRolesList", position("Head of department")));
        long id = document(number).getId();
        User user = user("user"), manager = user("manager");
        assertTrue(access.canViewDocument(user, id));
        assertFalse(access.canEditDocument(user, id));
        assertTrue(access.canViewDocument(manager, id));
        assertTrue(access.canEditDocument(manager, id));
    }

    @Test
    public void anUnchangedSaveKeepsTheVersion() throws Exception {
        String number = unique("V");
        long id = create(number, true, "save", "viewUsersList", "user").getDocument().getId();
        // An edit that changes nothing still redirects to the folder list but adds no version.
        mvc.perform(edit(id, false, "save").with(as("admin"))).andExpect(redirectedUrl("/dms/folder?folderId=" + rootId()));
        assertEquals(1, document(number).getDocumentVersions().size());
    }

    @Test
    public void aDocumentWithoutVersionsLoads() throws Exception {
        // Saved straight through the repository with no version, which the service must still
        // load; the finally block removes it whatever the assertion does.
        Document document = new Document();
        document.setFolder(folderService.getRootFolder().get());
        document.setAuthor(user("admin"));
        long id = repository.save(document).getId();
        try {
            assertTrue(documentService.getDocument(id).isPresent());
        } finally {
            repository.delete(Document.class, id);
        }
    }

    @Test
    public void aVersionNumberEnteredWithAChangeIsKept() throws Exception {
        String number = unique("A");
        long id = create(number, true, "save").getDocument().getId();
        // Together with a name change, the entered version 10 is kept rather than replaced by the
        // next number.
        mvc.perform(edit(id, false, "save", "name", "Third", "version", "10").with(as("admin")));
        assertEquals(10, lastVersion(number).getVersion());
    }

    @Test
    public void aNumberIsUniqueAmongLiveDocumentsOnly() throws Exception {
        String number = unique("N");
        long id = create(number, true, "save").getDocument().getId();
        // While the first document is live it holds the number, so a second one is refused with a
        // field error.
        mvc.perform(newDocument(rootId(), false, number, category(number)).param("save", ""))
                .andExpect(model().attributeHasFieldErrorCode("document", "number", "dms.erros.document_number_uniq"));
        documentService.deleteDocument(id, user("admin"));
        // Once the first document is deleted, the same number saves and redirects.
        mvc.perform(newDocument(rootId(), false, number, category(number)).param("save", ""))
                .andExpect(redirectedUrl("/dms/folder?folderId=" + rootId()));
    }
}
