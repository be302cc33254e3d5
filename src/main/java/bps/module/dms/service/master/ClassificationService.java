package bps.module.dms.service.master;

import static bps.core.repository.common.Condition.equal;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Filter;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.master.Classification;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Class for document classification service management. All business logic for document
 * classification placed in here.
 */
@Service
public class ClassificationService extends BaseMasterDataService<Classification>
        implements IClassificationService {

    /**
     * Document classification service constructor. All inheritors almost always needed
     * CommonRepository, so move one here.
     *
     * @param repository common repository for all master data services
     */
    @Autowired
    public ClassificationService(CommonRepository repository) {
        // The repository is handed to the base class, which has no injected field of its own.
        super.setCommonRepository(repository);
    }

    @Override
    Class<Classification> getTypeClass() {
        return Classification.class;
    }

    /**
     * Only versions of documents that are not deleted count, and only while the classification is
     * not marked deleted. Otherwise delete proceeds.
     */
    @Override
    boolean isUsed(long id) {
        // Used in document versions.
        return getCommonRepository().count(DocumentVersion.class,
                new Filter().where(equal("document.deleted", false),
                        equal("classification.id", id),
                        equal("classification.deleted", false))) > 0;
    }

    @Override
    public Classification newInstance() {
        return new Classification();
    }

}
