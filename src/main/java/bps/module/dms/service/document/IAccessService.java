/*
 * Declares the access checks of the document module. It gives yes-or-no answers on whether a user
 * may view, edit, manage, approve or delete documents and folders. It also supplies the user and
 * position lists offered when rights are granted, the rights already set on a document per
 * operation, and a ConditionValue built for a user's view access.
 */
package bps.module.dms.service.document;

import bps.core.repository.common.ConditionValue;
import bps.module.admin.model.User;
import bps.module.dms.dto.DocumentForm;
import bps.module.dms.dto.DocumentRoleRightDto;
import bps.module.dms.dto.DocumentUserRightDto;
import bps.module.dms.dto.FolderDto;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.document.DocumentOperation;
import bps.module.org.model.Position;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface IAccessService {

    /**
     * Spring Security expressions for three access levels: any of the three DMS roles here,
     * manager or admin in the next constant, and admin alone in the last.
     */
    String MODULE_ACCESS = "hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')";
    String MODULE_MANAGE_ACCESS = "hasAnyRole('DMS_ADMIN', 'DMS_MANAGER')";
    String MODULE_ADMIN_ACCESS = "hasRole('DMS_ADMIN')";

    boolean canViewDocument(User currentUser, long documentId);

    boolean canViewFolder(User currentUser, long folderId);

    /**
     * Overloaded: this form takes the submitted DocumentForm, the next one a document id.
     */
    boolean canEditDocument(User currentUser, DocumentForm form);

    boolean canEditDocument(User currentUser, long documentId);

    boolean canEditFolder(User currentUser, long folderId);

    boolean canManageDocument(User currentUser, long objectId);

    boolean canDeleteFolder(User currentUser, long folderId);

    bps.module.dms.dto.FolderDto accessFolders(User currentUser, bps.module.dms.dto.FolderDto folder);

    boolean canApproveDocument(User currentUser, long documentId);

    @Transactional
    List<MasterDataDto> getAllUsers(String text);

    @Transactional
    List<User> getUsersForManagersRights(String text);

    @Transactional
    List<Position> getRolesForRights();

    List<Position> getUserPositions(User currentUser);

    /**
     * docId is a boxed Long, so callers may pass null.
     */
    List<DocumentUserRightDto> getDocumentUserRights(Long docId, DocumentOperation operation, String text);

    List<DocumentRoleRightDto> getDocumentRoleRights(Long docId, DocumentOperation operation);

    boolean filterStatuses(List<MasterDataDto> statuses, User user, long documentId);

    ConditionValue getViewAccessConditions(User currentUser);

}
