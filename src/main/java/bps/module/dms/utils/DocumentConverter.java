/*
 * Maps between the document entities and the DocumentForm used for editing, in both directions.
 * Forms for display are built from a Document and one chosen version, with rights split into
 * per-operation DTO lists and master data reduced to title and id pairs. Going back,
 * convertToDocument builds a new Document graph from a form and loads the referenced users,
 * positions, categories, classifications and tags through the given CommonRepository. It attaches
 * one version produced by convertToDocumentVersion. An id of 0 on the form or on a right DTO marks
 * a new row and is turned into a null id.
 */
package bps.module.dms.utils;

import bps.core.repository.CommonRepository;
import bps.core.util.BPException;
import bps.core.util.UserUtils;
import bps.core.util.formatters.DateFormatterFactory;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.dms.dto.DocumentForm;
import bps.module.dms.dto.DocumentRoleRightDto;
import bps.module.dms.dto.DocumentUserRightDto;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.dto.VersionDto;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentOperation;
import bps.module.dms.model.document.DocumentRoleRight;
import bps.module.dms.model.document.DocumentUserRight;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.folder.Folder;
import bps.module.dms.model.lifecycle.LifeCycleStep;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.master.Tag;
import bps.module.org.model.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.transaction.annotation.Transactional;

public final class DocumentConverter {
    private DocumentConverter() {
    }

    /**
     * Builds an empty form for a new document in the given folder. It sets version 1, puts the
     * creating user alone in both view and edit rights, and lists the given managers as
     * responsible managers; all other rights lists start empty.
     */
    public static DocumentForm convert(long folderId, User user, List<User> responsibleManagers) {
        DocumentForm form = new DocumentForm();
        form.setAuthor(user.getFullName());
        form.setFolderId(folderId);

        form.setVersion(1L);

        // Right id 0 marks the entry as new, and convertToUserRights later maps that to a null id.
        List<DocumentUserRightDto> defaultRightsList = Collections.singletonList(
                new DocumentUserRightDto(0L, user.getId(), user.getFullName()));
        List<DocumentUserRightDto> managers = responsibleManagers.stream()
                .map(x -> new DocumentUserRightDto(0L, x.getId(), x.getFullName()))
                .collect(Collectors.toList());

        // View and edit share this one immutable list, so adding a user to either list in place
        // throws UnsupportedOperationException; callers must replace the list instead.
        form.setEditUsersList(defaultRightsList);
        form.setViewUsersList(defaultRightsList);
        form.setApproveUsersList(new ArrayList<>());
        form.setResponsibleManagersUsers(managers);
        form.setViewRolesList(new ArrayList<>());
        form.setApproveRolesList(new ArrayList<>());
        form.setEditRolesList(new ArrayList<>());

        return form;
    }

    @Transactional(rollbackFor = Exception.class)
    public static Optional<DocumentForm> convert(Document document, Long versionId) {
        Optional<DocumentVersion> selectedVersion;
        if (versionId == null) {
            selectedVersion = document.getLastVersion();
        } else {
            selectedVersion = document.getDocumentVersions()
                    .stream()
                    .filter(x -> Objects.equals(x.getId(), versionId))
                    .findFirst();
        }

        if (!selectedVersion.isPresent()) {
            return Optional.empty();
        }

        DocumentVersion doc = selectedVersion.get();

        DocumentForm form = new DocumentForm();
        form.setDocumentVersionId(doc.getId());
        form.setApprovalRequired(doc.getApprovalRequired());
        form.setName(doc.getName());
        form.setVersion(doc.getVersion());
        form.setValidityDate(doc.getValidityDate());
        form.setId(document.getId());
        // A null lock flag is shown as false.
        form.setLock(document.getLock() != null ? document.getLock() : false);
        form.setNumber(doc.getNumber());
        form.setAuthor(document.getAuthor().getFullName());
        form.setApprovalDate(doc.getApprovalDate());
        form.setApprover(doc.getApprover() != null ? doc.getApprover().getNameLF() : "");

        // Step and status are filled only when the version has a status with an id and a life
        // cycle. The step is the order number of the first life-cycle step with the same status
        // id, and it stays unset if none matches.
        if (doc.getStatus() != null && doc.getStatus().getId() != null &&
                doc.getLifeCycle() != null) {
            Optional<LifeCycleStep> step = doc.getLifeCycle()
                    .getSteps()
                    .stream()
                    .filter(lifeCycleStep -> lifeCycleStep.getStatus().getId().equals(doc.getStatus().getId()))
                    .findFirst();
            if (step.isPresent()) {
                form.setStep(step.get().getOrderNumber());
            }
            form.setStatus(doc.getStatus().getTitle());
        }

        if (doc.getCategory() != null) {
            // The master-data DTO carries the title as label and the numeric id as text, which
            // convertToDocumentVersion parses back with Long.parseLong.
            form.setCategory(new MasterDataDto(doc.getCategory().getTitle(), doc.getCategory().getId().toString()));
        }

        if (doc.getClassification() != null) {
            form.setClassification(new MasterDataDto(doc.getClassification().getTitle(),
                    doc.getClassification().getId().toString()));
        }

        if (doc.getTags() != null) {
            form.setTags(convertToMasterDto(doc.getTags()));
        }

        // User rights are split by operation into four lists. These DTOs get id 0 instead of the
        // right's own id, while the role DTOs below keep theirs.
        form.setViewUsersList(convertUserRights(
                document.getUserRightList().stream().filter(x -> x.getOperation() == DocumentOperation.VIEW).collect(
                        Collectors.toList())));
        form.setEditUsersList(convertUserRights(
                document.getUserRightList().stream().filter(x -> x.getOperation() == DocumentOperation.EDIT).collect(
                        Collectors.toList())));
        form.setApproveUsersList(convertUserRights(document.getUserRightList()
                .stream()
                .filter(x -> x.getOperation() == DocumentOperation.APPROVE)
                .collect(Collectors.toList())));
        form.setResponsibleManagersUsers(convertUserRights(document.getUserRightList()
                .stream()
                .filter(x -> x.getOperation() == DocumentOperation.MANAGE)
                .collect(Collectors.toList())));

        // Role rights are split into view, approve and edit lists only; roles have no manager
        // list.
        form.setViewRolesList(convertRoleRights(document.getRoleRightList()
                .stream()
                .filter(x -> x.getOperation() == DocumentOperation.VIEW)
                .collect(Collectors.toList())));
        form.setApproveRolesList(convertRoleRights(document.getRoleRightList()
                .stream()
                .filter(x -> x.getOperation() == DocumentOperation.APPROVE)
                .collect(Collectors.toList())));
        form.setEditRolesList(convertRoleRights(document.getRoleRightList()
                .stream()
                .filter(x -> x.getOperation() == DocumentOperation.EDIT)
                .collect(Collectors.toList())));

        if (doc.getFiles() != null) {
            // The files are copied into a new list, so changes to the form's list do not alter the
            // version's collection.
            List<BPSFile> files = new ArrayList<>(doc.getFiles().size());
            files.addAll(doc.getFiles());
            form.setFiles(files);
        }

        form.setFolderId(document.getFolder().getId());
        // Every version of the document, not just the selected one, becomes a selector entry. Its
        // label is the version number, the author's full name and the creation date-time joined by
        // " | ", with the date formatted for the current locale.
        document.getDocumentVersions()
                .forEach(x ->
                        form.getVersions()
                                .add(new VersionDto(x.getId(),
                                        String.format("%s | %s | %s",
                                                x.getVersion(),
                                                x.getAuthor().getFullName(),
                                                DateFormatterFactory.INSTANCE.getDateTimeFormat(
                                                        LocaleContextHolder.getLocale())
                                                        .format(x.getCreatedDate())))));
        form.setText(doc.getText());
        return Optional.of(form);
    }

    /**
     * Each tag becomes a DTO whose label is the title and whose id text is the id, then ":::",
     * then the title; tag 5 titled Draft gives "5:::Draft".
     */
    public static List<MasterDataDto> convertToMasterDto(Set<Tag> tags) {
        return tags
                .stream()
                .map(x -> new MasterDataDto(x.getTitle(), String.format("%s%s%s", x.getId().toString(), ":::",
                        x.getTitle())))
                .collect(Collectors.toList());
    }

    public static List<DocumentUserRightDto> convertUserRights(List<DocumentUserRight> rights) {
        return rights.stream()
                .map(x -> new DocumentUserRightDto(0L, x.getUser().getId(), x.getUser().getFullName()))
                .collect(Collectors.toList());
    }

    /**
     * Keeps the right's own id together with the position's id and title.
     */
    public static List<DocumentRoleRightDto> convertRoleRights(List<DocumentRoleRight> rights) {
        return rights.stream()
                .map(x -> new DocumentRoleRightDto(x.getId(), x.getPosition().getId(), x.getPosition().getTitle()))
                .collect(Collectors.toList());
    }

    /**
     * Builds a new, unsaved DocumentVersion from the form, stamped with the current time and the
     * given author; it returns empty only for a null form.
     */
    public static Optional<DocumentVersion> convertToDocumentVersion(DocumentForm form, User author,
            CommonRepository commonRepository) throws BPException {
        if (form == null) {
            return Optional.empty();
        }

        DocumentVersion documentVersion = new DocumentVersion();

        documentVersion.setCreatedDate(new Date());

        // No version id means new; a null id leaves assignment to persistence.
        documentVersion.setId(form.getDocumentVersionId());

        documentVersion.setAuthor(author);
        // Approval data, status and life cycle are carried over only for an existing document,
        // meaning an id above 0; a new document's version gets none of them.
        if (form.getId() > 0) {
            // With no version id there is nothing stored to read, so oldVersion stays null.
            DocumentVersion oldVersion = form.getDocumentVersionId() == null ? null
                    : commonRepository.get(DocumentVersion.class, form.getDocumentVersionId());
            if (oldVersion != null) {
                documentVersion.setApprover(oldVersion.getApprover());
                documentVersion.setApprovalDate(oldVersion.getApprovalDate());
                documentVersion.setStatus(oldVersion.getStatus());
            }

            Document document = commonRepository.get(Document.class, form.getId());
            if (document != null) {
                Optional<DocumentVersion> lastVersion = document.getLastVersion();
                // Runs after the old-version copy, so the latest version's status overrides the
                // one taken from the version being edited; the life cycle comes only from the
                // latest version.
                if (lastVersion.isPresent()) {
                    documentVersion.setStatus(lastVersion.get().getStatus());
                    documentVersion.setLifeCycle(lastVersion.get().getLifeCycle());
                }
            }
        }

        documentVersion.setName(form.getName());
        documentVersion.setVersion(form.getVersion());
        documentVersion.setValidityDate(form.getValidityDate());
        documentVersion.setNumber(form.getNumber());
        documentVersion.setApprovalRequired(form.getApprovalRequired());

        // A blank or missing id leaves the category unset, and a non-numeric id makes
        // Long.parseLong throw NumberFormatException.
        if (form.getCategory() != null && form.getCategory().getId() != null &&
                !form.getCategory().getId().trim().isEmpty()) {
            documentVersion.setCategory(
                    commonRepository.get(Category.class, Long.parseLong(form.getCategory().getId())));
        }

        if (form.getClassification() != null && form.getClassification().getId() != null &&
                !form.getClassification().getId().trim().isEmpty()) {
            documentVersion.setClassification(
                    commonRepository.get(Classification.class, Long.parseLong(form.getClassification().getId())));
        }

        documentVersion.setTags(convertToTags(form.getTags(), commonRepository));

        if (form.getFiles() != null) {
            // Drops null entries from the form's own file list before copying, so the form is
            // changed as a side effect.
            form.getFiles().removeAll(Collections.singletonList(null));
            documentVersion.setFiles(new HashSet<>());
            documentVersion.getFiles().addAll(form.getFiles());
        }
        documentVersion.setText(form.getText());
        return Optional.of(documentVersion);
    }

    /**
     * A DTO without an id becomes a new Tag titled in the current context language. Any other id
     * is parsed as a number and the stored Tag is loaded. Collecting into a HashSet merges tags
     * that are equal by their equals method.
     */
    public static Set<Tag> convertToTags(List<MasterDataDto> dtos, CommonRepository commonRepository) {
        Set<Tag> tags = new HashSet<>();
        dtos.stream().forEach(x -> {
            if (x.getId() == null) {
                Tag tag = new Tag();
                tag.setId(null);
                tag.getTitles().put(UserUtils.getContextLanguage(), x.getTitle());
                tags.add(tag);
            } else {
                tags.add(commonRepository.get(Tag.class, Long.parseLong(x.getId())));
            }
        });
        return tags;
    }

    /**
     * Assembles a new Document graph from the form: author, folder, rights per operation, and one
     * version linked back to the document. The created date is always the current time, even when
     * the form refers to an existing document.
     */
    public static Optional<Document> convertToDocument(DocumentForm form, Folder folder, User author,
            CommonRepository commonRepository) throws BPException {
        if (form == null) {
            return Optional.empty();
        }

        Document document = new Document();
        document.setCreatedDate(new Date());
        document.setAuthor(author);
        // Form id 0 means a new document, so the id is left null for persistence to assign.
        if (form.getId() == 0) {
            document.setId(null);
        } else {
            document.setId(form.getId());
        }

        document.setFolder(folder);

        document.getUserRightList().addAll(
                convertToUserRights(form.getViewUsersList(), DocumentOperation.VIEW, commonRepository));
        document.getUserRightList().addAll(
                convertToUserRights(form.getEditUsersList(), DocumentOperation.EDIT, commonRepository));
        // The responsible-managers list becomes MANAGE rights.
        document.getUserRightList().addAll(
                convertToUserRights(form.getResponsibleManagersUsers(), DocumentOperation.MANAGE, commonRepository));
        document.getUserRightList().addAll(
                convertToUserRights(form.getApproveUsersList(), DocumentOperation.APPROVE, commonRepository));

        document.getRoleRightList().addAll(
                convertToRoleRights(form.getViewRolesList(), DocumentOperation.VIEW, commonRepository));
        document.getRoleRightList().addAll(
                convertToRoleRights(form.getApproveRolesList(), DocumentOperation.APPROVE, commonRepository));
        document.getRoleRightList().addAll(
                convertToRoleRights(form.getEditRolesList(), DocumentOperation.EDIT, commonRepository));

        // The version is linked in both directions: it is added to the document's list and pointed
        // back at the document.
        convertToDocumentVersion(form, author, commonRepository).ifPresent(x -> {
            document.getDocumentVersions().add(x);
            x.setDocument(document);
        });

        document.setIsWiki(form.getIsWiki());
        return Optional.of(document);
    }

    public static List<DocumentUserRight> convertToUserRights(
            List<DocumentUserRightDto> rights,
            DocumentOperation operation,
            CommonRepository commonRepository) {
        // A null list yields an empty, modifiable list, and null entries inside a list are
        // skipped.
        if (rights == null) {
            return new ArrayList<>();
        }

        return rights.stream().filter(Objects::nonNull).map(x -> {
            DocumentUserRight right = new DocumentUserRight();

            // The user is loaded by id from the repository, and each right gets the given
            // operation. A DTO id of 0 becomes a null id, so a new right row is created.
            right.setUser(commonRepository.get(User.class, x.getUserId()));
            right.setOperation(operation);
            if (x.getId() == 0) {
                right.setId(null);
            } else {
                right.setId(x.getId());
            }
            return right;
        }).collect(Collectors.toList());
    }

    public static List<DocumentRoleRight> convertToRoleRights(
            List<DocumentRoleRightDto> rights,
            DocumentOperation operation,
            CommonRepository commonRepository) {
        if (rights == null) {
            return new ArrayList<>();
        }

        // Follows the same rules as convertToUserRights, but loads the position by the DTO's role
        // id.
        return rights.stream().filter(Objects::nonNull).map(x -> {
            DocumentRoleRight right = new DocumentRoleRight();

            right.setPosition(commonRepository.get(Position.class, x.getRoleId()));
            right.setOperation(operation);
            if (x.getId() == 0) {
                right.setId(null);
            } else {
                right.setId(x.getId());
            }
            return right;
        }).collect(Collectors.toList());
    }
}
