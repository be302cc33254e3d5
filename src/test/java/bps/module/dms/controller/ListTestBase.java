package bps.module.dms.controller;

import bps.core.repository.Table;
import bps.module.dms.DocumentTestBase;
import bps.module.dms.model.document.DocumentVersion;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Folders made through the program's own form, and the lists' requests and names, for the list tests. */
public abstract class ListTestBase extends DocumentTestBase {

    /** Unique per test, so names and numbers never meet those of other tests. */
    protected final String u = " " + Long.toString(System.nanoTime(), 36);

    protected final MockHttpSession session = new MockHttpSession();

    /** Posts the folder form (as admin) and returns the id the redirect carries. */
    protected long folder(long parentId, String name, String callback) throws Exception {
        String url = mvc.perform(post("/dms/folder/new").with(as("admin")).param("parentId", "" + parentId)
                .param("name", name).param("callback", callback).param("save", ""))
                .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        return Long.parseLong(url.substring(url.indexOf("folderId=") + 9));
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
