package bps.module.dms.dto;

import bps.module.admin.model.User;
import bps.module.dms.model.folder.Folder;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Form for creating and renaming a folder. A parentId of 0 marks the root folder.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class FolderForm {
    private Long id;
    private String name;
    private Long parentId;

    /**
     * A new, unsaved folder (null id) under the given parent.
     */
    public static FolderForm of(long parentFolderId, User user) {
        FolderForm form = new FolderForm();
        form.setParentId(parentFolderId);
        return form;
    }

    /**
     * Copies id and name; parentId is the parent's id, or 0 for the root folder.
     */
    public static FolderForm of(Folder folder) {
        FolderForm form = new FolderForm();
        form.setId(folder.getId());
        form.setName(folder.getName());
        form.setParentId(folder.getParentFolder() != null ? folder.getParentFolder().getId() : Long.valueOf(0L));
        return form;
    }
}
