/*
 * Holds the bytes of a BPSFile in their own table; BPSFile links to it lazily and cascades every
 * operation to it.
 */
package bps.module.admin.model;

import bps.core.model.DBEntity;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The bytes of a {@link BPSFile}.
 */
@Entity
@Table(name = "admin_FileContent")
@Getter
@Setter
public class BPSFileContent extends DBEntity {

    @Lob
    private byte[] bytes;
}
