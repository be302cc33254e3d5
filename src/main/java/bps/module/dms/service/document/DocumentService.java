/*
 * Lists, reads, saves, locks and deletes DMS documents and their versions. Listing builds a
 * condition group from optional filters plus access subqueries that select each non-deleted
 * document's last version id, then hands it to the common repository, which fills the given table.
 * Saving branches on the document id: new documents get a first status, lifecycle and validity
 * date, while stored ones are changed through the copy from acquireLock, getting a new version
 * and/or merged rights. Temp images referenced in a version's text are persisted and re-linked
 * after the document is saved, and creations and changes are passed to the changelog service.
 */
package bps.module.dms.service.document;

import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.ConditionGroup;
import bps.core.repository.common.Filter;
import bps.core.repository.common.Join;
import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.ChangeLogItem;
import bps.module.admin.model.ChangeLogRecord;
import bps.module.admin.model.User;
import bps.module.admin.repository.BPSFileRepository;
import bps.module.dms.dto.DocumentFilterDto;
import bps.module.dms.dto.DocumentForm;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentLifeCycle;
import bps.module.dms.model.document.DocumentOperation;
import bps.module.dms.model.document.DocumentRoleRight;
import bps.module.dms.model.document.DocumentUserRight;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.folder.Folder;
import bps.module.dms.model.lifecycle.LifeCycleStep;
import bps.module.dms.service.IGlobalSettingsService;
import bps.module.dms.service.lifecycle.ILifeCycleService;
import bps.module.dms.service.master.IStatusService;
import bps.module.dms.utils.DocumentConverter;
import bps.module.dms.utils.TempFileCacheHelper;
import bps.module.org.model.Position;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static bps.core.repository.common.Condition.anywhere;
import static bps.core.repository.common.Condition.equal;
import static bps.core.repository.common.Condition.greaterOrEqual;
import static bps.core.repository.common.Condition.inSubquery;
import static bps.core.repository.common.Condition.lessOrEqual;
import static bps.core.repository.common.Condition.placeholder;
import static bps.core.repository.common.Filter.and;
import static bps.core.repository.common.Filter.or;

@Service
public class DocumentService implements IDocumentService {
  /**
   * Supplies the approval status id, lifecycles chosen by the approval flag, and status updates
   * when a version is added or advanced.
   */
  private ILifeCycleService lifeCycleService;
  private IStatusService statusService;

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentService.class);

  /**
   * Used directly only by deleteFile, for a pessimistic lock and to persist the change-log record.
   */
  private EntityManager em;
  private CommonRepository commonRepository;
  private BPSFileRepository fileRepository;
  /**
   * Records version and access changes; a null "before" argument is passed when a document or
   * version is new.
   */
  private IChangelogService changeLogService;
  /**
   * Read for the version auto-increment applied when a changed document keeps its version number.
   */
  private IGlobalSettingsService settingsService;

  @Autowired
  public DocumentService(EntityManager em, CommonRepository commonRepository, BPSFileRepository fileRepository, IChangelogService changeLogService, ILifeCycleService lifeCycleService, IGlobalSettingsService settingsService, IStatusService statusService) {
    this.em = em;
    this.commonRepository = commonRepository;
    this.fileRepository = fileRepository;
    this.changeLogService = changeLogService;
    this.lifeCycleService = lifeCycleService;
    this.settingsService = settingsService;
    this.statusService = statusService;
  }

  // The numeric id is the part before the first ":::" separator.
  private Long getId(MasterDataDto dto) {
    // A null DTO, null id or empty id gives null, so the matching filter in list gets a null
    // value.
    if(dto != null && dto.getId() != null && !dto.getId().isEmpty()) {
      // Example: "7:::Draft" gives 7, and "7" with no separator also gives 7; a non-numeric first
      // part makes Long.parseLong throw NumberFormatException.
      return Long.parseLong(dto.getId().split(":::")[0]);
    }
    return null;
  }
  @Override
  @Transactional
  public void list(DocumentFilterDto filterDto, Table<DocumentVersion> table, long folderId, User user, List<Position> userPositions) {
    // userPositions must not be null, since it is streamed directly; an empty list gives an empty
    // positions list.
    List<Long> positions = userPositions.stream().map(Position::getId).collect(Collectors.toList());
    List<Long> tagIds = null;
    Long tagCount = null;
      // tagCount holds the number of requested tags and is used below to require every one of them
      // on a version.
      if(filterDto.getTags() != null) {
          tagIds = filterDto.getTags().stream().map(this::getId).collect(Collectors.toList());
          tagCount = tagIds.size() * 1L;
      }
    // The folder subquery limits results to the current version of non-deleted documents in
    // folderId; the other conditions come from the optional filter fields.
    ConditionGroup conditions = and(
            inSubquery("id", "SELECT d.lastVersionId FROM " + Document.class.getName() +
                    " d WHERE d.deleted = false and d.folder.id = :folderId", placeholder("folderId",folderId)).ifNotEmpty(),
            anywhere("name", filterDto.getName()).ifNotEmpty(),
            equal("version", filterDto.getVersion()).ifNotEmpty(),
            equal("number", filterDto.getNumber()).ifNotEmpty(),
            equal("doc.author.id", getId(filterDto.getAuthor())).ifNotEmpty(),
            equal("category.id", getId(filterDto.getCategory())).ifNotEmpty(),
            equal("classification.id", getId(filterDto.getClassification())).ifNotEmpty(),
            equal("status.id", getId(filterDto.getStatus())).ifNotEmpty(),
            lessOrEqual("validityDate", filterDto.getValidityDateTo()).ifNotEmpty(),
        greaterOrEqual("validityDate", filterDto.getValidityDateFrom()).ifNotEmpty());
    // Users without DMS_ADMIN only see documents where they hold a user right, or a role right
    // through one of their positions.
    if(!user.hasRight("DMS_ADMIN"))
    {
      // The role-right subquery is only added when there are position ids to bind into its
      // in-list.
      if (positions != null && positions.size() > 0) {
        conditions = and(conditions, or(
            inSubquery("id", "SELECT d1.lastVersionId FROM " + Document.class.getName() + " d1 join d1.userRightList url where d1.deleted = false and url.user.id = :userId and d1.isWiki = :isWiki", placeholder("userId", user.getId()), placeholder("isWiki", filterDto.getIsWiki())).ifNotEmpty(),
            inSubquery("id", "SELECT d2.lastVersionId FROM " + Document.class.getName() + " d2 join d2.roleRightList rrl where d2.deleted = false and rrl.position.id in (:positions) and d2.isWiki = :isWiki", placeholder("positions", positions), placeholder("isWiki", filterDto.getIsWiki())).ifNotEmpty()
        ));
      } else {
        conditions = and(conditions,
            inSubquery("id", "SELECT d1.lastVersionId FROM " + Document.class.getName() + " d1 join d1.userRightList url where d1.deleted = false and url.user.id = :userId and d1.isWiki = :isWiki", placeholder("userId", user.getId()), placeholder("isWiki", filterDto.getIsWiki())).ifNotEmpty()
        );
      }
    } else {
      // Admins skip the rights subqueries and are restricted only by deletion state and the wiki
      // flag.
      conditions = and(conditions,
              inSubquery("id", "SELECT d1.lastVersionId FROM " + Document.class.getName() + " d1  where d1.deleted = false and d1.isWiki = :isWiki", placeholder("isWiki", filterDto.getIsWiki())).ifNotEmpty()
      );
    }

      // Example: tags [3, 5] give tagCount 2. A version tagged 3, 5 and 8 yields two joined rows
      // for in (3, 5), so it matches; a version tagged only 3 yields one row and is dropped.
      if(tagIds != null && tagIds.size()>0) {
        conditions = and(conditions, inSubquery("id","SELECT dv.id FROM " + DocumentVersion.class.getName() + " dv join dv.tags dvt where dvt.id in (:tagIds) group by dv.id having count(dv.id) = :tagCount", placeholder("tagIds", tagIds), placeholder("tagCount", tagCount)).ifNotEmpty());
    }

    // The inner join provides the doc alias used by the doc.author.id condition; distinct keeps a
    // version from appearing more than once.
    commonRepository.list(DocumentVersion.class, table, new Filter().distinct(true)
        .join(Join.joinInner("document", "doc"))
        .where(conditions),
         "document", "files", "document.userRightList", "document.roleRightList", "tags");
  }

  @Override
  @Transactional
  public void approvalRequests(DocumentFilterDto filterDto, Table<DocumentVersion> table, User user, List<Position> userPositions) {
    // Without an approve-request status the table is left untouched.
    lifeCycleService.getApproveRequestStatusId().ifPresent(x -> {
      ConditionGroup conditions = and(anywhere("name", filterDto.getName()).ifNotEmpty());
      if (!user.hasRight("DMS_ADMIN")) {
        if (userPositions != null && userPositions.size() > 0) {
          List<Long> positions = userPositions.stream().map(Position::getId).collect(Collectors.toList());
          // Non-admins only see documents where their user or role right is the APPROVE operation,
          // limited to non-wiki documents.
          conditions = and(conditions, or(
            inSubquery("id", "SELECT d1.lastVersionId FROM " + Document.class.getName() + " d1 join d1.userRightList url where d1.deleted = false and url.operation = :operation and url.user.id = :userId and d1.isWiki = :isWiki", placeholder("userId", user.getId()), placeholder("operation", DocumentOperation.APPROVE), placeholder("isWiki", false)).ifNotEmpty(),
            inSubquery("id", "SELECT d2.lastVersionId FROM " + Document.class.getName() + " d2 join d2.roleRightList rrl where d2.deleted = false and rrl.operation = :operation and rrl.position.id in (:positions) and d2.isWiki = :isWiki", placeholder("positions", positions), placeholder("operation", DocumentOperation.APPROVE), placeholder("isWiki", false)).ifNotEmpty()
          ));
        } else {
          conditions = and(conditions,
                  inSubquery("id", "SELECT d1.lastVersionId FROM " + Document.class.getName() + " d1 join d1.userRightList url where d1.deleted = false and url.operation = :operation and url.user.id = :userId and d1.isWiki = :isWiki", placeholder("userId", user.getId()), placeholder("operation", DocumentOperation.APPROVE), placeholder("isWiki", false)).ifNotEmpty()
                  );
        }
      }
      // A document qualifies only when it is not deleted and its last version currently has the
      // approve-request status.
      commonRepository.list(DocumentVersion.class, table, new Filter()
              .where(and(
                      inSubquery("id", "SELECT d.lastVersionId FROM " + Document.class.getName() + " d WHERE d.deleted = false and d.lastVersionId in (select v.id FROM DocumentVersion v WHERE v.status.id = :status)", placeholder("status", x)).ifNotEmpty(),
                      conditions
              )),
          "document", "files", "document.userRightList", "document.roleRightList", "tags");
    });
  }

  @Override
  public String getFileName(String guid) {
    // A guid with no stored file gives an empty string rather than null.
    BPSFile file = fileRepository.findOne(guid);
    if(file != null) {
      return file.getName();
    }
    return "";
  }

    @Override
    @Transactional
    public List<DocumentVersion> getByValidityDate(LocalDate date) {
        List<DocumentVersion> documentVersions = new ArrayList<>();
        // A document matches if any of its versions has the given validity date; distinct keeps
        // one row per document when several versions match.
        List<Document> docs = commonRepository.all(Document.class,
                new Filter().distinct(true).join(Join.joinInner("documentVersions", "documentVersion"))
                        .where(equal("isWiki", false),
                                equal("deleted", false),
                                equal("documentVersion.validityDate", date)));
        docs.forEach(
                x -> {
                    // The last version is collected even if an older version was the one whose
                    // date matched.
                    x.getLastVersion().ifPresent(documentVersions::add);
                }
        );
        return documentVersions;
    }

    /**
     * Finds the step whose status equals the last version's status, then moves to the step with
     * the next higher order number. Example: with orders 1, 2 and 3, a version at step 2 moves to
     * step 3, and one at step 3 wraps to the first step in list order. A status matching no step
     * leaves the version unchanged.
     */
    private void setNextState(Document document) {
    document.getLastVersion().ifPresent(documentVersion -> documentVersion.getLifeCycle().getSteps().stream()
            .filter(x -> Objects.equals(x.getStatus().getId(), documentVersion.getStatus().getId()))
            .findFirst()
            .ifPresent(x -> {
                LifeCycleStep nextStep = documentVersion.getLifeCycle().getSteps().stream()
                        .sorted(Comparator.comparingInt(LifeCycleStep::getOrderNumber))
                        .filter(y -> y.getOrderNumber() > x.getOrderNumber()).findFirst()
                        .orElse(documentVersion.getLifeCycle().getSteps().get(0));
                documentVersion.setStatus(nextStep.getStatus());
            }));
  }
  @Override
  @Transactional(rollbackFor = BPException.class)
  public Optional<Document> save(DocumentForm documentForm, Folder folder, User author, TempFileCacheHelper tempFileCacheHelper) throws BPException {
    // A form the converter cannot turn into a document yields the empty Optional unchanged.
    Optional<Document> document = DocumentConverter.convertToDocument(documentForm, folder, author, commonRepository);
      if(document.isPresent()) {
          return save(document.get(), author, tempFileCacheHelper);
      }
    return document;
  }

    @Override
    @Transactional(rollbackFor = BPException.class)
    public Optional<Document> save(Document document, User author, TempFileCacheHelper tempFileCacheHelper)
            throws BPException {
        try {
            // An id above zero selects the update path; a null or non-positive id is treated as a
            // new document.
            if (document.getId() != null && document.getId() > 0) {
                // The incoming document only carries the edits; the stored copy from acquireLock
                // is the one modified and saved.
                Document oldDoc = commonRepository.acquireLock(Document.class, document.getId());
                boolean needSave = false;
                if (document.needNewVersion(oldDoc)) {
                    updateOldDoc(document, oldDoc, author);
                    needSave = true;
                }
                if (!document.equalRights(oldDoc)) {
                    updateRights(document, oldDoc);
                    needSave = true;
                }
                // Nothing is written when neither the version content nor the rights changed.
                if (needSave) {
                    commonRepository.save(oldDoc, author);
                    // Images run after the document save because saveImages builds paths from the
                    // document id.
                    oldDoc.getLastVersion().ifPresent(
                            x -> {
                                saveImages(x, tempFileCacheHelper);
                                commonRepository.save(x);
                            }
                    );
                }
            } else {
                // A new document with no version is not saved, yet is still returned in the
                // Optional.
                if (document.getLastVersion().isPresent()) {
                    DocumentVersion lastVersion = document.getLastVersion().get();
                    // New versions start at the first status; wiki documents get no lifecycle or
                    // validity date.
                    lastVersion.setStatus(statusService.getFirst());
                    if (!document.getIsWiki()) {
                        lastVersion.setLifeCycle(lifeCycleService.byRequireApproveFlag(lastVersion.getApprovalRequired()));
                        if (lastVersion.getCategory() != null) {
                            // The validity date is today plus the category's period in months, so
                            // a period of 12 gives one year from today.
                            lastVersion.setValidityDate(LocalDate.now().plusMonths(lastVersion.getCategory().getValidityPeriod()));
                        } else {
                            lastVersion.setValidityDate(LocalDate.now());
                        }
                    }
                    commonRepository.save(document, author);
                    document.getLastVersion().ifPresent(
                            x -> {
                                saveImages(x, tempFileCacheHelper);
                                commonRepository.save(x);
                            }
                    );
                    // A null previous version records this as a creation.
                    changeLogService.logDocumentVersion(null, document.getLastVersion().get());
                    changeLogService.logAccessChangelog(null, document);
                }
            }
            return Optional.of(document);
        } catch (Exception e) {
            LOGGER.error(String.format("Error occured while trying to save document %s", document), e);
            throw new BPException("DOCUMENT_CREATE_ERROR",
                    "dms.errors.document_create_error");
        }
    }

    @Override
    @Transactional(rollbackFor = BPException.class)
    public Optional<Document> saveWithNextState(DocumentForm documentForm, Folder folder, User author, TempFileCacheHelper tempFileCacheHelper) throws BPException {
        Optional<Document> document = null;
        // A new form is saved first so the document has an id. Its step advance is then applied to
        // its version below, since the update path of save() stores it only with a new version.
        if(documentForm.isNew()) {
            document = save(documentForm, folder, author, tempFileCacheHelper);
        } else {
            // An existing form is converted without saving, so the advanced status is stored by
            // the single save call below.
            document = DocumentConverter.convertToDocument(documentForm, folder, author, commonRepository);
        }
        if(document.isPresent()) {
            setNextState(document.get());
            if (documentForm.isNew()) {
                // A new version gets a status update with no previous version to compare against.
                document.get().getLastVersion().ifPresent(x -> lifeCycleService.updateStatus(x, null, author));
            }
            document = save(document.get(), author, tempFileCacheHelper);
        }
        return document;
    }

    /**
     * Only cached guids whose "dms/temp/<guid>" path appears in the version text are handled;
     * unreferenced cached files are skipped.
     */
    private void saveImages(DocumentVersion dv, TempFileCacheHelper fileCache) {
        for(String guid: fileCache.all()) {
            if(dv.getText() != null && dv.getText().contains("dms/temp/"+guid)) {
                BPSFile image = fileCache.get(guid);
                // The guid and content id are cleared before the save, and the guid read back
                // afterwards is used in the rewritten path.
                image.setGuid(null);
                image.getContent().setId(null);
                commonRepository.save(image );
                if(dv.getImages() == null) {
                    dv.setImages(new ArrayList<>());
                }
                dv.getImages().add(image);
                // Example: "dms/temp/abc" in a version of document 42 becomes
                // "dms/document/42/files/" followed by the saved image's guid.
                dv.setText(dv.getText().replace("dms/temp/"+guid, "dms/document/"+dv.getDocument().getId() + "/files/"+image.getGuid()));
            }
        }
    }
    /**
     * Turns the incoming last version into a new version appended to the stored document, with its
     * status and change log derived from the stored last version.
     */
    private void updateOldDoc(Document doc, Document oldDoc, User user) {
    doc.getLastVersion().ifPresent(x -> {
        if(!doc.getIsWiki()) {
          if (x.getCategory() != null) {
            x.setValidityDate(LocalDate.now().plusMonths(x.getCategory().getValidityPeriod()));
          } else {
            x.setValidityDate(LocalDate.now());
          }
        }
        // Clearing the id makes the version persist as a new row instead of overwriting the
        // earlier one.
        x.setId(null);
        x.setDocument(oldDoc);
        x.setLifeCycle(lifeCycleService.byRequireApproveFlag(x.getApprovalRequired()));
        Optional<DocumentVersion> prevVersion = oldDoc.getLastVersion();
        if (prevVersion.isPresent()) {
          // An unchanged version number is bumped by the configured increment, so version 1 with
          // an increment of 1 becomes 2.
          if(x.getVersion() == prevVersion.get().getVersion()) {
            x.setVersion(x.getVersion() + settingsService.get().getVersionAutoInc());
          }
          lifeCycleService.updateStatus(x, prevVersion.get(), user);
        } else {
          lifeCycleService.updateStatus(x, null, user);
        }
        oldDoc.getDocumentVersions().add(x);
        x.getFiles().forEach(file -> {
          // Files without a guid are new uploads and are saved before the version refers to them.
          if (file.getGuid() == null) {
            fileRepository.save(file);
          }
        });
          if(x.getTags() != null) {
              // Only tags without an id are saved; existing tags are referenced as they are.
              x.getTags().stream().filter(y -> y.getId() == null).forEach(tag -> commonRepository.save(tag));
          }
        if (prevVersion.isPresent()) {
          changeLogService.logDocumentVersion(prevVersion.get(), x);
        } else {
          changeLogService.logDocumentVersion(null, x);
        }

    });


  }

  /**
   * Merges rights by id into the stored document: ids missing from the old list are added, then
   * old entries whose ids are absent from the new list are removed. Example: old ids {1, 2} and
   * new ids {2, 3} give {1, 2, 3} after adding, then {2, 3}.
   */
  private void updateRights(Document doc, Document oldDoc) {
    // Logging runs before the merge, while oldDoc still holds the previous rights.
    changeLogService.logAccessChangelog(oldDoc, doc);
    List<Long> oldUserRights = oldDoc.getUserRightList().stream().map(DocumentUserRight::getId).collect(Collectors.toList());
    List<Long> oldRoleRights = oldDoc.getRoleRightList().stream().map(DocumentRoleRight::getId).collect(Collectors.toList());
    List<Long> newUserRights = doc.getUserRightList().stream().map(DocumentUserRight::getId).collect(Collectors.toList());
    List<Long> newRoleRights = doc.getRoleRightList().stream().map(DocumentRoleRight::getId).collect(Collectors.toList());
    doc.getUserRightList().forEach(x -> {
      if(!oldUserRights.contains(x.getId())) {
        oldDoc.getUserRightList().add(x);
      }
    });
    doc.getRoleRightList().forEach(x -> {
      if(!oldRoleRights.contains(x.getId())) {
        oldDoc.getRoleRightList().add(x);
      }
    });
    oldDoc.getUserRightList().removeIf(x -> !newUserRights.contains(x.getId()));
    oldDoc.getRoleRightList().removeIf(x -> !newRoleRights.contains(x.getId()));
  }

  @Override
  @Transactional(rollbackFor = BPException.class)
  public void lock(long documentId, User user) throws BPException {
    try {
      Document document = commonRepository.get(Document.class, documentId);
      // An unknown document id is ignored without error.
      if(document != null) {
        document.setLock(true);
        commonRepository.save(document );
      }
      return;
    } catch (Exception e) {
      // Any failure is rethrown as DOCUMENT_LOCK_ERROR without logging the cause.
      throw new BPException("DOCUMENT_LOCK_ERROR",
          "dms.errors.document_lock_error");
    }
  }
  @Override
  @Transactional(rollbackFor = BPException.class)
  public void unlock(long documentId, User user) throws BPException {
    try {
      Document document = commonRepository.get(Document.class, documentId);
      if(document != null) {
        document.setLock(false);
        commonRepository.save(document );
      }
      return;
    } catch (Exception e) {
      throw new BPException("DOCUMENT_UNLOCK_ERROR",
          "dms.errors.document_unlock_error");
    }
  }
  @Override
  @Transactional(rollbackFor = BPException.class)
  public void deleteDocument(long documentId, User user) throws BPException {
    try {
      // The user is passed through to the repository's delete, and failures become
      // DOCUMENT_DELETE_ERROR.
      commonRepository.delete(Document.class, documentId, user);
      return;
    } catch (Exception e) {
      throw new BPException("DOCUMENT_DELETE_ERROR",
          "dms.errors.document_delete_error");
    }
  }
  @Override
  @Transactional(readOnly = true, rollbackFor = BPException.class)
  public Optional<Document> getDocument(long documentId) throws BPException {
    try {
      // A missing id gives an empty Optional, as in getDocumentForm.
      return Optional.ofNullable(commonRepository.get(Document.class,documentId));
    } catch (Exception e) {
      throw new BPException("DOCUMENT_GET_ERROR",
          "dms.errors.document_get_error");
    }
  }

  @Override
  @Transactional(readOnly = true, rollbackFor = BPException.class)
  public Optional<DocumentForm> getDocumentForm(long documentId, Long versionId) throws BPException {
    try {
      Document document = commonRepository.get(Document.class,documentId);
      if(document == null) {
        return Optional.empty();
      }
      // versionId selects which version the converter builds the form from.
      return DocumentConverter.convert(document,versionId );
    } catch (Exception e) {
      throw new BPException("DOCUMENT_GET_ERROR",
          "dms.errors.document_get_error");
    }
  }

  @Override
  @Transactional(rollbackFor = BPException.class)
  public Optional<Document> convertToDocument(DocumentForm documentForm, Folder folder, User author) throws BPException {
    Optional<Document> result = DocumentConverter.convertToDocument(documentForm, folder, author, commonRepository);
    result.ifPresent(document -> {
        document.getLastVersion().ifPresent(documentVersion -> {
          // The lifecycle comes from the form's approval flag; nothing is saved here.
          DocumentLifeCycle lifeCycle = lifeCycleService.byRequireApproveFlag(documentForm.getApprovalRequired());
          documentVersion.setLifeCycle(lifeCycle);
        });
    });
    return result;
  }

    @Override
    @Transactional
    public void deleteFile(long documentId, String fileId, User user) {
        // The file is removed from the document's last version. The document row is write-locked for
        // the rest of the transaction.
        Document document = em.find(Document.class, documentId, LockModeType.PESSIMISTIC_WRITE);
        // A missing document or one without a last version makes the call do nothing.
        DocumentVersion documentVersion = document != null ? document.getLastVersion().orElse(null) : null;
        if ((documentVersion != null) && (documentVersion.getFiles() != null)) {
            // A delete record ("D") against the last version is prepared; its items list is filled
            // only if a file matches.
            ChangeLogRecord clr = new ChangeLogRecord();
            clr.setKeyPrefix("dms");
            clr.setModuleId("dms");
            clr.setEntityName("DocumentVersion");
            clr.setEntityId(documentVersion.getId());
            clr.setUser(user);
            List<ChangeLogItem> changes = new ArrayList<>();
            clr.setType("D");
            clr.setItems(changes);
            // Only the first file whose guid equals fileId is removed, and its name becomes the
            // record's description and item value.
            documentVersion.getFiles().stream().filter(x -> x.getGuid().equals(fileId)).findFirst().ifPresent(
                    x -> {
                        clr.setDescription(x.getName());
                        changes.add(new ChangeLogItem("documentVersion", x.getName()));
                        documentVersion.getFiles().remove(x);
                    }
            );
            // The change-log record is persisted only when a file matched.
            if (!changes.isEmpty()) {
                em.persist(clr);
            }
        }
    }
}
