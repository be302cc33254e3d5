/*
 * Checks wiki pages from image upload through storage, editing, history and deletion, plus the
 * temporary file cache behind uploads. Images are posted to the temp upload endpoint, which
 * answers JSON with an uploaded flag and a url. The page text then refers to that url, and the
 * save is expected to attach the image to the version and rewrite the link. Uploads, fetches and
 * page saves share one mock session, so a temp file uploaded earlier can still be found when the
 * page that refers to it is saved.
 */
package bps.module.dms.controller;

import bps.module.admin.model.BPSFile;
import bps.module.admin.model.BPSFileContent;
import bps.module.dms.DocumentTestBase;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.utils.TempFileCacheHelper;

import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

public class WikiPageTest extends DocumentTestBase {

    /**
     * The eight PNG signature bytes padded with zeros to 40; the served type is expected to come
     * from these leading bytes.
     */
    private static final byte[] PNG = image((byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n');

    /**
     * JUnit 4 creates a new instance for each test method, so each test gets a fresh session,
     * shared by its uploads and the saves that must find them.
     */
    private final MockHttpSession session = new MockHttpSession();

    /**
     * Starts from a 40-byte zero array and overwrites its first header.length bytes; ints are
     * narrowed to bytes, so values such as 0x89 or 0xff fit, and a header longer than 40 would
     * throw ArrayIndexOutOfBoundsException.
     */
    private static byte[] image(int... header) {
        byte[] bytes = Arrays.copyOf(new byte[0], 40);
        for (int i = 0; i < header.length; i++) {
            bytes[i] = (byte) header[i];
        }
        return bytes;
    }

    /** Posts an image the way the page's upload button does and returns the url it answers. */
    private String upload(byte[] bytes, String type) throws Exception {
        // The part is named upload with the file name pic; as the sniffing test shows, the
        // declared type does not decide the type the file is served with.
        String answer = mvc.perform(fileUpload("/dms/temp/upload_file").file(new MockMultipartFile("upload", "pic", type, bytes))
                .session(session).with(as("manager"))).andReturn().getResponse().getContentAsString();
        assertEquals("1", JsonPath.read(answer, "$.uploaded"));
        return JsonPath.read(answer, "$.url");
    }

    /**
     * Builds, without sending, a new-document post for a wiki page in the root folder with id 0,
     * version 1 and every right given to manager; only the number and text vary.
     */
    private MockHttpServletRequestBuilder page(String number, String text) throws Exception {
        return post("/dms/document/new").session(session).with(as("manager")).param("save", "").param("id", "0")
                .param("folderId", String.valueOf(rootId())).param("isWiki", "true").param("name", "Onboarding")
                .param("number", number).param("version", "1").param("text", text)
                .param("viewUsersList", right("manager")).param("editUsersList", right("manager"))
                .param("responsibleManagersUsers", right("manager"));
    }

    @Test
    public void newPageWithAnUploadedImageKeepsTheImageWithTheDocument() throws Exception {
        // Declared as octet-stream, yet served as image/png below; the returned url is relative,
        // hence the leading slash.
        String url = upload(PNG, "application/octet-stream");
        mvc.perform(get("/" + url).session(session).with(as("manager")))
                .andExpect(content().contentType("image/png")).andExpect(content().bytes(PNG));
        String number = unique("W");
        mvc.perform(page(number, "<p>Welcome</p><p><img src=\"" + url + "\" alt=\"\"></p>"))
                .andExpect(redirectedUrl("/dms/wiki?folderId=" + rootId()));
        DocumentVersion version = lastVersion(number);
        long id = version.getDocument().getId();
        assertEquals(1, version.getImages().size());
        BPSFile image = version.getImages().get(0);
        assertEquals("image/png", image.getMimeType());
        // Saving rewrites the temp link into a document path built from the document id and the
        // stored image guid, and leaves the rest of the HTML as written.
        assertEquals("<p>Welcome</p><p><img src=\"dms/document/" + id + "/files/" + image.getGuid() + "\" alt=\"\"></p>", version.getText());
        // That document path forwards to the general file download for the same guid.
        mvc.perform(get("/dms/document/" + id + "/files/" + image.getGuid()).with(as("manager")))
                .andExpect(forwardedUrl("/files/" + image.getGuid() + "?download=true"));
    }

    @Test
    public void pageIsEditedToANewVersionItsHistoryOpensAndItIsDeleted() throws Exception {
        String number = unique("W");
        mvc.perform(page(number, "<p>First</p>"));
        long id = lastVersion(number).getDocument().getId();
        // Editing from the wiki forwards to the document edit form with callback=wiki and an empty
        // version.
        mvc.perform(get("/dms/wiki/" + id + "/editDocument").with(as("manager")))
                .andExpect(forwardedUrl("/dms/document/" + id + "/edit?callback=wiki&version="));
        mvc.perform(edit(id, true, "save", "text", "<p>Second</p>").with(as("manager")))
                .andExpect(redirectedUrl("/dms/wiki?folderId=" + rootId()));
        assertEquals(2, document(number).getDocumentVersions().size());
        assertEquals("<p>Second</p>", lastVersion(number).getText());
        mvc.perform(get("/dms/wiki/" + id + "/history/view").with(as("manager")))
                .andExpect(view().name("/dms/document/history")).andExpect(model().attribute("isWiki", true));
        // The delete path carries the folder id before the document id; the document stays and is
        // flagged deleted.
        mvc.perform(post("/dms/document/" + rootId() + "/" + id + "/delete").with(as("manager")))
                .andExpect(redirectedUrl("/dms/wiki?folderId=" + rootId()));
        assertTrue(document(number).isDeleted());
    }

    @Test
    public void aPageWithoutTextIsRefused() throws Exception {
        // An empty text sends the form back, with the wiki error code recorded on the files field.
        mvc.perform(page(unique("W"), "")).andExpect(view().name("/dms/document/new"))
                .andExpect(model().attributeHasFieldErrorCode("document", "files", "dms.erros.document_wiki_required"));
    }

    @Test
    public void onlyImagesTheTextReferencesAreStored() throws Exception {
        upload(PNG, "image/png");
        String number = unique("W");
        mvc.perform(page(number, "<p>No image</p>"));
        // With no image in the text the image list may be null or empty; both count as nothing
        // stored.
        assertTrue(lastVersion(number).getImages() == null || lastVersion(number).getImages().isEmpty());
        String url = upload(PNG, "image/png");
        long id = lastVersion(number).getDocument().getId();
        // The edit carries the session so that the second upload can be found.
        mvc.perform(edit(id, true, "save", "text", "<img src=\"" + url + "\">").session(session).with(as("manager")));
        DocumentVersion version = lastVersion(number);
        // Only the referenced second upload is attached, not the first one, and no temp path is
        // left in the text.
        assertEquals(1, version.getImages().size());
        assertFalse(version.getText().contains("dms/temp/"));
    }

    @Test
    public void tempUploadSniffsPngJpegAndGifFromTheContent() throws Exception {
        String[][] cases = {{"image/png"}, {"image/jpeg"}, {"image/gif"}, {"text/plain"}};
        byte[][] contents = {PNG, image(0xff, 0xd8, 0xff, 0xe0, 0, 0x10, 'J', 'F', 'I', 'F'), image('G', 'I', 'F', '8', '9', 'a'),
                image('h', 'e', 'l', 'l', 'o')};
        for (int i = 0; i < cases.length; i++) {
            // Every upload declares text/plain, so the served type can only come from the bytes;
            // cases[i][0] pairs with contents[i], and each answer also carries nosniff.
            String url = upload(contents[i], "text/plain");
            mvc.perform(get("/" + url).session(session).with(as("manager"))).andExpect(content().contentType(cases[i][0]))
                    .andExpect(header().string("X-Content-Type-Options", "nosniff"));
        }
    }

    @Test
    public void tempFilesKeepTheirOwnEntriesAndAreDeletedWhenTheSessionEnds() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        // Matches the cache's files in the system temp directory by the prefix ADM and the suffix
        // __; names present beforehand are recorded, so only files made here count.
        FilenameFilter tempFiles = (d, name) -> name.startsWith("ADM") && name.endsWith("__");
        Set<String> before = new HashSet<>(Arrays.asList(dir.list(tempFiles)));
        MockHttpServletRequest request = new MockHttpServletRequest();
        TempFileCacheHelper cache = new TempFileCacheHelper(request);
        List<String> guids = new ArrayList<>();
        // Twenty entries, each with its own single byte, so entries that shared or overwrote one
        // file would read back the wrong bytes.
        for (int i = 0; i < 20; i++) {
            BPSFile file = new BPSFile();
            file.setContent(new BPSFileContent());
            file.getContent().setBytes(new byte[] {(byte) i});
            guids.add(cache.add(file));
        }
        for (int i = 0; i < 20; i++) {
            assertArrayEquals(new byte[] {(byte) i}, cache.get(guids.get(i)).getContent().getBytes());
        }
        // Ending the session is expected to delete every file the cache wrote and leave the
        // directory as it was.
        request.getSession().invalidate();
        assertEquals(before, new HashSet<>(Arrays.asList(dir.list(tempFiles))));
    }
}
