/*
 * Compares an enum field with the one constant named by the filter value, for equal or not-equal,
 * and displays the value through a message key made of the resource prefix and the constant name.
 */
package bps.module.dms.service.report.generic.condition;

import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.report.generic.field.FieldType;

class EnumEqualityConditionProcessor<T extends Enum<T>> implements ConditionProcessor {
	private final FieldType fieldType;
	private final Class<T> enumClass;
	private final String resourcePrefix;

	EnumEqualityConditionProcessor(FieldType type, Class<T> aClass, String prefix) {
		fieldType = type;
		enumClass = aClass;
		resourcePrefix = prefix;
	}

	@Override
	public ConditionValue toCondition(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String fieldName = fieldCondition.getField().getQueryParam();
		final String value = fieldCondition.getValue();
		if (StringUtils.isEmpty(value)) return Condition.isNull(fieldName);

		// The value must match a constant name exactly; otherwise valueOf throws
		// IllegalArgumentException, which is not wrapped here.
		final T origin = Enum.valueOf(enumClass, value);
		switch (fieldCondition.getCondition()) {
			case EQUAL:
				return Condition.equal(fieldName, origin);
			case NOT_EQUAL:
				return Condition.notEqual(fieldName, origin);
		}
		// Other operators, such as LESS, are rejected.
		throw new IllegalArgumentException("Unsupported condition for type " + fieldType);
	}

	@Override
	public String printValue(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String value = fieldCondition.getValue();
		if (StringUtils.isEmpty(value)) return "";

		// Example: prefix "status." and value "OPEN" give the key "status.OPEN".
		return MessageUtils.getMessage(resourcePrefix + fieldCondition.getValue());
	}
}
