/*
 * Manages categories as master data and adds a step to the inherited save that keeps document
 * validity dates in line with a category's validity period. When an existing category's period
 * changes, each document's latest non-wiki version in that category has its validity date shifted
 * by the difference in months. Only then is the category itself saved. isUsed makes the inherited
 * delete refuse a category that is still referenced by a version of a non-deleted document.
 */
package bps.module.dms.service.master;

import static bps.core.repository.common.Condition.equal;
import static bps.core.repository.common.Condition.inSubquery;
import static bps.core.repository.common.Condition.placeholder;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.master.Category;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class for category service management. All business logic for category placed in here.
 */
@Service
public class CategoryService extends BaseMasterDataService<Category>
        implements ICategoryService {

    /**
     * Category service constructor. All inheritors almost always needed CommonRepository, so move one
     * here.
     *
     * @param repository common repository for all master data services
     */
    @Autowired
    public CategoryService(CommonRepository repository) {
        super.setCommonRepository(repository);
    }

    @Override
    Class<Category> getTypeClass() {
        return Category.class;
    }

    @Override
    @Transactional(rollbackFor = BPException.class)
    public void save(Category entity, User executor) throws BPException {
        // An id that is null or not positive means a new category, which skips the validity shift
        // and goes straight to the save.
        boolean isUpdate = entity.getId() != null && entity.getId() > 0;
        if (isUpdate) {
            Category oldCategory = getCommonRepository().get(Category.class,
                    entity.getId());
            // Objects.equals treats two null periods as unchanged, so only a period that actually
            // differs triggers the document update.
            if (!Objects.equals(entity.getValidityPeriod(),
                    oldCategory.getValidityPeriod())) {
                // Validity period was changed => need update all existed documents
                List<DocumentVersion> dvs =
                        getCommonRepository()
                                .all(DocumentVersion.class, new Filter()
                                        .where(inSubquery("id", "SELECT dv.id FROM "
                                                           + DocumentVersion.class.getName()
                                                           + " dv WHERE dv.document.lastVersionId = dv.id"
                                                           + " AND dv.document.isWiki = false "
                                                           + "AND dv.category.id = :categoryId",
                                                placeholder("categoryId", entity.getId()))));
                // The subquery keeps only each document's latest version (lastVersionId equal to
                // the version's id) in this category and excludes wiki documents, so older
                // versions keep their dates.
                if (dvs != null) {
                    // Shift validity date by the difference in months.
                    dvs.forEach(x -> {
                        // The shift is the period difference. For example, a period raised from 12
                        // to 24 moves each date 12 months later, and one lowered from 24 to 12
                        // moves it 12 months earlier.
                        int diffMonth = entity.getValidityPeriod() - oldCategory.getValidityPeriod();
                        x.setValidityDate(x.getValidityDate().plusMonths(diffMonth));
                        // Each version is saved through the overload that takes no executor, in
                        // the same transaction as the category save.
                        getCommonRepository().save(x);
                    });
                }
            }
        }
        // Do default save logic
        getCommonRepository().save(entity, executor);

    }

    /**
     * Counts the versions of non-deleted documents that point at this category, and any count
     * above zero makes the inherited delete throw the constraint violation.
     */
    @Override
    boolean isUsed(long id) {
        // Used in document versions.
        return getCommonRepository().count(DocumentVersion.class,
                new Filter().where(equal("document.deleted", false),
                        equal("category.id", id),
                        equal("category.deleted", false))) > 0;
    }

    @Override
    public Category newInstance() {
        return new Category();
    }

}
