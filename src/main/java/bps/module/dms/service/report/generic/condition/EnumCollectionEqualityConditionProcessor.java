/*
 * Handles filters on a set of enum constants given as a comma-separated list of constant names.
 * toCondition turns each non-empty name into a constant and joins one contains or not-contains
 * test per constant with AND. printValue maps each name to a message found under the resource
 * prefix followed by the name, and joins the messages with commas.
 */
package bps.module.dms.service.report.generic.condition;

import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.repository.common.Filter;
import bps.core.util.MessageUtils;
import bps.core.util.ObjectUtils;
import bps.core.util.StringUtils;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.report.generic.field.FieldType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

class EnumCollectionEqualityConditionProcessor<T extends Enum<T>> implements ConditionProcessor {
	private final FieldType fieldType;
	private final Class<T> enumClass;
	/**
	 * Put in front of each constant name to form the message key used for display.
	 */
	private final String resourcePrefix;

	EnumCollectionEqualityConditionProcessor(FieldType type, Class<T> aClass, String prefix) {
		fieldType = type;
		enumClass = aClass;
		resourcePrefix = prefix;
	}

	@Override
	public ConditionValue toCondition(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String fieldName = fieldCondition.getField().getQueryParam();
		final String value = fieldCondition.getValue();
		if (StringUtils.isEmpty(value)) return Condition.isNull(fieldName);

		// Example: "A,,B" skips the empty middle part and yields two constants.
		final List<T> origin = Arrays.stream(ObjectUtils.orDefault(fieldCondition.getValue(), "")
						.split(","))
				.filter(part -> !StringUtils.isEmpty(part))
				.map(part -> Enum.valueOf(enumClass, part))
				.collect(Collectors.toList());

		switch (fieldCondition.getCondition()) {
			// Every listed constant must be present; for NOT_CONTAINS, none of them may be.
			case CONTAINS:
				return Filter.and(origin.stream()
						.map(val -> Condition.contains(fieldName, val))
						.collect(Collectors.toList())
				);
			case NOT_CONTAINS:
				return Filter.and(origin.stream()
						.map(val -> Condition.notContains(fieldName, val))
						.collect(Collectors.toList())
				);
			default:
				throw new IllegalArgumentException("Unsupported condition for type " + fieldType);
		}
	}

	@Override
	public String printValue(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String value = fieldCondition.getValue();
		if (StringUtils.isEmpty(value)) return "";

		return Arrays.stream(ObjectUtils.orDefault(fieldCondition.getValue(), "")
						.split(","))
				.filter(part -> !StringUtils.isEmpty(part))
				.map(part -> MessageUtils.getMessage(resourcePrefix + part))
				.collect(Collectors.joining(", "));
	}
}
