/*
 * Builds an equal or not-equal filter on a single entity reference whose stored value starts with
 * a numeric id, and turns that value into a readable name. The id is the text before the first
 * ":::", wrapped in a new entity instance with only the id set. For display, master data shows its
 * title and users their full name after a repository lookup; any other class shows the stored
 * text.
 */
package bps.module.dms.service.report.generic.condition;

import bps.core.model.DBEntity;
import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.dms.model.master.IMasterData;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.report.generic.field.FieldType;

import java.util.function.Function;

class DBEntityEqualityConditionProcessor<T extends DBEntity> implements ConditionProcessor {
	private final CommonRepository repository;
	private final FieldType fieldType;
	private final Class<T> entityClass;
	private final boolean titled;

	DBEntityEqualityConditionProcessor(CommonRepository commonRepository, FieldType type, Class<T> aClass) {
		repository = commonRepository;
		fieldType = type;
		entityClass = aClass;
		titled = IMasterData.class.isAssignableFrom(aClass);
	}

	@Override
	public ConditionValue toCondition(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String fieldName = fieldCondition.getField().getQueryParam();
		final String value = fieldCondition.getValue();
		if (StringUtils.isEmpty(value)) return Condition.isNull(fieldName);

		try {
			// Example: "12:::Some label" gives id 12; a plain "12" also works, because split then
			// returns the whole string as its first element.
			long originId = Long.parseLong(value.split(":::")[0]);
			// Only the id is populated; no repository lookup happens while building the condition.
			T origin = entityClass.newInstance();
			origin.setId(originId);

			switch (fieldCondition.getCondition()) {
				case EQUAL:
					return Condition.equal(fieldName, origin);
				case NOT_EQUAL:
					return Condition.notEqual(fieldName, origin);
			}
			throw new IllegalArgumentException("Unsupported condition for type " + fieldType);
		}
		catch (NumberFormatException | InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException("Unable to parse origin value: " + fieldCondition.getValue());
		}
	}

	@Override
	public String printValue(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String value = fieldCondition.getValue();
		if (StringUtils.isEmpty(value)) return "";

		Function<Object, String> entityPrinter = null;
		if (titled) {
			entityPrinter = titledEntityPrinter();
		} else if (User.class.equals(entityClass)) {
			entityPrinter = userEntityPrinter();
		}

		if (entityPrinter != null) {
			try {
				// As in toCondition, only the part before the first ":::" is the id.
				T entity = repository.get(entityClass, Long.parseLong(value.split(":::")[0]));
				// When nothing is found for the id, the stored text is shown unchanged instead of
				// failing.
				if (entity == null) return value;

				return entityPrinter.apply(entity);
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException("Unable to parse origin value: " + fieldCondition.getValue());
			}
		}
		// Entity classes that are neither master data nor User get the stored text as is.
		return value;
	}

	private Function<Object, String> titledEntityPrinter() {
		return entity -> ((IMasterData) entity).getTitle();
	}

	private Function<Object, String> userEntityPrinter() {
		return entity -> ((User) entity).getFullName();
	}
}
