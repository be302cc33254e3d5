/*
 * Turns a numeric filter value into a double and applies one of six comparison operators, mapping
 * an empty value to an is-null test.
 */
package bps.module.dms.service.report.generic.condition;

import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.util.StringUtils;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.report.generic.field.FieldType;

class DecimalConditionProcessor implements ConditionProcessor {
	@Override
	public ConditionValue toCondition(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String fieldName = fieldCondition.getField().getQueryParam();
		final String value = fieldCondition.getValue();
		if (StringUtils.isEmpty(value)) return Condition.isNull(fieldName);

		try {
			// Double.parseDouble accepts forms such as "1e3" or "NaN" and ignores surrounding
			// whitespace; text like "1,5" throws and is reported as an unparsable value.
			final double origin = Double.parseDouble(fieldCondition.getValue());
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
			// Any operator not listed above, for example CONTAINS, ends here.
			throw new IllegalArgumentException("Unsupported condition for type " + FieldType.DECIMAL);
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("Unable to parse origin value: " + fieldCondition.getValue());
		}
	}

	@Override
	public String printValue(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		// Shown exactly as entered, without number formatting.
		return fieldCondition.getValue();
	}
}
