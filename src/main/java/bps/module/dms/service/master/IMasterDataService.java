package bps.module.dms.service.master;

import bps.core.model.DBPermanentEntity;
import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.dto.MasterDataFilter;

import java.util.List;

/**
 * Interface with main methods for all DMS master data handbooks.
 * @param <T> extended {@link DBPermanentEntity} and implemented {@link IMasterData}
 */
public interface IMasterDataService<T extends DBPermanentEntity> {
    /**
     * Get master data record by ID.
     *
     * @param id Id of master data
     */
    T get(long id);

    /**
     * Save master data handbook.
     *
     * @param entity the master handbook entity
     * @param executor responsible executor
     * @throws BPException thrown exception if save unsuccessful
     */
    void save(T entity, User executor) throws BPException;

    /**
     * Delete master handbook id isn't used in system.
     *
     * @param id id of deleted entity
     * @param executor responsible executor
     * @throws BPException throw new exception if delete unsuccessful
     */
    void delete(long id, User executor) throws BPException;

    /**
     * List all by user filter. Using id general list method and overridden where
     * for each list specifics.
     *
     * @param table Table container to fill with data
     * @param filter List filter container contains user filters
     */
    void list(
            Table<T> table, MasterDataFilter filter);

    /**
     * Initialize new instance of class.
     *
     * @return instance of class
     */
    T newInstance();

    /**
     * Get all master data of required model class. Result is a collection of {@link MasterDataDto}.
     *
     * @return result collection for autocomplete like suggestions.
     */
    List<MasterDataDto> all();
}
