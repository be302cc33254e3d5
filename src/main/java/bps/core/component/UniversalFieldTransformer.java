package bps.core.component;

import bps.core.model.DBPermanentEntity;
import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Gives the choices of a field type: the constants of an enum, or the stored rows of an entity
 * type (without the deleted ones of a soft-deleted type).
 */
@Component
public class UniversalFieldTransformer {

    private final CommonRepository repository;

    public UniversalFieldTransformer(CommonRepository repository) {
        this.repository = repository;
    }

    public <T> List<T> getLabels(Class<T> type) {
        if (type.isEnum()) {
            return new ArrayList<>(Arrays.asList(type.getEnumConstants()));
        }
        if (DBPermanentEntity.class.isAssignableFrom(type)) {
            return repository.all(type, new Filter().where(Condition.equal("deleted", false)));
        }
        return repository.all(type);
    }
}
