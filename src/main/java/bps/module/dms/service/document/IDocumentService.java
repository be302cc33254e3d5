/*
 * Declares the document lifecycle. It covers saving from a form or an entity, locking and
 * unlocking for a user, deletion, and loading a document or its form for a version. It also covers
 * removing an attached file and paging folder contents and approval requests into a caller's
 * table. Most operations declare the checked BPException, and loaded or saved documents come back
 * wrapped in Optional.
 */
package bps.module.dms.service.document;

import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dms.dto.DocumentFilterDto;
import bps.module.dms.dto.DocumentForm;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.folder.Folder;
import bps.module.dms.utils.TempFileCacheHelper;
import bps.module.org.model.Position;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

public interface IDocumentService {

    Optional<Document> save(DocumentForm form, Folder parentFolder, User currentUser, TempFileCacheHelper tempFileCacheHelper) throws BPException;

    Optional<Document> save(Document document, User currentUser, TempFileCacheHelper tempFileCacheHelper) throws BPException;

    Optional<Document> saveWithNextState(DocumentForm form, Folder parentFolder, User currentUser, TempFileCacheHelper tempFileCacheHelper) throws BPException;

    void lock(long objectId, User currentUser) throws BPException;

    void unlock(long objectId, User currentUser) throws BPException;

    void deleteDocument(long objectId, User currentUser) throws BPException;

    Optional<Document> getDocument(long objectId) throws BPException;

    /**
     * versionId is a boxed Long, so callers may pass null.
     */
    Optional<DocumentForm> getDocumentForm(long objectId, Long versionId) throws BPException;

    Optional<Document> convertToDocument(DocumentForm documentForm, Folder parentFolder, User currentUser) throws BPException;

    void deleteFile(long objectId, String fileId, User currentUser);

    /**
     * Returns nothing: the rows go into tableItems, narrowed by the filter, the folder and the
     * user's positions.
     */
    void list(bps.module.dms.dto.DocumentFilterDto filter, Table<DocumentVersion> tableItems, long folderId, User currentUser, List<Position> positions);

    /**
     * Like list but without a folder, so only the filter, the user and the positions narrow the
     * rows.
     */
    void approvalRequests(bps.module.dms.dto.DocumentFilterDto filter, Table<DocumentVersion> tableItems, User currentUser, List<Position> positions);

    String getFileName(String guid);

    List<DocumentVersion> getByValidityDate(LocalDate validityDate);
}
