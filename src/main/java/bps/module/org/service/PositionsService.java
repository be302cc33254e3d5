package bps.module.org.service;

import bps.module.admin.model.User;
import bps.module.org.model.UserPosition;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Who holds which position, and who stands in for whom.
 */
@Service
@Transactional(readOnly = true)
public class PositionsService {

    @PersistenceContext
    private EntityManager em;

    /**
     * The positions the user holds.
     */
    public List<UserPosition> getUserPositions(Long userId) {
        if (userId == null) {
            return Collections.emptyList();
        }
        return em.createQuery("select up from org_UserPosition up join fetch up.position"
                + " where up.user.id = :userId order by up.id", UserPosition.class)
                .setParameter("userId", userId)
                .getResultList();
    }

    /**
     * The holdings the user stands in for today as deputy: deputy is the user and today lies within
     * [deputyFrom, deputyTo], a missing bound being open.
     */
    public List<UserPosition> getActiveDeputiesOfUser(User user) {
        if (user == null || user.getId() == null) {
            return Collections.emptyList();
        }
        return em.createQuery("select up from org_UserPosition up join fetch up.position"
                + " where up.deputy.id = :userId"
                + " and (up.deputyFrom is null or up.deputyFrom <= :today)"
                + " and (up.deputyTo is null or up.deputyTo >= :today) order by up.id", UserPosition.class)
                .setParameter("userId", user.getId())
                .setParameter("today", LocalDate.now())
                .getResultList();
    }

    /**
     * The users holding the position, without deleted users.
     */
    public List<User> getUsersWithPosition(Long positionId) {
        if (positionId == null) {
            return Collections.emptyList();
        }
        return em.createQuery("select distinct u from org_UserPosition up join up.user u"
                + " where up.position.id = :positionId and u.deleted = false", User.class)
                .setParameter("positionId", positionId)
                .getResultList();
    }
}
