/*
 * Parses an integer filter value as a long and maps it onto one of six comparison conditions, or
 * onto an is-null test when the value is empty.
 */
package bps.module.dms.service.report.generic.condition;

import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.util.StringUtils;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.report.generic.field.FieldType;

class IntegerConditionProcessor implements ConditionProcessor {
	@Override
	public ConditionValue toCondition(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String fieldName = fieldCondition.getField().getQueryParam();
		final String value = fieldCondition.getValue();
		if (StringUtils.isEmpty(value)) return Condition.isNull(fieldName);

		try {
			// Whole numbers only: "2.5", "1,000" or a value beyond the long range throws
			// NumberFormatException and is reported as unparsable; surrounding whitespace is not
			// trimmed.
			final long origin = Long.parseLong(value);
			switch (fieldCondition.getCondition()) {
				case EQUAL:
					return Condition.equal(fieldName, origin);
				case NOT_EQUAL:
					return Condition.notEqual(fieldName, origin);
				case LESS:
					return Condition.less(fieldName, origin);
				case LESS_OR_EQUAL:
					return Condition.lessOrEqual(fieldName, origin);
				case GREATER:
					return Condition.greater(fieldName, origin);
				case GREATER_OR_EQUAL:
					return Condition.greaterOrEqual(fieldName, origin);
			}
			// Operators outside the comparison set, for example CONTAINS, end here.
			throw new IllegalArgumentException("Unsupported condition for type " + FieldType.INTEGER);
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("Unable to parse origin value: " + fieldCondition.getValue());
		}
	}

	@Override
	public String printValue(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		// Returned as stored, so "007" stays "007".
		return fieldCondition.getValue();
	}
}
