/*
 * Tests the folder pages over MockMvc: creating, renaming and deleting folders, listing a folder's
 * documents, narrowing the list by name, category and tag, and saving, loading and deleting named
 * filters. The tests under the rules marker check the constraints: a folder name is required and
 * unique within its parent, only a folder with no subfolders and no documents can be deleted, and
 * a named filter needs a title. Each test creates its own folders under the root and its own
 * documents inside them, then checks either the model of the listing or the stored entities.
 */
package bps.module.dms.controller;

import bps.module.dms.model.folder.DocumentFilter;
import bps.module.dms.model.folder.Folder;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Tag;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

public class FolderControllerTest extends ListTestBase {

    @Test
    public void folderIsCreatedRenamedAndDeleted() throws Exception {
        // The edit page forwards to the folder edit JSP. Posting save with a new name redirects to
        // the folder's own listing and stores the name.
        long id = folder(rootId(), "Contracts" + u, "");
        mvc.perform(get("/dms/folder/" + id + "/edit").with(as("admin")))
                .andExpect(forwardedUrl("/WEB-INF/views//dms/folder/edit.jsp")).andExpect(model().attributeExists("folder"));
        mvc.perform(post("/dms/folder/edit").with(as("admin")).param("id", "" + id).param("parentId", "" + rootId())
                .param("name", "Agreements" + u).param("save", "")).andExpect(redirectedUrl("/dms/folder?folderId=" + id));
        assertEquals("Agreements" + u, repository.get(Folder.class, id).getName());

        // A fresh subfolder with nothing in it can be deleted. The redirect goes to the folder
        // root list, and the row stays, flagged as deleted.
        long old = folder(id, "Old", "");
        mvc.perform(post("/dms/folder/" + old + "/delete").with(as("admin"))).andExpect(redirectedUrl("/dms/folder/"));
        assertTrue(repository.get(Folder.class, old).isDeleted());
    }

    @Test
    public void listShowsTheFolderWithItsDocuments() throws Exception {
        long id = folder(rootId(), "Listed" + u, "");
        mvc.perform(newDocument(id, false, "Lease" + u, category("Cat")).param("save", ""))
                .andExpect(status().is3xxRedirection());
        mvc.perform(on(get("/dms/folder").param("folderId", "" + id)))
                .andExpect(forwardedUrl("/WEB-INF/views//dms/folder/list.jsp"))
                .andExpect(model().attribute("folderName", "Listed" + u)).andExpect(model().attribute("canEditFolder", true))
                .andExpect(model().attribute("manager", true));
        mvc.perform(get("/dms/folder").with(as("user"))).andExpect(model().attribute("manager", false));
        assertEquals(Collections.singletonList("Lease"), names(get("/dms/folder").param("folderId", "" + id)));
    }

    @Test
    public void filterByNameCategoryAndTagNarrowsTheList() throws Exception {
        // Three documents make the worked cases: Lease with category A and tag T, Order with A
        // only, and Service with B and T.
        long id = folder(rootId(), "Filtered" + u, "");
        Category a = category("A"), b = category("B");
        Tag t = tag("T");
        mvc.perform(newDocument(id, false, "Lease" + u, a).param("save", "").param("tags", t.getId() + ":::" + t.getTitle()))
                .andExpect(status().is3xxRedirection());
        mvc.perform(newDocument(id, false, "Order" + u, a).param("save", "")).andExpect(status().is3xxRedirection());
        mvc.perform(newDocument(id, false, "Service" + u, b).param("save", "").param("tags", t.getId() + ":::" + t.getTitle()))
                .andExpect(status().is3xxRedirection());
        String folderId = "" + id;
        // The name filter serv matches only Service, regardless of case. Category A with a blank
        // name gives Lease and Order. A category of new: with no title does not restrict anything,
        // so tag T alone gives Lease and Service.
        assertEquals(Arrays.asList("Service"), names(post("/dms/folder").param("folderId", folderId).param("name", "serv")));
        assertEquals(Arrays.asList("Lease", "Order"), names(post("/dms/folder").param("folderId", folderId).param("name", "")
                .param("category", a.getId() + ":::A")));
        assertEquals(Arrays.asList("Lease", "Service"), names(post("/dms/folder").param("folderId", folderId).param("category", "new:")
                .param("tags", t.getId() + ":::T")));
        // a later page or tree link does not post the tags again: the session filter still applies
        assertEquals(Arrays.asList("Lease", "Service"), names(get("/dms/folder").param("folderId", folderId).param("page", "1")));
    }

    @Test
    public void namedFilterIsSavedLoadedDeletedAndReset() throws Exception {
        long id = folder(rootId(), "Named" + u, "");
        Category c = category("C");
        mvc.perform(newDocument(id, false, "Lease" + u, c).param("save", "")).andExpect(status().is3xxRedirection());
        mvc.perform(newDocument(id, false, "Order" + u, c).param("save", "")).andExpect(status().is3xxRedirection());
        // Posting save with a customFilterTitle stores a named filter and redirects to the folder
        // with its filterId. The 9 skips the length of "filterId=", so "...&filterId=42" gives
        // "42".
        String url = mvc.perform(on(post("/dms/folder").param("folderId", "" + id).param("name", "Lease")
                .param("customFilterTitle", "Mine" + u).param("save", ""))).andExpect(status().is3xxRedirection())
                .andReturn().getResponse().getRedirectedUrl();
        String filterId = url.substring(url.indexOf("filterId=") + 9);
        assertEquals("/dms/folder?folderId=" + id + "&filterId=" + filterId, url);

        // reset clears the remembered filter, so the plain listing shows both documents again,
        // while passing filterId reapplies the saved name filter and leaves only Lease.
        mvc.perform(on(get("/dms/folder").param("reset", ""))).andExpect(redirectedUrl("/dms/folder"));
        assertEquals(Arrays.asList("Lease", "Order"), names(get("/dms/folder").param("folderId", "" + id)));
        assertEquals(Arrays.asList("Lease"), names(get("/dms/folder").param("folderId", "" + id).param("filterId", filterId)));
        // Saved filters appear in filterNames with an id of the form filterId:::title.
        mvc.perform(on(get("/dms/folder").param("folderId", "" + id)))
                .andExpect(model().attribute("filterNames", hasItem(hasProperty("id", is(filterId + ":::Mine" + u)))));

        // Deleting posts the same id:::title pair as filterData. Unlike folders, the filter row is
        // really removed, so the repository returns null for it.
        mvc.perform(on(post("/dms/folder").param("folderId", "" + id).param("filterData", filterId + ":::Mine" + u)
                .param("delete", ""))).andExpect(redirectedUrl("/dms/folder?folderId=" + id));
        assertNull(repository.get(DocumentFilter.class, Long.parseLong(filterId)));
    }

    // --- rules ---

    @Test
    public void folderNameMustBeGivenAndUniqueInItsParent() throws Exception {
        long id = folder(rootId(), "Unique" + u, "");
        // A name of a single space counts as missing, and the new-folder form is shown again with
        // the required error code on the name field.
        mvc.perform(post("/dms/folder/new").with(as("admin")).param("parentId", "" + rootId()).param("name", " ").param("save", ""))
                .andExpect(forwardedUrl("/WEB-INF/views//dms/folder/new.jsp"))
                .andExpect(model().attributeHasFieldErrorCode("folder", "name", "dms.erros.folder_name_required"));
        // Reusing the name under the same parent gives the uniqueness error code instead.
        mvc.perform(post("/dms/folder/new").with(as("admin")).param("parentId", "" + rootId()).param("name", "Unique" + u).param("save", ""))
                .andExpect(model().attributeHasFieldErrorCode("folder", "name", "dms.erros.folder_name_uniq"));
        // the same name in another parent is fine
        folder(id, "Unique" + u, "");
    }

    @Test
    public void onlyAnEmptyFolderIsDeleted() throws Exception {
        // Two folders that are not empty: one has a subfolder and one has a document. For each,
        // the listing reports canDeleteFolder false, the delete POST is refused with 403, and the
        // folder is not flagged as deleted.
        long withSub = folder(rootId(), "Parent" + u, "");
        folder(withSub, "Child", "");
        long withDocument = folder(rootId(), "WithDoc" + u, "");
        mvc.perform(newDocument(withDocument, false, "Lease" + u, category("C")).param("save", ""))
                .andExpect(status().is3xxRedirection());
        for (long id : new long[] {withSub, withDocument}) {
            mvc.perform(get("/dms/folder").param("folderId", "" + id).with(as("admin"))).andExpect(model().attribute("canDeleteFolder", false));
            mvc.perform(post("/dms/folder/" + id + "/delete").with(as("admin"))).andExpect(status().isForbidden());
            assertTrue(!repository.get(Folder.class, id).isDeleted());
        }
        // deleting needs both the admin and the manager right
        long empty = folder(rootId(), "Empty" + u, "");
        mvc.perform(post("/dms/folder/" + empty + "/delete").with(as("manager"))).andExpect(status().isForbidden());
    }

    @Test
    public void namedFilterNeedsATitle() throws Exception {
        long id = folder(rootId(), "Untitled" + u, "");
        // A blank filter title saves nothing: the request redirects back to the folder with a
        // flash error, and the filter count stays the same.
        long before = repository.count(DocumentFilter.class);
        mvc.perform(on(post("/dms/folder").param("folderId", "" + id).param("name", "x").param("customFilterTitle", " ").param("save", "")))
                .andExpect(redirectedUrl("/dms/folder?folderId=" + id)).andExpect(flash().attribute("flasherror", "Enter a name for the filter."));
        assertEquals(before, repository.count(DocumentFilter.class));
    }
}
