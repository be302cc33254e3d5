/*
 * Builds filters on a collection-valued entity reference from a comma-separated list of numeric
 * ids, and prints those ids as entity names. toCondition creates new entity instances that carry
 * only an id, then joins one contains or not-contains condition per id with AND. printValue loads
 * each id through the repository and joins titles for master data or full names for users; any
 * other entity class prints the raw id list.
 */
package bps.module.dms.service.report.generic.condition;

import bps.core.model.DBEntity;
import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionGroup;
import bps.core.repository.common.ConditionValue;
import bps.core.repository.common.Filter;
import bps.core.util.ObjectUtils;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.dms.model.master.IMasterData;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.report.generic.field.FieldType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

class DBEntityCollectionEqualityConditionProcessor<T extends DBEntity> implements ConditionProcessor {
	private final CommonRepository repository;
	private final FieldType fieldType;
	private final Class<T> entityClass;
	private final boolean titled;

	DBEntityCollectionEqualityConditionProcessor(CommonRepository commonRepository, FieldType type, Class<T> aClass) {
		repository = commonRepository;
		fieldType = type;
		entityClass = aClass;
		// Worked out once here, so printValue can choose the title printer for master data classes
		// without checking the class on each call.
		titled = IMasterData.class.isAssignableFrom(aClass);
	}

	@Override
	public ConditionValue toCondition(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String fieldName = fieldCondition.getField().getQueryParam();
		final String value = fieldCondition.getValue();
		if (StringUtils.isEmpty(value)) return Condition.isNull(fieldName);

		try {
			List<T> origins = new ArrayList<>();
			// Example: "3,7" yields two entities with ids 3 and 7; an empty part, as in "3,,7",
			// fails Long.parseLong and ends in the IllegalArgumentException below.
			for (String id : ObjectUtils.orDefault(fieldCondition.getValue(), "")
					.split(",")) {
				long originId = Long.parseLong(id);
				// newInstance needs an accessible no-argument constructor; otherwise the
				// reflective exception is rethrown as a parse failure.
				T origin = entityClass.newInstance();
				origin.setId(originId);
				origins.add(origin);
			}

			ConditionGroup group;
			switch (fieldCondition.getCondition()) {
				// Every listed id must be present, because the per-id conditions are joined with
				// AND rather than OR.
				case CONTAINS:
					return Filter.and(origins.stream()
							.map(val -> Condition.contains(fieldName, val))
							.collect(Collectors.toList())
					);
				// Also joined with AND, so the collection must hold none of the listed ids.
				case NOT_CONTAINS:
					group = Filter.and(origins.stream()
							.map(val -> Condition.notContains(fieldName, val))
							.collect(Collectors.toList())
					);
					break;
				default:
					throw new IllegalArgumentException("Unsupported condition for type " + fieldType);
			}
			return group;
		}
		catch (NumberFormatException | InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException("Unable to parse origin value: " + fieldCondition.getValue());
		}
	}

	@Override
	public String printValue(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String value = fieldCondition.getValue();
		if (StringUtils.isEmpty(value)) {
			return "";
		}

		Function<Object, String> entityPrinter = null;
		if (titled) {
			entityPrinter = titledEntityPrinter();
		} else if (User.class.equals(entityClass)) {
			entityPrinter = userEntityPrinter();
		}

		if (entityPrinter != null) {
			List<T> entities = new ArrayList<>();
			for (String id : ObjectUtils.orDefault(fieldCondition.getValue(), "")
					.split(",")) {
				// A non-numeric id is skipped here instead of failing, unlike in toCondition.
				try {
					entities.add(repository.get(entityClass, Long.parseLong(id)));
				} catch (NumberFormatException ignored) {
				}
			}
			// Null results from the repository are dropped, so "3,99" with nothing found for 99
			// prints only the name for 3.
			return entities.stream()
					.filter(Objects::nonNull)
					.map(entityPrinter)
					.collect(Collectors.joining(", "));
		}
		return value;
	}

	private Function<Object, String> titledEntityPrinter() {
		return entity -> ((IMasterData) entity).getTitle();
	}

	private Function<Object, String> userEntityPrinter() {
		return entity -> ((User) entity).getFullName();
	}
}
