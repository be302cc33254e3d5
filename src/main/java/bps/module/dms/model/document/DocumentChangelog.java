/*
 * Maps one history row of a document: many-to-one links to the document and the acting user
 * through documentId and userId, a timestamp, a message key and its arguments stored as a large
 * object. The accessors are plain getters and setters that perform no checks.
 */
package bps.module.dms.model.document;

import bps.core.model.DBEntity;
import bps.module.admin.model.User;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One entry of a document's history: a message key, its already rendered (HTML) arguments, who
 * and when.
 */
@Entity(name = "dms_DocumentChangelog")
public class DocumentChangelog extends DBEntity {

    @ManyToOne
    @JoinColumn(name = "documentId")
    private Document document;

    @ManyToOne
    @JoinColumn(name = "userId")
    private User user;

    /**
     * Stored as a full timestamp, not only the day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;

    private String message;

    @Lob
    private String args;

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }
}
