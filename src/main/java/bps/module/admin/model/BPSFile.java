package bps.module.admin.model;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored file. The id is a String guid generated on persist; the bytes live in {@link BPSFileContent}.
 * Two files are equal when they have the same guid; a file without a guid equals only itself.
 */
@Entity
@Table(name = "admin_File")
@Getter
@Setter
public class BPSFile implements Serializable {

    @Id
    @Column(length = 36)
    private String guid;
    private String name;
    private String mimeType;
    private Long size;
    @Column(length = 4000)
    private String description;
    private Boolean external;
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastModification;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "contentId")
    private BPSFileContent content;

    @PrePersist
    protected void onPersist() {
        if (guid == null) {
            guid = UUID.randomUUID().toString();
        }
        if (lastModification == null) {
            lastModification = new Date();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BPSFile)) {
            return false;
        }
        String otherGuid = ((BPSFile) o).getGuid();
        return guid != null && guid.equals(otherGuid);
    }

    /**
     * Constant, so a file keeps its hash when persisting assigns the guid while it sits in a HashSet.
     */
    @Override
    public int hashCode() {
        return BPSFile.class.getName().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
