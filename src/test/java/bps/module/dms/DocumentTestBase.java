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
import bps.module.org.model.Position;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Documents, categories and tags made the way the program's forms make them, for the document, list and approval tests. */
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

    /** A stored category of a month's validity. */
    protected Category category(String title) {
        Category category = new Category();
        category.getTitles().put("EN", title);
        category.setValidityPeriod(1);
        return repository.save(category);
    }

    protected Tag tag(String title) {
        Tag tag = new Tag();
        tag.getTitles().put("EN", title);
        return repository.save(tag);
    }

    /** The rights list value the document form posts for a seeded position: "0_positionId_title". */
    protected String position(String title) {
        Position position = repository.find(Position.class, new Filter().where(Condition.equal("title", title)));
        return "0_" + position.getId() + "_" + title;
    }

    /**
     * The new-document form as admin posts it into the folder: two uploaded files, the name also as number, a wiki
     * page's text and the category if one is given; add the submit button and the rights.
     */
    protected MockMultipartHttpServletRequestBuilder newDocument(long folderId, boolean wiki, String name, Category category) {
        MockMultipartHttpServletRequestBuilder request = fileUpload("/dms/document/new")
                .file(new MockMultipartFile("files[0]", "first.txt", "text/plain", "first file".getBytes()))
                .file(new MockMultipartFile("files[1]", "second.txt", "text/plain", "second file".getBytes()));
        request.with(as("admin")).param("id", "0").param("folderId", String.valueOf(folderId))
                .param("isWiki", String.valueOf(wiki)).param("name", name).param("number", name).param("version", "1")
                .param("text", wiki ? "<p>text</p>" : "");
        if (category != null) {
            request.param("category", category.getId() + ":::" + category.getTitle());
        }
        return request;
    }

    /**
     * Posts the new-document form (submit "save" or "continue") into the root folder with a new category; rights are
     * pairs of list name and login, e.g. "approveUsersList", "manager". Returns the stored last version.
     */
    protected DocumentVersion create(String name, boolean approval, String submit, String... rights) throws Exception {
        MockMultipartHttpServletRequestBuilder request = newDocument(rootId(), false, name, category(unique("Category")));
        request.param("approvalRequired", String.valueOf(approval)).param(submit, "");
        for (int i = 0; i < rights.length; i += 2) {
            request.param(rights[i], right(rights[i + 1]));
        }
        mvc.perform(request).andExpect(status().is3xxRedirection());
        return lastVersion(name);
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

    /** The edit form as the page posts it back (kept files by guid) with the submit button, the given name/value pairs changed. */
    protected MockHttpServletRequestBuilder edit(long documentId, boolean wiki, String submit, String... changes) throws Exception {
        DocumentForm form = documentService.getDocumentForm(documentId, null).get();
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add(submit, "");
        params.add("id", String.valueOf(documentId));
        params.add("documentVersionId", String.valueOf(form.getDocumentVersionId()));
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
