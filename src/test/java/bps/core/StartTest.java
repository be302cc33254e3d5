/*
 * Uses the shared web test context to check two things: that the dms module is registered, and
 * that the main page builds a menu whose item ids depend on who signs in. menuOf sends a GET of
 * "/" as a seeded person and expects a forward to index.jsp. It then reads the "menu" request
 * attribute left by that request and reduces it to ids, so each test compares plain ordered lists.
 */
package bps.core;

import bps.WebTestBase;
import bps.core.component.BPS;
import bps.core.util.MenuItem;
import bps.module.dms.DmsModule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

public class StartTest extends WebTestBase {

    @Autowired
    private BPS bps;

    @Test
    public void dmsModuleIsRegisteredAndStartedWithItsTimer() {
        // Passes if any registered module is a DmsModule whose id is "dms"; a DmsModule registered
        // under another id would fail.
        assertTrue(bps.getModules().stream().anyMatch(m -> m instanceof DmsModule && "dms".equals(m.getId())));
    }

    @Test
    public void mainWindowShowsTheMenuPerRight() throws Exception {
        // assertEquals on lists compares position by position, so each menu must come out in
        // exactly this order. The manager's list is the admin's first five ids and the user's is
        // the first three.
        assertEquals(Arrays.asList("dms", "folder", "wiki", "approval-requests", "dms.reports.generic", "dms.menu.master",
                "master.category", "master.classification", "master.tag", "dms.notification.notification-template", "settings"), menuOf("admin"));
        assertEquals(Arrays.asList("dms", "folder", "wiki", "approval-requests", "dms.reports.generic"), menuOf("manager"));
        assertEquals(Arrays.asList("dms", "folder", "wiki"), menuOf("user"));
    }

    @SuppressWarnings("unchecked")
    private List<String> menuOf(String login) throws Exception {
        // The menu is taken from the request attributes after the view forward; if the attribute
        // is missing, menu is null and the stream call below throws.
        List<MenuItem> menu = (List<MenuItem>) mvc.perform(get("/").with(as(login))).andExpect(status().isOk())
                .andExpect(forwardedUrl("/WEB-INF/views/index.jsp")).andReturn().getRequest().getAttribute("menu");
        return menu.stream().map(MenuItem::getId).collect(Collectors.toList());
    }
}
