package bps.module.dms.service.lifecycle;

import bps.module.admin.model.User;
import bps.module.dms.model.document.DocumentLifeCycle;
import bps.module.dms.model.document.DocumentVersion;

import java.util.Optional;

/**
 * Implemented by LifeCycleService, which seeds two lifecycles, one with approval and one without,
 * and looks them up by name. Step order numbers start at 1 and mark each step's position in its
 * lifecycle.
 */
public interface ILifeCycleService {

    /**
     * Get life cycle with/without approve. Return {@link DocumentLifeCycle}.
     *
     * @param approveFlag approve flag in {@link Category}
     * @return life cycle with or without approve, null if the flag is null
     */
    DocumentLifeCycle byRequireApproveFlag(Boolean approveFlag);

    /**
     * Update status logic on change.
     *
     * @param documentVersion DocumentVersion data after update
     * @param prevVersion     data of old DocumetnVersion before update
     * @param user executor
     */
    void updateStatus(DocumentVersion documentVersion, DocumentVersion prevVersion, User user);

    /**
     * Check autostep and update status.
     *
     * @param documentVersion version to check autostep
     */
    void autoStep(DocumentVersion documentVersion);

    /**
     * Get "Approval request" status's id.
     *
     * @return approve request status identifier
     */
    Optional<Long> getApproveRequestStatusId();
}
