/*
 * Parses a date filter value with the default locale's date format and maps the six comparison
 * operators onto query conditions; printing returns the stored text unchanged.
 */
package bps.module.dms.service.report.generic.condition;

import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.util.StringUtils;
import bps.core.util.formatters.DateFormatterFactory;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.report.generic.field.FieldType;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

class DateConditionProcessor implements ConditionProcessor {
	private final DateFormatterFactory dateFormatterFactory;

	DateConditionProcessor() {
		// The singleton factory is kept, and a format is requested from it on every toCondition
		// call.
		dateFormatterFactory = DateFormatterFactory.INSTANCE;
	}

	@Override
	public ConditionValue toCondition(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		final String fieldName = fieldCondition.getField().getQueryParam();
		final String value = fieldCondition.getValue();
		if (StringUtils.isEmpty(value)) return Condition.isNull(fieldName);

		try {
			// The format depends on the JVM default locale, so a value saved under one locale may
			// fail to parse under another and end in the IllegalArgumentException below.
			final DateFormat dateFormatter = dateFormatterFactory.getDateFormat(Locale.getDefault());
			// DateFormat.parse reads from the start and need not consume all the text, so a valid
			// date followed by extra characters still parses.
			final Date origin = dateFormatter.parse(fieldCondition.getValue());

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
			// Reached for operators outside the six comparisons, such as CONTAINS.
			throw new IllegalArgumentException("Unsupported condition for type " + FieldType.DATE);
		}
		catch (ParseException e) {
			throw new IllegalArgumentException("Unable to parse origin value: " + fieldCondition.getValue());
		}
	}

	@Override
	public String printValue(GenericReportCondition.GenericReportFieldCondition fieldCondition) {
		return fieldCondition.getValue();
	}
}
