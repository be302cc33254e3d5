package bps.module.dms.service.document;

import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.User;
import bps.module.dms.DocumentTestBase;
import bps.module.org.model.Position;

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

    private String position(String title) {
        Position position = repository.find(Position.class, new Filter().where(Condition.equal("title", title)));
        return "0_" + position.getId() + "_" + title;
    }

    @Test
    public void rightsByPositionReachTheHoldersOfThePosition() throws Exception {
        String number = unique("P");
        mvc.perform(newDocument("By position", number).param("save", "").with(as("admin"))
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
        long id = create(number, new String[]{"user"}).getId();
        mvc.perform(edit(id, false).with(as("admin"))).andExpect(redirectedUrl("/dms/folder?folderId=" + rootId()));
        assertEquals(1, document(number).getDocumentVersions().size());
    }

    @Test
    public void aVersionNumberEnteredWithAChangeIsKept() throws Exception {
        String number = unique("A");
        long id = create(number, new String[0]).getId();
        mvc.perform(edit(id, false, "name", "Third", "version", "10").with(as("admin")));
        assertEquals(10, lastVersion(number).getVersion());
    }

    @Test
    public void aNumberIsUniqueAmongLiveDocumentsOnly() throws Exception {
        String number = unique("N");
        long id = create(number, new String[0]).getId();
        mvc.perform(newDocument("Twin", number).param("save", "").with(as("admin")))
                .andExpect(model().attributeHasFieldErrorCode("document", "number", "dms.erros.document_number_uniq"));
        documentService.deleteDocument(id, user("admin"));
        mvc.perform(newDocument("Twin", number).param("save", "").with(as("admin")))
                .andExpect(redirectedUrl("/dms/folder?folderId=" + rootId()));
    }
}
