package bps.module.dms.service.master;

import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.master.Status;

import java.util.List;

/**
 * Interface for service manipulations with document status handbook.
 */
public interface IStatusService extends IMasterDataService<Status>  {
    /**
     * Get all data corresponded to status lifecycle step.
     * @param documentVersionId documentVersion for which step list is fetched
     * @param approve           "with approve" flag of category if selected.
     * @return data for autocomplete like suggestions
     */
    List<MasterDataDto> all(Long documentVersionId, Boolean approve);

    /**
     * Get status of the first step of the lifecycle with approve.
     * @return first creation status
     */
    Status getFirst();
}
