/*
 * One persistent version of a document, holding its name, number, version counter, files, master
 * data, approval and validity details, and wiki text with images. Document.needNewVersion uses
 * equalMainFields to decide whether two versions carry the same content. isValidityDateExpired
 * reports whether the validity date has been reached. Files, tags and master data cascade only on
 * persist, while images cascade fully.
 */
package bps.module.dms.model.document;

import bps.core.model.DBPermanentEntity;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.master.Status;
import bps.module.dms.model.master.Tag;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

@Entity
@Table(name = "dms_DocumentVersion")
public class DocumentVersion extends DBPermanentEntity {

  /**
   * Owning side of Document.documentVersions, stored in the documentId column.
   */
  @ManyToOne
  @NotNull
  @JoinColumn(name = "documentId")
  private Document document;
  /**
   * New versions default to true, and this flag is part of the equalMainFields comparison.
   */
  @Column(name = "approvalRequired")
  private Boolean approvalRequired = true;

  /**
   * Files are linked through the dms_DocumentFiles join table. Because only persist cascades,
   * removing a file from the set drops its link row and leaves the file itself.
   */
  @ManyToMany(cascade = {CascadeType.PERSIST})
  @JoinTable(name = "dms_DocumentFiles")
  private Set<BPSFile> files = new HashSet<>();

  @ManyToOne(cascade = {CascadeType.PERSIST})
  @JoinColumn(name = "categoryId")
  private Category category;
  @ManyToOne(cascade = {CascadeType.PERSIST})
  @JoinColumn(name = "classificationId")
  private Classification classification;
  @ManyToOne(cascade = {CascadeType.PERSIST})
  @JoinColumn(name = "statusId")
  private Status status;
  @ManyToMany(cascade = {CascadeType.PERSIST})
  @JoinTable(name = "dms_DocumentTags")
  private Set<Tag> tags = new HashSet<>();

  @NotEmpty
  @NotNull
  private String name;
  @NotEmpty
  @NotNull
  private String number;
  /**
   * Primitive, so it starts at 0 and the NotNull check cannot fail on it.
   */
  @NotNull
  private long version;

  @ManyToOne
  @NotNull
  private User author;
  /**
   * Approver, approval date, life cycle and validity date are optional and are left out of
   * equalMainFields.
   */
  @ManyToOne
  private User approver;
  private LocalDate approvalDate;

  @ManyToOne
  private DocumentLifeCycle lifeCycle;
  private LocalDate validityDate;

  /**
   * Images cascade in full through their own join table and start as null, unlike files and tags.
   */
  @OneToMany(cascade = CascadeType.ALL)
  @JoinTable(name = "dms_Document_Wiki_Images")
  private List<BPSFile> images;

  @Lob
  @Column(name = "wikitext")
  private String text;


  /**
   * True when approval flag, name, number, version, category, classification, status and text are
   * equal, and the file and tag sets match in size. Non-empty sets must also share at least one
   * element, tags by id and files by guid. Every file of this version must have a non-blank guid,
   * or the result is false even for identical versions. Example: tags with ids {1,2} against {2,3}
   * pass, because the sizes match and id 2 is shared.
   */
  public boolean equalMainFields(DocumentVersion documentVersion) {
    // Master data is compared by equals and then by id when the argument's value is non-null. If
    // this version's value is null while the argument's is not, the equals check fails first, so
    // getId is never called on null.
    return Objects.equals(documentVersion.getApprovalRequired(), approvalRequired) &&
            Objects.equals(documentVersion.getName(), name) &&
            Objects.equals(documentVersion.getNumber(), number) &&
            Objects.equals(documentVersion.getVersion(), version) &&
            documentVersion.getFiles().size() == files.size() &&
            files.stream().noneMatch(x -> x.getGuid() == null || x.getGuid().trim().isEmpty()) &&
            Objects.equals(documentVersion.getCategory(), getCategory()) &&
            Objects.equals(documentVersion.getClassification(), getClassification()) &&
            Objects.equals(documentVersion.getStatus(), getStatus()) &&
            ((documentVersion.getCategory() == null) ||
                    Objects.equals(documentVersion.getCategory().getId(), getCategory().getId())) &&
            ((documentVersion.getClassification() == null) ||
                    Objects.equals(documentVersion.getClassification().getId(), getClassification().getId())) &&
            ((documentVersion.getStatus() == null) ||
                    Objects.equals(documentVersion.getStatus().getId(), getStatus().getId())) &&
            ((documentVersion.getTags() == null || documentVersion.getTags().size() == 0) &&
                    (getTags() == null || getTags().size() == 0) || documentVersion
                    .getTags().stream().anyMatch(d ->
                            getTags().stream().anyMatch(y -> Objects.equals(d.getId(), y.getId())))) &&
            documentVersion.getTags().size() == getTags().size() &&
            (((documentVersion.getFiles() == null || documentVersion.getFiles().size() == 0)
                            && (getFiles() == null  || getFiles().size() == 0)) ||
                    documentVersion.getFiles().stream().anyMatch(d ->
                    getFiles().stream().anyMatch(y -> Objects.equals(d.getGuid(), y.getGuid())))) && Objects.equals(getText(), documentVersion.getText());
  }

  /**
   * The version counts as expired from the validity day itself onward: with validity day D, today
   * being D or later gives true, and the day before D gives false.
   */
  public boolean isValidityDateExpired(){
    // если не задана дата окончания, то проверку на прошлое время пропускаем
    if(validityDate == null){
      return false;
    }

    return !LocalDate.now().isBefore(validityDate);
  }


	public Document getDocument() {
		return document;
	}
	public Boolean getApprovalRequired() {
		return approvalRequired;
	}
	public Set<BPSFile> getFiles() {
		return files;
	}
	public Category getCategory() {
		return category;
	}
	public Classification getClassification() {
		return classification;
	}
	public Status getStatus() {
		return status;
	}
	public Set<Tag> getTags() {
		return tags;
	}
	public String getName() {
		return name;
	}
	public String getNumber() {
		return number;
	}
	public long getVersion() {
		return version;
	}
	public User getAuthor() {
		return author;
	}
	public User getApprover() {
		return approver;
	}
	public LocalDate getApprovalDate() {
		return approvalDate;
	}
	public DocumentLifeCycle getLifeCycle() {
		return lifeCycle;
	}
	public LocalDate getValidityDate() {
		return validityDate;
	}
  public List<BPSFile> getImages() {
    return images;
  }
    public String getText() {
    return text;
  }
	public void setDocument(Document document) {
		this.document = document;
	}
	public void setApprovalRequired(Boolean approvalRequired) {
		this.approvalRequired = approvalRequired;
	}
	public void setFiles(Set<BPSFile> files) {
		this.files = files;
	}
	public void setCategory(Category category) {
		this.category = category;
	}
	public void setClassification(Classification classification) {
		this.classification = classification;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
	public void setTags(Set<Tag> tags) {
		this.tags = tags;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public void setVersion(long version) {
		this.version = version;
	}
	public void setAuthor(User author) {
		this.author = author;
	}
	public void setApprover(User approver) {
		this.approver = approver;
	}
	public void setApprovalDate(LocalDate approvalDate) {
		this.approvalDate = approvalDate;
	}
	public void setLifeCycle(DocumentLifeCycle lifeCycle) {
		this.lifeCycle = lifeCycle;
	}
	public void setValidityDate(LocalDate validityDate) {
		this.validityDate = validityDate;
	}
  public void setImages(List<BPSFile> images) {
    this.images = images;
  }
    public void setText(String text) {
    this.text = text;
  }

}
