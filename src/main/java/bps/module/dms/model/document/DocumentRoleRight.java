package bps.module.dms.model.document;

import bps.module.org.model.Position;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A document right granted to everyone holding a position. The documentId column is written from
 * the document's roleRightList; the operation column is inherited.
 */
@Entity
@Table(name = "dms_DocumentRoleRight")
public class DocumentRoleRight extends DocumentRight {

    @ManyToOne
    @JoinColumn(name = "positionId")
    private Position position;

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }
}
