package bps.module.dms.service.master;

import static bps.core.repository.common.Condition.anywhere;
import static bps.core.repository.common.Condition.equal;
import static bps.core.repository.common.Join.joinInner;

import bps.core.model.DBPermanentEntity;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.UserUtils;
import bps.module.admin.model.User;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.dto.MasterDataFilter;
import bps.module.dms.model.master.IMasterData;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Service to manipulate with master data. Some operations with master data can be general for all
 * master data. To not write the same code or implement class make sense branch abstract class and
 * implement general operations.
 *
 * @param <T> class type extended DBPermanentEntity.class and implemented IMasterData.class
 */
public abstract class BaseMasterDataService<T extends DBPermanentEntity> implements
        IMasterDataService<T> {

    /**
     * This field is not injected here. Every subclass constructor must call setCommonRepository
     * before any other method is used.
     */
    private CommonRepository commonRepository;

    /**
     * Read model type from subclass.
     *
     * @return always type of class
     */
    abstract Class<T> getTypeClass();

    @Override
    public T get(long id) {
        return commonRepository.get(getTypeClass(), id);
    }

    /**
     * Save entity.
     *
     * @param entity term entity to save
     * @throws BPException thrown exception if something went wrong while save
     */
    @Override
    @Transactional(rollbackFor = BPException.class)
    public void save(T entity, User executor) throws BPException {
        commonRepository.save(entity, executor);
    }

    @Override
    @Transactional(rollbackFor = BPException.class)
    public void delete(long id, User executor) throws BPException {
        T entity = get(id);
        // Deleting an id that does not exist is a silent no-op.
        if (entity != null) {
            // Check if entity id used in system
            if (isUsed(id)) {
                // The check runs before the delete, so a used entity is never removed. BPException
                // is listed in rollbackFor, so the transaction rolls back.
                throw new BPException("constraint_violation", "dms.error.entity.used");
            }
            commonRepository.delete(getTypeClass(), id, executor);
        }
    }

    /**
     * List function. Use default with possibility to override.
     *
     * @param table  Table that will be filled with result
     * @param filter Filter from user query
     */
    @Override
    public void list(
            Table<T> table, MasterDataFilter filter) {
        // The inner join on titles keyed by the context language drops entities that have no title
        // in that language. Deleted entities are excluded, and the title filter applies only when
        // the filter title is not empty.
        getCommonRepository().list(
                getTypeClass(),
                table,
                new Filter()
                        .join(
                                joinInner("titles", "title"))
                        .where(
                                equal("deleted", false),
                                equal("key(title)", UserUtils.getContextLanguage()),
                                anywhere("title", filter.getTitle()).ifNotEmpty()
                        )
        );
    }

    /**
     * Get all data for autocomplete function.
     *
     * @return collection of MasterDataDto to autocomplete in places where multiselect is used
     */
    @Override
    public List<MasterDataDto> all() {
        // Unlike list, this applies no deleted or language filter and returns every stored entity.
        List<MasterDataDto> result = new ArrayList<>();

        getCommonRepository().all(getTypeClass()).forEach(x -> {
            // T must implement IMasterData, otherwise this cast throws ClassCastException.
            String title = ((IMasterData) x).getTitle();
            // The value has the form "id:::title", for example id 7 with title "Finance" gives
            // "7:::Finance". TagService.like uses the same format.
            result.add(new MasterDataDto(title,
                    String.format("%s%s%s", x.getId().toString(),
                            ":::", title)));
        });
        return result;
    }

    /**
     * Check if entity used in system. Link by: StatusService - LifecycleService
     * TagService - DocumentService
     * CategoryService - DocumentService
     *
     * @param id id of deleted entity
     */
    abstract boolean isUsed(long id);

    public CommonRepository getCommonRepository() {
        return commonRepository;
    }

    public void setCommonRepository(CommonRepository commonRepository) {
        this.commonRepository = commonRepository;
    }

}
