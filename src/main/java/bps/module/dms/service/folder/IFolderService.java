/*
 * Declares folder operations: the root folder, single folders, saving from a form under a parent,
 * deletion for a user and the whole folder tree as DTOs, each of them reporting failure through
 * BPException.
 */
package bps.module.dms.service.folder;

import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dms.dto.FolderDto;
import bps.module.dms.dto.FolderForm;
import bps.module.dms.model.folder.Folder;

import java.util.Optional;

public interface IFolderService {
    Optional<Folder> getRootFolder() throws BPException;

    Optional<Folder> getFolder(long folderId) throws BPException;

    Optional<Folder> save(FolderForm form, Folder parentFolder, User user) throws BPException;

    void deleteFolder(long folderId, User currentUser) throws BPException;

    Optional<FolderDto> getFolderTree() throws BPException;
}
