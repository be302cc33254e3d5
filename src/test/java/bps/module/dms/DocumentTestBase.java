package bps.module.dms;

import bps.WebTestBase;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.dms.dto.DocumentForm;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Tag;
import bps.module.dms.service.document.IDocumentService;
import bps.module.dms.service.folder.IFolderService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Documents made the way the document form posts them, for the document and wiki tests. */
public abstract class DocumentTestBase extends WebTestBase {

    private static final AtomicInteger SEQ = new AtomicInteger();

    protected static final List<String> RIGHT_LISTS = Arrays.asList("viewUsersList", "editUsersList",
            "responsibleManagersUsers", "approveUsersList", "viewRolesList", "editRolesList", "approveRolesList");

    @Autowired
    protected IFolderService folderService;

    @Autowired
    protected IDocumentService documentService;

    protected static String unique(String text) {
        return text + "-" + System.currentTimeMillis() % 100000 + "-" + SEQ.incrementAndGet();
    }

    protected long rootId() throws Exception {
        return folderService.getRootFolder().get().getId();
    }

    protected String category(String title) {
        Category category = new Category();
        category.getTitles().put("EN", title);
        category.setValidityPeriod(6);
        repository.save(category);
        return category.getId() + ":::" + title;
    }

    protected String tag(String title) {
        Tag tag = new Tag();
        tag.getTitles().put("EN", title);
        repository.save(tag);
        return tag.getId() + ":::" + title;
    }

    /** The new-document form with two uploaded files and a category; add the submit button and the rights. */
    protected MockHttpServletRequestBuilder newDocument(String name, String number) throws Exception {
        return fileUpload("/dms/document/new")
                .file(new MockMultipartFile("files[0]", "first.txt", "text/plain", "first file".getBytes()))
                .file(new MockMultipartFile("files[1]", "second.txt", "text/plain", "second file".getBytes()))
                .param("id", "0").param("folderId", String.valueOf(rootId()))
                .param("isWiki", "false").param("name", name).param("number", number).param("version", "1")
                .param("approvalRequired", "true").param("category", category(unique("Category")));
    }

    /** Creates a document as admin, with view and edit rights for the given logins, and returns it. */
    protected Document create(String number, String[] viewers, String... editors) throws Exception {
        MockHttpServletRequestBuilder request = newDocument("Doc " + number, number).param("save", "").with(as("admin"))
                .param("responsibleManagersUsers", right("admin"));
        for (String login : viewers) {
            request.param("viewUsersList", right(login));
        }
        for (String login : editors) {
            request.param("editUsersList", right(login));
        }
        mvc.perform(request);
        return document(number);
    }

    /** The stored document whose last version carries this number, with its versions (files, tags, images) and rights. */
    protected Document document(String number) {
        DocumentVersion version = repository.find(DocumentVersion.class,
                new Filter().where(Condition.equal("number", number)), "id", false);
        return repository.getStateful(Document.class, version.getDocument().getId(),
                "documentVersions.files", "documentVersions.tags", "documentVersions.images", "userRightList", "roleRightList");
    }

    protected DocumentVersion lastVersion(String number) {
        return document(number).getLastVersion().get();
    }

    /** The edit form as the page posts it back (kept files by guid), with the given name/value pairs changed. */
    protected MockHttpServletRequestBuilder edit(long documentId, boolean wiki, String... changes) throws Exception {
        DocumentForm form = documentService.getDocumentForm(documentId, null).get();
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("save", "");
        params.add("id", String.valueOf(documentId));
        params.add("folderId", String.valueOf(form.getFolderId()));
        params.add("isWiki", String.valueOf(wiki));
        params.add("name", form.getName());
        params.add("number", form.getNumber());
        params.add("version", String.valueOf(form.getVersion()));
        params.add("approvalRequired", String.valueOf(form.getApprovalRequired()));
        if (form.getText() != null) {
            params.add("text", form.getText());
        }
        if (form.getCategory() != null) {
            params.add("category", form.getCategory().getId() + ":::" + form.getCategory().getTitle());
        }
        form.getTags().forEach(tag -> params.add("tags", tag.getId()));
        for (String list : RIGHT_LISTS) {
            ((List<?>) BeanUtils.getPropertyDescriptor(DocumentForm.class, list).getReadMethod().invoke(form))
                    .forEach(right -> params.add(list, right.toString()));
        }
        for (int i = 0; form.getFiles() != null && i < form.getFiles().size(); i++) {
            params.add("files[" + i + "]", form.getFiles().get(i).getGuid());
        }
        for (int i = 0; i < changes.length; i += 2) {
            params.set(changes[i], changes[i + 1]);
        }
        return post("/dms/document/" + documentId + "/edit").params(params);
    }
}
