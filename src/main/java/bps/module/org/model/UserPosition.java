package bps.module.org.model;

import bps.core.model.DBEntity;
import bps.module.admin.model.User;

import java.time.LocalDate;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user holding a position, with an optional deputy who stands in from {@code deputyFrom} to
 * {@code deputyTo} (both inclusive; a missing bound is open).
 */
@Entity(name = "org_UserPosition")
@Table(name = "org_UserPosition")
@Getter
@Setter
public class UserPosition extends DBEntity {

    @ManyToOne(optional = false)
    @JoinColumn(name = "userId")
    private User user;

    @ManyToOne(optional = false)
    @JoinColumn(name = "positionId")
    private Position position;

    @ManyToOne
    @JoinColumn(name = "deputyId")
    private User deputy;

    private LocalDate deputyFrom;
    private LocalDate deputyTo;
}
