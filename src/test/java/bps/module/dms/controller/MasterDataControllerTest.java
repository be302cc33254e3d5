/*
 * Exercises the master-data pages for the kinds category, classification, tag and status through
 * MockMvc. It covers list filtering and reset kept in a session, the add and edit forms, deletion,
 * the two JSON lookups and access by role. Every title a test creates carries key, so filters and
 * JSON queries in the shared database meet only that test's entries. The add helper creates each
 * entry through the form, checks the flash message and the redirect, and takes the new id from the
 * redirect URL. titles reads the rows of the list's "table" model object.
 */
package bps.module.dms.controller;

import bps.WebTestBase;
import bps.core.repository.Table;
import bps.module.dms.dto.MasterDataFilter;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.master.IMasterData;
import bps.module.dms.model.master.Tag;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static java.util.Arrays.asList;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

public class MasterDataControllerTest extends WebTestBase {

    private static final String VIEWS = "/WEB-INF/views/dms/master/";

    /**
     * Base-36 form of System.nanoTime(), distinct per test instance.
     */
    private final String key = Long.toString(System.nanoTime(), 36);

    @Test
    public void listFiltersByTitleAndResetDropsTheFilter() throws Exception {
        // One session carries the filter from the filtered list, through the reset, to the final
        // GET.
        MockHttpSession session = new MockHttpSession();
        add("tag", "Alpha " + key);
        add("tag", "Beta " + key);
        // The filter is sent in upper case and still matches "Alpha key" alone, so title matching
        // ignores case and leaves "Beta key" out.
        ResultActions filtered = mvc.perform(post("/dms/master/tag/list").param("title", "ALPHA " + key)
                .session(session).with(as("admin"))).andExpect(forwardedUrl(VIEWS + "tag/list.jsp"));
        assertEquals(asList("Alpha " + key), titles(filtered));
        // Reset answers with a redirect to the list. The next GET in the same session then shows a
        // stored filter with no title.
        mvc.perform(post("/dms/master/tag/list").param("reset", "").session(session).with(as("admin")))
                .andExpect(redirectedUrl("/dms/master/tag/list"));
        MasterDataFilter filter = (MasterDataFilter) mvc.perform(get("/dms/master/tag/list").session(session)
                .with(as("admin"))).andReturn().getModelAndView().getModel().get("DMS_MASTER_DATA_FILTER");
        assertNull(filter.getTitle());
    }

    @Test
    public void addShowsAnEmptyFormAndSaveCreatesTheEntry() throws Exception {
        // The add form starts from a new Category whose id is null.
        mvc.perform(get("/dms/master/category/add").with(as("admin")))
                .andExpect(forwardedUrl(VIEWS + "category/add.jsp")).andExpect(model().attribute("entity", allOf(instanceOf(Category.class), hasProperty("id", nullValue()))));
        // The extra pair sets validityPeriod to 12. The DE title is stored with the "DE " prefix
        // that add puts on it.
        long id = add("category", "Contract " + key, "validityPeriod", "12");
        Category stored = repository.get(Category.class, id);
        assertEquals(12, stored.getValidityPeriod());
        assertEquals("DE Contract " + key, stored.getTitles().get("DE"));
        // "x" cannot bind to the numeric field, so the add view is shown again with a field error
        // instead of a redirect.
        mvc.perform(post("/dms/master/category/add").param("titles[EN]", "Bad " + key).param("validityPeriod", "x")
                .param("save", "").with(as("admin")))
                .andExpect(forwardedUrl(VIEWS + "category/add.jsp")).andExpect(model().attributeHasFieldErrors("entity", "validityPeriod"));
    }

    @Test
    public void editShowsTheStoredEntryAndSaveUpdatesIt() throws Exception {
        // "_notifyIfAccess" is Spring's field marker for a checkbox. When it arrives without the
        // field itself, the binder sets the boolean to false.
        long id = add("classification", "Secret " + key, "notifyIfAccess", "true", "_notifyIfAccess", "on");
        assertTrue(repository.get(Classification.class, id).getNotifyIfAccess());
        mvc.perform(get("/dms/master/classification/" + id + "/edit").with(as("admin")))
                .andExpect(forwardedUrl(VIEWS + "classification/edit.jsp"))
                .andExpect(model().attribute("entity", repository.get(Classification.class, id)));
        // Only the marker is posted here, so the checkbox reads as unchecked and the stored flag
        // must turn false. The flash message uses the new EN title.
        mvc.perform(post("/dms/master/classification/" + id + "/edit").param("titles[EN]", "Open " + key)
                .param("_notifyIfAccess", "on").param("save", "").with(as("admin")))
                .andExpect(redirectedUrl("/dms/master/classification/" + id + "/edit"))
                .andExpect(flash().attribute("flashmessage", "Entry Open " + key + " has been updated."));
        Classification stored = repository.get(Classification.class, id);
        assertFalse(stored.getNotifyIfAccess());
        assertEquals("Open " + key, stored.getTitle());
    }

    @Test
    public void deleteRemovesAnUnusedEntryAndRefusesAStatus() throws Exception {
        long id = add("tag", "Gone " + key);
        // Deleting an unused tag redirects to the list with a flash message.
        mvc.perform(post("/dms/master/tag/" + id + "/delete").with(as("admin")))
                .andExpect(redirectedUrl("/dms/master/tag/list"))
                .andExpect(flash().attribute("flashmessage", "Entry Gone " + key + " has been deleted."));
        // The entity can still be loaded, flagged as deleted, and its edit page now answers 404.
        assertTrue(repository.get(Tag.class, id).isDeleted());
        mvc.perform(get("/dms/master/tag/" + id + "/edit").with(as("admin"))).andExpect(status().isNotFound());
        // The status with id 1 is expected to be in use. The delete is refused with a flash error
        // and the same list redirect.
        mvc.perform(post("/dms/master/status/1/delete").with(as("admin")))
                .andExpect(redirectedUrl("/dms/master/status/list"))
                .andExpect(flash().attribute("flasherror", "This entry is in use and cannot be deleted."));
    }

    @Test
    public void masterDataJsonAnswersIdAndTitle() throws Exception {
        long id = add("category", "Json " + key);
        // The JSON path picks the entry by title and expects its id field to read
        // "<id>:::<title>". For example, id 42 with title "Json k" reads "42:::Json k".
        mvc.perform(get("/dms/master/category/master-data.json").with(as("user"))).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.title == 'Json " + key + "')].id", contains(id + ":::Json " + key)));
    }

    @Test
    public void tagTermJsonOffersANewEntryUnlessATitleEqualsTheTerm() throws Exception {
        // Both tags contain "urg"+key. That term equals neither title, so the answer lists both
        // plus the offer "new:"+term.
        long id = add("tag", "Xurg" + key);
        long second = add("tag", "Xurg" + key + " list");
        mvc.perform(get("/dms/master/tag/master-data-with-term.json").param("term", "urg" + key).with(as("user")))
                .andExpect(jsonPath("$[*].id", containsInAnyOrder(id + ":::Xurg" + key, second + ":::Xurg" + key + " list", "new:urg" + key)));
        // The term "xurg"+key differs from "Xurg"+key only in case, yet no new entry is offered,
        // so the equality test ignores case.
        mvc.perform(get("/dms/master/tag/master-data-with-term.json").param("term", "xurg" + key).with(as("user")))
                .andExpect(jsonPath("$[*].id", not(hasItem("new:xurg" + key))));
    }

    @Test
    public void managersOpenThePagesAndUsersAreRefused() throws Exception {
        // For each kind, the list opens for as("manager") and is refused with 403 for as("user"),
        // as is an add post.
        for (String kind : asList("category", "classification", "tag", "status")) {
            mvc.perform(get("/dms/master/" + kind + "/list").with(as("manager"))).andExpect(status().isOk());
            mvc.perform(get("/dms/master/" + kind + "/list").with(as("user"))).andExpect(status().isForbidden());
            mvc.perform(post("/dms/master/" + kind + "/add").param("titles[EN]", "No " + key).param("save", "")
                    .with(as("user"))).andExpect(status().isForbidden());
        }
    }

    @Test
    public void missingIdOnEditIsNotFound() throws Exception {
        // An unknown id answers 404 through the common error view, with the id in the message.
        mvc.perform(get("/dms/master/category/987654321/edit").with(as("admin"))).andExpect(status().isNotFound())
                .andExpect(forwardedUrl("/WEB-INF/views/common/error.jsp"))
                .andExpect(model().attribute("message", "Entry with ID 987654321 was not found."));
    }

    /** Adds an entry through the form with titles EN and DE and returns its id. */
    private long add(String kind, String title, String... params) throws Exception {
        // Every entry is added with an EN and a DE title plus the save parameter.
        MockHttpServletRequestBuilder request = post("/dms/master/" + kind + "/add")
                .param("titles[EN]", title).param("titles[DE]", "DE " + title).param("save", "").with(as("admin"));
        // The varargs are read as name/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        // Creation must flash the message built from the EN title.
        String url = mvc.perform(request).andExpect(flash().attribute("flashmessage", "Entry " + title + " has been created."))
                .andReturn().getResponse().getRedirectedUrl();
        assertTrue(url, url.matches("/dms/master/" + kind + "/\\d+/edit"));
        // The URL passed the check above, so split("/") gives "", "dms", "master", kind, id and
        // "edit". Index 4 is the id, as in "/dms/master/tag/42/edit" giving 42.
        return Long.parseLong(url.split("/")[4]);
    }

    @SuppressWarnings("unchecked")
    private List<String> titles(ResultActions list) {
        // Titles come back in the table's own order, not sorted.
        Table<IMasterData> table = (Table<IMasterData>) list.andReturn().getModelAndView().getModel().get("table");
        return table.getItems().stream().map(IMasterData::getTitle).collect(Collectors.toList());
    }
}
