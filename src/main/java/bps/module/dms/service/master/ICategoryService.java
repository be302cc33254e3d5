package bps.module.dms.service.master;

import bps.module.dms.model.master.Category;

/**
 * Interface for service manipulations with category handbook.
 */

public interface ICategoryService extends IMasterDataService<Category> {

}
