/*
 * Persistent document entity that owns its versions and its per-user and per-role rights, belongs
 * to one folder and one author, and carries a lock flag. getLastVersion picks the current version
 * from the loaded list. needNewVersion compares the last versions of two documents through
 * DocumentVersion.equalMainFields, and equalRights compares right lists by id. A database formula
 * fills lastVersionId apart from the in-memory list.
 */
package bps.module.dms.model.document;

import bps.core.model.DBEntity;
import bps.core.model.DBPermanentEntity;
import bps.module.admin.model.User;
import bps.module.dms.model.folder.Folder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Formula;

@Entity
@Table(name = "dms_Document")
public class Document extends DBPermanentEntity {

  /**
   * Versions are fully cascaded with orphan removal, so a version removed from this list is
   * deleted on flush; DocumentVersion.document is the owning side.
   */
  @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "document")
  private List<DocumentVersion> documentVersions = new ArrayList<>();
  @OneToMany(fetch = FetchType.LAZY, cascade = {CascadeType.ALL}, orphanRemoval = true)
  @JoinColumn(name = "documentId")
  private List<DocumentUserRight> userRightList = new ArrayList<>();
  @OneToMany(fetch = FetchType.LAZY, cascade = {CascadeType.ALL}, orphanRemoval = true)
  @JoinColumn(name = "documentId")
  private List<DocumentRoleRight> roleRightList = new ArrayList<>();

  @ManyToOne
  @NotNull
  private User author;

  @NotNull
  @ManyToOne
  @JoinColumn(name = "folderId")
  private Folder folder;

  /**
   * Computed by the database on load as the highest version id of this document; it does not
   * follow versions added in memory, and a value set here is not written back.
   */
  @Formula("(select max(dv.id) from dms_DocumentVersion dv where dv.documentId = id group by dv.documentId)")
  private Long lastVersionId;

  private Boolean isWiki;
  private Boolean lock = false;

  /**
   * Checks sizes first, then that each right here has its id in the other document's matching
   * list, so order is ignored. Example: user right ids {1,2} against {2,1} give true, and {1,2}
   * against {1,3} give false.
   */
  public boolean equalRights(Document document) {
    if (userRightList.size() != document.getUserRightList().size() ||
            roleRightList.size() != document.getRoleRightList().size()) return false;

    List<Long> userRightIds = document.getUserRightList().stream().map(DBEntity::getId).
            collect(Collectors.toList());

    List<Long> roleRightIds = document.getRoleRightList().stream().map(DBEntity::getId).
            collect(Collectors.toList());

    return userRightList.stream().allMatch(x -> userRightIds.contains(x.getId()))
            && roleRightList.stream().allMatch(x -> roleRightIds.contains(x.getId()));
  }

  /**
   * A version with a null id is treated as the newest and is returned first; otherwise the highest
   * id wins. Example: ids 3, 7 and 5 yield the version with id 7. An empty list gives an empty
   * Optional.
   */
  public Optional<DocumentVersion> getLastVersion() {
    Optional<DocumentVersion> lastVersion = getDocumentVersions().stream().
            filter(x -> x.getId() == null).findFirst();
    if (lastVersion.isPresent()) {
      return lastVersion;
    }
    lastVersion = getDocumentVersions().stream().max(Comparator.comparingLong(DBEntity::getId));
    if (lastVersion.isPresent()) {
      return lastVersion;
    }
    if (getDocumentVersions().size() > 0) {
      return Optional.of(getDocumentVersions().get(0));
    }
    return Optional.empty();
  }

  /**
   * True only when both documents have a last version and their main fields differ; a null
   * argument or a missing version on either side gives false.
   */
  public boolean needNewVersion(Document document) {
    if(document == null){
      return false;
    }
    Optional<DocumentVersion> docVersion = this.getLastVersion();
    Optional<DocumentVersion> otherVersion = document.getLastVersion();

    return docVersion.isPresent() && otherVersion.isPresent()
            && document.getLastVersion().isPresent()
            && !docVersion.get().equalMainFields(otherVersion.get());
  }

  public List<DocumentVersion> getDocumentVersions() {
    return documentVersions;
  }
  public List<DocumentUserRight> getUserRightList() {
    return userRightList;
  }
  public List<DocumentRoleRight> getRoleRightList() {
    return roleRightList;
  }

  public User getAuthor() {
    return author;
  }

  public Folder getFolder() {
    return folder;
  }
  public Long getLastVersionId() {
    return lastVersionId;
  }
  public Boolean getIsWiki() {
    return isWiki;
  }
  public Boolean getLock() {
    return lock;
  }
  public void setDocumentVersions(List<DocumentVersion> documentVersions) {
    this.documentVersions = documentVersions;
  }
  public void setUserRightList(List<DocumentUserRight> userRightList) {
    this.userRightList = userRightList;
  }
  public void setRoleRightList(List<DocumentRoleRight> roleRightList) {
    this.roleRightList = roleRightList;
  }
  public void setAuthor(User author) {
    this.author = author;
  }
  public void setFolder(Folder folder) {
    this.folder = folder;
  }
  public void setLastVersionId(Long lastVersionId) {
    this.lastVersionId = lastVersionId;
  }
  public void setIsWiki(Boolean isWiki) {
    this.isWiki = isWiki;
  }
  public void setLock(Boolean lock) {
    this.lock = lock;
  }
  
}
