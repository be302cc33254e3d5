/*
 * Records document changes as changelog rows: logDocumentVersion compares an old and a new version
 * field by field and saves one row per difference, whose message is a changelog code and whose
 * args hold HTML-escaped "old => new" text or " | "-separated titles and file links.
 * logAccessChangelog does the same for user and role rights, once per operation, through
 * saveChangeLog and createRightsMessage. Both need an already running transaction (MANDATORY) and
 * write through the private save, which stamps the current date and the author of the document's
 * last version. logAccessEvent and list run in their own transaction, storing an event for a given
 * user or listing a document's rows.
 */
package bps.module.dms.service.document;

import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.dms.model.document.ChangeLogAccessType;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentChangelog;
import bps.module.dms.model.document.DocumentOperation;
import bps.module.dms.model.document.DocumentRoleRight;
import bps.module.dms.model.document.DocumentUserRight;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.master.Tag;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 写日志实现
 *
 * @ClassName: ChangeLogService
 */
@Service
public class ChangeLogService implements IChangelogService {

    /**
     * Sole collaborator; every changelog write, document lookup and listing goes through this
     * repository.
     */
    private CommonRepository repository;

    @Autowired
    public ChangeLogService(CommonRepository commonRepository) {
        this.repository = commonRepository;
    }

    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    public void logDocumentVersion(DocumentVersion oldVersion, DocumentVersion newVersion) {
        // A null oldVersion is swapped for an empty version so that the comparisons below read it
        // as "nothing before" and pick the ".set" codes; oldVersion itself is still checked to
        // choose which version's document the rows belong to.
        DocumentVersion prev = oldVersion;
        if (oldVersion == null)
            prev = new DocumentVersion();

        // The code is ".set" when the previous name is null or empty and ".change" otherwise; e.g.
        // null to "Spec" saves "null => Spec", since escapeHtml prints null as the text "null".
        if (!Objects.equals(prev.getName(), newVersion.getName())) {
            save(oldVersion != null ? oldVersion.getDocument() : newVersion.getDocument(),
                    escapeHtml(prev.getName()) + " => " + escapeHtml(newVersion.getName()),
                    (prev.getName() != null && !prev.getName().isEmpty()) ? "dms.changelog.document_name.change" : "dms.changelog.document_name.set");
        }
        if (!Objects.equals(prev.getNumber(), newVersion.getNumber())) {
            save(oldVersion != null ? oldVersion.getDocument() : newVersion.getDocument(),
                    escapeHtml(prev.getNumber()) + " => " + escapeHtml(newVersion.getNumber()),
                    (prev.getNumber() != null && !prev.getNumber().isEmpty()) ? "dms.changelog.document_number.change" : "dms.changelog.document_number.set");
        }
        // The flag is concatenated without escaping; a missing previous value shows as "null" and
        // selects the ".set" code.
        if (!Objects.equals(prev.getApprovalRequired(), newVersion.getApprovalRequired())) {
            save(oldVersion != null ? oldVersion.getDocument() : newVersion.getDocument(),
                    prev.getApprovalRequired() + " => " + newVersion.getApprovalRequired(),
                    prev.getApprovalRequired() != null ? "dms.changelog.document_approve_required.change" : "dms.changelog.document_approve_required.set");
        }
        // Category, status and classification use this same shape: a missing side is written as an
        // empty string rather than "null", and only titles are escaped.
        if (!(prev.getCategory() == null && newVersion.getCategory() == null)) {
            if (!Objects.equals(prev.getCategory(), newVersion.getCategory())) {
                save(oldVersion != null ? oldVersion.getDocument() : newVersion.getDocument(),
                        (prev.getCategory() != null ? escapeHtml(prev.getCategory().getTitle()) : "") + " => " + (newVersion.getCategory() != null ? escapeHtml(newVersion.getCategory().getTitle()) : ""),
                        prev.getCategory() != null ? "dms.changelog.document_category.change" : "dms.changelog.document_category.set");
            }
        }

        if (!(prev.getStatus() == null && newVersion.getStatus() == null)) {
            if (!Objects.equals(prev.getStatus(), newVersion.getStatus())) {
                save(oldVersion != null ? oldVersion.getDocument() : newVersion.getDocument(),
                        (prev.getStatus() != null ? escapeHtml(prev.getStatus().getTitle()) : "") + " => " + (newVersion.getStatus() != null ? escapeHtml(newVersion.getStatus().getTitle()) : ""),
                        prev.getStatus() != null ? "dms.changelog.document_status.change" : "dms.changelog.document_status.set");
            }
        }

        if (!(prev.getClassification() == null && newVersion.getClassification() == null)) {
            if (!Objects.equals(prev.getClassification(), newVersion.getClassification())) {
                save(oldVersion != null ? oldVersion.getDocument() : newVersion.getDocument(),
                        (prev.getClassification() != null ? escapeHtml(prev.getClassification().getTitle()) : "") + " => " + (newVersion.getClassification() != null ? escapeHtml(newVersion.getClassification().getTitle()) : ""),
                        prev.getClassification() != null ? "dms.changelog.document_classification.change" : "dms.changelog.document_classification.set");
            }
        }


        // Unlike the fields above, a version difference always uses the ".change" code, even when
        // there was no previous version.
        if (!Objects.equals(prev.getVersion(), newVersion.getVersion())) {
            save(oldVersion != null ? oldVersion.getDocument() : newVersion.getDocument(),
                    prev.getVersion() + " => " + newVersion.getVersion(),
                    "dms.changelog.document_version.change");
        }


        StringBuilder builder = new StringBuilder();
        String args = "";
        // Removed files are those whose GUID no new file shares; each becomes a link built from
        // the new version's document id, and the trailing " | " is kept, e.g. two removals give
        // "<a…>a</a> | <a…>b</a> | ".
        for (BPSFile y : prev.getFiles()) {
            if (newVersion.getFiles().stream().noneMatch(x -> Objects.equals(x.getGuid(), y.getGuid())))
                builder.append("<a href=\"dms/document/" + newVersion.getDocument().getId() + "/files/" + escapeHtml(y.getGuid()) + "\">" + escapeHtml(y.getName()) + "</a>").append(" | ");

        }
        args = builder.toString();
        // One row covers all removed files; none is saved when the builder stayed empty.
        if (!args.isEmpty())
            save(oldVersion != null ? oldVersion.getDocument() : newVersion.getDocument(),
                    args,
                    "dms.changelog.document_files.deleted");

        Set<BPSFile> oldFiles = prev != null && prev.getFiles() != null ? prev.getFiles() : new HashSet<>();

        builder = new StringBuilder();
        args = "";
        // A file with a null GUID is always counted as added, even if an old file also has a null
        // GUID that Objects.equals would otherwise match.
        for (BPSFile y : newVersion.getFiles()) {
            if (y.getGuid() == null || oldFiles.stream().noneMatch(x -> Objects.equals(x.getGuid(), y.getGuid())))
                builder.append("<a href=\"dms/document/" + newVersion.getDocument().getId() + "/files/" + escapeHtml(y.getGuid()) + "\">" + escapeHtml(y.getName()) + "</a>").append(" | ");
        }
        args = builder.toString();
        if (!args.isEmpty())
            save(oldVersion != null ? oldVersion.getDocument() : newVersion.getDocument(),
                    args,
                    "dms.changelog.document_files.added");


        builder = new StringBuilder();
        args = "";
        // Tags follow the file logic but match by id and record only the escaped title, without
        // links.
        for (Tag y : prev.getTags()) {
            if (newVersion.getTags().stream().noneMatch(x -> Objects.equals(x.getId(), y.getId())))
                builder.append(escapeHtml(y.getTitle())).append(" | ");

        }
        args = builder.toString();
        if (!args.isEmpty())
            save(oldVersion != null ? oldVersion.getDocument() : newVersion.getDocument(),
                    args,
                    "dms.changelog.document_tags.deleted");

        Set<Tag> oldTags = prev != null && prev.getTags() != null ? prev.getTags() : new HashSet<>();

        builder = new StringBuilder();
        args = "";
        for (Tag y : newVersion.getTags()) {
            // As with files, a tag with a null id is always counted as added.
            if (y.getId() == null || oldTags.stream().noneMatch(x -> Objects.equals(x.getId(), y.getId())))
                builder.append(escapeHtml(y.getTitle())).append(" | ");
        }
        args = builder.toString();
        if (!args.isEmpty())
            save(oldVersion != null ? oldVersion.getDocument() : newVersion.getDocument(),
                    args,
                    "dms.changelog.document_tags.added");
    }

    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    public void logAccessChangelog(Document oldDoc, Document newDoc) {
        // Same empty-object substitute as in logDocumentVersion, so a new document's rights all
        // show as additions.
        Document prev = oldDoc;
        if (oldDoc == null)
            prev = new Document();

        // Each operation yields at most one row, written in this fixed order: view, edit, manage,
        // approve.
        saveChangeLog(oldDoc, newDoc, prev, DocumentOperation.VIEW);
        saveChangeLog(oldDoc, newDoc, prev, DocumentOperation.EDIT);
        saveChangeLog(oldDoc, newDoc, prev, DocumentOperation.MANAGE);
        saveChangeLog(oldDoc, newDoc, prev, DocumentOperation.APPROVE);
    }

    /**
     * The builder is filled by createRightsMessage and a row is saved only when it reports a
     * change; the operation's code is the message and the row goes to oldDoc when present, else
     * newDoc.
     */
    private void saveChangeLog(Document oldDoc, Document newDoc, Document prev, DocumentOperation operation) {
        StringBuilder builder = new StringBuilder();
        if (createRightsMessage(prev, newDoc, operation, builder)) {
            String args = builder.toString();
            String message = operation.getCode();
            save(oldDoc == null ? newDoc : oldDoc, args, message);
        }
    }

    /**
     * Every document-version and rights row passes through here; the date is the time of writing.
     */
    private void save(Document doc, String args, String message) {
        DocumentChangelog changelog = new DocumentChangelog();
        changelog.setMessage(message);
        changelog.setArgs(args);
        changelog.setDate(new Date());
        // The row is attributed to the author of the document's last version, not to the user
        // performing the change.
        changelog.setUser(doc.getLastVersion().get().getAuthor());
        changelog.setDocument(doc);
        repository.save(changelog);
    }

    /**
     * Renders text for HTML args, because file entries are stored as links. Five characters are
     * replaced, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". A null value goes through
     * String.valueOf and appears as the text "null".
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Builds "<br/>(-):" removals then "<br/>(+):" additions for one operation, e.g. user A losing
     * and position B gaining EDIT gives "<br/>(-):A | <br/>(+):B | ". Both prefixes are written
     * even when nothing changed, so the returned flag, not the text, tells whether to save.
     */
    private boolean createRightsMessage(Document oldDoc, Document newDoc, DocumentOperation operation, StringBuilder builder) {
        boolean needSave = false;
        builder.append("<br/>").append("(-):");
        // A right counts as removed when it has this operation and no right in the new document
        // has the same id; users are listed by full name, roles by position title.
        for (DocumentUserRight documentUserRight : oldDoc.getUserRightList()) {
            if (documentUserRight.getOperation() == operation && newDoc.getUserRightList().stream().noneMatch(y -> Objects.equals(y.getId(), documentUserRight.getId()))) {
                needSave = true;
                builder.append(escapeHtml(documentUserRight.getUser().getFullName())).append(" | ");
            }
        }

        for (DocumentRoleRight documentRoleRight : oldDoc.getRoleRightList()) {
            if (documentRoleRight.getOperation() == operation && newDoc.getRoleRightList().stream().noneMatch(y -> Objects.equals(y.getId(), documentRoleRight.getId()))) {
                needSave = true;
                builder.append(escapeHtml(documentRoleRight.getPosition().getTitle())).append(" | ");
            }
        }
        builder.append("<br/>");
        builder.append("(+):");
        // A right with a null id is always counted as added, as is one whose id is absent from the
        // old document.
        for (DocumentUserRight documentUserRight : newDoc.getUserRightList()) {
            if (documentUserRight.getOperation() == operation && (documentUserRight.getId() == null || oldDoc.getUserRightList().stream().noneMatch(y -> Objects.equals(y.getId(), documentUserRight.getId())))) {
                needSave = true;
                builder.append(escapeHtml(documentUserRight.getUser().getFullName())).append(" | ");
            }
        }

        for (DocumentRoleRight x : newDoc.getRoleRightList()) {
            if (x.getOperation() == operation && (x.getId() == null || oldDoc.getRoleRightList().stream().noneMatch(y -> Objects.equals(y.getId(), x.getId())))) {
                needSave = true;
                builder.append(escapeHtml(x.getPosition().getTitle())).append(" | ");
            }
        }
        return needSave;
    }

    /**
     * Uses default propagation, so it joins a caller's transaction or starts one, unlike the
     * MANDATORY methods above.
     */
    @Override
    @Transactional
    public void logAccessEvent(Long documentId, User user, ChangeLogAccessType type, String... args) {
        DocumentChangelog changelog = new DocumentChangelog();
        changelog.setMessage(type.getMessage());
        // Args are joined with ", ", e.g. ("a", "b") becomes "a, b"; with no args the field is
        // left unset.
        if (args != null && args.length > 0)
            Arrays.stream(args).reduce((x, y) -> x + ", " + y).ifPresent(x -> changelog.setArgs(x));
        changelog.setDate(new Date());
        changelog.setUser(user);
        // The document is loaded by id through the repository, and the user is the one passed in
        // rather than a version author.
        changelog.setDocument(repository.get(Document.class, documentId));
        repository.save(changelog);
    }


    @Override
    @Transactional
    public void list(Table<DocumentChangelog> table, long documentId) {
        // The given Table is passed to the repository, which fills it with rows whose document id
        // equals documentId.
        repository.list(DocumentChangelog.class, table, new Filter().where(Condition.equal("document.id", documentId)));
    }
}
