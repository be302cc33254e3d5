/*
 * Persists the criteria of a saved document search together with the owning user and a title. None
 * of the criteria columns has a not-null constraint. Author, category, classification and status
 * are many-to-one references, tags are a many-to-many set in dms_DocumentFilterTags, and name,
 * number, version and a validity date range are plain columns. The entity only stores these values
 * through getters and setters; it does not apply them to any query.
 */
package bps.module.dms.model.folder;

import bps.core.model.DBEntity;
import bps.module.admin.model.User;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.master.Status;
import bps.module.dms.model.master.Tag;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

/**
 * A document search filter saved by its owner under a title. Deleting it removes the row.
 */
@Entity(name = "dms_DocumentFilter")
public class DocumentFilter extends DBEntity {

    /**
     * The user who saved the filter, unlike author, which is a search criterion matched against
     * documents.
     */
    @ManyToOne
    @JoinColumn(name = "ownerId")
    private User owner;

    /**
     * Label under which the owner saved the filter; the document name criterion is the separate
     * name field.
     */
    private String title;

    @ManyToOne
    @JoinColumn(name = "authorId")
    private User author;

    @ManyToOne
    @JoinColumn(name = "categoryId")
    private Category category;

    @ManyToOne
    @JoinColumn(name = "classificationId")
    private Classification classification;

    @ManyToOne
    @JoinColumn(name = "statusId")
    private Status status;

    /**
     * Only the join table name is given, so the join column names follow the JPA defaults. The set
     * starts empty rather than null, but setTags can replace it with any value, including null.
     */
    @ManyToMany
    @JoinTable(name = "dms_DocumentFilterTags")
    private Set<Tag> tags = new HashSet<>();

    private String name;

    private String number;

    /**
     * A Long wrapper, so an unset version stays null instead of 0.
     */
    private Long version;

    /**
     * Together with validityDateTo this bounds a validity range, and either end may be left null.
     */
    private LocalDate validityDateFrom;

    private LocalDate validityDateTo;

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Classification getClassification() {
        return classification;
    }

    public void setClassification(Classification classification) {
        this.classification = classification;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public void setTags(Set<Tag> tags) {
        this.tags = tags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public LocalDate getValidityDateFrom() {
        return validityDateFrom;
    }

    public void setValidityDateFrom(LocalDate validityDateFrom) {
        this.validityDateFrom = validityDateFrom;
    }

    public LocalDate getValidityDateTo() {
        return validityDateTo;
    }

    public void setValidityDateTo(LocalDate validityDateTo) {
        this.validityDateTo = validityDateTo;
    }
}
