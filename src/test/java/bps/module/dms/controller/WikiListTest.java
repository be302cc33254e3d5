/*
 * Drives the wiki list through MockMvc and checks what it shows and where its actions lead. Each
 * test makes its own folder and fills it with wiki and non-wiki documents through inherited
 * helpers, then compares the names listed by /dms/wiki and /dms/folder. Folder actions started on
 * the wiki are forwarded to the shared folder endpoints with callback=wiki, and those endpoints
 * are expected to redirect back to the wiki. A saved filter's id is read from the save redirect,
 * loaded through filterId and removed through filterData.
 */
package bps.module.dms.controller;

import bps.module.dms.model.folder.DocumentFilter;
import bps.module.dms.model.folder.Folder;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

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

public class WikiListTest extends ListTestBase {

    @Test
    public void wikiListShowsOnlyWikiPages() throws Exception {
        long id = folder(rootId(), "Wiki" + u, "");
        // Passing true makes a document the wiki lists, as the first list assertion shows; a 3xx
        // answer means the save went through.
        mvc.perform(newDocument(id, true, "Onboarding" + u, null).param("save", "")).andExpect(status().is3xxRedirection());
        mvc.perform(newDocument(id, false, "Lease" + u, category("C")).param("save", ""))
                .andExpect(status().is3xxRedirection());
        // The bare wiki view renders its list page with a folder tree in the model; the expected
        // URL keeps the double slash exactly as forwarded.
        mvc.perform(get("/dms/wiki").with(as("manager"))).andExpect(status().isOk())
                .andExpect(forwardedUrl("/WEB-INF/views//dms/wiki/list.jsp")).andExpect(model().attributeExists("folderTree"));
        // One folder holds both documents, yet each list shows only its own kind: the wiki page
        // here, the other document in the folder list.
        assertEquals(Collections.singletonList("Onboarding"), names(get("/dms/wiki").param("folderId", "" + id)));
        assertEquals(Collections.singletonList("Lease"), names(get("/dms/folder").param("folderId", "" + id)));
    }

    @Test
    public void folderIsCreatedRenamedAndDeletedThroughTheWiki() throws Exception {
        long parent = folder(rootId(), "Handbooks" + u, "");
        // Creating a folder from the wiki forwards to the shared folder form with callback=wiki
        // attached.
        mvc.perform(get("/dms/wiki/" + parent + "/newFolder").with(as("manager")))
                .andExpect(forwardedUrl("/dms/folder/" + parent + "/new?callback=wiki"));
        long id = folder(parent, "Guides", "wiki");
        mvc.perform(get("/dms/wiki/" + id + "/editFolder").with(as("manager")))
                .andExpect(forwardedUrl("/dms/folder/" + id + "/edit?callback=wiki"));
        // Because the edit post carries callback=wiki, the save redirects to the wiki list of the
        // renamed folder instead of the folder list.
        mvc.perform(post("/dms/folder/edit").with(as("manager")).param("id", "" + id).param("parentId", "" + parent)
                .param("name", "Manuals").param("callback", "wiki").param("save", "")).andExpect(redirectedUrl("/dms/wiki?folderId=" + id));
        assertEquals("Manuals", repository.get(Folder.class, id).getName());
        mvc.perform(post("/dms/wiki/" + id + "/deleteFolder").with(as("admin")))
                .andExpect(forwardedUrl("/dms/folder/" + id + "/delete?callback=wiki"));
        // After deletion the wiki callback leads to the wiki root, and the folder row stays but is
        // flagged deleted.
        mvc.perform(post("/dms/folder/" + id + "/delete").param("callback", "wiki").with(as("admin")))
                .andExpect(redirectedUrl("/dms/wiki/"));
        assertTrue(repository.get(Folder.class, id).isDeleted());
    }

    @Test
    public void wikiFilterIsSavedLoadedDeletedAndReset() throws Exception {
        long id = folder(rootId(), "WikiFilters" + u, "");
        mvc.perform(newDocument(id, true, "Onboarding" + u, null).param("save", "")).andExpect(status().is3xxRedirection());
        mvc.perform(newDocument(id, true, "Rules" + u, null).param("save", "")).andExpect(status().is3xxRedirection());
        mvc.perform(newDocument(id, false, "Lease" + u, category("C")).param("save", ""))
                .andExpect(status().is3xxRedirection());
        String url = mvc.perform(on(post("/dms/wiki").param("folderId", "" + id).param("name", "Onb")
                .param("customFilterTitle", "Pages" + u).param("save", ""))).andReturn().getResponse().getRedirectedUrl();
        // The id is whatever follows "filterId=", whose nine characters are skipped: a redirect
        // ending in "&filterId=42" yields "42".
        String filterId = url.substring(url.indexOf("filterId=") + 9);
        assertEquals("/dms/wiki?folderId=" + id + "&filterId=" + filterId, url);
        // Reset clears the filter state the save left behind, so the plain listing that follows is
        // unfiltered.
        mvc.perform(on(get("/dms/wiki").param("reset", ""))).andExpect(redirectedUrl("/dms/wiki"));
        assertEquals(Arrays.asList("Onboarding", "Rules"), names(get("/dms/wiki").param("folderId", "" + id)));
        // Loading the saved filter applies its name condition "Onb", which leaves only the first
        // page.
        assertEquals(Collections.singletonList("Onboarding"), names(get("/dms/wiki").param("folderId", "" + id).param("filterId", filterId)));
        // the next plain request drops the loaded filter and still lists wiki pages only
        assertEquals(Arrays.asList("Onboarding", "Rules"), names(get("/dms/wiki").param("folderId", "" + id)));
        // Deletion names the filter by its id and title joined with ":::" and returns to the
        // folder's wiki list.
        mvc.perform(on(post("/dms/wiki").param("folderId", "" + id).param("filterData", filterId + ":::Pages" + u).param("delete", "")))
                .andExpect(redirectedUrl("/dms/wiki?folderId=" + id));
        // The filter is gone from the repository, whereas a deleted folder stays and is only
        // flagged.
        assertNull(repository.get(DocumentFilter.class, Long.parseLong(filterId)));
    }

    // --- rules: the wiki's filter redirects stay on the wiki ---

    @Test
    public void wikiFilterWithoutTitleReturnsToTheWiki() throws Exception {
        long id = folder(rootId(), "WikiUntitled" + u, "");
        // A blank title is refused with a flash error, and the redirect keeps the folder id so the
        // user returns to the same folder; without one it falls back to the bare wiki URL.
        mvc.perform(on(post("/dms/wiki").param("folderId", "" + id).param("customFilterTitle", "").param("save", "")))
                .andExpect(redirectedUrl("/dms/wiki?folderId=" + id)).andExpect(flash().attribute("flasherror", "Enter a name for the filter."));
        mvc.perform(on(post("/dms/wiki").param("customFilterTitle", "").param("save", ""))).andExpect(redirectedUrl("/dms/wiki"));
    }

    @Test
    public void wikiFilterDeleteWithoutFolderReturnsToTheWikiRoot() throws Exception {
        // A delete with neither folder nor filter data still lands on the wiki root, and the next
        // request renders normally.
        mvc.perform(on(post("/dms/wiki").param("delete", ""))).andExpect(redirectedUrl("/dms/wiki"));
        mvc.perform(on(get("/dms/wiki"))).andExpect(status().isOk());
    }
}
