/*
 * Manages the folder hierarchy over CommonRepository. It finds or creates the single root folder,
 * the one with no parent, loads single folders, creates or renames folders from a form, and
 * deletes them. It also builds a DTO tree of the non-deleted folders below the root. Most
 * repository calls are wrapped so failures are rethrown as BPException with a message key. Each
 * transactional method lists BPException in rollbackFor, since Spring rolls back only on unchecked
 * exceptions by default.
 */
package bps.module.dms.service.folder;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dms.dto.FolderDto;
import bps.module.dms.dto.FolderForm;
import bps.module.dms.model.folder.Folder;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FolderService implements IFolderService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FolderService.class);
    private final CommonRepository commonRepository;

    @Autowired
    public FolderService(CommonRepository bpsCommonRepository) {
        commonRepository = bpsCommonRepository;
    }


    @Override
    @Transactional(rollbackFor = BPException.class)
    public Optional<Folder> getRootFolder() throws BPException {
        // The root is any folder whose parentFolder is null; this query does not look at the
        // deleted flag.
        List<Folder> folders = commonRepository.all(Folder.class, new Filter().where(new ConditionValue[]{Condition.isNull("parentFolder")}));
        if (folders.size() > 1) {
            // Two or more parentless folders stop the call instead of picking one.
            throw new BPException("MORE_THAN_ONE_ROOT_FOLDER", "dms.errors.more_than_one_root_folder");
        } else if (folders.size() == 0) {
            // An empty store gets its root created and saved here, so this branch returns a
            // present Optional.
            return save(new Folder("root", null, null, null, LocalDateTime.now(), null));
        } else {
            return folders.stream().findFirst();
        }
    }

    @Override
    @Transactional(readOnly = true, rollbackFor = BPException.class)
    public Optional<Folder> getFolder(long folderId) throws BPException {
        try {
            // A missing or deleted folder throws inside the try and is caught below, so callers
            // get GET_FOLDER_ERROR for that case as well as for repository failures.
            Folder folder = commonRepository.get(Folder.class, folderId);
            if (folder == null || folder.isDeleted()) {
                throw new BPException("FOLDER_NOT_FOUND", "dms.errors.folder_not_found");
            }
            return Optional.of(folder);
        } catch (Exception e) {
            throw new BPException("GET_FOLDER_ERROR", "dms.errors.get_folder_error");
        }
    }

    @Override
    @Transactional(rollbackFor = BPException.class)
    public Optional<Folder> save(FolderForm form, Folder parentFolder, User user) throws BPException {
        // convert runs outside the try, so a failure in acquireLock propagates as it is rather
        // than as the BPException below.
        Optional<Folder> folder = convert(form, parentFolder, user);
        try {
            // A null form gives an empty Optional, which is returned without saving anything.
            folder.ifPresent(x -> commonRepository.save(x));
            return folder;
        } catch (Exception e) {
            LOGGER.error(String.format("Error occured while trying to save document %s", form));
            throw new BPException("DOCUMENT_CREATE_ERROR", "dms.errors.document_create_error");
        }
    }

    private Optional<Folder> convert(FolderForm form, Folder parentFolder, User author) throws BPException {
        if (form == null) {
            return Optional.empty();
        }
        Folder folder = null;
        // A positive id edits an existing folder under a repository lock; a null, zero or negative
        // id creates a new folder owned by the author.
        if (form.getId() != null && form.getId() > 0) {
            folder = commonRepository.acquireLock(Folder.class, form.getId());
        } else {
            folder = new Folder();
            folder.setOwner(author);
        }
        // Applied in both branches, so an edit also moves the folder under parentFolder and keeps
        // its original owner.
        folder.setId(form.getId());
        folder.setName(form.getName());
        folder.setParentFolder(parentFolder);
        return Optional.of(folder);
    }

    /**
     * Not declared on IFolderService; getRootFolder uses it to store a newly created root.
     */
    @Transactional(rollbackFor = BPException.class)
    public Optional<Folder> save(Folder folder) throws BPException {
        try {
            commonRepository.save(folder);
        } catch (Exception e) {
            throw new BPException("FOLDER_CREATE_ERROR", "dms.errors.folder_create_error");
        }
        return Optional.of(folder);
    }

    @Override
    @Transactional(rollbackFor = BPException.class)
    public void deleteFolder(long folderId, User user) throws BPException {
        try {
            // The user is passed along with the id, and any failure becomes FOLDER_DELETE_ERROR.
            commonRepository.delete(Folder.class, folderId, user);
        } catch (Exception e) {
            throw new BPException("FOLDER_DELETE_ERROR", "dms.errors.folder_delete_error");
        }
    }


    @Override
    @Transactional(rollbackFor = BPException.class)
    public Optional<FolderDto> getFolderTree() throws BPException {
        Optional<Folder> rootFolder = getRootFolder();
        if (rootFolder.isPresent()) {
            Folder root = rootFolder.get();
            List<Folder> folders = new ArrayList<>();
            folders.add(root);
            List<FolderDto> folderDtos = new ArrayList<>();
            // The two lists run in step: folders is the queue still to expand, and folderDtos
            // holds every DTO made so far, root first.
            folderDtos.add(new FolderDto(root.getId(), root.getName(), new TreeSet<>(), true));

            // Breadth-first walk that mirrors the non-deleted folders into DTOs
            while (folders.size() > 0) {
                Folder currentFolder = folders.get(0);
                // The DTO of the folder being expanded is found by id among all DTOs made so far,
                // a linear scan for each folder.
                folderDtos.stream().filter(x -> x.getId() == currentFolder.getId()).findFirst().ifPresent(
                        currentDto -> {
                            // Deleted subfolders are skipped and never queued, so their whole
                            // subtree is left out of the result.
                            currentFolder.getSubFolders().stream().filter(x -> !x.isDeleted()).forEach(x -> {
                                FolderDto dto = new FolderDto();
                                dto.setName(x.getName());
                                dto.setId(x.getId());
                                currentDto.getSubFolders().add(dto);
                                folders.add(x);
                                folderDtos.add(dto);
                            });
                        }
                );
                // Removing the head after its children are appended gives first-in first-out
                // order: root, then its children, then grandchildren.
                folders.remove(currentFolder);
            }
            // Index 0 is still the root DTO, which holds the rest through its subFolders.
            return Optional.of(folderDtos.get(0));
        }
        return Optional.empty();
    }
}
