/*
 * Entity in dms_FolderUserRight that grants the inherited folder and operation to one user, stored
 * in column userId.
 */
package bps.module.dms.model.folder;

import bps.module.admin.model.User;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "dms_FolderUserRight")
public class FolderUserRight extends FolderRight {
    @ManyToOne
    @JoinColumn(name = "userId")
    private User user;
}
