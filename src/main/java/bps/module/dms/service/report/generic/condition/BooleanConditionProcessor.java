/*
 * Turns a boolean report filter into an equal or not-equal query condition, and shows its value
 * through the message resources.
 */
package bps.module.dms.service.report.generic.condition;

import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.report.generic.field.FieldType;

class BooleanConditionProcessor implements ConditionProcessor {
	@Override
	public ConditionValue toCondition(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String fieldName = fieldCondition.getField().getQueryParam();
		final String value = fieldCondition.getValue();
		// An empty value means the field must be unset, so the result is an is-null test whatever
		// operator was chosen.
		if (StringUtils.isEmpty(value)) return Condition.isNull(fieldName);

		// parseBoolean yields true only for "true" in any letter case; any other text, such as
		// "yes", becomes false.
		final boolean origin = Boolean.parseBoolean(value);
		switch (fieldCondition.getCondition()) {
			case EQUAL:
				return Condition.equal(fieldName, origin);
			case NOT_EQUAL:
				return Condition.notEqual(fieldName, origin);
		}
		throw new IllegalArgumentException("Unsupported condition for type " + FieldType.BOOLEAN);
	}

	@Override
	public String printValue(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		// The stored value itself is passed to the message lookup, so the text shown comes from
		// the resources.
		return MessageUtils.getMessage(fieldCondition.getValue());
	}
}
