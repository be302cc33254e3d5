package bps.module.dms.service.master;

import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.master.Tag;

import java.util.List;

/**
 * Interface for service manipulations with tag handbook.
 */
public interface ITagService extends IMasterDataService<Tag>  {
    /**
     * Function is intended to use in user autocomplete pattern. True has part of search word.
     * @param term has part of search word
     * @return all required model to autocomplete function
     */
    List<MasterDataDto> like(String term);
}
