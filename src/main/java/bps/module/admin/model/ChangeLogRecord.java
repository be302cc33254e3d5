package bps.module.admin.model;

import bps.core.model.DBEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One change of an entity: who changed it, when, how ("C" create, "U" update, "D" delete) and the
 * changed fields as {@link ChangeLogItem}s.
 */
@Entity
@Table(name = "admin_ChangeLogRecord")
@Getter
@Setter
public class ChangeLogRecord extends DBEntity {

    private String keyPrefix;
    private String moduleId;
    private String entityName;
    private Long entityId;

    @ManyToOne
    @JoinColumn(name = "userId")
    private User user;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "recordDate")
    private Date date;

    @Column(length = 1)
    private String type;

    @Column(length = ChangeLogItem.MAX_VALUE_LENGTH)
    @Setter(AccessLevel.NONE)
    private String description;

    /**
     * The list is kept as given, so items added to it after setItems are stored too.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "recordId")
    private List<ChangeLogItem> items = new ArrayList<>();

    public void setDescription(String description) {
        this.description = ChangeLogItem.cut(description);
    }

    @PrePersist
    protected void onPersist() {
        if (date == null) {
            date = new Date();
        }
    }
}
