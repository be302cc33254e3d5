/*
 * Mapped superclass for one permission: a single FolderOperation granted on a single folder. Each
 * entity subclass, such as FolderUserRight, gets its own table containing folderId and operation
 * columns plus its grantee column.
 */
package bps.module.dms.model.folder;

import bps.core.model.DBEntity;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

@MappedSuperclass
public class FolderRight extends DBEntity {
    @NotNull
    @ManyToOne
    @JoinColumn(name = "folderId")
    private Folder folder;

    /**
     * Stored as the constant's name, so reordering FolderOperation is harmless but renaming a
     * constant orphans existing rows.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private FolderOperation operation;

    public Folder getFolder() {
        return folder;
    }

    public FolderOperation getOperation() {
        return operation;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public void setOperation(FolderOperation operation) {
        this.operation = operation;
    }
}
