package bps.module.dms.controller;

import bps.WebTestBase;
import bps.core.repository.Table;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Tag;
import bps.module.dms.service.folder.IFolderService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Folders, master data and documents made through the program's own forms, for the list tests. */
public abstract class ListTestBase extends WebTestBase {

    /** Unique per test, so names and numbers never meet those of other tests. */
    protected final String u = " " + Long.toString(System.nanoTime(), 36);

    protected final MockHttpSession session = new MockHttpSession();

    @Autowired
    protected IFolderService folderService;

    protected long root() throws Exception {
        return folderService.getRootFolder().get().getId();
    }

    /** Posts the folder form (as admin) and returns the id the redirect carries. */
    protected long folder(long parentId, String name, String callback) throws Exception {
        String url = mvc.perform(post("/dms/folder/new").with(as("admin")).param("parentId", "" + parentId)
                .param("name", name).param("callback", callback).param("save", ""))
                .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        return Long.parseLong(url.substring(url.indexOf("folderId=") + 9));
    }

    protected Category category(String title) {
        Category category = new Category();
        category.getTitles().put("EN", title + u);
        return repository.save(category);
    }

    protected Tag tag(String title) {
        Tag tag = new Tag();
        tag.getTitles().put("EN", title + u);
        return repository.save(tag);
    }

    /** Posts the document form as admin: a file and a category, or a wiki text; view right for user. */
    protected void document(long folderId, boolean wiki, String name, Category category, Tag... tags) throws Exception {
        MockMultipartHttpServletRequestBuilder request = fileUpload("/dms/document/new");
        request.file(new MockMultipartFile("files[0]", "a.txt", "text/plain", "a".getBytes()));
        request.with(as("admin")).param("id", "0").param("folderId", "" + folderId).param("isWiki", "" + wiki)
                .param("name", name + u).param("number", name + u).param("version", "1").param("author", "admin")
                .param("text", wiki ? "<p>text</p>" : "").param("save", "")
                .param("viewUsersList", right("user"));
        if (category != null) {
            request.param("category", category.getId() + ":::" + category.getTitle());
        }
        for (Tag tag : tags) {
            request.param("tags", tag.getId() + ":::" + tag.getTitle());
        }
        mvc.perform(request).andExpect(status().is3xxRedirection());
    }

    /** A request of the list page at dms/{base}, signed in as admin, in this test's session. */
    protected MockHttpServletRequestBuilder on(MockHttpServletRequestBuilder request) {
        return request.with(as("admin")).session(session);
    }

    /** The names in the "table" the list put in the model, without this test's suffix. */
    @SuppressWarnings("unchecked")
    protected List<String> names(MockHttpServletRequestBuilder request) throws Exception {
        Table<DocumentVersion> table = (Table<DocumentVersion>) mvc.perform(on(request)).andExpect(status().isOk())
                .andReturn().getModelAndView().getModel().get("table");
        return table.getItems().stream().map(x -> x.getName().replace(u, "")).sorted().collect(Collectors.toList());
    }
}
