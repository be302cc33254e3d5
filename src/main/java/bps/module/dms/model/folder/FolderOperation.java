/*
 * Kinds of action a folder right can grant; FolderRight stores them by constant name.
 */
package bps.module.dms.model.folder;

public enum FolderOperation {
    VIEW, EDIT, DELETE, VIEW_ENTRY, CREATE_SUB_FOLDER, ADD_FILES;
}
