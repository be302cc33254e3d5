/*
 * Tests the DMS settings page through MockMvc: reading the form, saving it by POST to
 * /dms/settings/edit, refusing empty fields and refusing a manager. keep and restore take a
 * snapshot of the service's settings before each test and write its two values back afterwards.
 * The helper save posts the form, and settings checks that the result forwards to the form view
 * before pulling out the "settings" model object.
 */
package bps.module.dms.controller;

import bps.WebTestBase;
import bps.module.dms.dto.GlobalSettingsDto;
import bps.module.dms.model.GlobalSettings;
import bps.module.dms.service.IGlobalSettingsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

public class GlobalSettingsControllerTest extends WebTestBase {

    /**
     * forwardedUrl compares the whole string, so the doubled slash must match the controller's
     * forward exactly.
     */
    private static final String VIEW = "/WEB-INF/views//dms/settings/form.jsp";

    @Autowired
    private IGlobalSettingsService service;

    /**
     * Snapshot taken in keep and read in restore.
     */
    private GlobalSettingsDto before;

    /** Other tests share the stored settings: put them back afterwards. */
    @Before
    public void keep() {
        before = service.get();
    }

    @After
    public void restore() {
        GlobalSettingsDto now = service.get();
        // The id is read again here rather than taken from the snapshot. The first test allows the
        // id to be null, so the row may have come into being during the test.
        service.save(new GlobalSettingsDto(now.getId(), before.getVersionAutoInc(), before.getNotificationDeltaDays()));
    }

    @Test
    public void adminSavesTheSettingsAndSeesThemAgain() throws Exception {
        // A null id goes out as an empty id parameter.
        Long id = settings(mvc.perform(get("/dms/settings").with(as("admin")))).getId();
        GlobalSettingsDto shown = settings(save(id == null ? "" : id.toString(), "2", "5"));
        assertEquals(Long.valueOf(2), shown.getVersionAutoInc());
        assertEquals(Long.valueOf(5), shown.getNotificationDeltaDays());
        GlobalSettingsDto reloaded = settings(mvc.perform(get("/dms/settings/").with(as("admin"))));
        assertEquals(Long.valueOf(2), reloaded.getVersionAutoInc());
        assertEquals(Long.valueOf(5), reloaded.getNotificationDeltaDays());
        // The second save sends the id the form now shows. An unchanged row count proves it
        // updated rather than inserted.
        long rows = repository.count(GlobalSettings.class);
        save(shown.getId().toString(), "2", "5");
        assertEquals("the stored row is updated", rows, repository.count(GlobalSettings.class));
    }

    @Test
    public void anEmptyFieldIsRefusedAndTheEnteredValuesStay() throws Exception {
        GlobalSettingsDto stored = service.get();
        // With versionAutoInc empty, the form comes back with that field's error code. It keeps
        // the entered 7, while the empty field reads null.
        GlobalSettingsDto shown = settings(save(String.valueOf(stored.getId()), "", "7")
                .andExpect(model().attributeHasFieldErrorCode("settings", "versionAutoInc", "dms.erros.settings_autoinc_required")));
        assertEquals(null, shown.getVersionAutoInc());
        assertEquals(Long.valueOf(7), shown.getNotificationDeltaDays());
        save(String.valueOf(stored.getId()), "3", "")
                .andExpect(model().attributeHasFieldErrorCode("settings", "notificationDeltaDays", "dms.erros.settings_notificdelta_required"));
        // Both refused saves must leave the stored delta days untouched.
        assertEquals(stored.getNotificationDeltaDays(), service.get().getNotificationDeltaDays());
    }

    @Test
    public void managersAreKeptOut() throws Exception {
        // The request made with as("manager") must be answered 403.
        mvc.perform(get("/dms/settings").with(as("manager"))).andExpect(status().isForbidden());
    }

    private ResultActions save(String id, String autoInc, String deltaDays) throws Exception {
        // Every value is posted as a string, so a test can send an empty field. The "save"
        // parameter goes along each time.
        return mvc.perform(post("/dms/settings/edit").with(as("admin")).param("save", "save").param("id", id)
                .param("versionAutoInc", autoInc).param("notificationDeltaDays", deltaDays));
    }

    private static GlobalSettingsDto settings(ResultActions result) throws Exception {
        // The successful save also passes this check, so the controller answers a save with the
        // form view and not a redirect.
        return (GlobalSettingsDto) result.andExpect(forwardedUrl(VIEW)).andReturn().getModelAndView().getModel().get("settings");
    }
}
