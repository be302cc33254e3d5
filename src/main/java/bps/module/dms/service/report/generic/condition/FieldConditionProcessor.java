/*
 * Spring component that dispatches each report filter to the handler registered for its field's
 * type. The map is filled once in the constructor and only read afterwards. toCondition and
 * printValue both look up the field type and delegate, and a type without an entry leads to
 * IllegalArgumentException.
 */
package bps.module.dms.service.report.generic.condition;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.module.admin.model.User;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.master.Status;
import bps.module.dms.model.master.Tag;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.report.generic.field.Field;
import bps.module.dms.service.report.generic.field.FieldType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FieldConditionProcessor {
	/**
	 * Keyed by field type; a lookup with a null type simply finds nothing in the HashMap.
	 */
	private final Map<FieldType, ConditionProcessor> conditionProcessors;

	public FieldConditionProcessor(CommonRepository repository) {
		this.conditionProcessors = new HashMap<>();

		// entity references
		conditionProcessors.put(FieldType.AUTHOR, new DBEntityEqualityConditionProcessor<>(repository, FieldType.AUTHOR, User.class));
		conditionProcessors.put(FieldType.STATUS, new DBEntityEqualityConditionProcessor<>(repository, FieldType.STATUS, Status.class));
		conditionProcessors.put(FieldType.CATEGORY, new DBEntityEqualityConditionProcessor<>(repository, FieldType.CATEGORY, Category.class));
		conditionProcessors.put(FieldType.CLASSIFICATION, new DBEntityEqualityConditionProcessor<>(repository, FieldType.CLASSIFICATION, Classification.class));
		// TAG uses the collection handler, so its filters take comma-separated ids and contains
		// operators instead of a single id.
		conditionProcessors.put(FieldType.TAG, new DBEntityCollectionEqualityConditionProcessor<>(repository, FieldType.TAG, Tag.class));

		// types
		conditionProcessors.put(FieldType.BOOLEAN, new BooleanConditionProcessor());
		conditionProcessors.put(FieldType.INTEGER, new IntegerConditionProcessor());
		conditionProcessors.put(FieldType.DECIMAL, new DecimalConditionProcessor());
		conditionProcessors.put(FieldType.DATE, new DateConditionProcessor());
		conditionProcessors.put(FieldType.STRING, new StringConditionProcessor());
	}

	public ConditionValue toCondition(GenericReportCondition.GenericReportFieldCondition condition) {
		final Field field = condition.getField();
		if (field == null) {
			// A filter without a field matches nothing, rather than failing or matching
			// everything.
			return Condition.alwaysFalse();
		}

		final FieldType fieldType = field.getType();
		final ConditionProcessor processor = conditionProcessors.get(fieldType);
		if (processor != null) {
			return processor.toCondition(condition);
		}
		// Reached for any type with no handler in the map, including a null type.
		throw new IllegalArgumentException("Unsupported field type: " + fieldType);
	}

	public String printValue(GenericReportCondition.GenericReportFieldCondition condition) {
		// Unlike toCondition, this does not check for a missing field, so the field must be set
		// before printing.
		final FieldType fieldType = condition.getField().getType();
		final ConditionProcessor processor = conditionProcessors.get(fieldType);
		if (processor != null) {
			return processor.printValue(condition);
		}
		throw new IllegalArgumentException("Unsupported field type: " + fieldType);
	}
}
