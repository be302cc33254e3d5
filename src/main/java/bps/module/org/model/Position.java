package bps.module.org.model;

import bps.core.model.DBEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A position (post) in the organisation; users hold it through {@link UserPosition}.
 */
@Entity(name = "org_Position")
@Table(name = "org_Position")
@Getter
@Setter
public class Position extends DBEntity {

    private String title;

    @Override
    public String toString() {
        return title;
    }
}
