/*
 * Exercises the document controller end to end over MockMvc, and in one test over a real HTTP
 * connection, using documents built with the base class's create and newDocument helpers. The
 * tests cover creation with files, category, tags and per-user rights, read-only viewing and file
 * download, rights checks, versioning on edit, file removal, the history log, locking, deletion,
 * the JSON lookup endpoints and the fallback when a document cannot be loaded. Each test makes its
 * own document under a unique number and reads the stored result back through document(number) or
 * lastVersion(number) after the request.
 */
package bps.module.dms.controller;

import bps.module.admin.model.BPSFile;
import bps.module.dms.DocumentTestBase;
import bps.module.dms.dto.DocumentForm;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentChangelog;
import bps.module.dms.model.document.DocumentOperation;
import bps.module.dms.model.document.DocumentUserRight;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.master.Tag;
import bps.module.dms.service.IGlobalSettingsService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

public class DocumentControllerTest extends DocumentTestBase {

    /**
     * Read to compute the version number expected after an edit, since it depends on the
     * configured auto-increment.
     */
    @Autowired
    private IGlobalSettingsService settingsService;

    /**
     * em and transactions are used only by the last test, to change a stored version directly in
     * the database.
     */
    @Autowired
    private EntityManager em;

    @Autowired
    private PlatformTransactionManager transactions;

    /**
     * Port of the embedded server, needed by the one test that fetches a rendered page over real
     * HTTP instead of MockMvc.
     */
    @LocalServerPort
    private int port;

    /**
     * Field and login pairs passed to create: admin becomes a responsible manager and user gets
     * view rights, which the user and admin requests in most tests below rely on.
     */
    private static final String[] USER = {"responsibleManagersUsers", "admin", "viewUsersList", "user"};

    @Test
    public void createWithTwoFilesCategoryExistingAndNewTagAndRightsForUser() throws Exception {
        String number = unique("C"), fresh = unique("Fresh");
        Tag existing = tag(unique("Existing"));
        // Tags are posted in two formats: an existing tag as id:::title and a tag still to be made
        // as new:title. Afterwards the version must hold exactly these two titles, and user must
        // hold VIEW and EDIT rights from the two rights lists.
        mvc.perform(newDocument(rootId(), false, number, category(unique("Category"))).param("save", "")
                .param("tags", existing.getId() + ":::" + existing.getTitle(), "new:" + fresh)
                .param("viewUsersList", right("user")).param("editUsersList", right("user")))
                .andExpect(redirectedUrl("/dms/folder?folderId=" + rootId()))
                .andExpect(flash().attribute("flashmessage", number + " has been created."));
        Document document = document(number);
        DocumentVersion version = document.getLastVersion().get();
        // Two files are expected on the first version, along with a category whose title still
        // starts with the Category prefix.
        assertEquals(2, version.getFiles().size());
        assertTrue(version.getCategory().getTitle().startsWith("Category"));
        Set<String> tags = version.getTags().stream().map(Tag::getTitle).collect(Collectors.toSet());
        assertTrue(tags.contains(existing.getTitle()) && tags.contains(fresh) && tags.size() == 2);
        Set<DocumentOperation> userRights = document.getUserRightList().stream()
                .filter(r -> r.getUser().getLogin().equals("user")).map(DocumentUserRight::getOperation).collect(Collectors.toSet());
        assertEquals(2, userRights.size());
        assertTrue(userRights.contains(DocumentOperation.VIEW) && userRights.contains(DocumentOperation.EDIT));
    }

    @Test
    public void editPageOfADocumentWithUserAndPositionRightsIsRendered() throws Exception {
        String number = unique("P");
        // The part of the position key after the underscore is expected to appear as the option's
        // data-key in the rendered select.
        String clerk = position("Clerk");
        mvc.perform(newDocument(rootId(), false, number, category(number)).param("save", "")
                .param("responsibleManagersUsers", right("admin")).param("viewRolesList", clerk));
        // The edit page is fetched over real HTTP so that the JSP actually renders, since MockMvc
        // only records the forward. The login form is posted first, and the name=value part of its
        // Set-Cookie header is sent as the Cookie of the page request.
        TestRestTemplate rest = new TestRestTemplate();
        MultiValueMap<String, String> login = new LinkedMultiValueMap<>();
        login.add("username", "admin");
        login.add("password", "admin");
        HttpHeaders session = new HttpHeaders();
        session.add("Cookie", rest.postForEntity("http://localhost:" + port + "/login", login, String.class)
                .getHeaders().getFirst("Set-Cookie").split(";")[0]);
        ResponseEntity<String> page = rest.exchange("http://localhost:" + port + "/dms/document/" + document(number).getId()
                + "/edit", HttpMethod.GET, new HttpEntity<>(session), String.class);
        assertEquals(200, page.getStatusCodeValue());
        // Both the position right and admin's user right must come out as selected options, which
        // shows the form is prefilled from the stored rights.
        assertTrue(page.getBody().contains("data-key=\"" + clerk.split("_")[1] + "\" selected>Clerk</option>"));
        assertTrue(page.getBody().contains("data-key=\"" + user("admin").getId() + "\" selected>Anna Admin</option>"));
    }

    @Test
    public void userOpensReadOnlyAndDownloadsAFile() throws Exception {
        DocumentVersion version = create(unique("R"), true, "save", USER);
        // Viewing reuses the edit template with readonly set, and a file link forwards to
        // /files/{guid} with download=true.
        mvc.perform(get("/dms/document/" + version.getDocument().getId() + "/view").with(as("user")))
                .andExpect(view().name("/dms/document/edit")).andExpect(model().attribute("readonly", true))
                .andExpect(model().attributeExists("document"));
        String guid = version.getFiles().iterator().next().getGuid();
        mvc.perform(get("/dms/document/" + version.getDocument().getId() + "/files/" + guid).with(as("user")))
                .andExpect(forwardedUrl("/files/" + guid + "?download=true"));
    }

    @Test
    public void userCannotOpenWithoutRightsNorEditWithViewRightsOnly() throws Exception {
        // One document has no extra rights and one has view rights only for user. The first cannot
        // be viewed, and the second can neither be opened for editing nor saved by user.
        long withoutRights = create(unique("N"), true, "save").getDocument().getId();
        long viewOnly = create(unique("V"), true, "save", USER).getDocument().getId();
        mvc.perform(get("/dms/document/" + withoutRights + "/view").with(as("user"))).andExpect(status().isForbidden());
        mvc.perform(get("/dms/document/" + viewOnly + "/edit").with(as("user"))).andExpect(status().isForbidden());
        mvc.perform(edit(viewOnly, false, "save", "name", "Changed").with(as("user"))).andExpect(status().isForbidden());
    }

    @Test
    public void editingTheNameMakesVersionTwoAndVersionOneStillOpens() throws Exception {
        String number = unique("E");
        long id = create(number, true, "save", USER).getDocument().getId();
        long first = lastVersion(number).getId();
        // Changing the name creates a new version numbered 1 plus the configured auto-increment,
        // for example 2 with an increment of 1, and both files of version one are kept.
        mvc.perform(edit(id, false, "save", "name", "Renamed").with(as("admin")))
                .andExpect(redirectedUrl("/dms/folder?folderId=" + rootId()))
                .andExpect(flash().attribute("flashmessage", "Renamed has been updated."));
        DocumentVersion second = lastVersion(number);
        assertEquals("Renamed", second.getName());
        assertEquals(1 + settingsService.get().getVersionAutoInc(), second.getVersion());
        assertEquals(2, second.getFiles().size());
        // The edit form lists both versions and sets manage for admin. Viewing with version=first
        // still yields the original name and version 1, even for user.
        DocumentForm form = (DocumentForm) mvc.perform(get("/dms/document/" + id + "/edit").with(as("admin")))
                .andExpect(model().attribute("manage", true)).andReturn().getModelAndView().getModel().get("document");
        assertEquals(2, form.getVersions().size());
        DocumentForm old = (DocumentForm) mvc.perform(get("/dms/document/" + id + "/view?version=" + first).with(as("user")))
                .andReturn().getModelAndView().getModel().get("document");
        assertEquals(number, old.getName());
        assertEquals(1, old.getVersion());
    }

    @Test
    public void aFileIsDeletedFromTheDocument() throws Exception {
        String number = unique("F");
        long id = create(number, true, "save", USER).getDocument().getId();
        BPSFile file = lastVersion(number).getFiles().iterator().next();
        // Removing a file is a GET that redirects back to the edit page. Afterwards the last
        // version has one file left, and it is not the removed one.
        mvc.perform(get("/dms/document/" + id + "/files/" + file.getGuid() + "/delete").with(as("admin")))
                .andExpect(redirectedUrl("/dms/document/" + id + "/edit"));
        Set<BPSFile> files = lastVersion(number).getFiles();
        assertEquals(1, files.size());
        assertTrue(!files.contains(file));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void historyListsChangesAccessesAndTheDownload() throws Exception {
        String number = unique("H");
        long id = create(number, true, "save", USER).getDocument().getId();
        // A rename, a read-only view and a download by user each add history rows. The history
        // page returns their message keys, not rendered texts.
        mvc.perform(edit(id, false, "save", "name", "Changed name").with(as("admin")));
        mvc.perform(get("/dms/document/" + id + "/view").with(as("user")));
        String guid = lastVersion(number).getFiles().iterator().next().getGuid();
        mvc.perform(get("/dms/document/" + id + "/files/" + guid).with(as("user")));
        MvcResult result = mvc.perform(get("/dms/document/" + id + "/history?callback=folder").with(as("user")))
                .andExpect(view().name("/dms/document/history")).andExpect(model().attribute("callback", "folder")).andReturn();
        List<DocumentChangelog> rows = ((bps.core.repository.Table<DocumentChangelog>) result.getModelAndView().getModel().get("table")).getItems();
        List<String> messages = rows.stream().map(DocumentChangelog::getMessage).collect(Collectors.toList());
        assertTrue(messages.containsAll(java.util.Arrays.asList("dms.changelog.document_name.set", "dms.changelog.document_name.change",
                "dms.changelog.document_files.added", "dms.view-operation.message", "dms.document_log.open_in_readonly",
                "dms.document_log.download_file")));
        // The rename row's args hold the old and the new name joined by " => ".
        assertTrue(rows.stream().anyMatch(r -> "dms.changelog.document_name.change".equals(r.getMessage())
                && r.getArgs().equals(number + " => Changed name")));
    }

    @Test
    public void lockStopsEditsByOthersAndUnlockAllowsThemAgain() throws Exception {
        // Here user also gets edit rights, so the 403 after locking comes from the lock and not
        // from missing rights.
        long id = create(unique("L"), true, "save", "viewUsersList", "user", "editUsersList", "user").getDocument().getId();
        mvc.perform(get("/dms/document/" + id + "/lock").with(as("admin")))
                .andExpect(redirectedUrl("/dms/document/" + id + "/edit"))
                .andExpect(flash().attribute("flashmessage", "The document has been locked."));
        mvc.perform(get("/dms/document/" + id + "/edit").with(as("user"))).andExpect(status().isForbidden());
        // The admin who locked the document still gets the edit page, but read-only. After
        // unlocking, the same user request succeeds with no readonly attribute at all.
        mvc.perform(get("/dms/document/" + id + "/edit").with(as("admin"))).andExpect(model().attribute("readonly", true));
        mvc.perform(get("/dms/document/" + id + "/unlock").with(as("admin")))
                .andExpect(flash().attribute("flashmessage", "The document has been unlocked."));
        mvc.perform(get("/dms/document/" + id + "/edit").with(as("user"))).andExpect(status().isOk())
                .andExpect(model().attributeDoesNotExist("readonly"));
    }

    @Test
    public void deleteRemovesTheDocument() throws Exception {
        String number = unique("D");
        long id = create(number, true, "save", USER).getDocument().getId();
        // The delete URL carries the folder id before the document id, and the redirect returns to
        // that folder. The document stays stored, with its deleted flag set.
        mvc.perform(post("/dms/document/" + rootId() + "/" + id + "/delete").with(as("admin")))
                .andExpect(redirectedUrl("/dms/folder?folderId=" + rootId()));
        assertTrue(document(number).isDeleted());
    }

    @Test
    public void jsonEndpointsAnswerFromTheData() throws Exception {
        String number = unique("J");
        long id = create(number, true, "save", USER).getDocument().getId();
        // all-users matches the term adm against display names, and each id joins the user id and
        // display name with ":::", the same shape used for tags above.
        mvc.perform(get("/dms/document/all-users.json?term=adm").with(as("user")))
                .andExpect(jsonPath("$[*].title").value(hasItem("Anna Admin")))
                .andExpect(jsonPath("$[*].id").value(hasItem(user("admin").getId() + ":::Anna Admin")));
        // An empty term still returns names, here at least the three test users. The role list and
        // the status list are checked only for known entries.
        mvc.perform(get("/dms/document/" + id + "/view-user-rights.json?term=").with(as("user")))
                .andExpect(jsonPath("$[*].name").value(hasItems("Anna Admin", "Max Manager", "Uwe User")));
        mvc.perform(get("/dms/document/" + id + "/edit-role-rights.json").with(as("user")))
                .andExpect(jsonPath("$[*].name").value(hasItems("Head of department", "Clerk")));
        mvc.perform(get("/dms/master/status/master-data-with-approve.json?documentId=" + id
                + "&documentVersionId=" + lastVersion(number).getId()).with(as("user")))
                .andExpect(jsonPath("$[*].title").value(hasItems("Draft", "Ready for Approval")));
    }

    @Test
    public void aDocumentThatCannotBeShownSendsBackToTheList() throws Exception {
        String number = unique("B");
        long id = create(number, true, "save", USER).getDocument().getId();
        long version = lastVersion(number).getId();
        // The native update runs inside its own TransactionTemplate because a JPA executeUpdate
        // needs an active transaction. It commits before the request, so the controller finds a
        // version with no createdDate and cannot show it.
        new TransactionTemplate(transactions).execute(s -> em.createNativeQuery(
                "update dms_DocumentVersion set createdDate = null where id = :id").setParameter("id", version).executeUpdate());
        // Without a callback the failure redirects to the folder list, and with callback=wiki it
        // redirects to the wiki, each time with the flash error.
        mvc.perform(get("/dms/document/" + id + "/view").with(as("admin"))).andExpect(redirectedUrl("/dms/folder/"));
        mvc.perform(get("/dms/document/" + id + "/view?callback=wiki").with(as("admin"))).andExpect(redirectedUrl("/dms/wiki/"))
                .andExpect(flash().attribute("flasherror", "The document could not be loaded."));
    }
}
