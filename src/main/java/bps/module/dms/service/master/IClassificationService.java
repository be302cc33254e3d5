package bps.module.dms.service.master;

import bps.module.dms.model.master.Classification;

/**
 * Interface for service manipulations with classification handbook.
 */
public interface IClassificationService extends IMasterDataService<Classification> {

}
