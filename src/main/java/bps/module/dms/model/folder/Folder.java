/*
 * JPA entity for a folder tree in table dms_Folder, where each folder points to its parent through
 * the parentId column and lists its subfolders and documents. subFolders and documents are the
 * inverse sides (mappedBy), so under JPA only parentFolder on the child, and folder on each
 * Document, decide what is written to the database. A child added only to a parent's subFolders is
 * not linked on save. The OrEmpty-style getters hide null collections from callers, and
 * getDocuments exposes the raw field.
 */
package bps.module.dms.model.folder;

import bps.core.model.DBPermanentEntity;
import bps.module.admin.model.User;
import bps.module.dms.model.document.Document;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "dms_Folder")
public class Folder extends DBPermanentEntity {
    private String name;

    @ManyToOne
    @JoinColumn(name = "parentId")
    private Folder parentFolder;

    /**
     * Persisting a folder also persists any new folders in this set. Merge and remove do not
     * cascade, so deleting a parent leaves its children's parentId rows to be handled separately.
     */
    @OneToMany(mappedBy = "parentFolder", cascade = {CascadeType.PERSIST})
    private Set<Folder> subFolders;

    @ManyToOne
    private User owner;

    @NotNull
    private LocalDateTime createDate = LocalDateTime.now();

    @OneToMany(mappedBy = "folder")
    private Set<Document> documents;

    /**
     * When the field is null this returns a fresh empty set that the entity does not keep, so
     * adding to it changes nothing; call setSubFolders first.
     */
    public Set<Folder> getSubFolders() {
        if(subFolders != null){
            return subFolders;
        }
        return new HashSet<Folder>();
    }

    /**
     * Same null handling as getSubFolders: a new, unattached empty set when documents was never
     * loaded or set.
     */
    public Set<Document> getDocumentsOrEmpty() {
        if(documents != null){
            return documents;
        }
        return new HashSet<Document>();
    }

    public String getName() {
        return name;
    }

    public Folder getParentFolder() {
        return parentFolder;
    }

    public User getOwner() {
        return owner;
    }

    public LocalDateTime getCreateDate() {
        return createDate;
    }

    /**
     * Unlike getDocumentsOrEmpty, this can return null.
     */
    public Set<Document> getDocuments() {
        return documents;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentFolder(Folder parentFolder) {
        this.parentFolder = parentFolder;
    }

    public void setSubFolders(Set<Folder> subFolders) {
        this.subFolders = subFolders;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setCreateDate(LocalDateTime createDate) {
        this.createDate = createDate;
    }

    public void setDocuments(Set<Document> documents) {
        this.documents = documents;
    }

    public Folder(String name, Folder parentFolder, Set<Folder> subFolders, User owner, LocalDateTime createDate, Set<Document> documents) {
        this.name = name;
        this.parentFolder = parentFolder;
        this.subFolders = subFolders;
        this.owner = owner;
        this.createDate = createDate;
        this.documents = documents;
    }

    public Folder() {
    }
}
