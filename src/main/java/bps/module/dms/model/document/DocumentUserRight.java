package bps.module.dms.model.document;

import bps.module.admin.model.User;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A document right granted to a user. The documentId column is written from the document's
 * userRightList; the operation column is inherited.
 */
@Entity
@Table(name = "dms_DocumentUserRight")
public class DocumentUserRight extends DocumentRight {

    @ManyToOne
    @JoinColumn(name = "userId")
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
