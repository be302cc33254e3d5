/*
 * Declares saving, loading, listing and deleting of a user's stored document filters, plus filling
 * in combined ids on tag DTOs.
 */
package bps.module.dms.service.folder;

import bps.module.admin.model.User;
import bps.module.dms.dto.DocumentFilterDto;
import bps.module.dms.dto.MasterDataDto;

import java.util.List;

public interface IDocumentFilterService {
    List<MasterDataDto> all(User user);

    void delete(Long id, User user);

    long save(DocumentFilterDto filter, User user);

    DocumentFilterDto get(long id);

    void prepareTags(List<MasterDataDto> tags);
}
