/*
 * Maps a text filter onto equal, not-equal or substring conditions, and prints the value
 * unchanged.
 */
package bps.module.dms.service.report.generic.condition;

import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.report.generic.field.FieldType;

class StringConditionProcessor implements ConditionProcessor {
	@Override
	public ConditionValue toCondition(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String fieldName = fieldCondition.getField().getQueryParam();
		final String value = fieldCondition.getValue();
		// Only null means is-null here; an empty string still goes through the operator, for
		// example equality with an empty string.
		if (value == null) return Condition.isNull(fieldName);

		switch (fieldCondition.getCondition()) {
			case EQUAL:
				return Condition.equal(fieldName, value);
			case NOT_EQUAL:
				return Condition.notEqual(fieldName, value);
			case CONTAINS:
				// CONTAINS becomes an anywhere match on the text, not the collection contains used
				// by the reference and enum handlers.
				return Condition.anywhere(fieldName, value);
		}
		throw new IllegalArgumentException("Unsupported condition for type " + FieldType.STRING);
	}

	@Override
	public String printValue(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		return fieldCondition.getValue();
	}
}
